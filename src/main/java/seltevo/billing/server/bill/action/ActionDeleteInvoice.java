/*
 * Deletes invoices of the module, either in bulk from the ids parameter or singly by id.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionDeleteInvoice extends ActionBase {
	@Override
	public void doAction() throws SQLException,BGException
	{
		int id = getIntParameter("id", -1);
        String ids = getParameter("ids", "");

		if (mid <= 0) {
			throw new BGIllegalArgumentException();
		}

        // A non-empty ids string takes precedence and id is ignored. Otherwise id, defaulting to
        // -1, goes to the single-delete overload.
        if (!Utils.isEmptyString(ids)) {
            new InvoiceManager(con, mid).delete(ids);
        } else {
			new InvoiceManager(con, mid).delete(id);
		}
	}
}
