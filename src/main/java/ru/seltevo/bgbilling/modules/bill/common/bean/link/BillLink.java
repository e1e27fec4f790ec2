/*
 * Holds one link page definition as a mutable bean whose ordered list of blocks makes up the page,
 * as read and saved through BillLinkService.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean.link;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A link page definition (row of bill_link_&lt;mid&gt;): the blocks that make up the page.
 */
public class BillLink
{
	private int id;
	private int userId;
	private Date lastModified;
	/**
	 * Starts as an empty ArrayList, so a new link can take blocks at once; setLinkBlocks replaces
	 * the list reference as given, null included.
	 */
	private List<BillLinkBlock> linkBlocks = new ArrayList<BillLinkBlock>();

	public BillLink()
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

	public int getUserId()
	{
		return userId;
	}

	public void setUserId( int userId )
	{
		this.userId = userId;
	}

	public Date getLastModified()
	{
		return lastModified;
	}

	public void setLastModified( Date lastModified )
	{
		this.lastModified = lastModified;
	}

	public List<BillLinkBlock> getLinkBlocks()
	{
		return linkBlocks;
	}

	public void setLinkBlocks( List<BillLinkBlock> linkBlocks )
	{
		this.linkBlocks = linkBlocks;
	}
}
