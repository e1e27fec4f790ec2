package seltevo.billing.server.bill.bean;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Element;

/**
 * A position value produced by an extractor for one service (sid) of one module instance (mid).
 * Both are written as attributes of the &lt;pos&gt; so that a re-imported position is recognised.
 */
public class ExtractorPositionValue extends PositionValue
{
	private int sid;
	private int mid;

	public ExtractorPositionValue()
	{
	}

	public int getSid()
	{
		return sid;
	}

	public void setSid( int sid )
	{
		this.sid = sid;
	}

	public int getMid()
	{
		return mid;
	}

	public void setMid( int mid )
	{
		this.mid = mid;
	}

	@Override
	public void toElement( Element el )
	{
		super.toElement( el );
		el.setAttribute( "sid", String.valueOf( sid ) );
		el.setAttribute( "mid", String.valueOf( mid ) );
	}

	@Override
	public void toElement( XMLStreamWriter el )
		throws XMLStreamException
	{
		super.toElement( el );
		el.writeAttribute( "sid", String.valueOf( sid ) );
		el.writeAttribute( "mid", String.valueOf( mid ) );
	}
}
