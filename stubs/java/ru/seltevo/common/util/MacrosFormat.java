/* Stand-in of the host billing server: expands macros "$name" or "$name{pattern}" in a text through overridable hooks. */
package ru.seltevo.common.util;

import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MacrosFormat
{
	/** "$name" with an optional format pattern in braces, such as "$nextmonth{LLLL yyyy}". */
	private static final Pattern MACROS = Pattern.compile( "\\$([A-Za-z_]\\w*)(?:\\{([^}]*)\\})?" );

	private final MessageFormat messageFormat = new MessageFormat( "", new Locale( "ru" ) );

	/** The text with each macro replaced by the formatted value of invoke; a macro whose value is null stays as it is. */
	public String format( String text )
	{
		Matcher m = MACROS.matcher( text );
		StringBuilder result = new StringBuilder();
		while( m.find() )
		{
			Object value = invoke( m.group( 1 ), new Object[0] );
			m.appendReplacement( result, Matcher.quoteReplacement( value == null ? m.group() : format( messageFormat, m.group( 2 ), value ) ) );
		}
		m.appendTail( result );
		return result.toString();
	}

	/** The value of the macro; null leaves the macro unexpanded. */
	protected Object invoke( String macros, Object[] args )
	{
		return null;
	}

	/**
	 * The value as text: without a pattern its String.valueOf; with one, formatted by the MessageFormat element
	 * "{0,number,pattern}" for a number, or "{0,date,pattern}" (SimpleDateFormat pattern) for a date or calendar.
	 */
	protected String format( MessageFormat messageFormat, String pattern, Object value )
	{
		if( pattern == null )
		{
			return String.valueOf( value );
		}
		if( value instanceof Calendar )
		{
			value = ((Calendar)value).getTime();
		}
		messageFormat.applyPattern( "{0," + (value instanceof Number ? "number" : "date") + "," + pattern + "}" );
		return messageFormat.format( new Object[] { value } );
	}
}
