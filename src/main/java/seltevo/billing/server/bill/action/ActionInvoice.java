/*
 * Lists advance invoices for a module instance as a paged table. It reads the filters for group,
 * contract, number, period or date range, unload state, type, package, sorting and register mode.
 * Through one InvoiceManager query on the read connection it fetches the page, then writes one row
 * per invoice with its contract, number, date, sum, status and type. Optionally it adds register
 * fields and each invoice's stored XML. The table carries the row count and the total sum, and a
 * separator element gives the CSV separator from module setup.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Invoice;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

/**
 * Действие для получения списка инвойсов
 * в параметрах могут быть следующие значения
 * <b>gr</b> - группа <br>
 * <b>contract</b> - договор <br>
 * <b>unload_type</b>  - тип выгрузки <br>
 * <b>type</b> - тип <br>
 * <b>y</b> - год <br>
 * <b>m</b> - месяц <br>
 * <b>from</b> - начальная дата <br>
 * <b>until</b> - конечная дата <br>
 * <b>get_xml</b>  - содержимое счета <br>
 */
@ActionConType(2)
public class ActionInvoice extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // A non-positive module id is rejected before any filter is read.
        if (mid <= 0) {
            throw new BGIllegalArgumentException();
        }

        String groups = getParameter("gr", "");
        String groupMode = getParameter("gr_mode", "or");
        String contractTitle = getParameter("contract", "");
        String billNumber = getParameter("billNumber", "");
        int unloadType = getIntParameter("unload_type", 0);
        String type = getParameter("type", "");

        int yy = getIntParameter("y", 0);
        int mm = getIntParameter("m", -1);
        String sFrom = getParameter("from", "");
        String sUntil = getParameter("until", "");
        // Any non-blank get_xml value turns on loading and embedding each invoice's XML.
        boolean getXml = Utils.notBlankString(getParameter("get_xml"));

        int packageParamId = getPackageParamId();
        int packageId = getIntParameter("package", -1);

        int addressParamId = getAddressSortParamId();
        String nameParamId = getNameSortParamId();

        int sortMode = getIntParameter("sort_mode", 0);
        int secondarySortMode = getIntParameter("secondary_sort_mode", -1);

        Calendar from = null;
        Calendar until = null;

        // Dates are parsed only when given; an empty from or until stays null and is passed to the
        // query as is.
        if (!Utils.isEmptyString(sFrom)) {
            from = TimeUtils.convertStringToCalendar(sFrom);
        }

        if (!Utils.isEmptyString(sUntil)) {
            until = TimeUtils.convertStringToCalendar(sUntil);
        }

        // Register mode is on only when forRegister equals 1 and adds address and recipient to
        // each row.
        boolean forRegister = getIntParameter("forRegister", 0) == 1;

        Page page = getPage();
        List<Invoice> payInvoiceList = null;
        // Read through conSlave. An exception reaches the caller.
        try (InvoiceManager invoiceManager = new InvoiceManager(conSlave, mid)) {
            // The page object goes into the query and is later written onto the table, so paging
            // attributes describe this same query.
            payInvoiceList = invoiceManager.getInvoiceList(page, yy, mm, from, until, unloadType, groups, groupMode,
                    contractTitle, billNumber, getXml, type, packageParamId, packageId, addressParamId, nameParamId,
                    sortMode, secondarySortMode, forRegister);
        } catch (Exception ex) {
            throw new BGException(ex);
        }

        // A null list leaves the response without a table.
        if (payInvoiceList == null) {
            return;
        }

        Document doc = rootNode.getOwnerDocument();

        BigDecimal sum = BigDecimal.ZERO;
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        setPageAttribute(table, page);

        // One builder is reused and reset with setLength(0) for each row; title "A-1" with comment
        // "office" yields "A-1 [ office ]", and a null comment leaves just "A-1".
        StringBuilder contractAndComment = new StringBuilder();

        for (Invoice payInvoice : payInvoiceList) {
            Element row = createElement(data, "row");
            // The running total covers only the invoices returned in this list.
            sum = sum.add(payInvoice.getSumm());
            contractAndComment.setLength(0);
            contractAndComment.append(payInvoice.getContractTitle());
            if (payInvoice.getContractComment() != null) {
                contractAndComment.append(" [ ").append(payInvoice.getContractComment())
                        .append(" ]");
            }
            row.setAttribute("id", String.valueOf(payInvoice.getId()));
            row.setAttribute("cid", String.valueOf(payInvoice.getCid()));
            row.setAttribute("contract", payInvoice.getContractTitle());
            row.setAttribute("contract_and_comment", contractAndComment.toString());
            row.setAttribute("number", String.valueOf(payInvoice.getFormatNumber()));
            row.setAttribute("create_dt", TimeUtils.formatDate(payInvoice.getCreateDate()));
            row.setAttribute("summ", Utils.formatBigDecimalSumm(payInvoice.getSumm()));
            // "summ" and "sum" carry the same formatted value.
            row.setAttribute("sum", Utils.formatBigDecimalSumm(payInvoice.getSumm()));
            // An unload status of 0 shows as not unloaded; any other value shows as unloaded.
            row.setAttribute("unload_status", payInvoice.getUnloadStatus() == 0 ? "не выгружен" : "выгружен");
            row.setAttribute("show_ready", String.valueOf(payInvoice.isShowReady()));

            row.setAttribute("type", String.valueOf(payInvoice.getTypeId()));
            row.setAttribute("type_title", Utils.maskNull(payInvoice.getTypeTitle()));

            if (forRegister) {
                row.setAttribute("address", Utils.maskNull(payInvoice.getAddress()));
                row.setAttribute("recipient", Utils.maskNull(payInvoice.getRecipient()));
            }

            if (getXml) {
                // The invoice's root element is deep-imported because it belongs to another
                // document.
                row.appendChild(doc.importNode(payInvoice.getDocument().getDocumentElement(), true));
            }
        }

        // The table gets the total of all listed sums and the number of listed invoices.
        table.setAttribute("summ", Utils.formatBigDecimalSumm(sum));
        table.setAttribute("number", String.valueOf(payInvoiceList.size()));
        // Reads "csv.separator", defaulting to a comma when it is not set.
        createElement(rootNode, "separator").setAttribute("separator", moduleSetup.get("csv.separator", ","));
    }
}
