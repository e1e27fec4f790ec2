/* Stand-in of the host billing server: the connections of one request. */
package ru.seltevo.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionSet
{
	private final Connection connection;

	public ConnectionSet( Connection connection )
	{
		this.connection = connection;
	}

	/** The master connection. */
	public Connection getConnection()
		throws SQLException
	{
		return connection;
	}
}
