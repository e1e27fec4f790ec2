package ru.seltevo.bgbilling.modules.bill.common.bean.link;

/**
 * A block of a link page: a document, HTML text, an SQL query whose rows go to the request attribute
 * key, or the name of a BillLinkJavaBlock class.
 */
public class BillLinkBlock
{
	private Type type;
	private String key;
	private String data;

	public BillLinkBlock()
	{
	}

	public enum Type
	{
		DOCUMENT, HTML, SQL, JAVA
	}

	public Type getType()
	{
		return type;
	}

	public void setType( Type type )
	{
		this.type = type;
	}

	public String getKey()
	{
		return key;
	}

	public void setKey( String key )
	{
		this.key = key;
	}

	public String getData()
	{
		return data;
	}

	public void setData( String data )
	{
		this.data = data;
	}
}
