/* Stand-in of the host billing server: XSL-FO rendering with Apache FOP. */
package ru.seltevo.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Result;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;

public class FOUtils
{
	/** The fonts of this directory (DejaVu, with Cyrillic glyphs) are registered for PDF output. */
	private static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu";

	private static final FopFactory fopFactory = createFopFactory();

	private static FopFactory createFopFactory()
	{
		String conf = "<fop version=\"1.0\"><renderers><renderer mime=\"application/pdf\"><fonts><directory>" + FONT_DIR
			+ "</directory></fonts></renderer></renderers></fop>";
		try
		{
			return new FopConfParser( new ByteArrayInputStream( conf.getBytes( StandardCharsets.UTF_8 ) ),
				new File( "." ).toURI() ).getFopFactoryBuilder().build();
		}
		catch( Exception e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** A SAX result that renders the XSL-FO it receives into out in the given mime type, such as "application/pdf". */
	public static Result renderSAXResult( OutputStream out, String mime )
		throws FOPException
	{
		return new SAXResult( fopFactory.newFop( mime, out ).getDefaultHandler() );
	}
}
