/* Stand-in of the host billing server: the base of the XML and web actions; the executer fills the fields in init. */
package seltevo.billing.server;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.Page;

public abstract class ActionBase
{
	protected Logger log = Logger.getLogger( getClass() );

	protected int mid;
	protected int cid;
	protected int userId;
	protected String module;
	protected Connection con;
	protected Connection conSlave;
	protected Element rootNode;
	protected ModuleSetup moduleSetup;
	protected Setup setup;
	protected ServerContext context;
	protected HttpServletRequest request;
	protected HttpServletResponse response;
	protected Map<String, Object> dataMap = new HashMap<String, Object>();
	protected String msg;

	/**
	 * The executer puts the request's ServerContext and user id into the request attributes "context" and "userId";
	 * the web executer puts the signed-in customer's contract into "cid", otherwise cid is the request parameter.
	 */
	public void init( Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
					  ServletContext servletContext )
		throws SQLException
	{
		this.setup = setup;
		this.rootNode = rootNode;
		this.request = request;
		this.response = response;
		this.context = (ServerContext)request.getAttribute( "context" );
		this.module = getParameter( "module" );
		this.mid = getIntParameter( "mid", 0 );
		Object clientId = request.getAttribute( "cid" );
		this.cid = clientId != null ? (Integer)clientId : getIntParameter( "cid", 0 );
		Object user = request.getAttribute( "userId" );
		this.userId = user != null ? (Integer)user : 0;
		this.con = this.conSlave = context.getConnection();
		this.moduleSetup = setup.getModuleSetup( mid );
	}

	public abstract void doAction()
		throws Exception;

	public String getParameter( String name )
	{
		return request.getParameter( name );
	}

	public String getParameter( String name, String def )
	{
		String value = request.getParameter( name );
		return value != null ? value : def;
	}

	public int getIntParameter( String name, int def )
	{
		try
		{
			return Integer.parseInt( getParameter( name, "" ).trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	public long getLongParameter( String name, long def )
	{
		try
		{
			return Long.parseLong( getParameter( name, "" ).trim() );
		}
		catch( NumberFormatException e )
		{
			return def;
		}
	}

	/** A date in the form dd.MM.yyyy, or null. */
	public Date getDateParameter( String name )
	{
		return getDateParameter( name, null );
	}

	public Date getDateParameter( String name, Date def )
	{
		String value = getParameter( name );
		if( value == null || value.trim().isEmpty() )
		{
			return def;
		}
		try
		{
			return new SimpleDateFormat( "dd.MM.yyyy" ).parse( value.trim() );
		}
		catch( ParseException e )
		{
			return def;
		}
	}

	/** "1", "true" and "on" are true. */
	public boolean getBooleanParameter( String name, boolean def )
	{
		String value = getParameter( name );
		if( value == null || value.trim().isEmpty() )
		{
			return def;
		}
		value = value.trim();
		return "1".equals( value ) || "true".equalsIgnoreCase( value ) || "on".equalsIgnoreCase( value );
	}

	public Element createElement( Element parent, String name )
	{
		Element element = parent.getOwnerDocument().createElement( name );
		parent.appendChild( element );
		return element;
	}

	public void addListItem( Element parent, int id, String title )
	{
		addListItem( parent, String.valueOf( id ), title );
	}

	public void addListItem( Element parent, String id, String title )
	{
		Element item = createElement( parent, "item" );
		item.setAttribute( "id", id );
		item.setAttribute( "title", title );
	}

	/** Runs an "id, title" query and writes its rows as the list listName under rootNode. */
	public void buildListItem( String sql, String listName )
		throws SQLException, BGException
	{
		Element list = createElement( rootNode, listName );
		try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
		{
			while( rs.next() )
			{
				addListItem( list, rs.getString( 1 ), rs.getString( 2 ) );
			}
		}
	}

	/** The page from the request parameters pageIndex (from 1) and pageSize (0, the default, shows all). */
	public Page getPage()
	{
		return new Page( getIntParameter( "pageIndex", 1 ), getIntParameter( "pageSize", 0 ) );
	}

	public void setPageAttribute( Element element, Page page )
	{
		element.setAttribute( "pageIndex", String.valueOf( page.getPageIndex() ) );
		element.setAttribute( "pageSize", String.valueOf( page.getPageSize() ) );
		element.setAttribute( "pageCount", String.valueOf( page.getPageCount() ) );
		element.setAttribute( "recordCount", String.valueOf( page.getRecordCount() ) );
	}

	public void setMsg( String msg )
	{
		this.msg = msg;
	}

	public String getMsg()
	{
		return msg;
	}

	public Map<String, Object> getDataMap()
	{
		return dataMap;
	}

	public HttpServletResponse getResponse()
	{
		return response;
	}
}
