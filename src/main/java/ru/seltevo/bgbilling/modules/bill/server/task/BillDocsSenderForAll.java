/*
 * Sends bills and invoices grouped so that each contract gets one email carrying all of its
 * documents. executeTask first turns each id string into a contract-to-ids map through
 * sortDocByContract, storing the results in the billMap and invoiceMap fields. It then calls
 * sendMessage once per contract across both maps, and sendMessage attaches every bill and then
 * every invoice of that contract.
 */
package ru.seltevo.bgbilling.modules.bill.server.task;

import seltevo.billing.server.bill.bean.AbstractManager;
import seltevo.billing.server.bill.bean.BillDoc;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.EmailMaster;
import seltevo.billing.server.bill.bean.InvoiceManager;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Рассылка документов с компоновкой всех документов одного договора в одно сообщение.
 */
public class BillDocsSenderForAll
    extends RunTask
{
    private int moduleId = -1;
    private String billCodes;
    private String invoiceCodes;
    /**
     * Filled by executeTask and keyed by contract id. Each list keeps document ids in input order.
     */
    private Map<Integer, List<Integer>> billMap;
    private Map<Integer, List<Integer>> invoiceMap;
    private int userId = -1;

    public BillDocsSenderForAll( int moduleId, String billCodes, String invoiceCodes, int userId )
    {
        this.moduleId = moduleId;
        this.billCodes = billCodes;
        this.invoiceCodes = invoiceCodes;
        this.userId = userId;
    }

    @Override
    public String getDescription()
    {
        return "Модуль Bill. Задача рассылки документов с компоновкой.";
    }

    @Override
    public void executeTask()
    {
        // из переданной строки с id-ышниками вычисляем группировку по идентификаторам договоров
        Connection con = setup.getDBConnectionFromPool();
        try( BillManager billManager = new BillManager( con, moduleId);
         InvoiceManager invoiceManager = new InvoiceManager( con, moduleId ))
        {
            // A null codes string yields an empty map, so only the other document kind is sent.
            billMap = sortDocByContract( billManager, billCodes );
            invoiceMap = sortDocByContract( invoiceManager, invoiceCodes );

            // Records contracts already mailed so that a contract with both bills and invoices
            // gets one message. For example, bills for contracts 10 and 20 and invoices for 20 and
            // 30 produce three messages: 10 with bills, 20 with both, 30 with invoices.
            List<Integer> sendCids = new ArrayList<Integer>();

            // пробегаемся по счетам и накладным и вызывыем 1 метод.
            for( int cid : billMap.keySet() )
            {
                // invoiceMap.get returns null when the contract has no invoices, and sendMessage
                // accepts that.
                sendMessage( con, cid, billMap.get( cid ), invoiceMap.get( cid ) );
                sendCids.add( cid );
            }

            for( int cid : invoiceMap.keySet() )
            {
                if( !sendCids.contains( cid ) )
                    sendMessage( con, cid, billMap.get( cid ), invoiceMap.get( cid ) );
            }

        }
        catch( Exception ex )
        {
            // An exception while grouping ends the whole run, so no message is sent for any
            // contract.
            ex.printStackTrace();
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }

    }

    /**
     * Builds one message per contract: the body is added first, then one attachment per document.
     * Errors are logged with the contract id and do not stop the other contracts.
     */
    private void sendMessage( Connection con, int oCid, List<Integer> bills, List<Integer> invoices )
    {
        try( EmailMaster sender = new EmailMaster(setup,con,moduleId, this.userId) )
        {
            if( log.isDebugEnabled() )
                log.debug( "Send message for contractId => "+oCid );
            Multipart multipart = new MimeMultipart();
            sender.setContractId( oCid );
            sender.addMessage( multipart );

            // A null list means the contract had no documents of that kind in this run.
            if( bills != null )
                for( Integer id : bills )
                {
                    sender.setDocumentId( "bill", id );
                    sender.addAttach( multipart );
                }

            if( invoices != null )
                for( Integer id : invoices )
                {
                    sender.setDocumentId( "invoice", id );
                    sender.addAttach( multipart );
                }
            new MailMsg( setup ).sendMessage( sender.getEmail(), sender.getSubject(), multipart );

        }
        catch( Exception e )
        {
            log.error( "Send for: "+oCid+". Errror :" + e.getLocalizedMessage() );
        }

    }

    /**
     * Looks up each document's contract through getBillDocInfo and appends the id to that
     * contract's list. For example, ids 1, 2 and 3, with 1 and 3 on contract 7 and 2 on contract
     * 8, give {7: [1, 3], 8: [2]}. A repeated id is added twice.
     */
    private Map<Integer, List<Integer>> sortDocByContract( AbstractManager manager, String codes )
    {
        Map<Integer, List<Integer>> res = new HashMap<Integer, List<Integer>>();
        if( codes == null )
            return res;

        for( int id : Utils.toIntegerList( codes ) )
        {
            BillDoc docInfo = manager.getBillDocInfo( id );
            int cid = docInfo.getCid();
            List<Integer> list = res.get( cid );
            if( list == null )
            {
                list = new ArrayList<Integer>();
                res.put( cid, list );
            }

            list.add( id );
        }
        return res;
    }
}
