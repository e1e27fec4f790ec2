/* Stand-in of the host billing server: the executer of actions: /executer for the operator (user 1), /webexecuter for the signed-in customer. */
package seltevo.billing.server;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.Setup;

public class Executer
	extends HttpServlet
{
	private static final Logger log = Logger.getLogger( Executer.class );

	@Override
	protected void doPost( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		doGet( request, response );
	}

	/**
	 * Runs Action&lt;action&gt; of the module's server packages (the web package action.web for /webexecuter) and answers
	 * the XML of its root node, or forwards a jsp result to /&lt;module&gt;/&lt;action&gt;.jsp with the action's data.
	 */
	@Override
	protected void doGet( HttpServletRequest request, HttpServletResponse response )
		throws ServletException, IOException
	{
		request.setCharacterEncoding( "UTF-8" );
		String moduleName = request.getParameter( "module" );
		String actionName = request.getParameter( "action" );
		boolean web = request.getServletPath().equals( "/webexecuter" );
		if( web )
		{
			Object clientId = request.getSession().getAttribute( "clientid" );
			if( clientId == null )
			{
				response.sendError( HttpServletResponse.SC_UNAUTHORIZED, "sign in first: login?cid=<contract>" );
				return;
			}
			request.setAttribute( "cid", clientId );
		}
		request.setAttribute( "userId", web ? 0 : 1 );

		Document doc;
		try
		{
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		}
		catch( Exception e )
		{
			throw new ServletException( e );
		}
		Element root = doc.createElement( "data" );
		doc.appendChild( root );
		try( ServerContext context = new ServerContext() )
		{
			request.setAttribute( "context", context );
			ActionBase action = newAction( moduleName, (web ? "action.web.Action" : "action.Action") + actionName );
			action.init( Setup.getSetup(), root, request, response, getServletContext() );
			action.doAction();
			context.commit();

			String contentType = String.valueOf( request.getAttribute( "contentType" ) );
			if( contentType.equals( "binary" ) )
			{
				return;
			}
			if( contentType.equals( "jsp" ) )
			{
				for( Map.Entry<String, Object> e : action.getDataMap().entrySet() )
				{
					request.setAttribute( e.getKey(), e.getValue() );
				}
				request.getRequestDispatcher( "/" + moduleName + "/" + actionName + ".jsp" ).forward( request, response );
				return;
			}
			root.setAttribute( "status", "ok" );
			if( action.getMsg() != null )
			{
				root.setAttribute( "message", action.getMsg() );
			}
		}
		catch( Throwable e )
		{
			if( e instanceof InvocationTargetException )
			{
				e = e.getCause();
			}
			log.error( e.getMessage(), e );
			while( root.getFirstChild() != null )
			{
				root.removeChild( root.getFirstChild() );
			}
			root.setAttribute( "status", "error" );
			root.setAttribute( "message", e.getMessage() != null ? e.getMessage() : e.toString() );
		}
		response.setContentType( "text/xml; charset=UTF-8" );
		try
		{
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty( OutputKeys.ENCODING, "UTF-8" );
			t.transform( new DOMSource( doc ), new StreamResult( response.getOutputStream() ) );
		}
		catch( Exception e )
		{
			throw new ServletException( e );
		}
	}

	/** The first class named &lt;server package&gt;.&lt;name&gt; of the module; a module without an entry point has the package seltevo.billing.server.&lt;module&gt;. */
	private static ActionBase newAction( String moduleName, String name )
		throws ReflectiveOperationException
	{
		ModuleBase module = ModuleBase.forName( moduleName );
		String[] packages = module != null ? module.getServerPackages() : new String[] { "seltevo.billing.server." + moduleName };
		for( String pkg : packages )
		{
			try
			{
				return Class.forName( pkg + "." + name ).asSubclass( ActionBase.class ).getDeclaredConstructor().newInstance();
			}
			catch( ClassNotFoundException e )
			{
				// next package
			}
		}
		throw new ClassNotFoundException( "action not found: " + moduleName + "/" + name );
	}
}
