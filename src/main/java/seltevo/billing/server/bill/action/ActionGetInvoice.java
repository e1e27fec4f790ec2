/*
 * Returns one stored advance invoice as XML. Inside a single InvoiceManager session it parses the
 * invoice's stored XML and loads its record. After the manager is closed, it writes the record's
 * numbering and period onto the first "bill" element and copies that element into the response.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillDoc;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.XMLUtils;

public class ActionGetInvoice extends ActionBase {

    public void doAction() throws SQLException, Exception {
        int id = getIntParameter("id", -1);

        // Module id and invoice id must both be positive, otherwise BGIllegalArgumentException is
        // thrown.
        if (mid > 0 && id > 0) {
            Document doc = null;
            BillDoc billDoc = null;
            // Both reads happen before the manager closes; the parsed Document and record stay
            // usable after closing because they are already in memory.
            try (InvoiceManager invoiceManager = new InvoiceManager(con, mid)) {
                doc = XMLUtils.parseDocument(invoiceManager.getXMLData(id));
                billDoc = invoiceManager.getInvoice(id);
            }

            // Only the first "bill" element is taken; stored XML without one leaves this null and
            // the next line fails.
            Element bill = (Element) doc.getElementsByTagName("bill").item(0);

            bill.setAttribute("number", String.valueOf(billDoc.getNumber()));
            bill.setAttribute("number_in_year", String.valueOf(billDoc.getNumberInYear()));
            bill.setAttribute("number_in_month", String.valueOf(billDoc.getNumberInMonth()));
            bill.setAttribute("mm", String.valueOf(billDoc.getMm()));
            bill.setAttribute("yy", String.valueOf(billDoc.getYy()));

            // A deep import copies the element with its children from the parsed document into the
            // response document.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(bill, true));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
