/* Stand-in of the host billing server: the installed plug-ins, listed in the server configuration. */
package ru.seltevo.bgbilling.kernel.plugin.server;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.Setup;

public class BGPluginManagerServer
{
	private static final BGPluginManagerServer manager = new BGPluginManagerServer();

	public static BGPluginManagerServer getManager()
	{
		return manager;
	}

	/** The plug-ins by UID, in the order of the setup key plugins="uid:name;uid:name" (absent: none). */
	public Map<Integer, BGPluginServer> getPluginsMap()
	{
		Map<Integer, BGPluginServer> result = new LinkedHashMap<Integer, BGPluginServer>();
		String plugins = Setup.getSetup().get( "plugins" );
		if( plugins != null )
		{
			for( String plugin : plugins.split( ";" ) )
			{
				String[] parts = plugin.split( ":", 2 );
				if( parts.length == 2 )
				{
					int uid = Integer.parseInt( parts[0].trim() );
					result.put( uid, new BGPluginServer( uid, parts[1].trim() ) );
				}
			}
		}
		return result;
	}
}
