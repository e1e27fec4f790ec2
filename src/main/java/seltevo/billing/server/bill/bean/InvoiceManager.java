/*
 * Reads, lists and creates invoice documents kept in the per-module table
 * bill_invoice_data_<moduleId>, whose name goes to the AbstractManager base. Each read maps rows
 * through getInvoiceFromRS, which copies the row's columns into an Invoice and, if asked, the
 * joined contract and document-type titles. The filtered list builds one SQL string with ?
 * placeholders whose bind order must follow the order the conditions were appended, then stores
 * the total row count in the Page. Creating an invoice takes the next numbers from a numeration
 * pool, formats them and inserts the row with an XML snapshot from serializeInvoiceToXML, all
 * under one static lock. Except updateDocTypeId, which throws BGException, the public methods
 * catch errors and print or log them.
 */
package seltevo.billing.server.bill.bean;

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

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.StartElement;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.bill.server.bean.InvoiceDocumentDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.NumerationPoolManager;
import ru.seltevo.bgbilling.modules.bill.server.events.InvoiceCreatedEvent;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;

public class InvoiceManager extends AbstractManager
{
	private static final Logger logger = Logger.getLogger(InvoiceManager.class);

	/**
	 * Static, so it is shared by every InvoiceManager in this JVM; addBillDoc holds it from
	 * reading the next numbers until the INSERT has run, so a second call cannot read the same
	 * numbers before the first row is written.
	 */
	private static Object addInvoiceMutex = new Object();

	public InvoiceManager(Connection con, int moduleId)
	{
		// For module 5 the table is bill_invoice_data_5.
		super(con, moduleId, "bill_invoice_data_" + moduleId);
	}

