/*
 * Writes one contract attribute: the request's id, name, value and start and end dates are
 * combined with the action's cid into an Attribute that AttributeDao.update stores.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.common.model.Period;

@Deprecated
public class ActionAttributeUpdate extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        // считываем id атрибута в базе подлежащего редактированию
        int id = getIntParameter( "id", 0 );

        // The context check runs after reading id but before any other parameter is read or any
        // DAO is created.
        if( cid <= 0 || mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // считываем их параметров  значения, соответствующие данному ID
        String name = getParameter( "name" );
        String value = getParameter( "value" );
        Date start = getDateParameter( "start" );
        Date end = getDateParameter( "end" );

        try
        {
            // Try-with-resources closes the DAO even when update throws.
            try( AttributeDao attributeDao = new AttributeDao( con, mid ) )
            {
                // The contract comes from the action's cid, not from a request parameter, so the
                // attribute is always stored for the current contract.
                Attribute attr = new Attribute( id, cid, name, value, new Period( start, end ) );
                attributeDao.update( attr );
            }
        }
        catch( BGException e )
        {
            // The exception is thrown again with only its message; the original exception is not
            // attached as its cause.
            throw new BGException( e.getMessage() );
        }
    }
}
