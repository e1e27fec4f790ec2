/* Stand-in of the host billing server: a task for the scheduler, run by RunTaskDataManager. */
package seltevo.billing.server.task.bean;

import java.io.Serializable;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

public abstract class RunTask
	implements Serializable
{
	/** The server's setup, given by the scheduler before the task runs. */
	protected transient Setup setup;
	protected transient Logger log = Logger.getLogger( getClass() );

	public abstract String getDescription();

	public abstract void executeTask();
}
