/* Stand-in of the host billing server: the base of the SOAP services; the host fills the fields before each call. */
package ru.seltevo.bgbilling.kernel.container.service.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

public abstract class AbstractService
{
	protected int moduleId;
	protected int userId;
	protected ServerContext context;

	/** Called by the host before a call. */
	public void init( int moduleId, int userId, ServerContext context )
	{
		this.moduleId = moduleId;
		this.userId = userId;
		this.context = context;
	}

	public Connection getConnection()
	{
		return context.getConnection();
	}

	public Setup getSetup()
	{
		return Setup.getSetup();
	}

	public ParameterMap getModuleSetup()
	{
		return getSetup().getModuleSetup( moduleId );
	}
}
