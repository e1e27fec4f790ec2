package ru.seltevo.bgbilling.modules.bill.common.bean;

/**
 * A numeration pool of documents (row of bill_numeration_pool_&lt;mid&gt;) with its number pattern.
 */
public class NumerationPool
{
	private int id;
	private String title;
	private String pattern;

	public NumerationPool()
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

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern( String pattern )
	{
		this.pattern = pattern;
	}
}
