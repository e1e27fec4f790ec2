/*
 * Puts one page of the current contract's invoices into dataMap for the JSP, along with the page,
 * module and mid.
 */
package seltevo.billing.server.bill.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionInvoice extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		request.setAttribute("contentType", ActionResultContentType.jsp);
		Page page = getPage();
		// try-with-resources closes the manager, and any failure, including one on close, is
		// wrapped in BGException.
		try (InvoiceManager invoiceManager=new InvoiceManager(con, mid))
		{
			dataMap.put("invoiceList", invoiceManager.getInvoiceList(page, cid, true));
		} catch (Exception e) {
			throw new BGException(e);
		}
        dataMap.put("page", page);
        dataMap.put("module", module);
        dataMap.put("mid", mid);
	}

}
