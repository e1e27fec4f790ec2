package ru.seltevo.bgbilling.modules.bill.common.bean;

/**
 * A type of contract attribute (row of bill_attribute_type_&lt;mid&gt;); check is the regular expression
 * a literal value must match.
 */
public class AttributeType
{
	private int id;
	private String name;
	private String title;
	private String check;

	public AttributeType()
	{
	}

	public AttributeType( int id, String name, String title, String check )
	{
		this.id = id;
		this.name = name;
		this.title = title;
		this.check = check;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getCheck()
	{
		return check;
	}

	public void setCheck( String check )
	{
		this.check = check;
	}
}
