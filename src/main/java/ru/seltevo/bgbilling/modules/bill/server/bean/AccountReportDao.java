/*
 * Builds a statement of money movement for the selected contracts by reading invoices from the
 * module's bill_invoice_data_<moduleId> table as debit rows and payments from contract_payment as
 * credit rows, each query optionally bounded by the search period. Both queries alias their
 * columns to the same names, so the single getFromRS maps rows from either source. Rows from both
 * queries are appended to the list held by the SearchResult, which is then sorted by
 * AccountReport's own ordering.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountReport;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

public class AccountReportDao extends AbstractIdDao<AccountReport> {

	/**
	 * Used only by getFromRS to print the row's createDate inside the document description.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	public AccountReportDao(Connection con, int moduleId) {
		super(con, moduleId, "");
	}

	/**
	 * Получение движения средств
	 * @param models
	 * @param selectedContracts
	 * @throws BGException
	 */
	@SuppressWarnings("unchecked")
	public void searchAccountReport(SearchResult<AccountReport> models, List<Integer> selectedContracts)
			throws BGException {

		// A null result holder or a null or empty contract list adds nothing.
		if (models != null && selectedContracts != null && !selectedContracts.isEmpty()) {

			String query;
			Period period = models.getPeriod();
			// Rows are appended to the list already held by models; existing entries are kept and
			// are sorted together with the new ones.
			List<AccountReport> accountReportList = models.getList();

			try {
				// начисления

				query = "SELECT "
						+ "doc.id, cid, type, format_number, create_dt AS createDate, summ AS debetSum, 0 AS creditSum, "
						+ "c.title AS contractTitle, c.comment AS contractComment, 'Продажа' AS operation, 'Акт' AS documentName"
						+ " FROM " + "bill_invoice_data_" + moduleId + " AS doc"
						+ " LEFT JOIN contract AS c ON c.id=doc.cid"
						+ " WHERE "
						+ " cid IN (" + Utils.toString(selectedContracts) + ")"
						+ ((period != null && period.getDateFrom() != null) ? " AND create_dt >= ?" : "")
						+ ((period != null && period.getDateTo() != null) ? " AND create_dt <= ?" : "");

				// A placeholder exists only for each period bound that is set, so the index counts
				// only those bounds; with only dateTo set, its value binds to index 1. These
				// checks must stay the same as the ones that built the query.
				int iter = 1;
				PreparedStatement ps = con.prepareStatement(query);
				if (period != null) {
					if (period.getDateFrom() != null) {
						ps.setTimestamp(iter++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
					}
					if (period.getDateTo() != null) {
						ps.setTimestamp(iter++, TimeUtils.convertDateToTimestamp(period.getDateTo()));
					}
				}
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					accountReportList.add(getFromRS(rs));
				}
				rs.close();
				ps.close();

				// платежи

				query = "SELECT "
						+ "doc.id, cid, pt, '\u0431/\u043D' AS format_number, dt AS createDate, summa AS creditSum, 0 AS debetSum, "
						+ "c.title AS contractTitle, c.comment AS contractComment, 'Приход' AS operation, doc.comment AS documentName"
						+ " FROM " + "contract_payment" + " AS doc"
						+ " LEFT JOIN contract AS c ON c.id=doc.cid"
						+ " WHERE "
						+ " cid IN (" + Utils.toString(selectedContracts) + ")"
						+ ((period != null && period.getDateFrom() != null) ? " AND dt >= ?" : "")
						+ ((period != null && period.getDateTo() != null) ? " AND dt <= ?" : "");

				// Payment rows put summa into creditSum with a zero debetSum, the mirror of the
				// invoice rows. The payment comment serves as the document name. Numbering
				// restarts at 1 because this is a new statement with its own placeholders.
				iter = 1;
				ps = con.prepareStatement(query);
				if (period != null) {
					if (period.getDateFrom() != null) {
						ps.setTimestamp(iter++, TimeUtils.convertDateToTimestamp(period.getDateFrom()));
					}
					if (period.getDateTo() != null) {
						ps.setTimestamp(iter++, TimeUtils.convertDateToTimestamp(period.getDateTo()));
					}
				}
				rs = ps.executeQuery();
				while (rs.next()) {
					accountReportList.add(getFromRS(rs));
				}
				rs.close();
				ps.close();

				// Sorting happens only after both sources are loaded, so invoices and payments end
				// up interleaved in one ordered list.
				Collections.sort(accountReportList);

			} catch (Exception e) {
				// Any failure, including SQL errors, is wrapped in BGException; invoice rows added
				// before a failing payment query stay in the list.
				throw new BGException(e);
			}

		}
	}

	/**
	 * Saving through this DAO writes nothing; the report is read-only.
	 */
	@Override
	protected void updateImpl(AccountReport model) throws BGException,
	SQLException {

	}

	@Override
	protected AccountReport getFromRS(ResultSet rs)
			throws SQLException, BGException {

		AccountReport model = new AccountReport();

		model.setId(rs.getInt("id"));
		model.setCreateDate(rs.getTimestamp("createDate"));
		model.setContractId(rs.getInt("cid"));
		model.setContractTitle(rs.getString("contractTitle"));
		model.setContractComment(rs.getString("contractComment"));
		model.setDebetSum(rs.getBigDecimal("debetSum"));
		model.setCreditSum(rs.getBigDecimal("creditSum"));

		// The description is the operation label, then the document name, format_number and
		// createDate as dd.MM.yyyy in parentheses, e.g. operation A, name B, number 12 gives "A (B
		// № 12 от dd.MM.yyyy)".
		model.setDocument(rs.getString("operation") + " (" + rs.getString("documentName") + " № " + rs.getString("format_number") + " от " + dateFormat.format(rs.getDate("createDate")) + ")");

		return model;
	}

}
