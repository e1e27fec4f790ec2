/*
 * Carries the data read for one stored document: the row's columns, the contract's title and
 * comment, an optional address and recipient, its list of positions and the raw XML bytes. Bill
 * adds payment and account state on top. getDocument parses those bytes on demand; the other
 * members only hold values.
 */
package seltevo.billing.server.bill.bean;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.common.XMLUtils;

/**
 * A stored billing document (a bill or an invoice): the common columns of its row, its positions
 * and its stored XML. The month mm is zero-based, as in Calendar.
 */
public class BillDoc
{
	private int id;
	private int cid;
	private int typeId;
	private String typeTitle;
	private BigDecimal summ;
	private Date createDate;
	private int yy;
	/**
	 * Zero-based: yy 2026 with mm 2 is March 2026, as in the invoice created on 2026-03-20 with mm
	 * 2 in AccountReportTest.
	 */
	private int mm;
	private int uid;
	private int npid;
	/**
	 * Null until setPositionList is called; the list is stored as given.
	 */
	private List<PositionValue> positionList;
	private String contractTitle;
	private String contractComment;
	private int number;
	private int numberInMonth;
	private int numberInYear;
	private String formatNumber;
	/** -1 means no correction. */
	private int correction = -1;
	private String address;
	private String recipient;
	/**
	 * Kept as the array passed in, not copied, so later changes to that array show up in
	 * getDocument.
	 */
	private byte[] xmlData;

	public BillDoc()
	{
	}

	/**
	 * The stored XML parsed to a DOM, or null when the document has no XML.
	 */
	public Document getDocument()
	{
		if( xmlData == null )
		{
			return null;
		}
		// There is no cached result: each call parses the whole byte array again through XMLUtils.
		return XMLUtils.parseDocument( new InputSource( new ByteArrayInputStream( xmlData ) ) );
	}

	/**
	 * Null is allowed and makes getDocument return null.
	 */
	public void setXmlData( byte[] xmlData )
	{
		this.xmlData = xmlData;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getCid()
	{
		return cid;
	}

	public void setCid( int cid )
	{
		this.cid = cid;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public String getTypeTitle()
	{
		return typeTitle;
	}

	public void setTypeTitle( String typeTitle )
	{
		this.typeTitle = typeTitle;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public void setSumm( BigDecimal summ )
	{
		this.summ = summ;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}

	public int getYy()
	{
		return yy;
	}

	public void setYy( int yy )
	{
		this.yy = yy;
	}

	public int getMm()
	{
		return mm;
	}

	public void setMm( int mm )
	{
		this.mm = mm;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid( int uid )
	{
		this.uid = uid;
	}

	public int getNpid()
	{
		return npid;
	}

	public void setNpid( int npid )
	{
		this.npid = npid;
	}

	public List<PositionValue> getPositionList()
	{
		return positionList;
	}

	public void setPositionList( List<PositionValue> positionList )
	{
		this.positionList = positionList;
	}

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber( int number )
	{
		this.number = number;
	}

	public int getNumberInMonth()
	{
		return numberInMonth;
	}

	public void setNumberInMonth( int numberInMonth )
	{
		this.numberInMonth = numberInMonth;
	}

	public int getNumberInYear()
	{
		return numberInYear;
	}

	public void setNumberInYear( int numberInYear )
	{
		this.numberInYear = numberInYear;
	}

	public String getFormatNumber()
	{
		return formatNumber;
	}

	public void setFormatNumber( String formatNumber )
	{
		this.formatNumber = formatNumber;
	}

	public int getCorrection()
	{
		return correction;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress( String address )
	{
		this.address = address;
	}

	public String getRecipient()
	{
		return recipient;
	}

	public void setRecipient( String recipient )
	{
		this.recipient = recipient;
	}
}
