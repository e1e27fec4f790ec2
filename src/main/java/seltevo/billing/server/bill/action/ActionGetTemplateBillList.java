/*
 * Lists the bills or advance invoices that templates would produce for a month, or stores them at
 * once. It gets template bills from TemplateBillManager over the read connection. For each one, it
 * writes a row with the contract balance, the positions, the bill sum and any sub-bills, totalling
 * sub-bill sums into the row sum. With andCreate, the rows are built in a separate "bills"
 * document instead of the response table. That document is serialized and stored through
 * InvoiceManager or BillManager on the main connection. The response always ends with the list of
 * positions named for the month.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.AbstractManager;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.InvoiceManager;
import seltevo.billing.server.bill.bean.Position;
import seltevo.billing.server.bill.bean.PositionManager;
import seltevo.billing.server.bill.bean.PositionValue;
import seltevo.billing.server.bill.bean.TemplateBill;
import seltevo.billing.server.bill.bean.TemplateBillManager;
import seltevo.billing.server.contract.bean.BalanceUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

@ActionConType(2)
public class ActionGetTemplateBillList extends ActionBase {
    /**
     * Выставлялись авансовые счета или обычные
     */
    private boolean isInvoice;

    /**
     * Идентификатор документа, из которого берутся позиции.
     */
    int documentIdFrom;


    /**
     * Needs a positive module id, a positive year, a month of zero or more and a non-blank type;
     * otherwise BGIllegalArgumentException is thrown.
     */
    @Override
    public void doAction() throws SQLException, BGException {
        String type = getParameter("type");
        int yy = getIntParameter("y", 0);
        int mm = getIntParameter("m", 0);
        String docTypes = getParameter("doc_types");

        if (mid > 0 && yy > 0 && mm >= 0 && !Utils.isBlankString(type)) {
            // Kept in a field because fillBillData reads it for every row and sub-bill; a positive
            // value makes all rows take their positions from that stored document.
            documentIdFrom = getIntParameter("documentId", -1);

            // Only the exact value "invoice" selects advance invoices; any other type is handled
            // as ordinary bills.
            isInvoice = type.equals("invoice");

            PositionManager positionManager = new PositionManager(moduleSetup, isInvoice);
            Calendar month = new GregorianCalendar(yy, mm, 1);
            String groups = getParameter("gr");
            String cids = getParameter("cids");
            String outgoing = getParameter("outgoing");
            String[] range = null;

            // The outgoing parameter is split on ";" and passed on unchanged as a range; without
            // it the range stays null.
            if (outgoing != null)
                range = outgoing.split(";");

            boolean andCreate = getBooleanParameter("andCreate", false);
            String accountId = getParameter("account_id");

            Element table = createElement(rootNode, "table");
            Element data = null;
            Element row = null;
            Document doc = null;
            String rowName = null;

            // With andCreate, rows become "bill" elements in a new document that is stored later,
            // and the response table gets no data element; without it, rows go into table/data as
            // "row" elements.
            if (andCreate) {
                doc = XMLUtils.newDocument();
                data = XMLUtils.createElement(doc, "bills");
                rowName = "bill";
            } else {
                data = createElement(table, "data");
                rowName = "row";
            }

            // Reads a key such as "invoice.generate.new.checked"; with the default of 1 every row
            // is marked check="true", and a value of 0 or less leaves the mark off.
            boolean checked = moduleSetup.getInt(type + ".generate.new.checked", 1) > 0;

            TemplateBillManager man = new TemplateBillManager(moduleSetup, conSlave, mid, isInvoice);
            // Template bills are read through conSlave, while storing below uses con.
            List<TemplateBill> templateBillList = man.getTemplatePayBillList(moduleSetup, yy, mm, groups, cids, docTypes, range);
            BalanceUtils bu = new BalanceUtils(conSlave);
            BigDecimal subBillSumm, billSumm;

            for (TemplateBill templateBill : templateBillList) {
                subBillSumm = BigDecimal.ZERO;
                row = createElement(data, rowName);

                if (checked)
                    row.setAttribute("check", "true");

                // The balance is taken at the first day of the requested month for the row's
                // contract.
                row.setAttribute("rest", Utils.formatBigDecimalSumm(bu.getBalance(month.getTime(), templateBill.getContractId())));
                billSumm = fillBillData(row, templateBill);

                // The account id is attached only to stored ordinary bills, not to invoices or
                // plain listings.
                if (andCreate && !isInvoice && Utils.notBlankString(accountId))
                    row.setAttribute("account_id", accountId);

                // Sub-bill sums are added to the row total; for example, a bill sum of 100 with
                // sub-bills of 20 and 30 gives sub_bill_summ 50 and summ 150.
                if (templateBill.getSubBillList() != null) {
                    for (TemplateBill templateSubBill : templateBill.getSubBillList()) {
                        Element subBill = createElement(row, "sub_bill");
                        subBillSumm = subBillSumm.add(fillBillData(subBill, templateSubBill));
                    }
                }

                row.setAttribute("sub_bill_summ", Utils.formatBigDecimalSumm(subBillSumm));
                row.setAttribute("summ", Utils.formatBigDecimalSumm(billSumm.add(subBillSumm)));
            }
            bu.close();

            // The built "bills" document is serialized as UTF-8 and fed back as a stream, so
            // stored rows pass through the same addBillDocs path as uploaded XML, dated now.
            if (andCreate) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                XMLUtils.serialize(doc, baos, "UTF-8");

                byte[] bytes = baos.toByteArray();
                ByteArrayInputStream is = new ByteArrayInputStream(bytes);

                // A failure while storing reaches the caller.
                try {
                    // The manager is closed by try-with-resources, and any failure is wrapped in
                    // BGException.
                    try (AbstractManager manager = isInvoice ? new InvoiceManager(con, mid) : new BillManager(con, mid)) {

                        manager.addBillDocs(userId, is, yy, mm, new Date());
                    }
                } catch (Exception ex) {
                    throw new BGException(ex);
                }
            }

            Element positions = createElement(rootNode, "positions");

            // Position names are passed through parsePositionName with the requested month before
            // being listed.
            for (Position pos : positionManager.getPositonList()) {
                addListItem(positions, pos.getId(), BillUtil.parsePositionName(pos.getName(), month));
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }

    /**
     * Writes a row's identifying attributes, then its positions, and returns the sum of the
     * positions marked for inclusion, which is also written as the row's "summ".
     */
    private BigDecimal fillBillData(Element row, TemplateBill templateBill) throws BGException {
        BigDecimal summ = null;
        BigDecimal billSumm = BigDecimal.ZERO;

        row.setAttribute("id", String.valueOf(templateBill.getContractDocTypeId()));
        row.setAttribute("type", String.valueOf(templateBill.getDocTypeId()));
        row.setAttribute("type_title", templateBill.getDocTypeTitle());
        row.setAttribute("cid", String.valueOf(templateBill.getContractId()));
        row.setAttribute("contract", templateBill.getContractTitle());
        row.setAttribute("contract_comment", templateBill.getContractComment());

        // When a source document is set, its "pos" elements replace the template positions. The
        // same document is parsed again for every row and sub-bill, so each receives its own copy
        // of the same positions.
        if (documentIdFrom > 0) {
            String typeFrom = getParameter("typeDocumentFrom", null);

            if (typeFrom == null) {
                // This message is thrown before the try block, so it reaches the caller unwrapped.
                throw new BGMessageException("Не указан тип документа из которого будут браться позиции");
            }

            try (AbstractManager manager = typeFrom.equals("invoice") ? new InvoiceManager(con, mid) : new BillManager(con, mid)) {
                Document doc = XMLUtils.parseDocument(manager.getXMLData(documentIdFrom));
                Element bill = (Element) doc.getElementsByTagName("bill").item(0);
                Node node;

                for (Element item : XMLUtils.selectElements(bill, "pos")) {
                    node = row.getOwnerDocument().importNode(item, true);
                    row.appendChild(node);

                    // Only copied positions whose "insum" parses as true count; a missing or
                    // unparsable "summ" adds zero.
                    if (Utils.parseBoolean(XMLUtils.getAttribute(item, "insum"), false)) {
                        billSumm = billSumm.add(Utils.parseBigDecimal(XMLUtils.getAttribute(item, "summ"), BigDecimal.ZERO));
                    }

                }
            } catch (Exception ex) {
                // Any failure while opening, parsing or copying is wrapped with the source type
                // and id in the message.
                throw new BGException("ошибка при чтении документа (type=" + typeFrom + ",id=" + documentIdFrom + ")", ex);
            }
        } else {
            Position pos;
            Element posEl;
            Map<String, String> params;

            for (PositionValue value : templateBill.getPositionList()) {
                summ = value.getSumma();
                posEl = createElement(row, "pos");
                value.toElement(posEl);

                pos = value.getPosition();

                // insum and awlz are written as "1" or "0" from the position's settings.
                posEl.setAttribute("insum", pos.isInSum() ? "1" : "0");
                posEl.setAttribute("awlz", pos.isAddWhenLessZero() ? "1" : "0");

                params = pos.getParams();

                // A position parameter param_awq of "1" together with a quantity above zero forces
                // awlz to "1" even when the position itself does not set it.
                if (params != null && "1".equals(params.get("param_awq")) && BigDecimal.ZERO.compareTo(Utils.maskNull(value.getQuantity())) < 0) {
                    posEl.setAttribute("awlz", "1");
                }

                // Positions not marked in-sum are still listed but add nothing; for example,
                // in-sum values 40 and 60 plus a 25 outside the sum give 100.
                if (pos.isInSum()) {
                    billSumm = billSumm.add(summ);
                }
            }
        }

        row.setAttribute("summ", Utils.formatBigDecimalSumm(billSumm));

        return billSumm;
    }
}
