/* Stand-in of the host billing server: the scheduler; runs the queued tasks one at a time in the background. */
package seltevo.billing.server.task.bean;

import java.sql.Connection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public class RunTaskDataManager
{
	private static final Logger log = Logger.getLogger( RunTaskDataManager.class );
	private static final ExecutorService executor = Executors.newSingleThreadExecutor( r ->
	{
		Thread thread = new Thread( r, "run-task" );
		thread.setDaemon( true );
		return thread;
	} );

	public RunTaskDataManager( Connection con )
	{
	}

	/** Gives the task the server's setup and queues it on the shared background thread. */
	public void addTask( RunTask task )
	{
		task.setup = Setup.getSetup();
		executor.execute( () ->
		{
			log.info( "task started: " + task.getDescription() );
			try
			{
				task.executeTask();
				log.info( "task finished: " + task.getDescription() );
			}
			catch( Exception e )
			{
				log.error( "task failed: " + task.getDescription(), e );
			}
		} );
	}
}
