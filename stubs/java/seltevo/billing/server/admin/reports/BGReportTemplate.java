/* Stand-in of the host billing server: compiles .jrxml report templates and fills them with JasperReports. */
package seltevo.billing.server.admin.reports;

import java.io.File;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRXmlDataSource;
import net.sf.jasperreports.engine.query.JRXPathQueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRSaver;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuter;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterFactory;
import net.sf.jasperreports.engine.util.xml.JRXPathExecuterUtils;

import ru.seltevo.bgbilling.server.util.Setup;

public class BGReportTemplate
{
	private record Compiled( long modified, JasperReport report )
	{
	}

	private static final Map<URI, Compiled> reports = new ConcurrentHashMap<URI, Compiled>();

	static
	{
		// JasperReports' default XPath engine (Jaxen) is not on the classpath: XML data is read with the JDK's XPath.
		DefaultJasperReportsContext.getInstance().setProperty( JRXPathExecuterUtils.PROPERTY_XPATH_EXECUTER_FACTORY,
			JdkXPathExecuterFactory.class.getName() );
	}

	/** The compiled .jrxml, compiled again when the file changed. */
	public static JasperReport getJasperReport( URI jrxml )
	{
		File file = new File( jrxml );
		Compiled compiled = reports.get( jrxml );
		if( compiled == null || compiled.modified() != file.lastModified() )
		{
			try
			{
				compiled = new Compiled( file.lastModified(), JasperCompileManager.compileReport( file.getPath() ) );
			}
			catch( JRException e )
			{
				throw new RuntimeException( e );
			}
			reports.put( jrxml, compiled );
		}
		return compiled.report();
	}

	public static JasperReport getJasperReport( Setup setup, URI jrxml )
	{
		return getJasperReport( jrxml );
	}

	public static void fillReportToPdfStream( JasperReport report, BGReportFilter filter, Connection con, Document xmlData, OutputStream out )
	{
		try
		{
			JasperExportManager.exportReportToPdfStream( fill( report, filter, con, xmlData ), out );
		}
		catch( JRException e )
		{
			throw new RuntimeException( e );
		}
	}

	/** Writes the filled report serialized, the form the operator's client viewer reads. */
	public static void fillReportToStream( JasperReport report, BGReportFilter filter, Connection con, Document xmlData, OutputStream out )
	{
		try
		{
			JRSaver.saveObject( fill( report, filter, con, xmlData ), out );
		}
		catch( JRException e )
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * The filter's params are the report parameters; the records are the /data/bill elements of xmlData (field
	 * descriptions are XPath relative to them), and xmlData and con are also given as XML_DATA_DOCUMENT and
	 * REPORT_CONNECTION for the report's own queries.
	 */
	private static JasperPrint fill( JasperReport report, BGReportFilter filter, Connection con, Document xmlData )
		throws JRException
	{
		Map<String, Object> params = new HashMap<String, Object>( filter.getParams() );
		params.put( JRXPathQueryExecuterFactory.PARAMETER_XML_DATA_DOCUMENT, xmlData );
		params.put( JRParameter.REPORT_CONNECTION, con );
		return JasperFillManager.fillReport( report, params, new JRXmlDataSource( xmlData, "/data/bill" ) );
	}

	public static class JdkXPathExecuterFactory
		implements JRXPathExecuterFactory, JRXPathExecuter
	{
		@Override
		public JRXPathExecuter getXPathExecuter()
		{
			return this;
		}

		@Override
		public NodeList selectNodeList( Node node, String expression )
			throws JRException
		{
			try
			{
				return (NodeList)XPathFactory.newInstance().newXPath().evaluate( expression, node, XPathConstants.NODESET );
			}
			catch( XPathExpressionException e )
			{
				throw new JRException( e );
			}
		}

		/** The first selected node, or the string value of an expression that selects no nodes (e.g. count(...)). */
		@Override
		public Object selectObject( Node node, String expression )
			throws JRException
		{
			try
			{
				return XPathFactory.newInstance().newXPath().evaluate( expression, node, XPathConstants.NODE );
			}
			catch( XPathExpressionException e )
			{
				try
				{
					return XPathFactory.newInstance().newXPath().evaluate( expression, node );
				}
				catch( XPathExpressionException e2 )
				{
					throw new JRException( e2 );
				}
			}
		}
	}
}
