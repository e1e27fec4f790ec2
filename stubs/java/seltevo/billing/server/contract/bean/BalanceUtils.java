/* Stand-in of the host billing server: reads and recalculates the monthly balances of contract_balance. */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * A row (cid, yy, mm 1-based) holds summa1 the incoming balance, summa2 the payments, summa3 the service charges
 * (contract_account) and summa4 the other charges (contract_charge); the outgoing balance is summa1+summa2-summa3-summa4.
 */
public class BalanceUtils
	implements AutoCloseable
{
	private static final String SUMMA1 = "SELECT summa1 FROM contract_balance WHERE cid=? AND yy=? AND mm=?";

	private final Connection con;

	public BalanceUtils( Connection con )
	{
		this.con = con;
	}

	/** The incoming balance of date's month; 0 when the month has no row. */
	public BigDecimal getBalanceSumma1( Date date, int cid )
	{
		YearMonth month = YearMonth.from( toLocalDate( date ) );
		try
		{
			return sum( SUMMA1, cid, month.getYear(), month.getMonthValue() );
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/**
	 * The balance at the start of date's day: the month's incoming balance (or, without a row for the month, the
	 * outgoing balance of the latest earlier month) plus the month's payments before that day minus the month's
	 * charges before that day.
	 */
	public BigDecimal getBalance( Date date, int cid )
	{
		LocalDate day = toLocalDate( date );
		YearMonth month = YearMonth.from( day );
		java.sql.Date start = java.sql.Date.valueOf( month.atDay( 1 ) );
		java.sql.Date end = java.sql.Date.valueOf( day );
		try
		{
			BigDecimal balance = value( SUMMA1, cid, month.getYear(), month.getMonthValue() );
			if( balance == null )
			{
				balance = getOutgoingBefore( cid, month );
			}
			balance = balance.add( sum( "SELECT SUM(summa) FROM contract_payment WHERE cid=? AND dt>=? AND dt<?", cid, start, end ) );
			return balance.subtract( sum( "SELECT SUM(summa) FROM contract_charge WHERE cid=? AND dt>=? AND dt<?", cid, start, end ) );
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/**
	 * Recalculates the rows of the contract from from's month up to the current month (or the latest month with a
	 * row, if later): each month's incoming balance is the previous month's outgoing one, and its payments and
	 * charges are summed again.
	 */
	public void updateBalance( Date from, Contract contract )
		throws SQLException
	{
		int cid = contract.getId();
		YearMonth month = YearMonth.from( toLocalDate( from ) );
		YearMonth last = YearMonth.now();
		try( PreparedStatement ps = con.prepareStatement( "SELECT yy, mm FROM contract_balance WHERE cid=? ORDER BY yy DESC, mm DESC LIMIT 1" ) )
		{
			ps.setInt( 1, cid );
			try( ResultSet rs = ps.executeQuery() )
			{
				if( rs.next() && YearMonth.of( rs.getInt( 1 ), rs.getInt( 2 ) ).isAfter( last ) )
				{
					last = YearMonth.of( rs.getInt( 1 ), rs.getInt( 2 ) );
				}
			}
		}
		BigDecimal incoming = getOutgoingBefore( cid, month );
		String upsert = "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, ?, ?, ?, ?, ?, ?)"
						+ " ON DUPLICATE KEY UPDATE summa1=VALUES(summa1), summa2=VALUES(summa2), summa3=VALUES(summa3), summa4=VALUES(summa4)";
		try( PreparedStatement ps = con.prepareStatement( upsert ) )
		{
			for( ; !month.isAfter( last ); month = month.plusMonths( 1 ) )
			{
				java.sql.Date start = java.sql.Date.valueOf( month.atDay( 1 ) );
				java.sql.Date end = java.sql.Date.valueOf( month.plusMonths( 1 ).atDay( 1 ) );
				BigDecimal payments = sum( "SELECT SUM(summa) FROM contract_payment WHERE cid=? AND dt>=? AND dt<?", cid, start, end );
				BigDecimal services = sum( "SELECT SUM(summa) FROM contract_account WHERE cid=? AND yy=? AND mm=?", cid, month.getYear(), month.getMonthValue() );
				BigDecimal charges = sum( "SELECT SUM(summa) FROM contract_charge WHERE cid=? AND dt>=? AND dt<?", cid, start, end );
				ps.setInt( 1, cid );
				ps.setInt( 2, month.getYear() );
				ps.setInt( 3, month.getMonthValue() );
				ps.setBigDecimal( 4, incoming );
				ps.setBigDecimal( 5, payments );
				ps.setBigDecimal( 6, services );
				ps.setBigDecimal( 7, charges );
				ps.executeUpdate();
				incoming = incoming.add( payments ).subtract( services ).subtract( charges );
			}
		}
	}

	@Override
	public void close()
	{
	}

	/** The outgoing balance of the latest row before month, or 0. */
	private BigDecimal getOutgoingBefore( int cid, YearMonth month )
		throws SQLException
	{
		return sum( "SELECT summa1+summa2-summa3-summa4 FROM contract_balance WHERE cid=? AND yy*12+mm<?"
					+ " ORDER BY yy DESC, mm DESC LIMIT 1", cid, month.getYear() * 12 + month.getMonthValue() );
	}

	/** The query's first value, or 0 when it has no row or the value is null. */
	private BigDecimal sum( String query, Object... params )
		throws SQLException
	{
		BigDecimal value = value( query, params );
		return value != null ? value : BigDecimal.ZERO;
	}

	/** The query's first value, or null when it has no row. */
	private BigDecimal value( String query, Object... params )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? rs.getBigDecimal( 1 ) : null;
			}
		}
	}

	private static LocalDate toLocalDate( Date date )
	{
		return date instanceof java.sql.Date ? ( (java.sql.Date)date ).toLocalDate()
											 : date.toInstant().atZone( ZoneId.systemDefault() ).toLocalDate();
	}
}
