/* Stand-in of the host billing server: the installed module instances (table module). */
package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.server.util.Setup;

public class ModuleCache
{
	private static final ModuleCache instance = new ModuleCache();

	public static ModuleCache getInstance()
	{
		return instance;
	}

	/** The module instances ordered by id, read afresh on each call. */
	public List<BGModule> getModulesList()
		throws BGException
	{
		List<BGModule> result = new ArrayList<BGModule>();
		try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT id, name, title FROM module ORDER BY id" );
			while( rs.next() )
			{
				result.add( new BGModule( rs.getInt( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}
}
