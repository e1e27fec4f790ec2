/* Stand-in of the host billing server: paging state of a list; a page size of 0 means no paging. */
package ru.seltevo.common.model;

public class Page
{
	private int pageIndex = 1;
	private int pageSize;
	private int recordCount;

	public Page()
	{
	}

	public Page( int pageIndex, int pageSize )
	{
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	/** " LIMIT offset,size" for the current page, or "" when paging is off. */
	public String sqlLimit()
	{
		if( pageSize <= 0 )
		{
			return "";
		}
		return " LIMIT " + (Math.max( pageIndex, 1 ) - 1) * pageSize + "," + pageSize;
	}

	public int getPageIndex()
	{
		return pageIndex;
	}

	public void setPageIndex( int pageIndex )
	{
		this.pageIndex = pageIndex;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public void setPageSize( int pageSize )
	{
		this.pageSize = pageSize;
	}

	public int getRecordCount()
	{
		return recordCount;
	}

	public void setRecordCount( int recordCount )
	{
		this.recordCount = recordCount;
	}

	public int getPageCount()
	{
		return pageSize <= 0 ? 1 : (recordCount + pageSize - 1) / pageSize;
	}
}
