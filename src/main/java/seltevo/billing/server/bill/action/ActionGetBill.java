/*
 * Returns one stored bill as XML. It loads the bill's record and its stored XML through
 * BillManager, takes the first "bill" element of that XML, and stamps it with the record's
 * numbering and period. It then copies the element into the response root.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillDoc;
import seltevo.billing.server.bill.bean.BillManager;

import java.sql.SQLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.XMLUtils;

/**
 * Позволяет получить данные об счете
 */
public class ActionGetBill extends ActionBase {

    public void doAction() throws SQLException, Exception {
        int id = getIntParameter("id", -1);

        // Both the module id and the bill id must be positive, otherwise
        // BGIllegalArgumentException is thrown.
        if (mid > 0 && id > 0) {
            BillManager billManager = new BillManager(con, mid);
            BillDoc billDoc = billManager.getBill(id);

            // The stored XML is parsed into its own Document, so its element must later be
            // imported before it can join the response tree.
            Document doc = XMLUtils.parseDocument(billManager.getXMLData(id));
            billManager.close();
            // Only the first "bill" element is used; if the stored XML has none, item(0) yields
            // null and the attribute calls below fail.
            Element billElement = (Element) doc.getElementsByTagName("bill").item(0);

            // These attributes come from the bill record and replace any same-named attributes
            // already present in the stored XML.
            billElement.setAttribute("number", String.valueOf(billDoc.getNumber()));
            billElement.setAttribute("number_in_year", String.valueOf(billDoc.getNumberInYear()));
            billElement.setAttribute("number_in_month", String.valueOf(billDoc.getNumberInMonth()));
            billElement.setAttribute("mm", String.valueOf(billDoc.getMm()));
            billElement.setAttribute("yy", String.valueOf(billDoc.getYy()));

            // importNode with deep=true copies the element and all its positions into the response
            // document, since DOM nodes cannot be appended across documents.
            rootNode.appendChild(rootNode.getOwnerDocument().importNode(billElement, true));
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
