/*
 * Exposes numeration pools as a web service. Each call builds a new NumerationPoolManager from the
 * request's connection, module id and user id and delegates the create, read, update, delete or
 * log query to it.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.bill.common.bean.NumerationPool;
import ru.seltevo.bgbilling.modules.bill.common.service.NumerationPoolService;
import ru.seltevo.bgbilling.modules.bill.server.bean.NumerationPoolManager;
import ru.seltevo.common.model.LogEntry;

@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.NumerationPoolService")
public class NumerationPoolServiceImpl
    extends AbstractService
    implements NumerationPoolService
{
    @Override
    public void deleteNumerationPool( int id )
        throws BGException
    {
        new NumerationPoolManager( getConnection(), moduleId, userId ).delete( id );
    }

    @Override
    public NumerationPool getNumerationPool( int id )
        throws BGException
    {
        return new NumerationPoolManager( getConnection(), moduleId, userId ).get( id );
    }

    @Override
    public List<NumerationPool> numerationPoolList()
        throws BGException
    {
        return new NumerationPoolManager( getConnection(), moduleId, userId ).list();
    }

    @Override
    public void updateNumerationPool( NumerationPool np )
        throws BGException
    {
        new NumerationPoolManager( getConnection(), moduleId, userId ).update( np );
    }

    /**
     * The filter "oid" selects the log by object id, and any other filter, including null, selects
     * it by cid. args must hold at least one element whose first value is an Integer, or the cast
     * or index fails before the manager is called.
     */
    public List<LogEntry> logList( String filter, Object... args ) throws BGException
    {
        if( "oid".equals( filter ) )
            return new NumerationPoolManager( getConnection(), moduleId, userId ).logListByOid( (Integer) args[0] );
        return new NumerationPoolManager( getConnection(), moduleId, userId ).logListByCid( (Integer) args[0] );
    }
}
