/*
 * Deletes the bill with the requested id for the current contract, then redirects back to the bill
 * list.
 */
package seltevo.billing.server.bill.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionDelBill extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException  {
        request.setAttribute("contentType", ActionResultContentType.binary);
        // A missing id becomes 0 and is passed on unchanged.
        int id = getIntParameter("id",0);
        BillManager pbm = new BillManager(this.con, this.mid);
        pbm.deleteBill(this.cid,id,false);
		try
		{
			getResponse().sendRedirect("webexecuter?module=bill&action=Bill&mid=" + mid);
		}
		catch (Exception e)
		{
			// A redirect failure is only printed, and the deletion already made stays in place.
			e.printStackTrace();
		}
	}
}
