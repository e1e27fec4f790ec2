package seltevo.billing.server.bill;

import java.io.ByteArrayInputStream;
import java.net.CookieManager;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.Server;

/**
 * Starts the host stand-in once per test run on free ports over a fresh database (bill_test, or the system property bill.test.db), and gives each test
 * class a module instance of its own.
 */
public abstract class BillTestBase
{
	protected static Setup setup;
	protected static Server server;
	protected final HttpClient http = HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();

	protected final int mid;

	protected BillTestBase( int mid )
	{
		this.mid = mid;
		try
		{
			start();
			if( setup.get( "module." + mid ) == null )
			{
				setup.set( "module." + mid, "bill" );
				setup.set( "module." + mid + ".setup", "bill_1.setup" );
				try( Connection con = setup.getDBConnectionFromPool() )
				{
					Server.install( con, mid, "bill" );
				}
			}
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	private static synchronized void start()
		throws Exception
	{
		if( server != null )
		{
			return;
		}
		setup = new Setup( "data.data" );
		String url = setup.get( "db.url" );
		String db = System.getProperty( "bill.test.db", "bill_test" );
		try( Connection con = DriverManager.getConnection( url.substring( 0, url.lastIndexOf( '/' ) + 1 ), setup.get( "db.user" ), setup.get( "db.pswd" ) );
			 Statement st = con.createStatement() )
		{
			st.execute( "DROP DATABASE IF EXISTS " + db );
			st.execute( "CREATE DATABASE " + db + " CHARACTER SET utf8mb4" );
		}
		setup.set( "db.url", url.substring( 0, url.lastIndexOf( '/' ) + 1 ) + db );
		setup.set( "http.port", "0" );
		setup.set( "soap.port", "0" );
		setup.set( "mail.smtp.port", "3025" );
		server = new Server( setup );
		server.start();
	}

	/** Gives this instance the setup of bill_1.setup followed by the given "key=value" lines. */
	protected void moduleSetup( String... lines )
		throws Exception
	{
		Path file = Path.of( "target", "bill_" + mid + ".setup" );
		Files.writeString( file, Files.readString( Path.of( "bill_1.setup" ) ) + String.join( "\n", lines ) + "\n" );
		setup.set( "module." + mid + ".setup", file.toString() );
	}

	/** GET of a stand-in URL path such as "executer?module=bill&amp;…" with the parameters name, value, … URL-encoded. */
	protected HttpResponse<byte[]> get( String path, String... params )
		throws Exception
	{
		StringBuilder url = new StringBuilder( "http://127.0.0.1:" + server.getHttpPort() + "/" + path );
		for( int i = 0; i < params.length; i += 2 )
		{
			url.append( url.indexOf( "?" ) < 0 ? '?' : '&' ).append( params[i] ).append( '=' ).append( URLEncoder.encode( params[i + 1], StandardCharsets.UTF_8 ) );
		}
		return http.send( HttpRequest.newBuilder( URI.create( url.toString() ) ).build(), HttpResponse.BodyHandlers.ofByteArray() );
	}

	/** Runs a bill action of this instance on /executer and answers its XML. */
	protected Document exec( String action, String... params )
		throws Exception
	{
		return parse( get( "executer?module=bill&mid=" + mid + "&action=" + action, params ).body() );
	}

	protected static Document parse( byte[] xml )
		throws Exception
	{
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse( new ByteArrayInputStream( xml ) );
	}

	/** The string value of an XPath expression over doc. */
	protected static String xpath( Document doc, String expression )
		throws Exception
	{
		return XPathFactory.newInstance().newXPath().evaluate( expression, doc );
	}

	/** A SOAP client of the service of this instance. */
	protected <T> T soap( Class<T> service )
		throws Exception
	{
		String name = service.getSimpleName();
		String address = "http://127.0.0.1:" + server.getSoapPort() + "/bill/" + name;
		T port = Service.create( new URL( address + "?wsdl" ), new QName( "http://service.server.bill.modules.bgbilling.seltevo.ru/", name + "ImplService" ) ).getPort( service );
		((BindingProvider)port).getRequestContext().put( BindingProvider.ENDPOINT_ADDRESS_PROPERTY, address + "?mid=" + mid );
		return port;
	}

	/** Runs an insert, update or delete with parameters; answers the generated key, or the row count. */
	protected static int sql( String sql, Object... params )
		throws Exception
	{
		try( Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			int count = ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			return rs.next() ? rs.getInt( 1 ) : count;
		}
	}

	/** The rows of a query, each as an array of its column values as strings. */
	protected static List<String[]> query( String sql, Object... params )
		throws Exception
	{
		List<String[]> rows = new ArrayList<>();
		try( Connection con = setup.getDBConnectionFromPool(); PreparedStatement ps = con.prepareStatement( sql ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				String[] row = new String[rs.getMetaData().getColumnCount()];
				for( int i = 0; i < row.length; i++ )
				{
					row[i] = rs.getString( i + 1 );
				}
				rows.add( row );
			}
		}
		return rows;
	}

	/**
	 * Generates one bill (or invoice) of the contract and document type for March of the year through GenerateBills
	 * (GenerateInvoices), dated 15.03, with a new bank account (BIK 044525000) and the positions "Абонентская плата"
	 * 500.50 and "Аренда модема" 2 шт. 250.00; answers its id.
	 */
	protected int generate( boolean bill, int cid, int type, String year )
		throws Exception
	{
		int account = sql( "INSERT INTO bill_account_" + mid + " (title, bank_title, account, bik, corr_account) VALUES ('Основной', 'Банк Восток', '40702810000000000001', '044525000', '30101810400000000225')" );
		exec( bill ? "GenerateBills" : "GenerateInvoices", "y", year, "m", "2", "date", "15.03." + year, "bills",
			"<bills><bill cid=\"" + cid + "\" type=\"" + type + "\" type_title=\"Документ\" summ=\"750.50\" account_id=\"" + account + "\">"
				+ "<pos name=\"Абонентская плата\" summ=\"500.50\" position_id=\"1\" quantity=\"1\" unit=\"мес.\"/>"
				+ "<pos name=\"Аренда модема\" summ=\"250.00\" position_id=\"2\" quantity=\"2\" unit=\"шт.\"/></bill></bills>" );
		return Integer.parseInt( query( "SELECT MAX(id) FROM bill" + (bill ? "" : "_invoice") + "_data_" + mid + " WHERE cid=?", cid ).get( 0 )[0] );
	}

	/** A contract created through the kernel's ContractCreate with this instance's module and the given pattern data. */
	protected int contract( String title, String patternModuleContent )
		throws Exception
	{
		Document doc = parse( get( "executer?module=contract&action=ContractCreate", "title", title, "comment", title + " Ltd",
			"pattern", "<data><modules><bill mid=\"" + mid + "\">" + patternModuleContent + "</bill></modules></data>" ).body() );
		return Integer.parseInt( doc.getElementsByTagName( "contract" ).item( 0 ).getAttributes().getNamedItem( "id" ).getNodeValue() );
	}

	/** A contract of this instance active since 2020-01-01, given the doc types by the pattern. */
	protected int contract( String title, int... docTypes )
		throws Exception
	{
		StringBuilder pattern = new StringBuilder( "<addDocuments enable=\"1\">" );
		for( int docType : docTypes )
		{
			pattern.append( "<addDocumentType docTypes=\"" ).append( docType ).append( "\"/>" );
		}
		int cid = contract( title, pattern + "</addDocuments>" );
		sql( "UPDATE contract SET date1='2020-01-01' WHERE id=?", cid );
		return cid;
	}
}
