/*
 * Sums the col column of a module's npay service-object table for the given contracts and optional
 * services. SERVICE_COUNT_MONTH matches rows active at any point in the month. SERVICE_COUNT
 * matches rows active on the single given date. If the module's table does not exist, the work is
 * handed to KernelCounter. Other functions, or fewer than three parameters, give zero. Exceptions
 * are wrapped in BGRuntimeException.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 *  NPay количественные показатели
 */
public class NPayCounter extends Counter
{
	@Override
	public BigDecimal count( String function, Connection con, String cid, Calendar month, List<String> paramList )
	{
		BigDecimal result = BigDecimal.ZERO;

		boolean allMonth;
		// allMonth is assigned before the comparison is short-circuited, so it holds the right
		// value in both branches.
		if( ( allMonth = function.equals( "SERVICE_COUNT_MONTH" ) ) || function.equals( "SERVICE_COUNT" ) )
		{
			try
			{
				if( paramList.size() < 3 )
					return result;

				int mid = getIntParam( paramList, 0 );

				// Service ids come from index 2 onward, as getIdsFromEnd(2, ...) builds them. An
				// empty string drops the sid filter.
				String sids = getIdsFromEnd( 2, paramList );
				String tableName = "npay_service_object_" + mid;
				if( !ServerUtils.tableExists( con, tableName ) )
				{
					// This removes the module id from the caller's list, so KernelCounter sees the
					// month at index 0. The caller's list is left shortened.
					paramList.remove( 0 );
					return new KernelCounter().count( function, con, cid, month, paramList );
				}
				month = getMonthParam( month, paramList, 1 );

				StringBuilder query = new StringBuilder( 300 );
				query.append( "SELECT SUM(col) FROM  " );
				query.append( tableName );
				// cid is spliced into an IN clause, so it may carry several comma-separated
				// contract ids.
				query.append( " AS npay WHERE npay.cid IN (" );
				query.append( cid );
				query.append( " ) " );

				if( sids.length() > 0 )
				{
					query.append( " AND npay.sid IN ( " );
					query.append( sids );
					query.append( " )" );
				}

				PreparedStatement ps;
				if( allMonth )
				{
					// This is an overlap test: a row counts when it starts by the month's last day
					// and ends no earlier than its first day. NULL bounds are open-ended, so a row
					// starting mid-month with no end date is counted.
					query.append( " AND (npay.date1 IS NULL OR npay.date1<=?) AND (npay.date2 IS NULL OR npay.date2>=?) " );

					// From the month's first day to its last; for a 30-day month monthEnd gets day 30.
					Calendar monthEnd = (Calendar) month.clone();
					monthEnd.set( Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum( Calendar.DAY_OF_MONTH ) );
					ps = con.prepareStatement( query.toString() );
					ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( monthEnd ) );
					ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( TimeUtils.getStartMonth( month ) ) );
				}
				else
				{
					// For a single date, the row must have started on or before that date and not
					// ended before it.
					query.append( " AND (npay.date1 IS NULL OR npay.date1<=?)" ).append( " AND (npay.date2 IS NULL OR npay.date2>=?) " );
					ps = con.prepareStatement( query.toString() );
					ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( month ) );
					ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( month ) );
				}

				// Closing the statement here also closes the ResultSet opened from it.
				try( ps )
				{
					ResultSet rs = ps.executeQuery();
					if( rs.next() )
					{
						// SUM over no matching rows is SQL NULL, and that value is passed through
						// maskNull.
						result = Utils.maskNull( rs.getBigDecimal( 1 ) );
					}
				}
			}
			catch( Exception e )
			{
				throw new BGRuntimeException( e );
			}
		}

		return result;
	}
}
