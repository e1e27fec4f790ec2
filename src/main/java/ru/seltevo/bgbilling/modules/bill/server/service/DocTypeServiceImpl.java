/*
 * Exposes document-type operations as a web service in which each method builds a fresh manager
 * over the request's connection and module id and delegates to it. docTypeListForContract
 * intersects the document types of one kind with those assigned to a contract. listPositions and
 * xmlComposition flatten server-side beans into IdTitle pairs for the client.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;
import seltevo.billing.server.bill.bean.Position;
import seltevo.billing.server.bill.bean.PositionManager;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginServer;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.common.service.DocTypeService;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;

/**
 * Управление типами документов.
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.DocTypeService")
public class DocTypeServiceImpl
    extends AbstractService
    implements DocTypeService
{
    @Override
    public void deleteDocType( int id )
        throws BGException
    {
        new DocTypeManager( getConnection(), moduleId ).deleteType( id );
    }

    @Override
    public DocType getDocType( int id )
        throws BGException
    {
        return new DocTypeManager( getConnection(), moduleId ).getType( id );
    }

    @Override
    public List<DocType> docTypeList( int type )
        throws BGException
    {
        return new DocTypeManager( getConnection(), moduleId ).getTypeList( type );
    }

    @Override
    public List<DocType> docTypeListForContract(int contractId, int docTypeId)
        throws BGException
    {
        // Keeps only the types that have a matching contract entry. For example, types 3, 5 and 7
        // with contract entries for 5 and 7 give [5, 7], in the order returned by getTypeList.
        List<DocType> list = new ArrayList<>();
        ContractDocTypeManager cdtm = new ContractDocTypeManager( getConnection(), moduleId );
        // docTypeId serves both as the filter for the contract's assigned types here and as the
        // kind passed to getTypeList below.
        List<ContractDocType> selected = cdtm.getContractTypeList( contractId, docTypeId, null );

        for (DocType docType : new DocTypeManager( getConnection(), moduleId ).getTypeList( docTypeId )) {
            for (ContractDocType contractDocType : selected) {
                if (contractDocType.getDocTypeId() == docType.getId()) {
                    list.add( docType );
                    // Stops at the first match, so a type appears once even if the contract lists
                    // it several times.
                    break;
                }
            }
        }
        return list;
    }

    @Override
    public List<IdTitle> listPositions( int type )
        throws BGException
    {
        // Only type 2 sets the manager's boolean flag; every other value, including 0 or
        // negatives, passes false.
        List<Position> posList = new PositionManager( getModuleSetup(), type == 2 ).getPositonList();

        List<IdTitle> list = new ArrayList<IdTitle>();

        for (Position p : posList) {
            list.add( new IdTitle( p.getId(), p.getTitle() ) );
        }
        return list;
    }

    @Override
    public void updateDocType( DocType dt )
        throws BGException
    {
        new DocTypeManager( getConnection(), moduleId ).updateType( dt );
    }

    @Override
    public MapHolder<Integer, List<IdTitle>> xmlComposition() throws BGException
    {
        // The map keys tell the two lists apart: key 1 holds installed modules by id, and key 2
        // holds plugins keyed by their plugin UID.
        MapHolder<Integer, List<IdTitle>> map = new MapHolder<>();

        List<IdTitle> moduleList = new ArrayList<>();
        List<IdTitle> pluginList = new ArrayList<>();

        for (BGModule module : ModuleCache.getInstance().getModulesList()) {
            moduleList.add( new IdTitle( module.getId(), module.getTitle() ) );
        }

        for (BGPluginServer pluginServer : BGPluginManagerServer.getManager().getPluginsMap().values() ) {
            pluginList.add( new IdTitle( pluginServer.getPluginUID(), pluginServer.getName() ) );
        }

        map.getMap().put( 1, moduleList );
        map.getMap().put( 2, pluginList );

        return map;
    }
}
