package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Handler of the KERNEL_ quantity macros: SERVICE_COUNT counts the contracts' services (sids from
 * entry 1 on) active on the month date, SERVICE_COUNT_MONTH those active on any day of the month.
 * Entry 0 is the month macro. Other functions answer zero.
 */
public class KernelCounter extends Counter
{
	@Override
	public BigDecimal count( String function, Connection con, String cids, Calendar month, List<String> paramList )
	{
		BigDecimal result = BigDecimal.ZERO;
		boolean allMonth = function.equals( "SERVICE_COUNT_MONTH" );
		if( (!allMonth && !function.equals( "SERVICE_COUNT" )) || paramList.size() < 2 )
		{
			return result;
		}
		try
		{
			month = getMonthParam( month, paramList, 0 );
			Calendar monthEnd = (Calendar)month.clone();
			if( allMonth )
			{
				monthEnd.set( Calendar.DAY_OF_MONTH, monthEnd.getActualMaximum( Calendar.DAY_OF_MONTH ) );
				month = TimeUtils.getStartMonth( month );
			}
			String query = "SELECT COUNT(*) FROM contract_service WHERE cid IN (" + cids + ") AND sid IN (" + getIdsFromEnd( 1, paramList ) + ")"
				+ " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)";
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( monthEnd ) );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( month ) );
				ResultSet rs = ps.executeQuery();
				if( rs.next() )
				{
					result = BigDecimal.valueOf( rs.getLong( 1 ) );
				}
			}
		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}
		return result;
	}
}
