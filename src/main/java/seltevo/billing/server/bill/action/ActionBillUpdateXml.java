/*
 * Stores new XML text for one document row in a module-specific table. Type bill selects the bill
 * data table and any other type selects the invoice data table, each suffixed with the module id.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionBillUpdateXml extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// The row id is read from the codes parameter.
		int id =  getIntParameter("codes", -1);
        String type = getParameter("type");
        String xml = getParameter("xml");
        if (mid <= 0 || id <= 0 || Utils.isBlankString(type)) {
            throw new BGIllegalArgumentException();
        }
        String table = (type.equals("bill") ? "bill_data_" : "bill_invoice_data_") + mid;

        try (PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET xml=? WHERE id=" + id)) {
            // The XML is saved as bytes encoded with the platform default charset.
            ps.setBytes(1, xml.getBytes());
            ps.executeUpdate();
        }
	}

}
