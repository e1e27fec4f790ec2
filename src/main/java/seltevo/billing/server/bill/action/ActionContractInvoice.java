/*
 * Lists one page of a contract's invoices as XML table rows, then appends the page attributes.
 * Each row holds the id, formatted number, creation date, formatted and raw sums, document type,
 * billing month, a show-ready flag and the creator's user id.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Invoice;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionContractInvoice extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        if (mid <= 0 || cid <= 0) {
            throw new BGIllegalArgumentException();
        }

        Page page = getPage();
        // The pattern pads the month to two digits, so 4 becomes 04.
        DecimalFormat format  = new DecimalFormat("00");
        Element table = createElement(rootNode,"table");
        Element data = createElement(table,"data");
        InvoiceManager pbm = new InvoiceManager(con, mid);
        List<Invoice> payBillList = pbm.getInvoiceList(page, cid, false);
        for(Invoice payBill : payBillList) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(payBill.getId()));
            row.setAttribute("number", String.valueOf(payBill.getFormatNumber()));
            row.setAttribute("create_dt", TimeUtils.formatDate(payBill.getCreateDate()));
            row.setAttribute("summ", Utils.formatBigDecimalSumm(payBill.getSumm()));
            row.setAttribute("sum", String.valueOf(payBill.getSumm()));
            row.setAttribute("type", String.valueOf(payBill.getTypeId()));
            row.setAttribute("type_title", Utils.maskNull(payBill.getTypeTitle()));
            // The month value is shifted by one before padding, so mm 11 prints as 12 after the
            // year and a dot.
            row.setAttribute("month", payBill.getYy() + "." + format.format(payBill.getMm() + 1));
            row.setAttribute("show_ready",String.valueOf(payBill.isShowReady()));
            // The creator is sent as a raw user id, not resolved to a name as in the bill list.
            row.setAttribute("userId", payBill.getUid() + "");
        }
        // The page object given to the query is written onto the table once all rows are built.
        setPageAttribute(table, page);
    }
}
