/* Stand-in of the host billing server: the base of the module's own servlets. */
package seltevo.billing.server;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.Setup;

public class CommonExecutor
	extends HttpServlet
{
	protected Setup setup;

	/** The module instance id from the request parameter mid. */
	public int getModuleId( HttpServletRequest request )
		throws BGIllegalArgumentException
	{
		try
		{
			return Integer.parseInt( request.getParameter( "mid" ) );
		}
		catch( NumberFormatException e )
		{
			throw new BGIllegalArgumentException( "mid" );
		}
	}
}
