/* Stand-in of the host billing server: the server's configuration (data.data), its module instances' setups and its database connections. */
package ru.seltevo.bgbilling.server.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.seltevo.common.Preferences;

public class Setup extends Preferences
{
	private static Setup setup;

	private final Map<Integer, ModuleSetup> moduleSetups = new ConcurrentHashMap<Integer, ModuleSetup>();

	public static synchronized Setup getSetup()
	{
		if( setup == null )
		{
			new Setup( "data.data" );
		}
		return setup;
	}

	/** Reads the configuration file; the last one read becomes the server's setup. */
	public Setup( String configFile )
	{
		super( read( configFile ) );
		setup = this;
	}

	static String read( String file )
	{
		try
		{
			return new String( Files.readAllBytes( Paths.get( file ) ), StandardCharsets.UTF_8 );
		}
		catch( IOException e )
		{
			throw new IllegalStateException( "Cannot read " + file, e );
		}
	}

	/** The setup of instance mid, from the file named by the key module.&lt;mid&gt;.setup; null for an unknown instance. */
	public ModuleSetup getModuleSetup( int mid )
	{
		String file = get( "module." + mid + ".setup" );
		if( file == null )
		{
			return null;
		}
		return moduleSetups.computeIfAbsent( mid, k -> new ModuleSetup( read( file ) ) );
	}

	@Override
	public void set( String key, String value )
	{
		super.set( key, value );
		moduleSetups.clear();
	}

	/** A new connection in auto-commit mode; the caller closes it with ServerUtils.closeConnection. */
	public Connection getDBConnectionFromPool()
	{
		return getDBConnection( true );
	}

	public Connection getDBConnection( boolean master )
	{
		try
		{
			return DriverManager.getConnection( get( "db.url" ), get( "db.user" ), get( "db.pswd" ) );
		}
		catch( SQLException e )
		{
			throw new IllegalStateException( e );
		}
	}
}
