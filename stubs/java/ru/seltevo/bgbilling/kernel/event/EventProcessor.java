/* Stand-in of the host billing server: delivers events to Module.moduleAction of every installed module instance and to the listeners. */
package ru.seltevo.bgbilling.kernel.event;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import seltevo.billing.server.ModuleBase;

public class EventProcessor
{
	private static final Logger log = Logger.getLogger( EventProcessor.class );
	private static final EventProcessor instance = new EventProcessor();

	private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<Consumer<Event>>();

	public static EventProcessor getInstance()
	{
		return instance;
	}

	public void addListener( Consumer<Event> listener )
	{
		listeners.add( listener );
	}

	public void removeListener( Consumer<Event> listener )
	{
		listeners.remove( listener );
	}

	/** Publishes the event in a context of its own, committed when every instance has handled it. */
	public void publish( Event event )
		throws BGException
	{
		try( ServerContext context = new ServerContext() )
		{
			publish( context, event );
			context.commit();
		}
	}

	/** Publishes the event inside the given context (its connection and transaction). */
	public void publish( ServerContext context, Event event )
		throws BGException
	{
		log.info( "event " + event );
		try
		{
			Connection con = context.getConnection();
			try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT id, name FROM module ORDER BY id" ) )
			{
				while( rs.next() )
				{
					ModuleBase module = ModuleBase.forName( rs.getString( "name" ) );
					if( module != null )
					{
						module.moduleAction( context, rs.getInt( "id" ), event );
					}
				}
			}
		}
		catch( BGException e )
		{
			throw e;
		}
		catch( Exception e )
		{
			throw new BGException( e );
		}
		for( Consumer<Event> listener : listeners )
		{
			listener.accept( event );
		}
	}
}
