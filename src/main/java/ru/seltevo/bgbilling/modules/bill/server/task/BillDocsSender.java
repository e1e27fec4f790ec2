/*
 * Runs as a background task that mails each document listed in the codes string as its own
 * message. One EmailMaster is reused for all ids, and a failure on one document is logged and
 * counted as unsent. The pooled connection is returned when the task ends.
 */
package ru.seltevo.bgbilling.modules.bill.server.task;

import seltevo.billing.server.bill.bean.EmailMaster;
import seltevo.billing.server.task.bean.RunTask;
import seltevo.billing.server.util.MailMsg;

import java.sql.Connection;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class BillDocsSender
    extends RunTask
{
    private int mid;
    private String type;
    private String codes;
    private int userId;
    
    public BillDocsSender( int mid, String type, String codes, int userId )
    {
        this.mid = mid;
        this.type = type;
        this.codes = codes;
        this.userId = userId;
    }

    @Override
    public String getDescription()
    {
        // Any type other than "bill" is described as invoices.
        String doc = "bill".equals( type )?" счета.":" счета-фактуры.";
        return "Модуль Bill. Задача рассылки документов. Код модуля: " + mid + " Документы: " + doc;
    }

    @Override
    public void executeTask()
    {
        // The connection is closed in the finally block, even when creating EmailMaster throws.
        Connection con = setup.getDBConnectionFromPool();
        try {
            log.debug( "type=>" + type + " codes=>" + codes );
            try( EmailMaster sender = new EmailMaster(setup,con,mid, userId) ) {

                int countSend = 0;
                int countAll = 0;

                for( Integer id : Utils.toIntegerList( codes ) ) {

                    countAll++;

                    // Catching per document lets the loop go on, and countSend counts only
                    // messages that reached sendMessage without an exception.
                    try {
                        Multipart m = new MimeMultipart();

                        // The shared sender gets its document and contract id reset on every pass
                        // before the body and attachment are built into a fresh multipart.
                        sender.setDocumentId( type, id );
                        sender.setContractId( -1 );
                        sender.addMessage( m );
                        sender.addAttach( m );

                        MailMsg msg = new MailMsg( setup );
                        msg.sendMessage( sender.getEmail(), sender.getSubject(), m );
                        countSend++;
                    } catch( Exception e ) {
                        log.error( e.getMessage(), e );
                    }
                }
                // For example, 5 ids with 2 failures logs "Send 3 of 5".
                log.info( "Send " + countSend + " of " + countAll );
            }
        } catch( Exception ex ) {
            log.error( ex.getMessage(), ex );
        } finally {
            ServerUtils.closeConnection( con );
        }
    }
}
