/* Stand-in of the host billing server: settings parsed from "key=value" lines. */
package ru.seltevo.common;

public class Preferences extends ParameterMap
{
	public Preferences()
	{
	}

	/** Parses lines "key=value"; blank lines and lines starting with # are skipped. */
	public Preferences( String data )
	{
		if( data == null )
		{
			return;
		}
		for( String line : data.split( "\\r?\\n" ) )
		{
			line = line.trim();
			int pos = line.indexOf( '=' );
			if( line.startsWith( "#" ) || pos <= 0 )
			{
				continue;
			}
			map.put( line.substring( 0, pos ).trim(), line.substring( pos + 1 ).trim() );
		}
	}
}
