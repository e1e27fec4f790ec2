package ru.seltevo.bgbilling.modules.bill.common.bean.link;

import java.util.Date;

/**
 * A link given out for a document (row of bill_link_doc_&lt;mid&gt;): the page definition linkId and
 * the time and key that make up the link.
 */
public class BillLinkDoc
{
	private int id;
	private int linkId;
	private Date datetime;
	private String key;

	public BillLinkDoc()
	{
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getLinkId()
	{
		return linkId;
	}

	public void setLinkId( int linkId )
	{
		this.linkId = linkId;
	}

	public Date getDatetime()
	{
		return datetime;
	}

	public void setDatetime( Date datetime )
	{
		this.datetime = datetime;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}
}
