/*
 * Stores and queries bills of one billing module in the table bill_data_<moduleId>. It builds
 * filtered, sorted and paged SQL lists, loads single bills, deletes unpaid ones, and inserts new
 * ones with allocated numbers and an XML snapshot. Marking bills paid or unpaid goes through the
 * public setPayed: it updates the bill row, creates or deletes the linked contract payment,
 * commits, recalculates the contract balance and publishes payment and balance events. Most
 * methods use the connection and table name held by the parent manager. addBillDoc instead takes
 * its own pooled connection and runs numbering and insertion under one static lock shared by all
 * instances.
 */
package seltevo.billing.server.bill.bean;

import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.Contract;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentDeletedEvent;
import ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.bill.server.bean.BillDocumentDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.NumerationPoolManager;
import ru.seltevo.bgbilling.modules.bill.server.events.BillCreatedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Управляет счетами
 */
public class BillManager extends AbstractManager {
    /**
     * Used only by the per-contract list, to log the wrapped SQL error before it returns an empty
     * list.
     */
    private static final Logger logger = Logger.getLogger(BillManager.class);
    /**
     * Static, so one lock covers every BillManager in the process; concurrent addBillDoc calls run
     * number allocation, XML building and the insert one at a time.
     */
    private static Object addBillMutex = new Object();

    /**
     * Explicit column list shared by the newer getBillList and by getBill. The names match the
     * labels getBillFromRS reads, so a column added to the mapper must be added here too. The xml
     * blob is left out and appended only when a caller asks for it.
     */
    private static final String BILL_DATA_FIELDS = "bill_data.format_number, bill_data.number, bill_data.number_in_month, " +
            "bill_data.number_in_year, " +
            "bill_data.id, bill_data.payment_id, bill_data.account_id, bill_data.cid, bill_data.npid, " +
            "bill_data.type, bill_data.status, bill_data.unload_status, bill_data.uid, bill_data.yy, " +
            "bill_data.mm, bill_data.create_dt, bill_data.pay_dt, bill_data.pay_uid, bill_data.summ";

    /**
     * @param setup
     * @param con
     * @param moduleId
     * @deprecated используйте {@link #BillManager(Connection, int)}
     */
    @Deprecated
    public BillManager(Setup setup, Connection con, int moduleId, Preferences moduleMap) {
        // The setup and preference arguments are ignored; only the connection and module id reach
        // the other constructor.
        this(con, moduleId);
    }

    public BillManager(Connection con, int moduleId) {
        // The table name is derived from the module id, e.g. module 5 uses bill_data_5, and every
        // query in this class goes through the inherited table name.
        super(con, moduleId, "bill_data_" + moduleId);
    }

