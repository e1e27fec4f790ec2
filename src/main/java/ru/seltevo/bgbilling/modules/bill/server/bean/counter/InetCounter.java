/*
 * Computes contract counter values for two functions. SERVICE_AMOUNT sums session amounts for the
 * listed services, and SERV_COUNT counts a module's service rows for a month. Any other function
 * name returns zero. Any exception is wrapped in BGRuntimeException.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGRuntimeException;

public class InetCounter extends Counter
{
	Logger logger = Logger.getLogger( InetCounter.class );

	@Override
	public BigDecimal count( String function, Connection con, String cid, Calendar month, List<String> paramList )
	{
		BigDecimal result = BigDecimal.ZERO;
		try
		{
			if( function.equals( "SERVICE_AMOUNT" ) )
			{
				// выборка SID'ов
				List<String> sids;
				{
					// Entries from index 3 on are service ids; with fewer than three entries
					// subList throws, and the catch passes the error on.
					List<String> allSids = paramList.subList( 3, paramList.size() );
					// The service ids are copied into a separate list, so the later addAll does
					// not read through a view of the caller's list.
					sids = new ArrayList<>();
					for( String sid : allSids )
						sids.add( sid );
				}

				// The first three entries are kept in place and the ids are appended after them.
				// getAmount therefore receives the same layout as the incoming list.
				List<String> params = new ArrayList<>( paramList.subList( 0, 3 ) );
				params.addAll( sids );
				// With no service ids, getAmount is skipped and the result stays zero.
				if( sids.size() > 0 )
					result = getAmount( con, "inet_session_log_account", "amount", params, month, cid, null, "contractId", "serviceId" );
			}

			// Both function checks run independently. SERV_COUNT needs a module id at index 0 and
			// a month at index 1.
			if( function.equals( "SERV_COUNT" ) && paramList.size() >= 2 )
			{
				int mid = getIntParam( paramList, 0 );
				month = getMonthParam( month, paramList, 1 );

				// The table is chosen per module, so module id 5 reads inet_serv_5.
				String tableName = "inet_serv_" + mid;
				result = BigDecimal.valueOf( getCountFromTable( con, tableName, cid, month, null, "contractId", "dateFrom", "dateTo" ) );
			}
		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}

		return result;
	}
}
