/*
 * Manages billing documents that are stored one row per document, with the document body kept as
 * an XML blob in the row's xml column and the table name supplied by the subclass. It can read,
 * delete and rewrite those rows: updatePositions replaces the positions and total, and
 * updateNumber reassigns numbers. It also builds the JOIN and ORDER BY fragments that
 * batch-printing queries need, and hands out the next document numbers through a static cache that
 * all instances in the JVM share under one lock. addBillDocs streams an XML batch, builds a
 * BillDoc with its positions and sub-documents, filters each by its document-type rules and passes
 * it to the subclass's addBillDoc and publishEvent on an eight-thread pool. Every statement runs
 * on the caller's connection, and close releases only the ContractManager created in the
 * constructor.
 */
package seltevo.billing.server.bill.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.bgbilling.modules.bill.server.bean.NumerationPoolManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Subclasses supply the table-specific insert, the BillDoc factories and the event publishing; the
 * rest of the logic assumes their table has the columns used in the queries here (id, cid, xml,
 * summ, number, number_in_month, number_in_year, format_number, yy, mm, npid, create_dt).
 */
public abstract class AbstractManager
        implements AutoCloseable {
    /**
     * A single static logger that the worker tasks of addBillDocs share with the calling thread
     * for errors and queue-progress debug lines.
     */
    protected static Logger log = Logger.getLogger(AbstractManager.class);

    public static final int DT_CREATED = 1;
    public static final int DT_PAYED = 2;

    public static final int BILL_NEW = 1;
    public static final int BILL_PAYED = 2;
    public static final int BILL_ALL = 3;

    public static final int USER_ALL = 1;
    public static final int USER_ADMIN = 2;
    public static final int USER_USER = 3;

    public static final int UT_NOTUNLOADED = 1;
    public static final int UT_UNLOADED = 2;
    public static final int UT_ALL = 3;

    /**
     * The caller supplies this connection and owns it: close does not close it, and the tasks
     * started by addBillDocs all use it through addBillDoc.
     */
    protected Connection con;

    /**
     * The constructor always sets this to the same value as moduleId; it is still read as the
     * number-cache key in getNextNumbers and passed to NumerationPoolManager.formatNumber in
     * updateNumber.
     */
    @Deprecated
    protected int mid;
    protected int moduleId;

    protected Setup setup;
    /**
     * Null when setup has no preferences for this module; the constructor checks for that, and the
     * sort mode 10 branches of addSortMode read pattern.sort from it.
     */
    protected Preferences moduleSetup;
    /**
     * Concatenated into every SQL statement as an identifier rather than bound as a parameter, so
     * it has to be a plain table name.
     */
    protected String table;

    private static final int NUM_MODE_SEQ = 0;
    private static final int NUM_MODE_MAX = 1;
    /**
     * Chooses how getNextNumbers finds the last issued number. Sequential mode takes the number of
     * the row with the highest id, and max mode takes the largest number. Example: rows with ids
     * 1, 2 and 3 hold numbers 5, 9 and 7; sequential gives 7 and so next 8, while max gives 9 and
     * so next 10.
     */
    private int numMode = NUM_MODE_SEQ;

    /**
     * Opened on the same connection; addBillDocData uses it to look up sub-bill contracts, and
     * close() closes it.
     */
    protected final ContractManager contractManager;

    /**
     * setup must be fetched first because moduleSetup comes from it. numMode stays sequential
     * unless the module setup exists and sets doc.num.mode.
     */
    public AbstractManager(Connection con, int moduleId, String tableName) {
        this.setup = Setup.getSetup();
        this.con = con;

        this.moduleId = moduleId;
        this.mid = moduleId;

        this.moduleSetup = setup.getModuleSetup(moduleId);
        this.table = tableName;

        if (this.moduleSetup != null) {
            // задает правило подсчета следующего номера документа из пула
            // 0 - последовательный, 1 - максимальный
            this.numMode = this.moduleSetup.getInt("doc.num.mode", NUM_MODE_SEQ);
        }

        this.contractManager = new ContractManager(con);
    }

    /**
     * Возвращает XML данные счета
     *
     * @param cid идентификатор договора
     * @param id  идентификатор счета
     * @return
     */
    public final byte[] getXMLData(int cid, int id) {
        // Returns null when no row matches both the contract and the document id, so an id that
        // belongs to another contract also gives null. On an SQLException it prints the trace and
        // also returns null.
        byte[] xml = null;
        try {
            String query = "SELECT xml FROM " + this.table + " WHERE (cid=? AND id=?)";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                xml = rs.getBytes("xml");
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * Возвращает XML данные счета
     *
     * @param id идентификатор счета
     * @return
     */
    public final byte[] getXMLData(int id) {
        // The lookup is by document id alone; updatePositions and updateNumber parse the bytes it
        // returns. It returns null when the row is missing or the query fails.
        byte[] xml = null;
        try {
            String query = "SELECT xml FROM " + this.table + " WHERE id=?";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, id);

            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                xml = rs.getBytes("xml");
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return xml;
    }

    /**
     * УДаление счета
     *
     * @param id
     */
    public final void delete(int id) {
        // Any failure is printed and swallowed, so the caller gets no signal whether a row was
        // removed.
        try {
            String query = "DELETE FROM " + this.table + " WHERE id=?";
            PreparedStatement ps = this.con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects semicolon-separated ids with one trailing character, which is dropped before the
     * split. Example: "12;15;" becomes "12;15" and then the query ends in "IN (12,15)". A
     * non-numeric piece throws NumberFormatException before any statement runs, and an empty
     * string fails in substring. In both cases the error is printed and nothing is deleted.
     */
    public final void delete(String ids) {
        try {
            StringBuilder query = new StringBuilder(50);
            query.append("DELETE FROM " + this.table + " WHERE id IN (");
            // только числовые идентификаторы попадают в запрос
            String[] idList = ids.substring(0, ids.length() - 1).split(";");
            for (int i = 0; i < idList.length; i++) {
                query.append(i > 0 ? "," : "").append(Integer.parseInt(idList[i].trim()));
            }
            query.append(")");
            PreparedStatement ps = this.con.prepareStatement(query.toString());
            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * payDocData is split on ':' and is used only when it yields exactly two parts: the payment
     * document number and its date. No colon, or several, leaves both values empty, and they still
     * overwrite the stored attributes. The positions text must parse to a document with a
     * positions element.
     */
    public final void updatePositions(int id, String posList, int correction, String payDocData, String identifierGovermentContract)
            throws BGException {
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(posList)));
        String[] vals = payDocData.split(":");
        String payDoc = "";
        String payDocDate = "";
        if (vals.length == 2) {
            payDoc = vals[0];
            payDocDate = vals[1];
        }
        updatePositions(id, XMLUtils.selectElement(doc, "positions"), correction, payDoc, payDocDate, identifierGovermentContract);
    }

    /**
     * Passes -1 as the correction and empty payment document fields, so the stored correction
     * attributes are overwritten with these values, not kept.
     */
    public final void updatePositions(int id, String posList, String identifierGovermentContract)
            throws BGException {
        Document doc = XMLUtils.parseDocument(new InputSource(new StringReader(posList)));
        updatePositions(id, XMLUtils.selectElement(doc, "positions"), -1, "", "", identifierGovermentContract);
    }

    /**
     * Loads the stored XML for the id and stamps the correction attributes with today's date. It
     * then replaces the positions of the main bill and of each named sub_bill and recomputes the
     * total from the new positions. If the total is not positive it throws before anything is
     * written; otherwise it saves the sum and the serialized XML together. Database errors after
     * the check are only printed, unlike the zero-total error.
     */
    public final void updatePositions(int id, Element positions, int correction, String payDoc, String payDocDate, String identifierGovermentContract)
            throws BGException {
        Document doc = XMLUtils.parseDocument(getXMLData(id));

        // getElementsByTagName searches descendants of the root, so the stored layout must have a
        // bill element below the root element; only the first one is edited.
        Element bill = (Element) doc.getDocumentElement().getElementsByTagName("bill").item(0);

        bill.setAttribute("correction", String.valueOf(correction));
        bill.setAttribute("correction_date", TimeUtils.format(new Date(), "dd.MM.yyyy"));
        bill.setAttribute("paymentDocument", payDoc);
        bill.setAttribute("paymentDocumentFromDate", payDocDate);

        // When no identifier is given, any identifierGovermentContract attribute already stored
        // stays as it is.
        if (identifierGovermentContract != null && !identifierGovermentContract.isEmpty()) {
            bill.setAttribute("identifierGovermentContract", identifierGovermentContract);
        }

        // удаляем информацию о позициях
        for (Element item : XMLUtils.selectElements(bill, "pos")) {
            item.getParentNode().removeChild(item);
        }

        BigDecimal totalSumm = BigDecimal.ZERO;

        // записываем основные данные
        for (Element item : XMLUtils.selectElements(positions, "pos")) {
            // A missing or unparsable summ counts as zero. Positions with insum "0" are stored but
            // left out of the total, while a missing insum reads as "" under DOM and does count.
            // Example: summ 100 with insum 1 plus summ 30 with insum 0 gives a total of 100, and
            // both positions are stored.
            BigDecimal summ = Utils.parseBigDecimal(item.getAttribute("summ"), BigDecimal.ZERO);
            if (!item.getAttribute("insum").equals("0")) {
                totalSumm = totalSumm.add(summ);
            }
            // importNode with deep=false copies the pos element and its attributes but none of its
            // children, so positions carry their data in attributes only.
            bill.appendChild(doc.importNode(item, false));
        }

        // составляем список подсчетов по договорам
        Map<Integer, Element> subBillMap = new HashMap<>();
        // Indexes the stored sub_bill elements by contract id so that incoming sub_bills can find
        // their stored counterparts.
        for (Element item : XMLUtils.selectElements(bill, "sub_bill")) {
            subBillMap.put(Utils.parseInt(item.getAttribute("cid")), item);
        }

        // записываем данные по остальным договорам
        for (Element sub : XMLUtils.selectElements(positions, "sub_bill")) {
            int cid = Utils.parseInt(sub.getAttribute("cid"));

            // Each incoming sub_bill must match a stored sub_bill by cid; this method only refills
            // existing sub-documents and never creates a new one.
            Element subBill = subBillMap.get(cid);
            for (Element item : XMLUtils.selectElements(subBill, "pos")) {
                item.getParentNode().removeChild(item);
            }

            // Sub-bill positions add to the same total under the same insum rule as the main
            // positions.
            for (Element item : XMLUtils.selectElements(sub, "pos")) {
                BigDecimal summ = Utils.parseBigDecimal(item.getAttribute("summ"), BigDecimal.ZERO);
                if (!item.getAttribute("insum").equals("0")) {
                    totalSumm = totalSumm.add(summ);
                }
                subBill.appendChild(doc.importNode(item, false));
            }
        }

        // The check covers main and sub positions together and runs before the UPDATE, so a
        // rejected edit leaves the row unchanged.
        if(totalSumm.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BGException("Сумма позиций должна быть больше нуля!");
        }

        // The XML receives the formatted sum, while the summ column below receives the raw
        // BigDecimal.
        bill.setAttribute("total_sum", Utils.formatBigDecimalSumm(totalSumm));

        try {
            PreparedStatement ps = this.con.prepareStatement("UPDATE " + this.table + " SET summ=?, xml=? WHERE id=?");
            ps.setBigDecimal(1, totalSumm);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            XMLUtils.serialize(doc, bos, "UTF-8");
            ps.setBytes(2, bos.toByteArray());
            ps.setInt(3, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Обновление реквизитов
     *
     * @param id
     * @param number
     * @param numberYear
     * @param numberMonth
     * @param date
     * @param month
     * @param year
     * @throws BGException
     */
    public String updateNumber(int id, int number, int numberYear, int numberMonth, Calendar date, int month, int year)
            throws BGException {
        // Returns a warning text when another row already uses one of the numbers, but it still
        // applies the new numbers. The duplicate search and the number formatting use the yy and
        // mm already stored on the row, while the row is saved with the month and year arguments.
        // Any failure, including a missing row, is rethrown as a BGException with the original
        // message.
        String message = null;
        Document doc = XMLUtils.parseDocument(getXMLData(id));

        Element bill = (Element) doc.getDocumentElement().getElementsByTagName("bill").item(0);

        // When the stored XML has no parseable npid, the pool defaults to 1 for BillManager
        // instances and to 2 for any other subclass.
        int npid = Utils.parseInt(bill.getAttribute("npid"),
                (this instanceof BillManager) ? 1 : 2);

        try {
            PreparedStatement ps = this.con.prepareStatement("SELECT yy, mm, cid FROM " + table + " WHERE id=?");
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Thrown inside the try; the catch below passes it on to the caller with its message.
            if (!rs.next()) {
                throw new BGException("Счет не найден в базе");
            }

            int yy = rs.getInt(1);
            int mm = rs.getInt(2);
            int cid = rs.getInt(3);

            // поиск дублей
            ps = this.con.prepareStatement("SELECT id, format_number FROM " + table
                    + " WHERE (number=? OR (number_in_month=? AND yy=? AND mm=?) OR  (number_in_year=? AND yy=?)) AND id!=?");
            ps.setInt(1, number);
            ps.setInt(2, numberMonth);
            ps.setInt(3, yy);
            ps.setInt(4, mm);
            ps.setInt(5, numberYear);
            ps.setInt(6, yy);
            ps.setInt(7, id);
            rs = ps.executeQuery();
            if (rs.next()) {
                message = "Номер был уже занят счетом " + rs.getString(2);
            }

            rs.close();
            ps.close();

            // The format uses the stored yy and mm, not the month and year arguments.
            String formatNumber = NumerationPoolManager.formatNumber(
                    npid, yy, mm,
                    number, numberMonth, numberYear,
                    this.con, this.mid, cid);

            // The XML gets the formatted number and the new date, so the printed form matches the
            // columns written below.
            bill.setAttribute("bill_number", formatNumber);
            bill.setAttribute("date", TimeUtils.formatDate(date));

            String query = "UPDATE " + table
                    + " SET number=?, number_in_month=?, number_in_year=?, format_number=?,  mm=?, yy=?, create_dt=?, xml=? WHERE id=?";

            ps = con.prepareStatement(query);
            ps.setInt(1, number);
            ps.setInt(2, numberMonth);
            ps.setInt(3, numberYear);
            ps.setString(4, formatNumber);
            // These columns take the month and year arguments, which may differ from the yy and mm
            // used above for the duplicate check and the formatting.
            ps.setInt(5, month);
            ps.setInt(6, year);
            ps.setDate(7, TimeUtils.convertCalendarToSqlDate(date));

            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            XMLUtils.serialize(doc, bos, "UTF-8");
            ps.setBytes(8, bos.toByteArray());
            ps.setInt(9, id);
            ps.executeUpdate();
            ps.close();
        } catch (Exception ex) {
            // Every exception, including the "not found" BGException thrown above, is wrapped
            // again with the same message, so callers always see a BGException.
            throw new BGException(ex.getMessage(), ex);
        }

        return message;
    }

    /**
     * Добавление join-а для фильтрации печати по параметру пакетной печатаи
     *
     * @param packageParamId ид. параметра при пакетной печати по нему
     * @param packageId      ид. пакета/значения параметра из справочника
     * @param sortMode       ид. режима сортировки
     * @param query          запрос
     */
    protected void addPackageFilterJoin(int packageParamId, int packageId, int sortMode, StringBuffer query) {
        // The query must already reference a table aliased contract. When both ids are positive,
        // the directory parameter is joined twice, once for the contract (cp7) and once for its
        // super contract (cp7_super); the caller's filter is expected to use those aliases. When
        // they are not both positive but sortMode is 11, cp7 and its value table cp7v are joined
        // instead, which is the alias addSortMode mode 11 orders by.
        if (packageParamId > 0 && packageId > 0) {
            query.append(" LEFT JOIN contract_parameter_type_7 AS cp7 ON (cp7.cid=contract.id AND cp7.pid=");
            query.append(packageParamId);
            query.append(") LEFT JOIN contract_parameter_type_7 AS cp7_super ON (cp7_super.cid=contract.scid AND cp7_super.pid=");
            query.append(packageParamId);
            query.append(") ");
        } else if (sortMode == 11) { // пакетная печать сортирровка по параметру из справочника
            query.append(" LEFT JOIN contract_parameter_type_7 AS cp7 ON (cp7.cid=contract.id AND cp7.pid=");
            query.append(packageParamId + ")");
            query.append(" LEFT JOIN contract_parameter_type_7_values AS cp7v ON (cp7v.pid=cp7.pid and cp7.val=cp7v.id)");
        }
    }

    /**
     * Добавление в запрос сортировки
     *
     * @param addressSortParam ид. параметра для сортировки по адресу
     * @param nameSortParam    ид. параметра типа адрес по которму производится сортировка (например адрес организации или плательщика)
     * @param sortMode         режим сортировки
     * @param secondarySortMode дополнительный режим сортировки
     * @param query            запрос
     */
    protected void addSortMode(int addressSortParam, String nameSortParam, int sortMode, int secondarySortMode, StringBuffer query) {
        // The primary mode always appends an ORDER BY. Address modes 1, 2 and 7 need
        // addressSortParam > 0 and the aliases from addStreetJoin, mode 8 needs name_param from
        // addNameJoin, and mode 11 needs cp7v. Any mode whose condition fails falls to the
        // title-and-number default. Example: sortMode 1 with addressSortParam 0 gives " ORDER BY
        // contract.title ASC, number ASC". Mode 10 inserts the pattern.sort setting verbatim.
        if (sortMode == 8 && !Utils.isEmptyString(nameSortParam)) {
            query.append(" ORDER BY name_param.val ASC");
        } else if (sortMode == 7 && addressSortParam > 0) {
            query.append(" ORDER BY city.title, quarter.title ");
        } else if (sortMode == 1 && addressSortParam > 0) {
            query.append(" ORDER BY street.title, house.house, house.frac, CAST(cp2.flat AS UNSIGNED), cp2.flat, cp2.room, contract.id ");
        } else if (sortMode == 2 && addressSortParam > 0) {
            query.append(" ORDER BY house.box_index, street.title, house.house, house.frac, CAST(cp2.flat AS UNSIGNED), cp2.flat, cp2.room, contract.id ");
        } else if (sortMode == 0) {
            query.append(" ORDER BY contract.title ASC");
        } else if (sortMode == 9) {
            query.append(" ORDER BY sub_sort ASC ");
        } else if (sortMode == 5) {
            query.append(" ORDER BY bill_data.id ASC");
        } else if (sortMode == 6) {
            query.append(" ORDER BY bill_data.id DESC");
        } else if (sortMode == 3) {
            query.append(" ORDER BY bill_data.format_number ASC");
        } else if (sortMode == 4) {
            query.append(" ORDER BY bill_data.format_number DESC");
        } else if (sortMode == 10) {
            query.append(" ORDER BY " + this.moduleSetup.get("pattern.sort", "contract.title ASC, number ASC"));
        } else if (sortMode == 11) {
            query.append(" ORDER BY cp7v.title ASC");
        } else {
            query.append(" ORDER BY contract.title ASC, number ASC");
        }

        // The secondary mode adds at most one comma-separated key: modes 7 and 8 are handled only
        // by this first chain and the others only by the second. A secondary mode of 11, or any
        // unlisted value, adds nothing. Example: sortMode 3 with secondary 5 gives " ORDER BY
        // bill_data.format_number ASC, bill_data.id ASC".
        if (secondarySortMode == 8 && !Utils.isEmptyString(nameSortParam)) {
            query.append(", name_param.val ASC ");
        } else if (secondarySortMode == 7 && addressSortParam > 0) {
            query.append(", city.title, quarter.title ");
        }

        if (secondarySortMode == 1 && addressSortParam > 0) {
            query.append(", street.title, house.house, house.frac, CAST(cp2.flat AS UNSIGNED), cp2.flat, cp2.room, contract.id ");
        } else if (secondarySortMode == 2 && addressSortParam > 0) {
            query.append(", house.box_index, street.title, house.house, house.frac, CAST(cp2.flat AS UNSIGNED), cp2.flat, cp2.room, contract.id ");
        } else if (secondarySortMode == 0) {
            query.append(", contract.title ASC, number ASC");
        } else if (secondarySortMode == 9) {
            query.append(", sub_sort ASC, number ASC");
        } else if (secondarySortMode == 5) {
            query.append(", bill_data.id ASC");
        } else if (secondarySortMode == 6) {
            query.append(", bill_data.id DESC");
        } else if (secondarySortMode == 3) {
            query.append(", bill_data.format_number ASC");
        } else if (secondarySortMode == 4) {
            query.append(", bill_data.format_number DESC");
        } else if (secondarySortMode == 0) {
            query.append(", contract.title ASC, number ASC");
        } else if (secondarySortMode == 10) {
            query.append(", " + this.moduleSetup.get("pattern.sort", "contract.title ASC, number ASC"));
        }
    }

    /**
     * Добавление колонок для сортировки по улицам
     */
    protected void addStreetCol(int addressSortParam, int sortMode, int secSortMode, StringBuffer query, boolean forRegister) {
        // The SELECT columns must be added under the same condition that addStreetJoin uses to add
        // the joins, or the query would name the street and house aliases without joining them.
        // cp2.address is added for registers regardless of the sort, and the register branch of
        // addStreetJoin joins cp2.
        boolean addressCond = (sortMode == 1
                || sortMode == 2
                || sortMode == 7
                || secSortMode == 1
                || secSortMode == 2
                || secSortMode == 7);

        if (addressCond && addressSortParam > 0) {
            query.append(", house.box_index, street.title, house.house, house.frac ");
        }

        if (forRegister) {
            query.append(" , cp2.address ");
        }
    }

    /**
     * Присоедиение таблиц с адресами
     */
    protected void addStreetJoin(int addressSortParam, int sortMode, int secSortMode, StringBuffer query, boolean forRegister) {
        // cp2_sub finds the contract's own address house for the parameter. When the contract has
        // a super contract and no own house (missing or 0), cp2 is taken from the super contract,
        // and otherwise from the contract itself. Address sorting then chains house, street,
        // quarter and city. The register-only branch joins just cp2, enough for the cp2.address
        // column.
        boolean addressCond = (sortMode == 1
                || sortMode == 2
                || sortMode == 7
                || secSortMode == 1
                || secSortMode == 2
                || secSortMode == 7);

        if (addressCond && addressSortParam > 0) {
            query.append(" LEFT JOIN (SELECT cid, hid FROM contract_parameter_type_2 WHERE pid=");
            query.append(addressSortParam);
            query.append(" ) AS cp2_sub ON cp2_sub.cid=contract.id");
            query.append(" LEFT JOIN contract_parameter_type_2 AS cp2 ON cp2.cid = IF(contract.scid>0 AND (IFNULL(cp2_sub.hid, 0) = 0), contract.scid, contract.id) AND cp2.pid=");
            query.append(addressSortParam);
            query.append(" LEFT JOIN address_house AS house ON cp2.hid=house.id");
            query.append(" LEFT JOIN address_street AS street ON house.streetid=street.id");
            query.append(" LEFT JOIN address_quarter AS quarter ON house.quarterid=quarter.id");
            query.append(" LEFT JOIN address_city AS city ON street.cityid=city.id ");
        } else if (forRegister) {
            query.append(" LEFT JOIN (SELECT cid, hid FROM contract_parameter_type_2 WHERE pid=");
            query.append(addressSortParam);
            query.append(" ) AS cp2_sub ON cp2_sub.cid=contract.id");
            query.append(" LEFT JOIN contract_parameter_type_2 AS cp2 ON cp2.cid = IF(contract.scid>0 AND (IFNULL(cp2_sub.hid, 0) = 0), contract.scid, contract.id) AND cp2.pid=");
            query.append(addressSortParam);
        }
    }

    /**
     * Добавление колонки для сортировки ей-либо адрес организации либо плательщика иил и то и то
     */
    protected void addNameCol(String nameSortParam, int sortMode, int secSortMode, StringBuffer query) {
        // Adds the name_param column only for sort mode 8, under the same condition on which
        // addNameJoin joins that alias.
        boolean nameCond = (sortMode == 8
                || secSortMode == 8);
        if (nameCond && !Utils.isEmptyString(nameSortParam)) {
            query.append(", name_param.val ");
        }
    }

    /**
     * Присоединение таблицы с параметрами типа адрес
     */
    protected void addNameJoin(String nameSortParam, int sortMode, int secSortMode, StringBuffer query) {
        // nameSortParam is either "p" or "p1,p2". With one value it applies to every contract.
        // With two, the first applies to contracts with fc=0 and the second to the rest. Example:
        // "5,7" gives pid=IF(contract.fc=0,5,7). Three or more values, or non-numeric ones, leave
        // -1. The parameter is read from the super contract when scid>0.
        boolean nameCond = (sortMode == 8
                || secSortMode == 8);
        if (nameCond && !Utils.isEmptyString(nameSortParam)) {
            int fisParam = -1, urParam = -1;
            String[] val = nameSortParam.split(",");
            if (val.length == 1) {
                fisParam = urParam = Utils.parseInt(val[0], -1);
            } else if (val.length == 2) {
                fisParam = Utils.parseInt(val[0], -1);
                urParam = Utils.parseInt(val[1], -1);
            }

            query.append(" LEFT JOIN contract_parameter_type_1 AS name_param ON (name_param.cid=IF( contract.scid>0, contract.scid, contract.id ))");
            query.append(" AND name_param.pid=IF(contract.fc=0,");
            query.append(fisParam);
            query.append(",");
            query.append(urParam);
            query.append(") ");
        }
    }

    /** далее в этом блоке идут методы для получения следующего номера счета */
    private static Object getNextNumberMutex = new Object();
    // время кэширования
    private static final long CACHE_EXPIRE_TIME = 2000;

    /**
     * Holds the last numbers issued for one pool of one module. The absolute number is a single
     * value, while the in-year numbers are keyed by "yy" and the in-month numbers by "yy_mm", so
     * one cache serves several periods.
     */
    private static class NumberCache {
        public long cacheTime = 0;
        public Integer lastAbsNumber;
        public Map<String, Integer> lastInYearNumber = new HashMap<>();
        public Map<String, Integer> lastInMonthNumber = new HashMap<>();
    }

    // map вида [<ИД. модуля>:<ИД. пула>] -> информация о кэше
    private static Map<Integer, Map<Integer, NumberCache>> moduleCacheMap = new HashMap<>();

    /**
     * Возвращает массив из трех следующих доступных номеров
     *
     * @param con
     * @param npid
     * @param yy
     * @param mm
     * @return
     */
    protected final int[] getNextNumbers(Connection con, int npid, int yy, int mm) {
        synchronized (getNextNumberMutex) {
            Integer lastAbsNumber = null;
            Integer lastInMonthNumber = null;
            Integer lastInYearNumber = null;
            String yearKey = String.valueOf(yy);
            String monthKey = yy + "_" + mm;

            // пытаемся получить кэш
            NumberCache moduleCache = null;
            Map<Integer, NumberCache> numPoolCache = moduleCacheMap.get(this.mid);
            if (numPoolCache != null) {
                moduleCache = numPoolCache.get(npid);
                if (moduleCache != null) {
                    // A fresh cache can still lack the month or year key, so only the values still
                    // null are queried below.
                    if (System.currentTimeMillis() - moduleCache.cacheTime <= CACHE_EXPIRE_TIME) {
                        lastAbsNumber = moduleCache.lastAbsNumber;
                        lastInYearNumber = moduleCache.lastInYearNumber.get(yearKey);
                        lastInMonthNumber = moduleCache.lastInMonthNumber.get(monthKey);
                    } else {
                        // An expired cache is replaced whole, so all three values are read again
                        // from the table.
                        moduleCache = new NumberCache();
                        numPoolCache.put(npid, moduleCache);
                    }
                } else {
                    moduleCache = new NumberCache();
                    numPoolCache.put(npid, moduleCache);
                }
            } else {
                numPoolCache = new HashMap<>();
                moduleCache = new NumberCache();
                numPoolCache.put(npid, moduleCache);
                moduleCacheMap.put(this.mid, numPoolCache);
            }

            try {
                String query = null;
                PreparedStatement ps = null;
                ResultSet rs = null;

                // A null here means this pool had no fresh cache; the lookup follows numMode.
                if (lastAbsNumber == null) {
                    if (this.numMode == NUM_MODE_MAX) {
                        query = "SELECT MAX(number) FROM " + this.table + " WHERE npid=?";
                    } else {
                        query = "SELECT number FROM " + this.table + " WHERE npid=? ORDER BY id DESC LIMIT 1";
                    }
                    ps = con.prepareStatement(query);
                    ps.setInt(1, npid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        lastAbsNumber = rs.getInt(1);
                    } else {
                        lastAbsNumber = 0;
                    }
                    rs.close();
                }

                // Filtered by pool, year and month; JDBC getInt turns a NULL MAX into 0.
                if (lastInMonthNumber == null) {
                    if (this.numMode == NUM_MODE_MAX) {
                        query =
                                "SELECT MAX(number_in_month) AS number FROM " + this.table + " WHERE yy=? AND mm=? AND npid=?";
                    } else {
                        query = "SELECT number_in_month FROM " + this.table
                                + " WHERE yy=? AND mm=? AND npid=? ORDER BY id DESC LIMIT 1";
                    }
                    ps = con.prepareStatement(query);
                    ps.setInt(1, yy);
                    ps.setInt(2, mm);
                    ps.setInt(3, npid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        lastInMonthNumber = rs.getInt(1);
                    } else {
                        lastInMonthNumber = 0;
                    }
                    rs.close();
                }

                // Filtered by pool and year only, so in-year numbering keeps counting across all
                // months of the year.
                if (lastInYearNumber == null) {
                    if (this.numMode == NUM_MODE_MAX) {
                        query = "SELECT MAX(number_in_year) AS number FROM " + this.table + " WHERE yy=? AND npid=?";
                    } else {
                        query = "SELECT number_in_year FROM " + this.table
                                + " WHERE yy=? AND npid=? ORDER BY id DESC LIMIT 1";
                    }
                    ps = con.prepareStatement(query);
                    ps.setInt(1, yy);
                    ps.setInt(2, npid);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        lastInYearNumber = rs.getInt(1);
                    } else {
                        lastInYearNumber = 0;
                    }
                    rs.close();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            int absNumber = lastAbsNumber + 1;
            int inMonthNumber = lastInMonthNumber + 1;
            int inYearNumber = lastInYearNumber + 1;

            // The issued numbers, not the queried ones, are cached, and the timestamp is
            // refreshed, so expiry is measured from the last allocation. Example: issuing 41 and
            // then calling 1.5 s later gives 42 without a query.
            moduleCache.lastAbsNumber = absNumber;
            moduleCache.lastInMonthNumber.put(monthKey, inMonthNumber);
            moduleCache.lastInYearNumber.put(yearKey, inYearNumber);
            moduleCache.cacheTime = System.currentTimeMillis();

            return new int[]{absNumber, inMonthNumber, inYearNumber};
        }
    }

    /**
     * Добавление счетов в БД
     */
    public void addBillDocs(final int userId, InputStream billsXML, final int yy, final int mm, final Date date)
            throws BGException, SQLException {
        // Applies the BillUtil.isPast check on the period by default.
        addBillDocs(userId, billsXML, yy, mm, date, true);
    }

    /**
     * Does nothing when checkPast is set and BillUtil.isPast(yy, mm) is false. Otherwise it reads
     * bills one at a time from the stream and submits those that pass the generation rules to the
     * pool. It then polls until every submitted task has finished before returning, so all inserts
     * and events are done when it returns.
     */
    public void addBillDocs(final int userId, InputStream billsXML, final int yy, final int mm, final Date date, final boolean checkPast)
            throws BGException, SQLException {
        if (checkPast && !BillUtil.isPast(yy, mm)) {
            return;
        }

        DocTypeManager docTypeManager = new DocTypeManager(this.con, moduleId);

        XMLUtils.BGXMLEventReader reader;
        Map<String, DocType> docTypeMap = new HashMap<>();

        reader = XMLUtils.newXMLEventReader(new InputStreamReader(billsXML, StandardCharsets.UTF_8));
        // Both iterables are built once on the same streaming reader and reused inside every bill
        // and every sub_bill loop below.
        Iterable<StartElement> posSubBills = reader.iterable("*");
        Iterable<StartElement> positions = reader.iterable("pos");

        // Eight fixed threads with a queue of ten. Under CallerRunsPolicy the parsing thread runs
        // a task itself when the queue is full, which slows reading to the pace of the inserts
        // instead of rejecting work.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(8, 8, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(10), new ThreadPoolExecutor.CallerRunsPolicy());

        // The counter is raised after execute, so a task can lower it first and leave it briefly
        // at -1; the wait below starts only after all submissions, when it can only fall to 0.
        AtomicInteger taskCount = new AtomicInteger();
        for (StartElement bill : reader.iterable("/bills/bill")) {
            // The subclass builds the document from the bill element; the common attributes are
            // then set on it, with yy, mm, the date and the user taken from the arguments.
            BillDoc billDoc = getBillDoc(reader, bill);
            billDoc.setCid(Utils.parseInt(reader.getAttributeValue(bill, "cid"), 0));
            billDoc.setTypeId(Utils.parseInt(reader.getAttributeValue(bill, "type"), 0));
            billDoc.setTypeTitle(reader.getAttributeValue(bill, "type_title"));
            billDoc.setSumm(Utils.parseBigDecimal(reader.getAttributeValue(bill, "summ"), BigDecimal.ZERO));
            billDoc.setCreateDate(date);
            billDoc.setYy(yy);
            billDoc.setMm(mm);
            billDoc.setUid(userId);

            // Document types are cached by the raw type attribute string, so each distinct value
            // is looked up through DocTypeManager once per batch; the type decides the pool npid.
            DocType docType = docTypeMap.get(reader.getAttributeValue(bill, "type"));
            if (docType == null) {
                docType = docTypeManager.getType(Utils.parseInt(reader.getAttributeValue(bill, "type"), 0));
                docTypeMap.put(reader.getAttributeValue(bill, "type"), docType);
            }

            billDoc.setNpid(docType.getNpid());
            boolean allPositionsCorrect = true;
            // Lists position ids that must be positive. If any listed position has a sum of zero
            // or less, the whole document is skipped, not just that position.
            List<Integer> checkPositionsList = Utils.toIntegerList(docType.getSetup().get("create.only.when.pos.positive", null));

            List<PositionValue> posList = new ArrayList<>();
            billDoc.setPositionList(posList);
            List<BillDoc> subList = new ArrayList<>();

            // добавляем позиции
            for (StartElement posSubBill : posSubBills) {
                String nodeName = posSubBill.getName().getLocalPart();
                if ("pos".equals(nodeName)) {
                    // A sid attribute marks a position produced by another module; it becomes an
                    // ExtractorPositionValue that also carries sid and mid.
                    boolean extractorPos = reader.getAttributeValue(posSubBill, "sid") != null;

                    PositionValue positionValue = null;
                    if (extractorPos) {
                        positionValue = new ExtractorPositionValue();
                        ((ExtractorPositionValue) positionValue).setSid(Utils.parseInt(reader.getAttributeValue(posSubBill, "sid")));
                        ((ExtractorPositionValue) positionValue).setMid(Utils.parseInt(reader.getAttributeValue(posSubBill, "mid")));
                    } else {
                        positionValue = new PositionValue();
                    }

                    positionValue.setName(reader.getAttributeValue(posSubBill, "name"));
                    positionValue.setSum(Utils.parseBigDecimal(reader.getAttributeValue(posSubBill, "summ"), BigDecimal.ZERO));
                    // sumUnscaled stays null when absent. quantity has no default: new BigDecimal
                    // throws on a missing or non-numeric value, which aborts the whole batch.
                    positionValue.setSumUnscaled(Utils.parseBigDecimal(reader.getAttributeValue(posSubBill, "sumUnscaled"), null));
                    positionValue.setPositionId(Utils.parseInt(reader.getAttributeValue(posSubBill, "position_id")));
                    positionValue.setQuantity(new BigDecimal(reader.getAttributeValue(posSubBill, "quantity")));
                    positionValue.setQtyNumsAfterComma(Utils.parseInt(reader.getAttributeValue(posSubBill, "qtynums")));
                    positionValue.setQtyNumsRoundingMode(Utils.parseInt(reader.getAttributeValue(posSubBill, "qtynumsRnd"), 4));
                    positionValue.setUnit(reader.getAttributeValue(posSubBill, "unit"));
                    positionValue.setUnitCode(reader.getAttributeValue(posSubBill, "unitCode"));
                    // A missing insum counts as included in the sum; awlz is true only for the
                    // exact value "1".
                    positionValue.setInSumm(!"0".equals(reader.getAttributeValue(posSubBill, "insum")));
                    positionValue.setAddWhenLessZero("1".equals(reader.getAttributeValue(posSubBill, "awlz")));

                    // добавляем параметры позиции счета
                    for (Map.Entry<String, String> entry : reader.getAttributes(posSubBill).entrySet()) {
                        if (entry.getKey().startsWith("param_")) {
                            positionValue.getParams().put(entry.getKey(), entry.getValue());
                        }

                    }

                    if (checkPositionsList.contains(positionValue.getPositionId())
                            && positionValue.getSum().compareTo(BigDecimal.ZERO) <= 0) {
                        allPositionsCorrect = false;
                    }

                    posList.add(positionValue);

                } else if ("sub_bill".equals(nodeName)) {
                    // The sub-document starts from the parent bill element, then takes id, cid,
                    // type, sum and contract title from the sub_bill. Its positions are read with
                    // fewer fields than main positions: there is no sid handling, sumUnscaled,
                    // qtynumsRnd or positive-sum check.
                    BillDoc subBill = getBillDoc(reader, bill);
                    subBill.setId(Utils.parseInt(reader.getAttributeValue(posSubBill, "id"), 0));
                    subBill.setCid(Utils.parseInt(reader.getAttributeValue(posSubBill, "cid"), 0));
                    subBill.setTypeId(Utils.parseInt(reader.getAttributeValue(posSubBill, "type"), 0));
                    subBill.setSumm(Utils.parseBigDecimal(reader.getAttributeValue(posSubBill, "summ"), BigDecimal.ZERO));
                    subBill.setContractTitle(reader.getAttributeValue(posSubBill, "contract"));

                    List<PositionValue> subBillPosList = new ArrayList<>();
                    subBill.setPositionList(subBillPosList);

                    for (StartElement pos : positions) {
                        PositionValue positionValue = new PositionValue();
                        positionValue.setName(reader.getAttributeValue(pos, "name"));
                        positionValue.setSum(Utils.parseBigDecimal(reader.getAttributeValue(pos, "summ"), BigDecimal.ZERO));
                        positionValue.setPositionId(Utils.parseInt(reader.getAttributeValue(pos, "position_id")));
                        positionValue.setQuantity(new BigDecimal(reader.getAttributeValue(pos, "quantity")));
                        positionValue.setQtyNumsAfterComma(Utils.parseInt(reader.getAttributeValue(pos, "qtynums")));
                        positionValue.setUnit(reader.getAttributeValue(pos, "unit"));
                        positionValue.setUnitCode(reader.getAttributeValue(pos, "unitCode"));
                        positionValue.setInSumm(!"0".equals(reader.getAttributeValue(pos, "insum")));
                        positionValue.setAddWhenLessZero("1".equals(reader.getAttributeValue(pos, "awlz")));

                        // добавляем параметры позиции счета
                        for (Map.Entry<String, String> entry : reader.getAttributes(pos).entrySet()) {
                            if (entry.getKey().startsWith("param_")) {
                                positionValue.getParams().put(entry.getKey(), entry.getValue());
                            }

                        }

                        subBillPosList.add(positionValue);
                    }

                    subList.add(subBill);
                }
            }

            // Documents without a positive contract id are read and discarded.
            if (billDoc.getCid() > 0) {

                // условие генерации счета
                boolean correctPositionSumms = ((docType.isCreateWhenLessOrEqZero())
                        || (billDoc.getSumm().compareTo(BigDecimal.ZERO) != 0 && docType.isCreateWhenStronglyLessZero())
                        || (billDoc.getSumm().compareTo(BigDecimal.ZERO) > 0));

                // результирующее условие
                boolean generate = correctPositionSumms
                        && allPositionsCorrect;

                // Если не было позиций, то не создаем этот документ

                if (generate && posList.size() == 0) {
                    if (subList.size() != 0) {
                        // в дочерних договорах тоже может не быть позиций. Проверяем
                        // если нигде не было хотябы одной позиции, то все равно не генерим этот
                        // массив документов

                        boolean wasPosition = false;
                        for (BillDoc doc : subList) {
                            if (doc.getPositionList() != null && doc.getPositionList().size() > 0) {
                                wasPosition = true;
                                break;
                            }
                        }

                        if (!wasPosition) {
                            // ни одной позиции вообще
                            generate = false;
                        }
                    } else {
                        // ни одной позиции вообще
                        generate = false;
                    }
                }

                if (generate) {
                    // Each iteration creates its own billDoc, posList and subList, so tasks share
                    // no position data. Up to eight pool threads plus the caller run addBillDoc on
                    // this same instance and connection at once.
                    pool.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // publishEvent runs only after addBillDoc returns, and receives
                                // the new id it returned.
                                int billId = addBillDoc(userId, billDoc, posList, subList, checkPast);
                                publishEvent(userId, billDoc, billId);
                            } catch (BGException ex) {
                                log.error(ex.getMessage(), ex);
                            } finally {
                                // Counted down in finally, so a task that fails with any exception
                                // still lets the wait loop end.
                                taskCount.decrementAndGet();
                            }
                            if (log.isDebugEnabled()) {
                                log.debug("Real insert document, active count: " + pool.getActiveCount() + "; queue: " + pool.getQueue().size());
                            }
                        }
                    });

                    taskCount.incrementAndGet();
                    if (log.isDebugEnabled()) {
                        log.debug("Inserted document to queue, active count: " + pool.getActiveCount() + "; queue: " + pool.getQueue().size());
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Stop adding create bill tasks, active count: " + pool.getActiveCount() + "; queue: " + pool.getQueue().size());
        }

        // Polls once a second, ignoring interrupts, until every task has finished; shutdown then
        // only stops the idle threads.
        while (taskCount.get() != 0) {
            try {
                if (log.isDebugEnabled()) {
                    log.debug("Waiting adding threads, active count: " + pool.getActiveCount() + "; queue: " + pool.getQueue().size());
                }
                Thread.sleep(1000);
            } catch (Exception e) {
            }
        }
        pool.shutdown();

        if (log.isDebugEnabled()) {
            log.debug("Creating bills stopped, active count: " + pool.getActiveCount() + "; queue: " + pool.getQueue().size());
        }
    }

    /**
     * Метод для заполнения общей части счета в XML
     *
     * @param con      - соединение с БД
     * @param billDoc  - основная часть счета
     * @param posList  - позиции счета
     * @param subList  - дочерние документы
     * @param doc      - XML документ
     * @param contract - договор
     * @param userName - имя пользователя
     */

    protected void addBillDocData(Connection con, BillDoc billDoc, List<PositionValue> posList, List<BillDoc> subList, XMLStreamWriter doc, Contract contract, String userName)
            throws XMLStreamException {

        // Writes onto an element the caller has already started. StAX requires attributes before
        // children, so all attributes come first, then positions, sub_bills, tariffs and
        // parameters. The month is zero-based in BillDoc: mm 0 is written as "1" and picks
        // monthNames[0].
        doc.writeAttribute("cid", String.valueOf(billDoc.getCid()));
        doc.writeAttribute("type", String.valueOf(billDoc.getTypeId()));
        doc.writeAttribute("type_title", String.valueOf(billDoc.getTypeTitle()));
        doc.writeAttribute("contract", contract.getTitle());
        doc.writeAttribute("contract_date1", TimeUtils.format(contract.getDateFrom(), "dd.MM.yyyy"));
        doc.writeAttribute("contract_date2", TimeUtils.format(contract.getDateTo(), "dd.MM.yyyy"));
        doc.writeAttribute("fc", String.valueOf(contract.getFc()));
        doc.writeAttribute("balance_mode", String.valueOf(contract.getBalanceMode()));
        doc.writeAttribute("yy", String.valueOf(billDoc.getYy()));
        doc.writeAttribute("mm", String.valueOf(billDoc.getMm() + 1));
        doc.writeAttribute("month", TimeUtils.monthNames[billDoc.getMm()]);

        // Builds the billing period as the first through the last day of the month. Example: mm 3
        // ends on day 30, and February ends on day 28 or 29 depending on yy.
        Calendar calendar = new GregorianCalendar(billDoc.getYy(), billDoc.getMm(), 1);

        doc.writeAttribute("period_date1", TimeUtils.format(calendar, "dd.MM.yyyy"));

        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        doc.writeAttribute("period_date2", TimeUtils.format(calendar, "dd.MM.yyyy"));

        doc.writeAttribute("date", TimeUtils.formatDate(billDoc.getCreateDate()));
        doc.writeAttribute("bill_number", billDoc.getFormatNumber());
        doc.writeAttribute("payer", contract.getComment());
        doc.writeAttribute("total_sum", Utils.formatBigDecimalSumm(billDoc.getSumm()));
        doc.writeAttribute("npid", String.valueOf(billDoc.getNpid()));
        doc.writeAttribute("correction", String.valueOf(billDoc.getCorrection()));
        // Totals cover every position, including the zero-sum ones that are not written as
        // elements below.
        BigDecimal sumAll = BigDecimal.ZERO.setScale(2);
        BigDecimal sumNdsAll = BigDecimal.ZERO.setScale(2);
        BigDecimal sumNoNdsAll = BigDecimal.ZERO.setScale(2);
        for (PositionValue pos : posList) {
            // VAT is treated as included in the sum: sum/(100+nds)*nds, rounded half up to two
            // places. Example: a sum of 120 with nds 20 gives 20 VAT and 100 without VAT; a sum of
            // 100 with nds 20 gives 16.67 VAT.
            BigDecimal sumNds = pos.getSum().divide(new BigDecimal(100).add(pos.getNds()), MathContext.DECIMAL128).multiply(pos.getNds()).setScale(2, RoundingMode.HALF_UP);
            sumNoNdsAll = sumNoNdsAll.add(pos.getSum()).subtract(sumNds);
            sumNdsAll = sumNdsAll.add(sumNds);
            sumAll = sumAll.add(pos.getSum());
        }
        doc.writeAttribute("sum_all", Utils.formatBigDecimalSumm(sumAll));
        doc.writeAttribute("sum_nds_all", Utils.formatBigDecimalSumm(sumNdsAll));
        doc.writeAttribute("sum_nonds_all", Utils.formatBigDecimalSumm(sumNoNdsAll));

        // Zero-sum positions are omitted unless awlz was set; negative positions are always
        // written. Example: a 0 position with awlz "1" appears, and one without it does not.
        for (PositionValue pos : posList) {
            if (pos.isAddWhenLessZero() || BigDecimal.ZERO.compareTo(pos.getSum()) != 0) {
                doc.writeStartElement("pos");
                pos.toElement(doc);
                doc.writeEndElement();
            }
        }

        for (BillDoc sub : subList) {
            doc.writeStartElement("sub_bill");

            doc.writeAttribute("cid", String.valueOf(sub.getCid()));
            // Looks up each sub-contract separately; when the contract is not found, its title and
            // comment are written as empty strings.
            Contract subContract = this.contractManager.getContractById(sub.getCid());
            doc.writeAttribute("contract", subContract != null ? subContract.getTitle() : "");
            doc.writeAttribute("contract_comment", subContract != null ? subContract.getComment() : "");
            doc.writeAttribute("type", String.valueOf(sub.getTypeId()));
            doc.writeAttribute("summ", Utils.formatBigDecimalSumm(sub.getSumm()));

            for (PositionValue pos : sub.getPositionList()) {
                if (pos.isAddWhenLessZero() || BigDecimal.ZERO.compareTo(pos.getSum()) != 0) {
                    doc.writeStartElement("pos");
                    pos.toElement(doc);
                    doc.writeEndElement();
                }
            }
            doc.writeEndElement();
        }

        // информация о тарифах за расчетный месяц
        try {
            // Year, month and day are all set before getTime, so today's day of the month cannot
            // push the date into the next month. The range runs from midnight on the 1st to
            // midnight on the 1st of the following month.
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.YEAR, billDoc.getYy());
            cal.set(Calendar.MONTH, billDoc.getMm());
            cal.set(Calendar.DAY_OF_MONTH, 1);
            TimeUtils.clear_HOUR_MIN_MIL_SEC(cal);
            Date date1 = cal.getTime();
            cal.add(Calendar.MONTH, 1);
            Date date2 = cal.getTime();

            BillUtil.addTariffInfo(con, doc, billDoc.getCid(), date1, date2);

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        // Runs last so that parameters and attributes follow the positions and tariffs in the
        // element.
        BillUtil.buildParamsAndAttributesList(con, moduleId, moduleSetup, billDoc.getCid(), doc, billDoc.getTypeId(), userName);

    }

    /**
     * Добавление счета в БД
     *
     * @param userId
     * @param billDoc
     * @param posList
     * @param subList
     * @return
     */
    public int addBillDoc(int userId, BillDoc billDoc, List<PositionValue> posList, List<BillDoc> subList) {
        // Applies the period check by default, as addBillDocs does.
        return addBillDoc(userId, billDoc, posList, subList, true);
    }

    /**
     * Called from the pool threads of addBillDocs concurrently on one instance, and its return
     * value becomes the id passed to publishEvent.
     */
    public abstract int addBillDoc(int userId, BillDoc billDoc, List<PositionValue> posList, List<BillDoc> subList, boolean checkPast);

    protected abstract BillDoc getBillDoc(Attributes attributes);

    protected abstract BillDoc getBillDoc(XMLUtils.BGXMLEventReader reader, StartElement element);

    /**
     * Получение общей информации о счете
     */
    public BillDoc getBillDocInfo(int id) {
        BillDoc billDoc = null;
        try {

            String query = new StringBuilder("SELECT cid, type, number, number_in_month, number_in_year, format_number, yy, mm, create_dt, summ, npid FROM ").
                    append(this.table).
                    append(" WHERE id=").
                    append(id).toString();
            Statement st = this.con.createStatement();
            ResultSet rs = st.executeQuery(query);
            while (rs.next()) {

                billDoc = new BillDoc();
                billDoc.setCid(rs.getInt("cid"));
                billDoc.setTypeId(rs.getInt("type"));
                billDoc.setNumber(rs.getInt("number"));
                billDoc.setNumberInMonth(rs.getInt("number_in_month"));
                billDoc.setNumberInYear(rs.getInt("number_in_year"));
                billDoc.setFormatNumber(rs.getString("format_number"));
                billDoc.setYy(rs.getInt("yy"));
                billDoc.setMm(rs.getInt("mm"));
                billDoc.setCreateDate(rs.getDate("create_dt"));
                billDoc.setSumm(rs.getBigDecimal("summ"));
                billDoc.setNpid(rs.getInt("npid"));
            }

            rs.close();
            st.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return billDoc;
    }

    /**
     * Добавление события создания документа
     */
    protected abstract void publishEvent(final int userId, final BillDoc billDoc, int billId) throws BGException;

    @Override
    public void close() throws Exception {
        this.contractManager.close();
    }
}
