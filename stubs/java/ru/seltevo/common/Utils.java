/* Stand-in of the host billing server: string, number and list helpers. */
package ru.seltevo.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Utils
{
	public static final Pattern patternComma = Pattern.compile( "\\s*,\\s*" );

	public static boolean isBlankString( String s )
	{
		return s == null || s.trim().isEmpty();
	}

	public static boolean notBlankString( String s )
	{
		return !isBlankString( s );
	}

	public static boolean isEmptyString( String s )
	{
		return s == null || s.isEmpty();
	}

	public static boolean notEmptyString( String s )
	{
		return !isEmptyString( s );
	}

	public static String maskNull( String s )
	{
		return s == null ? "" : s;
	}

	public static BigDecimal maskNull( BigDecimal value )
	{
		return value == null ? BigDecimal.ZERO : value;
	}

	public static String maskBlank( String s, String def )
	{
		return isBlankString( s ) ? def : s;
	}

	public static int parseInt( String s )
	{
		return parseInt( s, 0 );
	}

	public static int parseInt( String s, int def )
	{
		try
		{
			return Integer.parseInt( s.trim() );
		}
		catch( NullPointerException | NumberFormatException e )
		{
			return def;
		}
	}

	public static long parseLong( String s, long def )
	{
		try
		{
			return Long.parseLong( s.trim() );
		}
		catch( NullPointerException | NumberFormatException e )
		{
			return def;
		}
	}

	public static BigDecimal parseBigDecimal( String s, BigDecimal def )
	{
		try
		{
			return new BigDecimal( s.trim() );
		}
		catch( NullPointerException | NumberFormatException e )
		{
			return def;
		}
	}

	/** "1" and "true" are true, any other text false; null or blank gives def. */
	public static boolean parseBoolean( String s, boolean def )
	{
		if( isBlankString( s ) )
		{
			return def;
		}
		s = s.trim();
		return "1".equals( s ) || "true".equalsIgnoreCase( s );
	}

	/** A money amount with 2 decimals, such as "1234.50"; null gives "0.00". */
	public static String formatBigDecimalSumm( BigDecimal value )
	{
		return formatBigDecimal( value, 2 );
	}

	public static String formatBigDecimal( BigDecimal value, int digits )
	{
		return maskNull( value ).setScale( digits, RoundingMode.HALF_UP ).toPlainString();
	}

	public static BigDecimal roundBigDecimalSumm( BigDecimal value )
	{
		return maskNull( value ).setScale( 2, RoundingMode.HALF_UP );
	}

	/** Parses "1,2,3"; blank items are skipped, and null or blank text gives an empty list. */
	public static List<Integer> toIntegerList( String s )
	{
		List<Integer> result = new ArrayList<Integer>();
		for( String item : toList( s ) )
		{
			result.add( Integer.valueOf( item ) );
		}
		return result;
	}

	public static Set<Integer> toIntegerSet( String s )
	{
		return new LinkedHashSet<Integer>( toIntegerList( s ) );
	}

	public static List<String> toList( String s )
	{
		return toList( s, "," );
	}

	/** The trimmed, non-empty items of s split on delim. */
	public static List<String> toList( String s, String delim )
	{
		List<String> result = new ArrayList<String>();
		if( s != null )
		{
			for( String item : s.split( Pattern.quote( delim ) ) )
			{
				if( !item.trim().isEmpty() )
				{
					result.add( item.trim() );
				}
			}
		}
		return result;
	}

	/** The items joined with commas. */
	public static String toString( Collection<?> values )
	{
		if( values == null )
		{
			return "";
		}
		return values.stream().map( String::valueOf ).collect( Collectors.joining( "," ) );
	}

	public static String toString( List<String> values, int fromIndex )
	{
		return toString( values.subList( fromIndex, values.size() ) );
	}

	/** The group id list "1,3" as the bit mask (1&lt;&lt;1)|(1&lt;&lt;3). */
	public static long enumToMask( String s )
	{
		long mask = 0;
		for( int id : toIntegerList( s ) )
		{
			mask |= 1L << id;
		}
		return mask;
	}
}
