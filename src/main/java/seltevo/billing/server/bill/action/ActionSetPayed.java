/*
 * Marks one or more bills paid or unpaid through BillManager.setPayed on the main connection,
 * passing the user id, a pay flag, a date and an optional sum comment. Any failure there becomes a
 * BGException carrying its message.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillManager;

import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionSetPayed
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {        
        // The "ids" list is used when present; otherwise the single "id" parameter is used, and an
        // empty string when neither is given.
        String ids = getParameter("ids", getParameter("id", ""));
        boolean value = getBooleanParameter("value", true);
        // The request's "pay" overrides the module setting "pay" (default 1); any value above 0
        // means true, so 0 or -1 gives false.
        boolean pay = getIntParameter("pay", moduleSetup.getInt("pay", 1)) > 0;
        Date date = getDateParameter("date", new Date());
        String summComment = getParameter("summComment", null);
        

        if( mid <= 0 )
            throw new BGIllegalArgumentException();


        try (BillManager billManager = new BillManager(con, mid)) {

            billManager.setPayed(ids, userId, pay, value, date, summComment);
        } catch (Exception e) {
            throw new BGException(e.getMessage());
        }
    }
}
