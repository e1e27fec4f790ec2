/* Stand-in of the host billing server: a string key/value map of settings. */
package ru.seltevo.common;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class ParameterMap
{
	protected final Map<String, String> map = new LinkedHashMap<String, String>();

	public ParameterMap()
	{
	}

	public ParameterMap( Map<String, String> values )
	{
		map.putAll( values );
	}

	/** The entries whose keys start with prefix, with the prefix removed. */
	public ParameterMap sub( String prefix )
	{
		ParameterMap result = new ParameterMap();
		for( Map.Entry<String, String> e : map.entrySet() )
		{
			if( e.getKey().startsWith( prefix ) )
			{
				result.map.put( e.getKey().substring( prefix.length() ), e.getValue() );
			}
		}
		return result;
	}

	public Set<Map.Entry<String, String>> entrySet()
	{
		return map.entrySet();
	}

	public String get( String key )
	{
		return map.get( key );
	}

	public String get( String key, String def )
	{
		String value = map.get( key );
		return value != null ? value : def;
	}

	public int getInt( String key, int def )
	{
		return Utils.parseInt( map.get( key ), def );
	}

	public boolean getBoolean( String key, boolean def )
	{
		return Utils.parseBoolean( map.get( key ), def );
	}

	public void set( String key, String value )
	{
		map.put( key, value );
	}
}
