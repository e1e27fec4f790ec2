/*
 * Lists one page of a contract's bills as XML table rows, reading through the slave connection. It
 * then appends the page attributes and the module's pay setting. Each row carries the number, the
 * dates, the formatted and raw sums, status texts, the document type, the billing month and the
 * names of the users who created and paid the bill.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Bill;
import seltevo.billing.server.bill.bean.BillManager;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionContractBill extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        if (mid <= 0 || cid <= 0) {
            throw new BGIllegalArgumentException();
        }
        // The same page object is passed to the query and later written onto the table by
        // setPageAttribute.
        Page page = getPage();
        // The two-digit pattern pads the month, so 3 becomes 03.
        DecimalFormat format  = new DecimalFormat("00");
        BillManager pbm = new BillManager(conSlave, mid);
        List<Bill> payBillList = pbm.getBillList(page, cid);
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        String user;
        for (Bill payBill : payBillList) {
            Element row = createElement(data, "row");
            row.setAttribute("id", String.valueOf(payBill.getId()));
            row.setAttribute("number", String.valueOf(payBill.getFormatNumber()));
            row.setAttribute("create_dt", TimeUtils.formatDate(payBill.getCreateDate()));
            user = UserMap.getUser(payBill.getUid()).getName();
            row.setAttribute("who_created", user);
            row.setAttribute("pay_dt", TimeUtils.formatDate(payBill.getPayDate()));
            row.setAttribute("summ", Utils.formatBigDecimalSumm(payBill.getSumm()));
            // The raw sum uses toPlainString to avoid exponent notation, so a value of 1E+3 is
            // written as 1000.
            row.setAttribute("sum", payBill.getSumm().toPlainString());
            // A status of 0 is shown as unpaid and any other value as paid, and the unload status
            // is mapped the same way.
            row.setAttribute("status", payBill.getStatus() == 0 ? "не оплачен":"оплачен");
            row.setAttribute("unload_status", payBill.getUnloadStatus() == 0 ? "не выгружен":"выгружен");
            row.setAttribute("type", String.valueOf(payBill.getTypeId()));
            row.setAttribute("type_title", Utils.maskNull(payBill.getTypeTitle()));
            // The month value is shifted by one before padding, so mm 0 prints as 01 after the
            // year and a dot.
            row.setAttribute("month", payBill.getYy() + "." + format.format(payBill.getMm() + 1));
            // A pay user id of zero or below means no payer is recorded, so an empty name is
            // written without a lookup.
            if (payBill.getPayUid() > 0) {
                user = UserMap.getUser(payBill.getPayUid()).getName();
            } else {
                user = "";
            }
            row.setAttribute("who_payed", user);
        }
        setPageAttribute(table, page);

        Element pay  = createElement(rootNode,"pay");
        // The module setting pay, defaulting to "0", is sent alongside the table.
        pay.setAttribute("pay", moduleSetup.get("pay", "0"));
    }
}