    /**
     * Возвращает список счетов
     *
     * @param page
     * @param yy
     * @param mm
     * @param period           Период поиска (по дате создания или получения)
     * @param dateType         Тип даты поиска
     * @param payedType        1-не оплаченный счет, 2-оплаченный
     * @param userType         фильтр по создателю счета: 2 - uid != -1, 3 - uid = -1
     * @param unloadType       фильтр типа выгрузки счетов: 1-не выгруженные, 2-выгруженные
     * @param groups           группы договоров
     * @param groupMode        значение параметра поиска с учетом групп
     * @param contractTitle,    фильтр по титлу договора
     * @param billNumber,       фильтр по номеру счета
     * @param getXml,           подгружать xml или нет
     * @param addressSortParam - индекс колонки, по которой осуществляется сортировка адресам
     * @param nameSortParam    - индекс колонки, по которой осуществляется сортировка по имени
     * @param sortMode         - режим сортировки
     * @param secondarySortMode вторичный режим сортировки
     */
    public List<Bill> getBillList(Page page,
                                  int yy, int mm,
                                  Period period,
                                  int dateType,
                                  int payedType, int userType, int unloadType,
                                  int accountId,
                                  String groups, String groupMode,
                                  String contractTitle, String billNumber, boolean getXml, String type,
                                  int packageParamId, int packageId, int addressSortParam, String nameSortParam,
                                  int sortMode, int secondarySortMode, boolean forRegister) {

        // On SQLException the returned list holds the rows read so far, possibly none, and the
        // page record count is left unchanged.
        List<Bill> result = new ArrayList<>();
        try {
            StringBuffer query = new StringBuffer();

            // SQL_CALC_FOUND_ROWS makes the server count every match despite the LIMIT, and
            // ServerUtils.foundRows reads that count after the loop to fill the page total.
            query.append("SELECT SQL_CALC_FOUND_ROWS ");
            query.append(BILL_DATA_FIELDS);

            // The xml blob is selected only on request because it is the bulky column; the row
            // loop reads it back under the same flag, so the two checks must stay in step.
            if (getXml) {
                query.append(", bill_data.xml");
            }
            query.append(", contract.gr, contract.title, contract.comment, type.title");

            // Sort mode 9 needs a super-contract/contract title key: a contract titled B under
            // super-contract A sorts as A-B, and one without a super-contract sorts as B-.
            if (sortMode == 9 || secondarySortMode == 9) {
                query.append(", if( super_contract.title is null, CONCAT(contract.title,\"-\"), CONCAT(CONCAT(super_contract.title,\"-\"),contract.title)) AS sub_sort ");
            }

            // The street and name helpers add their select columns here and their joins further
            // down; both halves receive the same sort arguments so that columns and joins match.
            addStreetCol(addressSortParam, sortMode, secondarySortMode, query, forRegister);
            addNameCol(nameSortParam, sortMode, secondarySortMode, query);

            query.append(" FROM ");
            query.append(table);
            query.append(" AS bill_data ");
            // Left joins keep bills whose type or contract row is missing; their titles then come
            // back null.
            query.append(" LEFT JOIN bill_doc_type_" + (moduleId) + " AS type ON bill_data.type=type.id ");
            query.append(" LEFT JOIN contract ON bill_data.cid=contract.id");
            // The super_contract alias feeds the sub_sort column and is joined whether or not that
            // column is selected.
            query.append(" LEFT JOIN contract AS super_contract ON super_contract.id=contract.scid ");

            addPackageFilterJoin(packageParamId, packageId, sortMode, query);

            addStreetJoin(addressSortParam, sortMode, secondarySortMode, query, forRegister);
            addNameJoin(nameSortParam, sortMode, secondarySortMode, query);

            // Opening with 1 = 1 lets every optional filter below start with AND; the bracket is
            // closed just before the ORDER BY part.
            query.append(" WHERE (1 = 1 ");

            //период поиска
            String date = "";
            String tDate;
            // Any dateType other than DT_CREATED filters on the payment date instead of the
            // creation date.
            if (dateType == DT_CREATED)
                tDate = "create_dt";
            else
                tDate = "pay_dt";

            // Every ? added in this method is bound later in the same order: from date, to date,
            // year and month, contract title, bill number. A new ? filter needs its setter at the
            // matching position.
            if (period.getDateFrom() != null && period.getDateTo() != null) {
                date = " AND (" + tDate + ">=? AND " + tDate + "<=?)";
            } else if (period.getDateFrom() != null && period.getDateTo() == null) {
                date = " AND (" + tDate + ">=?)";
            } else if (period.getDateFrom() == null && period.getDateTo() != null) {
                date = " AND (" + tDate + "<=?)";
            }
            query.append(date);

            // The filter applies only with a positive year; a month of 0 still enables it, because
            // the test is mm >= 0.
            if (yy > 0 && mm >= 0)
                query.append(" AND (yy=? AND mm=?)");
            // The unload and user filters apply only for the listed constants; any other value
            // leaves that column unfiltered.
            if (unloadType == UT_NOTUNLOADED) {
                query.append(" AND(unload_status=0)");
            } else if (unloadType == UT_UNLOADED) {
                query.append(" AND(unload_status=1)");
            }
            if (userType == USER_ADMIN)
                query.append(" AND (uid!=-1)");
            else if (userType == USER_USER)
                query.append(" AND (uid=-1)");
            //фильтр по счету
            if (accountId > 0) {
                // The account id is an int and is written as a literal, so it takes no slot in the
                // binding sequence.
                query.append(" AND(account_id=");
                query.append(accountId);
                query.append(")");
            }
            //оплаченность счета
            if (payedType == BILL_NEW)
                query.append(" AND (bill_data.status=0)");
            else if (payedType == BILL_PAYED)
                query.append(" AND (bill_data.status!=0)");

            //фильтр по пакету

            if (packageId > 0 && packageParamId > 0) {
                // The contract's own package value wins, and the super-contract value is used only
                // when the contract's value is null. The names cp7 and cp7_super must be aliases
                // present in the FROM part of the query.
                query.append("AND (cp7.val=");
                query.append(packageId);
                query.append(" OR (cp7.val IS NULL AND cp7_super.val=");
                query.append(packageId);
                query.append("))");
            }

            long grMask = Utils.enumToMask(groups);

            // In mode or, a contract matches if it has any of the mask's groups; in any other mode
            // it needs all of them. For mask 5, or gives gr&5>0 and any other mode gives gr&5=5.
            if (grMask > 0 && Utils.notEmptyString(groupMode)) {
                if (groupMode.equals("or")) {
                    query.append(" AND(contract.gr&");
                    query.append(grMask);
                    query.append(">0)");
                } else {
                    query.append(" AND(contract.gr&");
                    query.append(grMask);
                    query.append("=");
                    query.append(grMask);
                    query.append(")");
                }
            }
            // Title and number use substring LIKE matching; the % wrappers are added when binding,
            // not here.
            if (contractTitle != null && contractTitle.length() > 0) {
                query.append(" AND(contract.title LIKE ?)");
            }
            if (billNumber != null && billNumber.length() > 0) {
                query.append(" AND(format_number LIKE ?)");
            }

            //фильтр по типам счетов
            if (Utils.notEmptyString(type)) {
                // Each comma-separated item is parsed to an int with 0 as the fallback, so an
                // input of 3, x,5 produces IN ( 3,0,5 ).
                query.append(" AND bill_data.type IN ( ");
                // только числовые идентификаторы типов попадают в запрос
                StringBuilder typeIds = new StringBuilder();
                for (String typeId : type.split(",")) {
                    if (typeIds.length() > 0) {
                        typeIds.append(",");
                    }
                    typeIds.append(Utils.parseInt(typeId.trim(), 0));
                }
                query.append(typeIds);
                query.append(" )");
            }

            // Closes the bracket opened after WHERE; sorting and the page LIMIT must follow it.
            query.append(") ");
            addSortMode(addressSortParam, nameSortParam, sortMode, secondarySortMode, query);
            query.append(page.sqlLimit());
            PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            // Placeholders are numbered from 1, and iter advances only for the filters actually
            // added above.
            int iter = 1;
            if (period.getDateFrom() != null) {
                ps.setDate(iter++, TimeUtils.convertDateToSqlDate(period.getDateFrom()));
            }
            if (period.getDateTo() != null) {
                ps.setDate(iter++, TimeUtils.convertDateToSqlDate(period.getDateTo()));
            }
            if (yy > 0 && mm >= 0) {
                ps.setInt(iter++, yy);
                ps.setInt(iter++, mm);
            }
            if (contractTitle != null && contractTitle.length() > 0) {
                ps.setString(iter++, "%" + contractTitle + "%");
            }
            if (billNumber != null && billNumber.length() > 0) {
                ps.setString(iter++, "%" + billNumber + "%");
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {

                // Contract and type titles are present in every row of this query, so both load
                // flags are true.
                Bill bill = getBillFromRS(rs, true, true);

                // Register output needs an address column in the result and takes the recipient
                // from the contract comment.
                if (forRegister) {
                    bill.setAddress(rs.getString("address"));
                    bill.setRecipient(rs.getString("contract.comment"));
                }

                if (getXml) {
                    bill.setXmlData(rs.getBytes("xml"));
                }

                result.add(bill);
            }
            rs.close();
            ps.close();
            page.setRecordCount(ServerUtils.foundRows(con));

        } catch (SQLException e) {
            //TODO: сделать нормальный обработчик исключений!
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @deprecated используйте {@link #getBillList(Page, int, int, Period, int, int, int, int, int, String, String, String, String, boolean, String, int, int, int, String, int, int, boolean)}
     */
    @Deprecated
    public List<Bill> getBillList(Page page, int yy, int mm, Calendar from, Calendar until,
                                  int dateType,
                                  int payedType, int userType, int unloadType,
                                  int accountId, String groups, String groupMode,
                                  String contractTitle, String billNumber, boolean getXml, int type,
                                  int packageParamId, int packageId, int addressSortParam, String nameSortParam,
                                  int sortMode, int secondarySortMode, boolean forRegister) {
        // Differs from the newer list in several ways. It selects bill_data.*, so the xml column
        // is always fetched. It takes Calendar bounds, accepts a single type id and does not join
        // super_contract.
        List<Bill> result = new ArrayList<>();
        try {
            StringBuffer query = new StringBuffer();
            query.append("SELECT SQL_CALC_FOUND_ROWS bill_data.* , contract.gr, contract.title, contract.comment, type.title ");
            addStreetCol(addressSortParam, sortMode, secondarySortMode, query, forRegister);
            addNameCol(nameSortParam, sortMode, secondarySortMode, query);
            query.append(" FROM ");
            query.append(table);
            query.append(" AS bill_data ");
            query.append(" LEFT JOIN bill_doc_type_" + (mid) + " AS type ON bill_data.type=type.id ");
            query.append(" LEFT JOIN contract on bill_data.cid=contract.id");

            addPackageFilterJoin(packageParamId, packageId, sortMode, query);

            addStreetJoin(addressSortParam, sortMode, secondarySortMode, query, forRegister);
            addNameJoin(nameSortParam, sortMode, secondarySortMode, query);

            query.append(" WHERE (");
            //период поиска
            String date = "(";
            String tDate;
            if (dateType == DT_CREATED)
                tDate = "create_dt";
            else
                tDate = "pay_dt";

            if (from != null && until != null) {
                date = "(" + tDate + ">=? AND " + tDate + "<=?)AND(";
            } else if (from != null && until == null) {
                date = "(" + tDate + ">=?)AND(";
            } else if (from == null && until != null) {
                date = "(" + tDate + "<=?)AND(";
            }
            query.append(date);

            // Completes the bracket left open by the date fragment, either with the month
            // condition or with 1 = 1.
            if (yy > 0 && mm >= 0) {
                query.append("yy=? AND mm=?)");
            } else {
                query.append("1 = 1)");
            }
            if (unloadType == UT_NOTUNLOADED) {
                query.append(" AND(unload_status=0)");
            } else if (unloadType == UT_UNLOADED) {
                query.append(" AND(unload_status=1)");
            }
            // These fragments have no leading space and rely on the preceding ) to separate them
            // from the previous condition.
            if (userType == USER_ADMIN)
                query.append("AND(uid!=-1)");
            else if (userType == USER_USER)
                query.append("AND(uid=-1)");
            //фильтр по счету
            if (accountId > 0) {
                query.append("AND(account_id=");
                query.append(accountId);
                query.append(")");
            }
            //оплаченность счета
            if (payedType == BILL_NEW)
                query.append("AND(bill_data.status=0)");
            else if (payedType == BILL_PAYED)
                query.append("AND(bill_data.status!=0)");

            //фильтр по пакету

            if (packageId > 0 && packageParamId > 0) {
                query.append("AND(cp7.val=");
                query.append(packageId);
                query.append(" OR (cp7.val IS NULL AND cp7_super.val=");
                query.append(packageId);
                query.append("))");
            }

            long grMask = Utils.enumToMask(groups);

            if (grMask > 0 && Utils.notEmptyString(groupMode)) {
                if (groupMode.equals("or")) {
                    query.append(" AND(contract.gr&");
                    query.append(grMask);
                    query.append(">0)");
                } else {
                    query.append(" AND(contract.gr&");
                    query.append(grMask);
                    query.append("=");
                    query.append(grMask);
                    query.append(")");
                }
            }
            if (contractTitle != null && contractTitle.length() > 0) {
                query.append(" AND(contract.title LIKE ?)");
            }
            if (billNumber != null && billNumber.length() > 0) {
                query.append(" AND(format_number LIKE ?)");
            }


            //фильтр по типу счета
            if (type > 0) {
                // Only a positive type id filters; being an int, it is inlined as a literal and
                // takes no placeholder.
                query.append(" AND bill_data.type=");
                query.append(type);
            }

            query.append(") ");

            addSortMode(addressSortParam, nameSortParam, sortMode, secondarySortMode, query);
            query.append(page.sqlLimit());

            PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);
            // Binding order matches the placeholders appended above: from, until, year and month,
            // title, number.
            int iter = 1;
            if (from != null) {
                ps.setDate(iter++, TimeUtils.convertCalendarToSqlDate(from));
            }
            if (until != null) {
                ps.setDate(iter++, TimeUtils.convertCalendarToSqlDate(until));
            }
            if (yy > 0 && mm >= 0) {
                ps.setInt(iter++, yy);
                ps.setInt(iter++, mm);
            }
            if (contractTitle != null && contractTitle.length() > 0) {
                ps.setString(iter++, "%" + contractTitle + "%");
            }
            if (billNumber != null && billNumber.length() > 0) {
                ps.setString(iter++, "%" + billNumber + "%");
            }

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {

                Bill bill = getBillFromRS(rs, true, true);

                if (forRegister) {
                    bill.setAddress(rs.getString("address"));
                    bill.setRecipient(rs.getString("contract.comment"));
                }

                if (getXml) {
                    bill.setXmlData(rs.getBytes("xml"));
                }

                result.add(bill);
            }
            rs.close();
            ps.close();
            page.setRecordCount(ServerUtils.foundRows(con));

        } catch (SQLException e) {
            //TODO: сделать нормальный обработчик исключений!
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps one row into a Bill by column label. loadContract must be false unless the query joined
     * contract, and loadType false unless it joined type, because reading an absent label throws
     * SQLException. Null numeric columns come back as 0 through getInt.
     */
    private Bill getBillFromRS(ResultSet rs, boolean loadContract, boolean loadType) throws SQLException {
        Bill bill = new Bill();
        bill.setFormatNumber(rs.getString("format_number"));
        bill.setNumber(rs.getInt("number"));
        bill.setNumberInMonth(rs.getInt("number_in_month"));
        bill.setNumberInYear(rs.getInt("number_in_year"));
        bill.setId(rs.getInt("id"));
        bill.setPaymentId(rs.getInt("payment_id"));
        bill.setAccountId(rs.getInt("account_id"));
        bill.setCid(rs.getInt("cid"));
        bill.setTypeId(rs.getInt("type"));
        if (loadContract) {
            bill.setContractTitle(rs.getString("contract.title"));
            bill.setContractComment(rs.getString("contract.comment"));
        }
        if (loadType)
            bill.setTypeTitle(rs.getString("type.title"));

        bill.setStatus(rs.getInt("status"));
        bill.setUnloadStatus(rs.getInt("unload_status"));
        bill.setUid(rs.getInt("uid"));
        bill.setYy(rs.getInt("yy"));
        bill.setMm(rs.getInt("mm"));
        bill.setCreateDate(rs.getDate("create_dt"));
        bill.setPayDate(rs.getDate("pay_dt"));
        bill.setPayUid(rs.getInt("pay_uid"));
        bill.setSumm(rs.getBigDecimal("summ"));

        return bill;
    }

    /**
     * Отмечает список счетов как оплаченные или не оплаченные
     *
     * @param ids         список идентификаторов счетов, выбранный юзером
     * @param userID      идентификатор пользователя
     * @param pay         признак необходимости создания платежа
     * @param value       значение статуса
     * @param date        дата оплаты
     * @param summComment сумма и комментарий к оплате через ';', если сумма не указана, используется сумма счета
     * @throws Exception
     */
    public void setPayed(String ids, int userID, boolean pay, boolean value,
                         Date date, String summComment) throws Exception {
        // Items are separated by ; or , with any surrounding whitespace, e.g. 12, 15;20 gives 12,
        // 15 and 20.
        String[] idm = ids.split("\\s*[;,]\\s*");


        for (int i = 0; i < idm.length; i++) {
            // Items with three or more colon-separated parts are skipped; otherwise the first part
            // is the bill id, with 0 when it does not parse. The same summComment is applied to
            // every bill in the list.
            String[] par = idm[i].split(":");
            if (par.length < 3) {
                int id = Utils.parseInt(par[0], 0);
                setPayed(id, userID, pay, value, date, summComment);
            }
        }
    }

    /**
     * Отмечает счет как оплаченный или не оплаченный
     *
     * @param id          идентификатор счета
     * @param userID      идентификатор пользователя
     * @param pay         признак необходимости создания платежа
     * @param value       значение статуса
     * @param date        дата оплаты
     * @param summComment сумма и текст платежа через ';'
     * @throws Exception
     */
    private void setPayed(int id, int userID, boolean pay, boolean value,
                          Date date, String summComment) throws Exception {

        // getBill returns null for a missing row or an SQL error, and the check below then changes
        // nothing.
        Bill bill = getBill(id);
        // The comparison is (status == 1) != value, so nothing happens when the bill is already in
        // the requested state or not found. Only status 1 counts as paid here.
        if (bill != null && bill.getStatus() == 1 != value) {
            if (value)
                setPayed(bill, date, userID, pay, summComment);
            else
                setUnpayed(bill);
        }
    }

    /**
     * Writes status, pay date and paying user first, because updatePayment re-reads the bill and
     * takes the payment date from the pay_dt stored here.
     */
    private void setPayed(Bill bill, Date date, int userId, boolean pay, String sumComment) throws BGException {
        try {

            String query = "UPDATE " + table + " SET status=?, pay_dt=?, pay_uid=? WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            int index = 1;
            // The status goes in as boolean true; setUnpayed writes false, and deleteBill treats
            // only status 0 as unpaid.
            ps.setBoolean(index++, true);
            ps.setDate(index++, TimeUtils.convertDateToSqlDate(date));
            ps.setInt(index++, userId);
            ps.setInt(index++, bill.getId());
            ps.executeUpdate();
            ps.close();


            // Exceptions from the status update or from payment creation reach the caller.
            if (pay) {
                //создаем и добавляем платеж
                updatePayment(bill.getId(), userId, sumComment);
            }
        } catch (Exception e) {
            throw new BGException(e);
        }
    }

    /**
     * Убирает признак оплаты со счета, удаляет его платеж и пересчитывает баланс
     *
     * @param bill
     * @throws SQLException
     * @throws BGException
     */
    private void setUnpayed(Bill bill) throws SQLException, BGException {
        // The row is reset before the payment is touched: payment link 0, status false, pay date
        // null and pay user 0.
        String query = "UPDATE " + table + " SET payment_id=?, status=?, pay_dt=?, pay_uid=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        int index = 1;
        ps.setInt(index++, 0);
        ps.setBoolean(index++, false);
        ps.setDate(index++, null);
        ps.setInt(index++, 0);
        ps.setInt(index++, bill.getId());
        ps.executeUpdate();
        ps.close();

        // Both 0 and -1 mean no linked payment, so only a real id leads to deletion, balance
        // recalculation and events.
        if (bill.getPaymentId() != 0 && bill.getPaymentId() != -1) {
            PaymentDao paymentManager = new PaymentDao(con);
            // The payment is loaded before deletion because its date and sum are still needed for
            // the recalculation and for both events.
            Payment contractPayment = paymentManager.get(bill.getPaymentId());
            paymentManager.delete(bill.getPaymentId());

            // пересчитать текущий баланс
            Contract contract = contractManager.getContractById(bill.getCid());
            // Commits the row reset and the deletion before the balance is recalculated from the
            // payment date, then commits again, so the events below are published only after both
            // are stored.
            con.commit();
            BalanceUtils bu = new BalanceUtils(con);
            bu.updateBalance(contractPayment.getDate(), contract);
            bu.close();
            con.commit();
            EventProcessor.getInstance().publish(new PaymentDeletedEvent(0, contractPayment));
            // The balance change is reported as the negated payment sum, e.g. removing a payment
            // of 100 publishes -100.
            EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(),
                    3, contractPayment.getSum().negate()));
        }
    }


    /**
     * создает платеж из объекта Bill и добавляет в базу, устанавливает payId счета на платеж
     *
     * @param id
     * @param userId
     * @throws BGException
     * @throws SQLException
     */
    private void updatePayment(int id, final int userId, String summComment) throws BGException, SQLException {

        // Re-reads the bill so the payment uses the pay date setPayed has just written. If getBill
        // returns null, the next line throws NullPointerException, which setPayed wraps in
        // BGException.
        Bill bill = getBill(id);
        //создаем платеж
        Payment payment = new Payment();

        payment.setContractId(bill.getCid());
        // The payment type comes from the bill's bank account through AccountManager.
        payment.setTypeId(AccountManager.getPaymentTypeId(con, moduleId, bill.getAccountId()));
        payment.setDate(bill.getPayDate());
        payment.setUserId(userId);
        if (summComment != null) {
            // summComment is split on ;. For example, 150.00;Cash gives sum 150.00 and comment
            // Cash. 150.00 alone keeps that sum and builds the default comment from the bill
            // number and creation date. The bill sum is the fallback passed to parseBigDecimal.
            String values[] = summComment.split(";");
            BigDecimal summ = Utils.parseBigDecimal(values[0], bill.getSumm());
            payment.setSum(summ);
            if (values.length > 1) {
                payment.setComment(values[1]);
            }
            else {
                payment.setComment("Оплата счета " + bill.getFormatNumber() + " от даты: " + TimeUtils.formatDate(bill.getCreateDate()));
            }
        } else {
            payment.setSum(bill.getSumm());
            payment.setComment("Оплата счета " + bill.getFormatNumber() + " от даты: " + TimeUtils.formatDate(bill.getCreateDate()));
        }

        PaymentDao paymentDao = new PaymentDao(con);
        // The bill's payment_id is set below from payment.getId() as it stands after this call.
        paymentDao.update(payment);
        paymentDao.recycle();
        //записываем в счет ссылку на платеж
        String query = "UPDATE " + table + " SET payment_id=? WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, payment.getId());
        ps.setInt(2, id);
        ps.executeUpdate();
        ps.close();

        Contract contract = contractManager.getContractById(bill.getCid());
        // The bill link and the new payment are committed before the balance is recalculated from
        // the payment date, and committed again before events go out; try-with-resources closes
        // BalanceUtils.
        con.commit();
        try (BalanceUtils balanceUtils = new BalanceUtils(con)) {
            balanceUtils.updateBalance(payment.getDate(), contract);
        }
        con.commit();
        EventProcessor.getInstance().publish(new PaymentEvent(userId, payment));
        // Reports the positive payment sum as the balance change, mirroring the negated sum used
        // when a payment is removed.
        EventProcessor.getInstance().publish(new ContractBalanceChangedEvent(contract.getId(),
                3, payment.getSum()));
    }

    /**
     * Обновляет в БД параметр typeId для списка документов
     *
     * @param documentIds    список идентификаторов документов для обновления
     * @param documentTypeId устанавливаемый тип документа
     * @throws BGException
     */
    public void updateDocTypeId(List<Integer> documentIds, int documentTypeId) throws BGException {
        // Null or empty input returns without touching the database.
        if (documentIds == null || documentIds.isEmpty())
            return;
        try {
            String query = "UPDATE " + table + " SET type=? WHERE id=?";
            // One statement serves all ids: the type parameter is set once and only the id
            // changes, one execution per id. Ids that match no row are passed over without error.
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, documentTypeId);
            for (int documentId : documentIds) {
                ps.setInt(2, documentId);
                ps.executeUpdate();
            }
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Возвращает список счетов договора.
     *
     * @param page страничный вывод
     * @param cid  идентификатор контракта, для которого нужно загрузить счета
     */
    public List<Bill> getBillList(Page page, int cid) {
        try {
            // The row mapper wraps SQLException in BGRuntimeException, which the catch below
            // unwraps for logging. Contract columns are not read because the list is for a single
            // contract.
            return BillDocumentDao.getBillDocumentList(con, moduleId, table, cid, page, rs -> {
                try {
                    return getBillFromRS(rs, false, true);
                } catch (SQLException ex) {
                    throw new BGRuntimeException(ex);
                }
            });
        } catch (BGRuntimeException ex) {
            // Any BGRuntimeException is logged, with its SQLException cause when there is one, and
            // the method returns an empty list instead of propagating.
            Throwable t = ex;
            if (t.getCause() instanceof SQLException) {
                t = ex.getCause();
            }
            logger.error(t.getMessage(), t);
        }

        return new ArrayList<>();
    }

    public Bill getBill(int id) {
        Bill payBill = null;
        try {

            // Selects the shared columns plus the type title; contract is not joined, so
            // getBillFromRS is told not to read contract columns.
            String query = new StringBuilder("SELECT ")
                    .append(BILL_DATA_FIELDS)
                    .append(", type.title FROM ")
                    .append(table)
                    .append(" AS bill_data LEFT JOIN bill_doc_type_")
                    .append(moduleId)
                    .append(" AS type ON bill_data.type=type.id WHERE bill_data.id=")
                    .append(id).toString();

            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            // With several rows the last one would win. The result is null when no row matches or
            // an SQLException occurs.
            while (rs.next()) {
                payBill = getBillFromRS(rs, false, true);
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            //TODO: сделать нормальный обработчик исключений!
            e.printStackTrace();
        }
        return payBill;
    }

    /**
     * Удаляет счет. Если счет оплачен, он не будет удален.
     * Счет, у которого uid не равен -1, может удалить только админ.
     *
     * @param cid   идентификатор котракта
     * @param id    идентификатор удаляемого счета
     * @param admin true, если пользователь имеет права админа
     * @return результат удаления:
     * 0 - счет удален,
     * 1 - счет не удален, нет прав,
     * 2 - счет не удален, потому что уже оплачен,
     * 4 - счет не найден
     * @throws BGException ошибка базы данных, счет не удален
     */
    public int deleteBill(int cid, int id, boolean admin) throws BGException {
        // An id of 0 returns 1, the no-rights code, without querying.
        if (id == 0) {
            return 1;
        }
        int result = 0;
        try {
            // The lookup also requires the contract id, so a bill belonging to another contract
            // reports 4, not found.
            String query = new StringBuilder("SELECT uid, status FROM ")
                    .append(table)
                    .append(" WHERE cid=")
                    .append(cid)
                    .append(" AND id=")
                    .append(id).toString();
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery(query);
            if (rs.next()) {
                // Only status 0 counts as unpaid and deletable. The branches are exclusive, so
                // exactly one code is set per call; e.g. a paid bill yields 2 whatever the admin
                // flag.
                if (rs.getInt("status") == 0) {
                    // Non-admins may delete only bills whose uid is -1.
                    if (!admin && rs.getInt("uid") != -1) {
                        result |= 1;
                    } else {
                        query = new StringBuilder("DELETE FROM ")
                                .append(table)
                                .append(" WHERE cid=")
                                .append(cid)
                                .append(" AND id=")
                                .append(id).toString();
                        st.executeUpdate(query);
                    }
                } else {
                    result |= 2;
                }
            } else {
                result |= 4;
            }
            rs.close();
            st.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Добавляет счет, возвращает его id или -1
     *
     * @param userId
     * @param doc
     * @param posList
     * @param subList
     * @param checkPast
     * @return id добавляемого счета (-1 в случае неудачи при добавлении)
     */
    @Override
    public int addBillDoc(final int userId, BillDoc doc, List<PositionValue> posList, List<BillDoc> subList,
                          boolean checkPast) {
        // The cast runs outside the try, so a BillDoc that is not a Bill throws ClassCastException
        // to the caller instead of returning -1.
        Bill bill = (Bill) doc;
        int yy = bill.getYy();
        int mm = bill.getMm();
        int cid = bill.getCid();
        int type = bill.getTypeId();
        int accountId = bill.getAccountId();
        int uid = bill.getUid();
        BigDecimal summ = bill.getSumm();
        Date date = bill.getCreateDate();
        int npId = doc.getNpid();

        //проверяем дату
        if (checkPast && !BillUtil.isPast(yy, mm))
            return -1;

        // Returns -1 when checkPast is set and BillUtil.isPast rejects the year and month, when
        // cid is not positive, or when any step inside the try fails.
        if (cid > 0) {
            // The local con shadows the manager's connection, so numbering, the insert and the XML
            // queries given con all run on this pooled connection, which the finally block closes.
            Connection con = setup.getDBConnectionFromPool();
            try {
                String query = null;
                PreparedStatement addBillPS = null;
                AccountManager accountMan = new AccountManager(con, moduleId);

                synchronized (addBillMutex) {
                    // numbers holds the sequence number, number in month and number in year, in
                    // that order, as both the formatter and the insert consume them.
                    int[] numbers = getNextNumbers(con, npId, yy, mm);

                    // Seventeen columns take sixteen placeholders, because pay_dt is written as a
                    // literal null.
                    query = "INSERT INTO " + table + "( cid, type, account_id, number, number_in_month, number_in_year," +
                            " format_number, uid, yy, mm, create_dt, pay_dt, status, summ, xml, npid, unload_status)" +
                            " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, null, ?, ?, ?, ?, ?)";

                    addBillPS = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);

                    // The formatted number is set on the same Bill object that is then passed to
                    // the XML serializer.
                    String formatNumber = NumerationPoolManager.formatNumber(npId, yy, mm, numbers[0], numbers[1], numbers[2], con, moduleId, cid);

                    bill.setFormatNumber(formatNumber);

                    int pos = 1;
                    addBillPS.setInt(pos++, cid); //cid
                    addBillPS.setInt(pos++, type); //type
                    addBillPS.setInt(pos++, accountId); //account_id
                    addBillPS.setInt(pos++, numbers[0]); //number
                    addBillPS.setInt(pos++, numbers[1]); // number_in_month
                    addBillPS.setInt(pos++, numbers[2]); // number_in_year

                    addBillPS.setString(pos++, formatNumber);//format_number
                    addBillPS.setInt(pos++, uid); //uid
                    addBillPS.setInt(pos++, yy);
                    addBillPS.setInt(pos++, mm);
                    addBillPS.setDate(pos++, TimeUtils.convertDateToSqlDate(date)); //create_dt
                    // New bills are inserted with status 0, unpaid, and further down with
                    // unload_status 0, not unloaded.
                    addBillPS.setInt(pos++, 0); //status
                    addBillPS.setBigDecimal(pos++, summ); //summ
                    // The XML snapshot is built while the lock is still held, so its queries
                    // lengthen the locked section. An account that cannot be found aborts the
                    // insert, and the method returns -1.
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);

                    serializeBillToXML(con, accountMan, bos, bill,
                            posList, subList, UserMap.getUser(userId).getName());

                    addBillPS.setBytes(pos++, bos.toByteArray());//xml
                    addBillPS.setInt(pos++, npId); //npid
                    addBillPS.setInt(pos++, 0); //unload_status

                    addBillPS.executeUpdate();
                }
                // The generated id is read after the lock is released, from the statement that
                // performed the insert.
                int id = ServerUtils.lastInsertId(addBillPS);
                addBillPS.close();
                return id;
            } catch (Exception e) {
                //TODO: сделать нормальный обработчик исключений!
                e.printStackTrace();
            } finally {
                ServerUtils.closeConnection(con);
            }
        }
        return -1;
    }

    /**
     * сериализует счет в xml-байты
     *
     * @param con
     * @param accountManager
     * @param bos
     * @param billDoc
     * @param posList
     * @param subList
     * @param userName
     * @throws ParserConfigurationException
     * @throws XMLStreamException
     */
    private void serializeBillToXML(Connection con, AccountManager accountManager, ByteArrayOutputStream bos, Bill billDoc, List<PositionValue> posList, List<BillDoc> subList, String userName) throws ParserConfigurationException, XMLStreamException {
        // Writes a UTF-8 document: a data element holding one bill element with bank account
        // attributes, balance and turnover totals, then whatever addBillDocData adds. When the
        // contract is not found, only the XML declaration is written.
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter doc = factory.createXMLStreamWriter(bos, "UTF-8");
        doc.writeStartDocument("UTF-8", "1.0");


        Contract contract = contractManager.getContractById(billDoc.getCid());
        if (contract != null) {
            Account account = accountManager.getAccount(billDoc.getAccountId());
            // A missing account throws, which addBillDoc catches and reports as -1.
            if (account == null) {
                throw new RuntimeException("Account not found! Do you create accounts (banks)?");
            }
            doc.writeStartElement("data");
            doc.writeStartElement("bill");
            doc.writeAttribute("account", account.getAccount());
            doc.writeAttribute("bik", account.getBik());
            doc.writeAttribute("bank_title", account.getBankTitle());
            doc.writeAttribute("corr_account", account.getCorr_account());

            int mm2 = billDoc.getMm();
            int yy2 = billDoc.getYy();

            // Steps back one calendar month for the previous balance: month 0 becomes month 11 of
            // the year before. Months are 0-based here, since they go straight into
            // GregorianCalendar.
            if (--mm2 < 0) {
                mm2 = 11;
                --yy2;
            }

            String cids = String.valueOf(billDoc.getCid());

            // For a top-level contract (superId -1) the dependent sub-contracts are added, e.g. 10
            // with subs 11,12 gives 10,11,12. These ids feed the totals below, while both saldo
            // values use the bill's own contract only.
            if (contract.getSuperId() == -1 && Utils.notBlankString(contract.getDependSubList()))
                cids += "," + contract.getDependSubList();

            Calendar month = new GregorianCalendar(billDoc.getYy(), billDoc.getMm(), 1);
            Calendar monthPrev = new GregorianCalendar(yy2, mm2, 1);
            // Saldo is the negated debt, so a debt of 200 is written as -200.
            doc.writeAttribute("saldo", Utils.formatBigDecimalSumm(BillUtil.getDebt(month, billDoc.getCid(), con).negate()));
            doc.writeAttribute("saldo_prev", Utils.formatBigDecimalSumm(BillUtil.getDebt(monthPrev, billDoc.getCid(), con).negate()));

            // getServiceAccount fills this two-element array; only element 1 is written, as the
            // amounts attribute.
            BigDecimal[] sumRef = new BigDecimal[2];
            BillUtil.getServiceAccount(month, cids, null, con, sumRef);

            doc.writeAttribute("amounts", Utils.formatBigDecimalSumm(sumRef[1]));
            doc.writeAttribute("payments", Utils.formatBigDecimalSumm(BillUtil.getPayment(month, cids, null, con)));
            doc.writeAttribute("charges", Utils.formatBigDecimalSumm(BillUtil.getCharge(month, cids, null, con)));

            //данные позиций и подчиненных документов
            addBillDocData(con, billDoc, posList, subList, doc, contract, userName);
            // Closes bill, then data; these two calls must stay paired with the start elements
            // written above.
            doc.writeEndElement();
            doc.writeEndElement();
        }
        doc.writeEndDocument();
        doc.flush();
    }

    /**
     * Возвращает {@link Bill}
     */
    @Override
    protected BillDoc getBillDoc(Attributes attributes) {
        // Only account_id is taken from the attributes, with 0 as the fallback when it is absent
        // or not a number.
        Bill bill = new Bill();
        bill.setAccountId(Utils.parseInt(attributes.getValue("account_id"), 0));
        return bill;
    }

    /**
     * Возвращает {@link Bill}
     */
    @Override
    protected BillDoc getBillDoc(XMLUtils.BGXMLEventReader reader, StartElement element) {
        // Streaming counterpart of the method above, reading the same account_id attribute with
        // the same fallback of 0.
        Bill bill = new Bill();
        bill.setAccountId(Utils.parseInt(reader.getAttributeValue(element, "account_id"), 0));
        return bill;
    }

    /**
     * Публикует событие создания нового счета
     */
    @Override
    protected void publishEvent(final int userID, final BillDoc billDoc, int billId) throws BGException {
        // The event carries the creating user, this module, the bill's contract and the new bill
        // id.
        EventProcessor.getInstance().publish(new BillCreatedEvent(userID, moduleId, billDoc.getCid(), billId));
    }
}
