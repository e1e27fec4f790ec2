/* Stand-in of the host billing server: an id and title pair, passed over SOAP. */
package ru.seltevo.common.model;

public class IdTitle
{
	private int id;
	private String title;

	public IdTitle()
	{
	}

	public IdTitle( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}
}
