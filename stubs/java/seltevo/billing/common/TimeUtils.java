/* Stand-in of the host billing server: the older date helpers, kept beside ru.seltevo.common.TimeUtils. */
package seltevo.billing.common;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils
{
	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return ru.seltevo.common.TimeUtils.convertCalendarToSqlDate( calendar );
	}

	public static Timestamp convertDateToTimestamp( Date date )
	{
		return date == null ? null : new Timestamp( date.getTime() );
	}

	public static Calendar getStartMonth( Calendar calendar )
	{
		return ru.seltevo.common.TimeUtils.getStartMonth( calendar );
	}

	public static Calendar getEndMonth( Calendar calendar )
	{
		return ru.seltevo.common.TimeUtils.getEndMonth( calendar );
	}
}
