/* Stand-in of the host billing server: a map wrapped in a bean, so that it can be passed over SOAP. */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

public class MapHolder<K, V>
{
	private Map<K, V> map = new HashMap<K, V>();

	/** Over SOAP the map is a list of entries, since JAXB binds neither a generic map value nor a list as a map value. */
	@XmlJavaTypeAdapter( EntriesAdapter.class )
	public Map<K, V> getMap()
	{
		return map;
	}

	public void setMap( Map<K, V> map )
	{
		this.map = map;
	}

	/** A map entry over SOAP: the key and the value, or the elements of a collection value (list set). */
	public static class Entry
	{
		public Object key;
		public List<Object> value = new ArrayList<Object>();
		@XmlAttribute
		public boolean list;
	}

	public static class Entries
	{
		public List<Entry> entry = new ArrayList<Entry>();
	}

	public static class EntriesAdapter
		extends XmlAdapter<Entries, Map<Object, Object>>
	{
		@Override
		public Entries marshal( Map<Object, Object> map )
		{
			Entries result = new Entries();
			for( Map.Entry<Object, Object> e : map.entrySet() )
			{
				Entry entry = new Entry();
				entry.key = e.getKey();
				entry.list = e.getValue() instanceof Collection;
				if( entry.list )
				{
					entry.value.addAll( (Collection<?>)e.getValue() );
				}
				else
				{
					entry.value.add( e.getValue() );
				}
				result.entry.add( entry );
			}
			return result;
		}

		@Override
		public Map<Object, Object> unmarshal( Entries entries )
		{
			Map<Object, Object> result = new HashMap<Object, Object>();
			for( Entry entry : entries.entry )
			{
				result.put( entry.key, entry.list ? entry.value : entry.value.isEmpty() ? null : entry.value.get( 0 ) );
			}
			return result;
		}
	}
}
