/*
 * For SERVICE_AMOUNT, sums the amount column of a module's rscm service account table over one
 * calendar month and divides the sum by a divisor. getAmount is overridden to read index 0 as
 * module id, index 1 as month, index 2 as divisor and index 3 onward as service ids. With fewer
 * than three entries the result is zero. Errors become BGRuntimeException.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.common.Utils;

public class RSCMCounter extends Counter
{
	@Override
	public BigDecimal count( String function, Connection con, String cid, Calendar month, List<String> paramList )
	{
		BigDecimal result = BigDecimal.ZERO;

		if( function.equals( "SERVICE_AMOUNT" ) )
			result = getAmount( con, "rscm_service_account", "amount", paramList, month, cid, null, "cid", "sid" );

		return result;
	}

	@Override
	protected BigDecimal getAmount( Connection con, String table, String col, List<String> paramList, Calendar month, String cids, String filter, String cidFieldName, String sidFieldName )
	{
		BigDecimal result = BigDecimal.ZERO;
		try
		{
			if( paramList.size() >= 3 )
			{
				int mid = getIntParam( paramList, 0 );
				month = getMonthParam( month, paramList, 1 );
				// This moves the month to day 1 so the lower bound is the month's start.
				month.set( Calendar.DAY_OF_MONTH, 1 );
				SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd" );

				StringBuilder filterWithPeriod = new StringBuilder( filter == null ? "" : filter + " AND " );
				// The range is half-open: from day 1 of month M inclusive to day 1 of month M+1
				// exclusive. Any extra filter is ANDed in front.
				filterWithPeriod.append( "`date`>='" ).append( dateFormat.format( month.getTime() ) );
				filterWithPeriod.append( "' AND `date`<'" );
				// The lower bound is already written, so advancing the Calendar here only affects
				// the upper bound. The Calendar object itself is mutated.
				month.add( Calendar.MONTH, 1 );
				filterWithPeriod.append( dateFormat.format( month.getTime() ) );
				filterWithPeriod.append( "'" );

				// Utils.parseLong is called with 1 as the fallback argument.
				long divisor = Utils.parseLong( paramList.get( 2 ), 1 );

				String sids = getIdsFromEnd( 3, paramList );

				String tableName = table + "_" + mid;
				long subresult = getSumFromTable( con, tableName, col, cids, sids, filterWithPeriod.toString(), cidFieldName, sidFieldName );
				// A positive divisor divides through double, so 150 with divisor 100 gives 1.5.
				// Zero or a negative divisor leaves the sum undivided.
				if( divisor > 0 )
					result = BigDecimal.valueOf( (double) subresult / divisor );
				else
					result = BigDecimal.valueOf( subresult );
			}

		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}

		return result;
	}
}
