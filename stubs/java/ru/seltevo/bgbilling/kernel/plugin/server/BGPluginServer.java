/* Stand-in of the host billing server: an installed plug-in. */
package ru.seltevo.bgbilling.kernel.plugin.server;

public class BGPluginServer
{
	private final int pluginUID;
	private final String name;

	public BGPluginServer( int pluginUID, String name )
	{
		this.pluginUID = pluginUID;
		this.name = name;
	}

	public int getPluginUID()
	{
		return pluginUID;
	}

	public String getName()
	{
		return name;
	}
}
