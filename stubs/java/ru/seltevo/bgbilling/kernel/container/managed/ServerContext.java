/* Stand-in of the host billing server: the context of one request: its connection, and the events to publish after it commits. */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

public class ServerContext
	implements AutoCloseable
{
	private Connection connection;
	private final List<Event> afterCommit = new ArrayList<Event>();

	/** The working connection, opened on first use with auto-commit off. */
	public Connection getConnection()
	{
		if( connection == null )
		{
			connection = Setup.getSetup().getDBConnectionFromPool();
			try
			{
				connection.setAutoCommit( false );
			}
			catch( SQLException e )
			{
				throw new IllegalStateException( e );
			}
		}
		return connection;
	}

	public ConnectionSet getConnectionSet()
	{
		return new ConnectionSet( getConnection() );
	}

	public void publishAfterCommit( Event e )
	{
		afterCommit.add( e );
	}

	/** Commits the work and then publishes the events queued for after the commit. */
	public void commit()
		throws BGException
	{
		try
		{
			if( connection != null )
			{
				connection.commit();
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		List<Event> events = new ArrayList<Event>( afterCommit );
		afterCommit.clear();
		for( Event event : events )
		{
			EventProcessor.getInstance().publish( event );
		}
	}

	/** Rolls back what was not committed and closes the connection. */
	@Override
	public void close()
	{
		if( connection != null )
		{
			try
			{
				connection.rollback();
				connection.close();
			}
			catch( SQLException e )
			{
				e.printStackTrace();
			}
			connection = null;
		}
	}
}