	/**
	 * Selects only from the invoice table, with no contract or type joins, so the mapper is told
	 * not to read those columns; returns null when no row matches or when any exception is caught.
	 */
	public BillDoc getInvoice(int id)
	{
		BillDoc result = null;

		try
		{
			String query = new StringBuilder("SELECT * FROM ").append(table).append(" WHERE id=").append(id).toString();

			Statement st = con.createStatement();
			ResultSet rs = st.executeQuery(query);

			// If several rows matched, the last one read would be kept.
			while(rs.next())
                result = getInvoiceFromRS(rs, false, false);

			rs.close();
			st.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Возвращает список документов, которые попадают в фильтр.
	 * Количество документов в выборке ограниеваетя параметрами page.
	 *
	 * @param page - страницы выборки
	 * @param yy - год
	 * @param mm - месяц
	 * @param from - дата создания документа от
	 * @param until - дата создания документа до
	 * @param unloadType - статус выгрузки документа. 0 - не учитывать, 1 - не выгруженный, 2 - выгруженный
	 * @param groups - группы договоров
	 * @param groupMode - способ выбора группы договоров ( and/or )
	 * @param contractTitle - фильтр по номеру договора
	 * @param billNumber - фильтр по номеру документа
	 * @param getXml - загружать ли XML с данными документа
	 * @param type - типы документов
	 * @param packageParamId - идентификатор параметра пакет
	 * @param packageId - идентификатор пакета в параметре пакет
	 * @param addressSortParam - дополнительная сортировка по адресу
	 * @param nameSortParam - сортировка по ФИО
	 * @param sortMode - режим сортировки
	 * @param secondarySortMode - режим дополнительной сортировки
	 * @param forRegister - признак выборки списка для эл.реестра, будет добавлена выборка адреса и ФИО по договору
	 */
	public List<Invoice> getInvoiceList(Page page, int yy, int mm, Calendar from, Calendar until, int unloadType, String groups, String groupMode, String contractTitle, String billNumber, boolean getXml, String type, int packageParamId, int packageId, int addressSortParam, String nameSortParam, int sortMode, int secondarySortMode, boolean forRegister)
	{
        // Returned even when an SQLException stops the reading, so the caller may get only the
        // rows read so far and an unchanged page count.
        List<Invoice> adminInvoiceList = new ArrayList<>();

		try
		{
			StringBuffer query = new StringBuffer();

			// SQL_CALC_FOUND_ROWS lets MySQL report the row count the query would have without its
			// LIMIT; foundRows reads it at the end.
			query.append("SELECT SQL_CALC_FOUND_ROWS bill_data.* , contract.gr, contract.title, contract.comment, type.title");
			if (sortMode == 9 || secondarySortMode == 9) {
				// For a contract titled C with super contract S this gives "S-C", and for one
				// without a super contract "C-".
				query.append(", if( super_contract.title is null,CONCAT(contract.title,\"-\"),CONCAT(CONCAT(super_contract.title,\"-\"),contract.title)) AS sub_sort");
			}
			// addStreetCol and addStreetJoin take the same arguments, as do addNameCol and
			// addNameJoin; change each pair together.
			addStreetCol(addressSortParam, sortMode, secondarySortMode, query, forRegister);
			addNameCol(nameSortParam, sortMode, secondarySortMode, query);
			query.append(" FROM ").append(table).append(" AS bill_data ");
            // LEFT JOINs keep invoices whose contract or type row is missing, with those titles
            // read as null.
            query.append(" LEFT JOIN bill_doc_type_" + moduleId + " AS type ON type.id=bill_data.type");
			query.append(" LEFT JOIN contract on bill_data.cid=contract.id");
			query.append(" LEFT JOIN contract AS super_contract on super_contract.id=contract.scid ");
			addPackageFilterJoin(packageParamId, packageId, sortMode, query);
			addStreetJoin(addressSortParam, sortMode, secondarySortMode, query, forRegister);
			addNameJoin(nameSortParam, sortMode, secondarySortMode, query);
			// The WHERE opens an outer group and the date string opens an inner one, which the
			// yy/mm check closes; with both dates, yy > 0 and mm 0 this gives "WHERE
			// ((create_dt>=? AND create_dt<=?)AND(yy=? AND mm=?)".
			query.append(" WHERE (");
			String date = "(";

			if (from != null && until != null)
				date = "(create_dt>=? AND create_dt<=?)AND(";
			else if (from != null && until == null)
				date = "(create_dt>=?)AND(";
			else if (from == null && until != null)
				date = "(create_dt<=?)AND(";

			query.append(date);

			// mm is zero-based (0 is January), so mm 0 is a valid filter value and only negative
			// values skip it. Without it the group opened above is closed empty.
			if (yy > 0 && mm >= 0)
				query.append("yy=? AND mm=?)");
			else
				query.append("1 = 1)");

			// Any other unloadType, such as 0, adds no unload condition.
			if (unloadType == UT_NOTUNLOADED)
				query.append(" AND(unload_status=0)");
			else if (unloadType == UT_UNLOADED)
				query.append(" AND(unload_status=1)");

			//Обработка выбора списка по группам договоров
			long grMask = Utils.enumToMask(groups);
			if (grMask > 0 && Utils.notEmptyString(groupMode))
			{
				if (groupMode.equals("or"))
				{
					query.append(" AND(contract.gr&");
					query.append(grMask);
					query.append(">0)");
				}
				else
				{
					query.append(" AND(contract.gr&");
					query.append(grMask);
					query.append("=");
					query.append(grMask);
					query.append(")");
				}
			}

			// A substring match: the value is bound later wrapped in % signs.
			if (contractTitle != null && contractTitle.length() > 0)
				query.append(" AND(contract.title LIKE ?)");

			if (billNumber != null && billNumber.length() > 0)
				query.append(" AND(format_number LIKE ?)");

			// Passing through toIdList drops parts that do not parse to a non-negative number, so
			// "1, x,3" becomes "1,3".
			if (Utils.notEmptyString(type))
			{
				query.append(" AND bill_data.type IN (");
				query.append(toIdList(type));
				query.append(" ) ");
			}

			// Closes the outer group opened by the WHERE; the package condition after it is joined
			// with AND.
			query.append(") ");

			// A contract matches when its own cp7.val equals packageId, or when cp7.val is null
			// and cp7_super.val equals it; neither alias is declared in this method itself.
			if (packageId > 0 && packageParamId > 0)
			{
			    query.append("AND(cp7.val=");
			    query.append(packageId);
			    query.append(" OR (cp7.val IS NULL AND cp7_super.val=");
			    query.append(packageId);
			    query.append("))");
			}

			// Sorting must come before the page's LIMIT clause.
			addSortMode(addressSortParam, nameSortParam, sortMode, secondarySortMode, query);
			query.append(page.sqlLimit());

			PreparedStatement ps = con.prepareStatement(query.toString(), Statement.RETURN_GENERATED_KEYS);

			// Parameters are bound in the same order as their placeholders were appended: from,
			// until, yy, mm, contract title, bill number; with only until and a title "12", until
			// goes to 1 and "%12%" to 2. Group, type and package filters are written into the SQL
			// text and take no parameter.
			int iter = 1;
			if (from != null)
				ps.setDate(iter++, TimeUtils.convertCalendarToSqlDate(from));

			if (until != null)
				ps.setDate(iter++, TimeUtils.convertCalendarToSqlDate(until));

			if (yy > 0 && mm >= 0)
			{
				ps.setInt(iter++, yy);
				ps.setInt(iter++, mm);
			}

			if (contractTitle != null && contractTitle.length() > 0)
				ps.setString(iter++, "%" + contractTitle + "%");

			if (billNumber != null && billNumber.length() > 0)
				ps.setString(iter++, "%" + billNumber + "%");

			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				// Always read with contract and type titles, since this query joins both tables.
				Invoice invoice = getInvoiceFromRS(rs, true, true);
				if (forRegister) {
					invoice.setAddress(rs.getString("address"));
					// The recipient is the contract comment, the same value the mapper stores as
					// the contract comment.
					invoice.setRecipient(rs.getString("contract.comment"));
				}
				// bill_data.* always selects the xml column; it is only copied into the invoice
				// when getXml is set.
				if (getXml)
					invoice.setXmlData(rs.getBytes("xml"));

				adminInvoiceList.add(invoice);
			}

			rs.close();
			ps.close();

			// Must run after the SELECT, on the same connection.
			page.setRecordCount(ServerUtils.foundRows(con));
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return adminInvoiceList;
	}

    /**
     * idcids holds entries separated by ";", and only the part before the first ":" of each is
     * used as the id, so "12:5;7:3" looks up 12 then 7; a part that does not parse becomes 0, ids
     * with no row are skipped, and results keep the input order.
     */
    public List<Invoice> getInvoiceList(String idcids)
    {
        List<Invoice> result = new ArrayList<Invoice>();
        try {
            String query = "SELECT bill_data.*, contract.gr, contract.title, contract.comment, type.title "
                + " FROM " + table + " AS bill_data "
                + " LEFT JOIN contract on bill_data.cid=contract.id "
                + " LEFT JOIN bill_doc_type_" + moduleId + " AS type ON bill_data.type=type.id "
                + " WHERE bill_data.id=?";

            // One prepared statement is reused for every id, with only its parameter changed.
            PreparedStatement ps = con.prepareStatement(query);
            String [] idm = idcids.split(";");

            for (int i = 0; i < idm.length; i++) {
                String [] par = idm[i].split(":");
                ps.setInt(1, Utils.parseInt(par[0], 0));

                ResultSet rs = ps.executeQuery();
                if (rs.next())
                    result.add(getInvoiceFromRS(rs, true, true));

                rs.close();
            }
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * When loadContract or loadType is true, the caller's query must supply the
     * contract.title/contract.comment or type.title columns, or getString throws SQLException.
     */
    private Invoice getInvoiceFromRS(ResultSet rs, boolean loadContract, boolean loadType) throws SQLException
    {
        Invoice result = new Invoice();
        result.setFormatNumber(rs.getString("format_number"));
        result.setUid(rs.getInt("uid"));
        result.setNumber(rs.getInt("number"));
        result.setNumberInMonth(rs.getInt("number_in_month"));
        result.setNumberInYear(rs.getInt("number_in_year"));
        result.setTypeId(rs.getInt("type"));
        result.setId(rs.getInt("id"));
        result.setCid(rs.getInt("cid"));
        if (loadContract)
        {
            result.setContractTitle(rs.getString("contract.title"));
            result.setContractComment(rs.getString("contract.comment"));
        }
        if (loadType)
            result.setTypeTitle(rs.getString("type.title"));

        result.setUnloadStatus(rs.getInt("unload_status"));
        result.setYy(rs.getInt("yy"));
        result.setMm(rs.getInt("mm"));
        result.setCreateDate(rs.getDate("create_dt"));
        result.setSumm(rs.getBigDecimal("summ"));
        result.setShowReady(rs.getBoolean("show_ready"));

        return result;
    }

    /**
     * Paging and the query are left to InvoiceDocumentDao; an empty list is returned on any
     * BGException or BGRuntimeException.
     */
    public List<Invoice> getInvoiceList(final Page page, final int cid, final boolean onlyReady)
    {
        try {
            return InvoiceDocumentDao.getInvoiceDocumentList(con, moduleId, table, cid, onlyReady, page, (rs) -> {
                try {
                    return getInvoiceFromRS(rs, false, true);
                } catch (SQLException ex1) {
                    // The lambda cannot throw the checked SQLException, so it is wrapped and
                    // unwrapped again below for logging.
                    throw new BGRuntimeException(ex1);
                }
            });
        } catch(BGRuntimeException ex) {
            // Logs the SQLException itself when it is the wrapped cause, otherwise the runtime
            // exception.
            Throwable t = ex;
            if (t.getCause() instanceof SQLException) {
              t = ex.getCause();
            }
            logger.error(t.getMessage(), t);
        }catch (BGException ex) {
            logger.error(ex.getMessage(), ex);
        }
        return new ArrayList<>();
    }

    /**
     * Returns the new id, or -1 when checkPast is set and the period is not yet past, when cid is
     * not positive, or when any exception occurs.
     */
    @Override
    public int addBillDoc(int userId, BillDoc billDoc, List<PositionValue> posList, List<BillDoc> subList, boolean checkPast)
    {
        int yy = billDoc.getYy();
        int mm = billDoc.getMm();
        int cid = billDoc.getCid();
        BigDecimal summ = billDoc.getSumm();
        int type = billDoc.getTypeId();
        Date date = billDoc.getCreateDate();
        int npid = billDoc.getNpid();

        if (checkPast && !BillUtil.isPast(yy, mm))
            return -1;

        // New invoices start visible or hidden according to the setting
        // invoice.generate.web.visible, hidden when it is absent.
        boolean showReady = moduleSetup.getBoolean("invoice.generate.web.visible", false);

        if (cid > 0)
        {
            // This local connection from the pool shadows the con field; numbering, serialization,
            // the INSERT and the id lookup all use it, and finally returns it.
            Connection con = setup.getDBConnectionFromPool();
            try
            {
                String query = null;
                PreparedStatement addInvoicePS = null;

                synchronized (addInvoiceMutex)
                {
                    // numbers[0], numbers[1] and numbers[2] are written to number, number_in_month
                    // and number_in_year, in that order.
                    int []numbers = getNextNumbers(con, npid, yy, mm);
                    query = "INSERT INTO " + table + " (cid, type,  number, number_in_month, number_in_year, "
                    		+ "format_number, uid, yy, mm, create_dt, unload_status, summ, xml, show_ready, npid) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    addInvoicePS = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
                    String formatNumber = NumerationPoolManager.formatNumber(npid, yy, mm, numbers[0], numbers[1], numbers[2], con, moduleId, cid);
                    // The caller's BillDoc receives the formatted number even though the id is set
                    // only after the INSERT.
                    billDoc.setFormatNumber(formatNumber);

                    // pos must step through the 15 columns in the order of the INSERT list;
                    // unload_status is always 0 for a new invoice.
                    int pos = 1;
                    addInvoicePS.setInt(pos++, cid);
                    addInvoicePS.setInt(pos++, type);
                    addInvoicePS.setInt(pos++, numbers[0]);
                    addInvoicePS.setInt(pos++, numbers[1]);
                    addInvoicePS.setInt(pos++, numbers[2]);
                    addInvoicePS.setString(pos++, formatNumber);
                    addInvoicePS.setInt(pos++, userId);
                    addInvoicePS.setInt(pos++, yy);
                    addInvoicePS.setInt(pos++, mm);
                    addInvoicePS.setDate(pos++, TimeUtils.convertDateToSqlDate(date));
                    addInvoicePS.setInt(pos++, 0);
                    addInvoicePS.setBigDecimal(pos++,summ);

                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // billDoc must be an Invoice, or the cast throws and the method returns -1;
                    // the XML bytes go into the xml column.
                    serializeInvoiceToXML(con, byteArrayOutputStream, (Invoice) billDoc, posList, subList, UserMap.getUser(userId).getName());

                    addInvoicePS.setBytes(pos++, byteArrayOutputStream.toByteArray());
                    addInvoicePS.setInt(pos++, showReady ? 1 : 0);
                    addInvoicePS.setInt(pos++, npid);
                    addInvoicePS.executeUpdate();
                    addInvoicePS.close();
                }

                // Read after the lock is released, on the same pooled connection that ran the
                // INSERT.
                int id = ServerUtils.lastInsertId(con);
                billDoc.setId(id);

                return id;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                ServerUtils.closeConnection(con);
            }
        }

        return -1;
    }

    /**
     * Writes <data><bill .../></data> in UTF-8; when the contract is not found or anything inside
     * the try fails, the elements are still closed, so a document with a bare bill element is
     * stored.
     */
    private void serializeInvoiceToXML(Connection con, ByteArrayOutputStream bos, Invoice billDoc, List<PositionValue> posList, List<BillDoc> subList, String userName) throws XMLStreamException
    {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter doc = factory.createXMLStreamWriter(bos, "UTF-8");
        doc.writeStartDocument("UTF-8", "1.0");

        //Коренной узел. Сюда добавляются все сведение о документе и о связанных с ним документах
        doc.writeStartElement("data");

        //Узел для документа
        doc.writeStartElement("bill");

        try {
            Contract contract =
                contractManager.getContractById(billDoc.getCid());

            if (contract != null) {
                // mm is zero-based, so the previous month of year Y, month 0 is year Y-1, month
                // 11.
                int mm2 = billDoc.getMm();
                int yy2 = billDoc.getYy();
                if (--mm2 < 0) {
                    mm2 = 11;
                    --yy2;
                }

                String cids = String.valueOf(billDoc.getCid());

                // For a top-level contract (super id -1) with dependents, cid 10 and dependents
                // "11,12" give "10,11,12"; amounts, payments and charges use this list, while both
                // saldo values use the contract's own cid only.
                if (contract.getSuperId() == -1 &&
                    Utils.notBlankString(contract.getDependSubList()))
                    cids += "," + contract.getDependSubList();
                Calendar month = new GregorianCalendar(billDoc.getYy(),
                                                       billDoc.getMm(), 1);
                Calendar monthPrev = new GregorianCalendar(yy2, mm2, 1);
                //Сальдо
                doc.writeAttribute("saldo", Utils.formatBigDecimalSumm(BillUtil.getDebt(month,
                                                                                        billDoc.getCid(),
                                                                                        con).negate()));
                //Сальдо на начало месяца
                doc.writeAttribute("saldo_prev", Utils.formatBigDecimalSumm(BillUtil.getDebt(monthPrev,
                                                                                             billDoc.getCid(),
                                                                                             con).negate()));

                // Only sumRef[1] is read after getServiceAccount fills the array.
                BigDecimal[] sumRef = new BigDecimal[2];
                BillUtil.getServiceAccount(month, cids, null, con,
                                           sumRef);

                //Начисление услуг
                doc.writeAttribute("amounts", Utils.formatBigDecimalSumm(sumRef[1]));
                //Платежи
                doc.writeAttribute("payments", Utils.formatBigDecimalSumm(BillUtil.getPayment(month,
                                                                                              cids,
                                                                                              null,
                                                                                              con)));
                //Начисление
                doc.writeAttribute("charges", Utils.formatBigDecimalSumm(BillUtil.getCharge(month,
                                                                                            cids,
                                                                                            null,
                                                                                            con)));

                addBillDocData(con, billDoc, posList, subList, doc, contract, userName);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        doc.writeEndElement(); // </bill>
        doc.writeEndElement(); //  </data>

        doc.writeEndDocument();
        doc.flush();
    }

    /**
     * ids is a comma-separated list filtered through toIdList; ready is stored as 1 and not ready
     * as 0, using the con field.
     */
    public void setShowReady(String ids, boolean ready)
    {
        try
        {
            Statement st = con.createStatement();
            st.executeUpdate("UPDATE " + table + " SET show_ready=" + (ready ? 1 : 0) + " WHERE id IN ( " + toIdList(ids) + " )");
            st.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // Keeps only numeric ids from a comma-separated list so it can be put into an SQL IN clause
    private static String toIdList(String ids)
    {
        StringBuilder idList = new StringBuilder();
        for (String part : ids.split(","))
        {
            int value = Utils.parseInt(part.trim(), -1);
            if (value < 0)
                continue;
            if (idList.length() > 0)
                idList.append(",");
            idList.append(value);
        }
        return idList.toString();
    }

    /**
     * A null or empty list does nothing; otherwise one UPDATE per id reuses the statement, ids
     * without a row change nothing, and the statement is closed by try-with-resources.
     */
    public void updateDocTypeId(List<Integer> documentIds, int documentTypeId) throws BGException {
        if( documentIds == null || documentIds.isEmpty() ) return;
        try( PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET type=? WHERE id=?") ) {
            ps.setInt(1, documentTypeId);

            for (int documentId : documentIds) {
                ps.setInt(2, documentId);
                ps.executeUpdate();
            }
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Both parser hooks return a new empty Invoice whatever attributes or element they get.
     */
    @Override
    protected BillDoc getBillDoc(Attributes attributes) {
        return new Invoice();
    }

    @Override
    protected BillDoc getBillDoc(XMLUtils.BGXMLEventReader reader, StartElement element) {
        return new Invoice();
    }

    /**
     * The event carries the user, module, contract id and new document id.
     */
    @Override
    protected void publishEvent(final int userID, final BillDoc billDoc, final int billId) throws BGException {
        EventProcessor.getInstance().publish(new InvoiceCreatedEvent(userID, moduleId, billDoc.getCid(), billId));
    }
}
