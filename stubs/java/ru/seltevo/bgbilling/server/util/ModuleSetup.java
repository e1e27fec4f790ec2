/* Stand-in of the host billing server: the setup of one module instance. */
package ru.seltevo.bgbilling.server.util;

import ru.seltevo.common.Preferences;

public class ModuleSetup extends Preferences
{
	public ModuleSetup( String data )
	{
		super( data );
	}
}
