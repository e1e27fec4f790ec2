/* Stand-in of the host billing server: DOM, XPath, XSLT and StAX helpers. */
package ru.seltevo.common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

public class XMLUtils
{
	private static DocumentBuilderFactory factory()
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware( true );
		return factory;
	}

	public static Document newDocument()
	{
		try
		{
			return factory().newDocumentBuilder().newDocument();
		}
		catch( ParserConfigurationException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/** Creates the element and appends it to the document as its document element. */
	public static Element createElement( Document doc, String name )
	{
		Element element = doc.createElement( name );
		doc.appendChild( element );
		return element;
	}

	public static Document parseDocument( byte[] data )
		throws BGException
	{
		return parseDocument( new ByteArrayInputStream( data ) );
	}

	public static Document parseDocument( InputStream in )
		throws BGException
	{
		try
		{
			return parseDocument( new InputSource( in ) );
		}
		catch( BGRuntimeException e )
		{
			throw new BGException( e.getCause() );
		}
	}

	/** Parses the document; a parse error is thrown as a BGRuntimeException. */
	public static Document parseDocument( InputSource source )
	{
		try
		{
			return factory().newDocumentBuilder().parse( source );
		}
		catch( Exception e )
		{
			throw new BGRuntimeException( e );
		}
	}

	/** The first element the XPath expression selects from node, or null. */
	public static Element selectElement( Node node, String xpath )
		throws BGException
	{
		try
		{
			return (Element)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODE );
		}
		catch( XPathExpressionException e )
		{
			throw new BGException( e );
		}
	}

	/** The elements the XPath expression selects from node; a bad expression is thrown as a BGRuntimeException. */
	public static List<Element> selectElements( Node node, String xpath )
	{
		List<Element> result = new ArrayList<Element>();
		try
		{
			NodeList nodes = (NodeList)XPathFactory.newInstance().newXPath().evaluate( xpath, node, XPathConstants.NODESET );
			for( int i = 0; i < nodes.getLength(); i++ )
			{
				if( nodes.item( i ) instanceof Element )
				{
					result.add( (Element)nodes.item( i ) );
				}
			}
		}
		catch( XPathExpressionException e )
		{
			throw new BGRuntimeException( e );
		}
		return result;
	}

	public static void serialize( Document doc, OutputStream out, String encoding )
		throws BGException
	{
		try
		{
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
			transformer.transform( new DOMSource( doc ), new StreamResult( out ) );
		}
		catch( TransformerException e )
		{
			throw new BGException( e );
		}
	}

	/** Applies the XSL stylesheet xsl to xml, writing out in the given encoding. */
	public static void transform( Source xml, Source xsl, Result out, String encoding )
		throws TransformerException
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer( xsl );
		transformer.setOutputProperty( OutputKeys.ENCODING, encoding );
		transformer.transform( xml, out );
	}

	/** The attribute's value, or null when the element has no such attribute. */
	public static String getAttribute( Element element, String name )
	{
		return element.hasAttribute( name ) ? element.getAttribute( name ) : null;
	}

	public static BGXMLEventReader newXMLEventReader( Reader reader )
		throws BGException
	{
		try
		{
			return new BGXMLEventReader( XMLInputFactory.newInstance().createXMLEventReader( reader ) );
		}
		catch( XMLStreamException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * A streaming reader with one cursor shared by all its iterators. An iterator of iterable(path) yields, in document
	 * order, the start elements that match path: an absolute path ("/bills/bill") from the document root; a relative
	 * path ("pos", "*" for any name, "a/b") from the element the cursor is in when iterator() is called, that is, the
	 * element last returned by an enclosing loop. A relative iterator ends at the end tag of that element, so the same
	 * iterable can be reused inside each pass of an outer loop.
	 */
	public static class BGXMLEventReader
	{
		private final XMLEventReader reader;
		/** The names of the elements the cursor is in, from the root. */
		private final List<String> open = new ArrayList<String>();

		BGXMLEventReader( XMLEventReader reader )
		{
			this.reader = reader;
		}

		public Iterable<StartElement> iterable( String path )
		{
			final boolean absolute = path.startsWith( "/" );
			final String[] names = (absolute ? path.substring( 1 ) : path).split( "/" );
			return () -> new Iterator<StartElement>()
			{
				private final int base = absolute ? 0 : open.size();
				private StartElement next;
				private boolean done;

				@Override
				public boolean hasNext()
				{
					try
					{
						while( next == null && !done && reader.hasNext() )
						{
							XMLEvent event = reader.nextEvent();
							if( event.isStartElement() )
							{
								open.add( event.asStartElement().getName().getLocalPart() );
								if( matches() )
								{
									next = event.asStartElement();
								}
							}
							else if( event.isEndElement() )
							{
								open.remove( open.size() - 1 );
								done = open.size() < base;
							}
						}
					}
					catch( XMLStreamException e )
					{
						throw new BGRuntimeException( e );
					}
					return next != null;
				}

				private boolean matches()
				{
					if( open.size() != base + names.length )
					{
						return false;
					}
					for( int i = 0; i < names.length; i++ )
					{
						if( !names[i].equals( "*" ) && !names[i].equals( open.get( base + i ) ) )
						{
							return false;
						}
					}
					return true;
				}

				@Override
				public StartElement next()
				{
					if( !hasNext() )
					{
						throw new NoSuchElementException();
					}
					StartElement result = next;
					next = null;
					return result;
				}
			};
		}

		/** The attribute's value, or null when the element has no such attribute. */
		public String getAttributeValue( StartElement element, String name )
		{
			Attribute attribute = element.getAttributeByName( new QName( name ) );
			return attribute == null ? null : attribute.getValue();
		}

		public Map<String, String> getAttributes( StartElement element )
		{
			Map<String, String> result = new LinkedHashMap<String, String>();
			for( Iterator<Attribute> it = element.getAttributes(); it.hasNext(); )
			{
				Attribute attribute = it.next();
				result.put( attribute.getName().getLocalPart(), attribute.getValue() );
			}
			return result;
		}
	}
}
