/* Stand-in of the host billing server: the rows found for a period (and page), passed over SOAP. */
package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

public class SearchResult<T>
{
	private Period period;
	private Page page;
	private List<T> list = new ArrayList<T>();

	public SearchResult()
	{
	}

	public SearchResult( Period period, Page page )
	{
		this.period = period;
		this.page = page;
	}

	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period;
	}

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}

	public List<T> getList()
	{
		return list;
	}

	public void setList( List<T> list )
	{
		this.list = list;
	}
}
