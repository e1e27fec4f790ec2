/* Stand-in of the host billing server: one page of a list, passed over SOAP. */
package ru.seltevo.common.model;

import java.util.List;

public class Result<T>
{
	private List<T> list;
	private Page page;

	public Result()
	{
	}

	public Result( List<T> list, Page page )
	{
		this.list = list;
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

	public Page getPage()
	{
		return page;
	}

	public void setPage( Page page )
	{
		this.page = page;
	}
}
