package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountContractReport;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Чтение остатков
 */
public class AccountContractReportDao extends AbstractIdDao<AccountContractReport> {

	/**
	 * The table name is left empty because the query below names its own tables.
	 */
	public AccountContractReportDao(Connection con, int moduleId) {
		super(con, moduleId, "");
	}

	/**
	 * Получение остатков
	 * @param models
	 * @param selectedContracts
	 * @throws BGException
	 */
	@SuppressWarnings("unchecked")
	public void searchAccountContractReport(SearchResult<AccountContractReport> models,
			List<Integer> selectedContracts) throws BGException {

		// A null result holder or a null or empty contract list adds nothing and raises no error.
		if (models != null && selectedContracts != null && !selectedContracts.isEmpty()) {

			Period period = models.getPeriod();
			List<AccountContractReport> contractBalanceList = models.getList();

			try {

				// Period bounds are compared as month indexes (yy*12+mm), so the day of the month
				// is ignored and both bounds are inclusive. Each contract gets the row of its first
				// month within the period, whose summa1 is the period's opening balance.
				String query = "SELECT "
						+ "cid, yy, mm, summa1, c.title AS contractTitle, c.comment AS contractComment"
						+ " FROM " + "contract_balance" + " AS balance"
						+ " LEFT JOIN contract AS c ON c.id=balance.cid"
						+ " WHERE "
						+ " balance.cid IN (" + Utils.toString(selectedContracts) + ")"
						+ " AND yy*12+mm=(SELECT MIN(yy*12+mm) FROM contract_balance WHERE cid=balance.cid"
						+ ((period != null && period.getDateFrom() != null) ? " AND yy*12+mm >= ?" : "")
						+ ((period != null && period.getDateTo() != null) ? " AND yy*12+mm <= ?" : "")
						+ ")"
						+ " GROUP BY " + "balance.cid"
						+ " ORDER BY " + "yy, mm";

				// The parameter index moves only for bounds present in the query, so they must be
				// set from-bound first, then to-bound.
				int iter = 1;
				PreparedStatement ps = con.prepareStatement(query);
				if (period != null) {

					if (period.getDateFrom() != null) {
						ps.setInt(iter++, calculateMonth(period.getDateFrom()));
					}
					if (period.getDateTo() != null) {
						ps.setInt(iter++, calculateMonth(period.getDateTo()));
					}
				}

				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					contractBalanceList.add(getFromRS(rs));
				}
				rs.close();
				ps.close();

			} catch (Exception e) {
				// Any failure, SQL or otherwise, reaches the caller as BGException.
				throw new BGException(e);
			}

		}
	}

	/**
	 * Определение номера месяца даты + 1, для вычислений с диапазонами
	 * @param date дата
	 * @return номер месяца
	 */
	private int calculateMonth(Date date) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		// Calendar.MONTH counts from 0, so adding 1 gives 1..12. For example, 15 March 2023 gives
		// 2023*12 + 2 + 1 = 24279.
		return calendar.get(Calendar.YEAR)*12 + calendar.get(Calendar.MONTH) + 1;
	}

	@Override
	protected void updateImpl(AccountContractReport model) throws BGException,
	SQLException {

	}

	@Override
	protected AccountContractReport getFromRS(ResultSet rs)
			throws SQLException, BGException {

		AccountContractReport model = new AccountContractReport();

		model.setId(rs.getInt("cid"));
		model.setContractTitle(rs.getString("contractTitle"));
		model.setContractComment(rs.getString("contractComment"));

		BigDecimal summaIn = rs.getBigDecimal("balance.summa1");
		// A positive balance becomes incoming credit, and a negative one becomes incoming debit as
		// its absolute value. Zero sets neither.
		if (summaIn.compareTo(BigDecimal.ZERO) > 0) {
			model.setSaldoCreditIn(summaIn);
		} else if (summaIn.compareTo(BigDecimal.ZERO) < 0) {
			model.setSaldoDebetIn(summaIn.negate());
		}

		return model;
	}

}
