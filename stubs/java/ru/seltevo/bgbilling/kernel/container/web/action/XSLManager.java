/* Stand-in of the host billing server: applies the XSL stylesheets kept under webroot/xsl. */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

public class XSLManager
{
	private static final XSLManager instance = new XSLManager();

	private final Map<String, Templates> templates = new ConcurrentHashMap<String, Templates>();

	public static XSLManager getInstance()
	{
		return instance;
	}

	/** Applies webroot/xsl/&lt;xslName&gt; (relative to the working directory) to src, writing to out. */
	public void transform( Source src, String xslName, Result out )
	{
		try
		{
			getTemplates( xslName ).newTransformer().transform( src, out );
		}
		catch( TransformerException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/** Appends the result nodes of the transformation under parent. */
	public void transform( Source src, String xslName, Element parent )
		throws BGException
	{
		try
		{
			getTemplates( xslName ).newTransformer().transform( src, new DOMResult( parent ) );
		}
		catch( TransformerException e )
		{
			throw new BGException( e );
		}
	}

	private Templates getTemplates( String xslName )
		throws TransformerException
	{
		Templates result = templates.get( xslName );
		if( result == null )
		{
			result = TransformerFactory.newInstance().newTemplates( new StreamSource( new File( "webroot/xsl", xslName ) ) );
			templates.put( xslName, result );
		}
		return result;
	}
}
