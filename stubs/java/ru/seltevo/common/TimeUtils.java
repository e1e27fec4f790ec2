/* Stand-in of the host billing server: date formatting, parsing and month arithmetic. */
package ru.seltevo.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.seltevo.common.model.Period;

public class TimeUtils
{
	/** Month names by the zero-based Calendar month. */
	public static final String[] monthNames = { "январь", "февраль", "март", "апрель", "май", "июнь", "июль", "август",
		"сентябрь", "октябрь", "ноябрь", "декабрь" };

	/** dd.MM.yyyy, or "" for null. */
	public static String formatDate( Date date )
	{
		return format( date, "dd.MM.yyyy" );
	}

	public static String formatDate( Calendar calendar )
	{
		return format( calendar, "dd.MM.yyyy" );
	}

	/** The date in the SimpleDateFormat pattern, or "" for null. */
	public static String format( Date date, String pattern )
	{
		return date == null ? "" : new SimpleDateFormat( pattern ).format( date );
	}

	public static String format( Calendar calendar, String pattern )
	{
		return format( calendar == null ? null : calendar.getTime(), pattern );
	}

	/** "dd.MM.yyyy - dd.MM.yyyy"; an open bound is left empty. */
	public static String formatPeriod( Period period )
	{
		return formatDate( period.getDateFrom() ) + " - " + formatDate( period.getDateTo() );
	}

	/** Parses dd.MM.yyyy; null for null, blank or unparsable text. */
	public static Date convertStringToDate( String s )
	{
		return parseDate( s, "dd.MM.yyyy" );
	}

	public static Calendar convertStringToCalendar( String s )
	{
		return convertDateToCalendar( convertStringToDate( s ) );
	}

	public static Date parseDate( String s, String pattern )
	{
		if( s == null || s.trim().isEmpty() )
		{
			return null;
		}
		try
		{
			SimpleDateFormat format = new SimpleDateFormat( pattern );
			format.setLenient( false );
			return format.parse( s.trim() );
		}
		catch( ParseException e )
		{
			return null;
		}
	}

	public static Calendar convertDateToCalendar( Date date )
	{
		if( date == null )
		{
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime( date );
		return calendar;
	}

	public static java.sql.Date convertCalendarToSqlDate( Calendar calendar )
	{
		return calendar == null ? null : new java.sql.Date( calendar.getTimeInMillis() );
	}

	public static java.sql.Date convertDateToSqlDate( Date date )
	{
		return date == null ? null : new java.sql.Date( date.getTime() );
	}

	/** A new calendar on the first day of the month, at midnight. */
	public static Calendar getStartMonth( Calendar calendar )
	{
		Calendar result = (Calendar)calendar.clone();
		result.set( Calendar.DAY_OF_MONTH, 1 );
		clear_HOUR_MIN_MIL_SEC( result );
		return result;
	}

	/** A new calendar on the last day of the month, at midnight. */
	public static Calendar getEndMonth( Calendar calendar )
	{
		Calendar result = getStartMonth( calendar );
		result.set( Calendar.DAY_OF_MONTH, result.getActualMaximum( Calendar.DAY_OF_MONTH ) );
		return result;
	}

	public static void clear_HOUR_MIN_MIL_SEC( Calendar calendar )
	{
		calendar.set( Calendar.HOUR_OF_DAY, 0 );
		calendar.set( Calendar.MINUTE, 0 );
		calendar.set( Calendar.SECOND, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
	}

	/** True when the day of a is before the day of b; the time of day is ignored. */
	public static boolean dateBefore( Calendar a, Calendar b )
	{
		return getStartDay( a ).before( getStartDay( b ) );
	}

	private static Calendar getStartDay( Calendar calendar )
	{
		Calendar result = (Calendar)calendar.clone();
		clear_HOUR_MIN_MIL_SEC( result );
		return result;
	}
}
