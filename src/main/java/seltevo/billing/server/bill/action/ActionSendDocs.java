/*
 * Queues a BillDocsSenderForAll task in the scheduler through RunTaskDataManager, passing the
 * module id, the raw "bill_codes" and "invoice_codes" strings and the requesting user. It then
 * replies with a message that the mailing task was scheduled.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.server.task.BillDocsSenderForAll;

public class ActionSendDocs
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {        
        String billCodes = getParameter("bill_codes");
        String invoiceCodes = getParameter("invoice_codes");

        if( mid <= 0 )
            throw new BGIllegalArgumentException();

        // Only the task record is added here; the sending itself is done later by the scheduled
        // task, not within this request.
        new RunTaskDataManager(con).addTask(new BillDocsSenderForAll(mid, billCodes, invoiceCodes, userId));
        setMsg("Задача рассылки поставлена в планировщик");
    }
}
