/*
 * Sets the show-ready flag of the listed invoices through InvoiceManager.setShowReady, with any
 * failure rethrown as a BGMessageException that carries its message.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

public class ActionSetShowReady
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String ids = getParameter("ids");
        int ready = getIntParameter("ready", -1);

        // The "ready" parameter must be given and non-negative; 1 turns the flag on, and any other
        // value such as 0 or 2 turns it off.
        if( mid <= 0 || Utils.isBlankString(ids) || ready < 0 )
            throw new BGIllegalArgumentException();

        try( InvoiceManager invoiceManager = new InvoiceManager(con, mid) ) {
            invoiceManager.setShowReady(ids, ready == 1);
        } catch (Exception e) {
            throw new BGMessageException(e.getMessage());
        }
    }
}
