/* Stand-in of the host billing server: the names of the server's users (table user). */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGRuntimeException;

public class UserMap
{
	public static class User
	{
		private final int id;
		private final String name;

		public User( int id, String name )
		{
			this.id = id;
			this.name = name;
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}
	}

	/** The user; never null: -1 (a customer on the web) is "Клиент", an unknown id is "?". */
	public static User getUser( int uid )
	{
		Connection con = Setup.getSetup().getDBConnectionFromPool();
		try( PreparedStatement ps = con.prepareStatement( "SELECT name FROM user WHERE id=?" ) )
		{
			ps.setInt( 1, uid );
			ResultSet rs = ps.executeQuery();
			return new User( uid, rs.next() ? rs.getString( 1 ) : uid == -1 ? "Клиент" : "?" );
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
		finally
		{
			ServerUtils.closeConnection( con );
		}
	}
}
