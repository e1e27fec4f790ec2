/* Stand-in of the host billing server: its main class; installs the configured module instances and serves them on 127.0.0.1. */
package seltevo.billing.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.ws.Endpoint;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.spi.Invoker;
import javax.xml.ws.spi.Provider;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpServer;

import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.server.util.Setup;

public class Server
{
	private static final Logger log = Logger.getLogger( Server.class );

	private final Setup setup;
	private Tomcat tomcat;
	private HttpServer soap;

	public Server( Setup setup )
	{
		this.setup = setup;
	}

	public static void main( String[] args )
		throws Exception
	{
		Server server = new Server( new Setup( "data.data" ) );
		server.start();
		log.info( "serving on http://127.0.0.1:" + server.getHttpPort() + "/ and SOAP on http://127.0.0.1:" + server.getSoapPort() + "/" );
	}

	/** Installs the instances named by the keys module.&lt;mid&gt;=&lt;name&gt;, then starts the web and SOAP servers. */
	public void start()
		throws Exception
	{
		try( Connection con = setup.getDBConnectionFromPool() )
		{
			runScript( con, Server.class.getResourceAsStream( "/host.sql" ), 0 );
			for( Map.Entry<String, String> e : setup.entrySet() )
			{
				if( e.getKey().matches( "module\\.\\d+" ) )
				{
					install( con, Integer.parseInt( e.getKey().substring( 7 ) ), e.getValue() );
				}
			}
		}

		tomcat = new Tomcat();
		tomcat.setBaseDir( new File( "target/tomcat" ).getAbsolutePath() );
		tomcat.setHostname( "127.0.0.1" );
		tomcat.getConnector().setProperty( "address", "127.0.0.1" );
		tomcat.getConnector().setPort( setup.getInt( "http.port", 0 ) );
		Context ctx = tomcat.addContext( "", new File( "webroot" ).getAbsolutePath() );
		Tomcat.initWebappDefaults( ctx );
		// a link page that BillLinkExecutor rewrites is read and recompiled on the next request, not up to 5 s later
		StandardRoot resources = new StandardRoot( ctx );
		resources.setCachingAllowed( false );
		ctx.setResources( resources );
		((Wrapper)ctx.findChild( "jsp" )).addInitParameter( "modificationTestInterval", "0" );
		((StandardJarScanner)ctx.getJarScanner()).setScanManifest( false );
		ctx.addServletContainerInitializer( new JasperInitializer(), null );
		addServlet( ctx, "executer", new Executer(), "/executer", "/webexecuter" );
		addServlet( ctx, "login", new Login(), "/login" );

		soap = HttpServer.create( new InetSocketAddress( "127.0.0.1", setup.getInt( "soap.port", 0 ) ), 0 );
		for( Map.Entry<String, String> e : setup.entrySet() )
		{
			String[] key = e.getKey().split( "\\." );
			if( key.length != 3 || !key[0].equals( "module" ) || !key[2].matches( "servlets|services" ) )
			{
				continue;
			}
			for( String className : e.getValue().split( "," ) )
			{
				Class<?> type = Class.forName( className.trim() );
				if( key[2].equals( "servlets" ) )
				{
					WebServlet ws = type.getAnnotation( WebServlet.class );
					addServlet( ctx, ws.name().isEmpty() ? type.getName() : ws.name(), (HttpServlet)type.getDeclaredConstructor().newInstance(), ws.urlPatterns() );
				}
				else
				{
					String name = type.getSimpleName().replaceFirst( "Impl$", "" );
					Endpoint endpoint = Provider.provider().createEndpoint( null, type, new ServiceInvoker( type.asSubclass( AbstractService.class ) ) );
					endpoint.publish( soap.createContext( "/" + key[1] + "/" + name ) );
				}
			}
		}
		soap.start();
		tomcat.start();
	}

	public void stop()
		throws Exception
	{
		tomcat.stop();
		tomcat.destroy();
		soap.stop( 0 );
	}

	public int getHttpPort()
	{
		return tomcat.getConnector().getLocalPort();
	}

	public int getSoapPort()
	{
		return soap.getAddress().getPort();
	}

	private static void addServlet( Context ctx, String name, HttpServlet servlet, String... patterns )
	{
		Wrapper wrapper = Tomcat.addServlet( ctx, name, servlet );
		for( String pattern : patterns )
		{
			wrapper.addMapping( pattern );
		}
	}

	/** Creates the tables of instance mid of module name from the module's resource /&lt;name&gt;.sql, once. */
	public static void install( Connection con, int mid, String name )
		throws SQLException, IOException
	{
		runScript( con, Server.class.getResourceAsStream( "/" + name + ".sql" ), mid );
		try( PreparedStatement ps = con.prepareStatement( "INSERT IGNORE INTO module (id, name, title) VALUES (?, ?, ?)" ) )
		{
			ps.setInt( 1, mid );
			ps.setString( 2, name );
			ps.setString( 3, name + " " + mid );
			ps.executeUpdate();
		}
	}

	private static void runScript( Connection con, InputStream in, int mid )
		throws SQLException, IOException
	{
		String script = new String( in.readAllBytes(), StandardCharsets.UTF_8 ).replace( "${mid}", String.valueOf( mid ) );
		try( Statement st = con.createStatement() )
		{
			for( String sql : script.split( ";\\s*\\n" ) )
			{
				if( !sql.replaceAll( "(?m)^--.*$", "" ).isBlank() )
				{
					st.execute( sql );
				}
			}
		}
	}

	/** Each SOAP call runs on a new service object with the module id of the query parameter mid, user 1 and its own context. */
	static class ServiceInvoker
		extends Invoker
	{
		private final Class<? extends AbstractService> type;
		private WebServiceContext wsContext;

		ServiceInvoker( Class<? extends AbstractService> type )
		{
			this.type = type;
		}

		@Override
		public void inject( WebServiceContext wsContext )
		{
			this.wsContext = wsContext;
		}

		@Override
		public Object invoke( Method m, Object... args )
			throws IllegalAccessException, InvocationTargetException
		{
			String query = String.valueOf( wsContext.getMessageContext().get( MessageContext.QUERY_STRING ) );
			int mid = Integer.parseInt( query.replaceAll( ".*\\bmid=(\\d+).*", "$1" ) );
			try( ServerContext context = new ServerContext() )
			{
				AbstractService service = type.getDeclaredConstructor().newInstance();
				service.init( mid, 1, context );
				Object result = m.invoke( service, args );
				context.commit();
				return result;
			}
			catch( InvocationTargetException e )
			{
				throw e;
			}
			catch( Exception e )
			{
				throw new InvocationTargetException( e );
			}
		}
	}

	/** The sign-in stand-in: login?cid=N signs the browser in as contract N, no password asked. */
	static class Login
		extends HttpServlet
	{
		@Override
		protected void doGet( HttpServletRequest request, HttpServletResponse response )
			throws IOException
		{
			request.getSession().setAttribute( "clientid", Integer.parseInt( request.getParameter( "cid" ) ) );
			response.sendRedirect( "webexecuter?module=bill&action=Bill&mid=" + request.getParameter( "mid" ) );
		}
	}
}
