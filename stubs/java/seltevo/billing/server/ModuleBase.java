/* Stand-in of the host billing server: the base of a module's server entry point. */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.SQLException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.Event;

public class ModuleBase
{
	/** The entry point of module name (class seltevo.billing.server.&lt;name&gt;.Module), or null when it has none. */
	public static ModuleBase forName( String name )
	{
		try
		{
			return Class.forName( "seltevo.billing.server." + name + ".Module" ).asSubclass( ModuleBase.class ).getDeclaredConstructor().newInstance();
		}
		catch( ReflectiveOperationException e )
		{
			return null;
		}
	}

	public String[] getServerPackages()
	{
		return new String[0];
	}

	public void moduleAction( ServerContext ctx, int mid, Event event )
		throws Exception
	{
	}

	public void serializeContract( Connection con, int cid, int mid, XMLStreamWriter tables, boolean onlyCurrent )
		throws SQLException, XMLStreamException
	{
	}
}
