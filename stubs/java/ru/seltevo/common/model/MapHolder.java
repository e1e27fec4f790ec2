/* Stand-in of the host billing server: a map wrapped in a bean, so that it can be passed over SOAP. */
package ru.seltevo.common.model;

import java.util.HashMap;
import java.util.Map;

public class MapHolder<K, V>
{
	private Map<K, V> map = new HashMap<K, V>();

	public Map<K, V> getMap()
	{
		return map;
	}

	public void setMap( Map<K, V> map )
	{
		this.map = map;
	}
}
