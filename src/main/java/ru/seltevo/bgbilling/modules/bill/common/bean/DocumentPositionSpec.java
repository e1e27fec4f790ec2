/*
 * Describes how a document position is defined, as a mutable bean with string settings exposed to
 * web-service clients; DocumentPosition refers to one of these through its positionSpec field.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.util.Map;

/**
 * The specification of a document position as given to web-service clients; count and amount are
 * the raw macros of the setting.
 */
public class DocumentPositionSpec
{
	/**
	 * addWhenLessZero and inTotal default to false and id to 0; the string fields and params start
	 * null.
	 */
	private boolean addWhenLessZero;
	/**
	 * The extractor is kept as a plain string; this bean does not resolve or check it.
	 */
	private String extractor;
	private int id;
	private boolean inTotal;
	private String name;
	private Map<String, String> params;
	/**
	 * The rounding settings are strings, like count and amount, so they can hold the text of the
	 * setting; nothing here checks that they parse as integers.
	 */
	private String countNumsAfterComma;
	private String countNumsRoundingMode;
	private String count;
	private String amount;
	/**
	 * title sits beside name, and the bean keeps the two independently.
	 */
	private String title;
	private String unit;
	private String unitCode;

	public DocumentPositionSpec()
	{
	}

	public boolean isAddWhenLessZero()
	{
		return addWhenLessZero;
	}

	public void setAddWhenLessZero( boolean addWhenLessZero )
	{
		this.addWhenLessZero = addWhenLessZero;
	}

	public String getExtractor()
	{
		return extractor;
	}

	public void setExtractor( String extractor )
	{
		this.extractor = extractor;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public boolean isInTotal()
	{
		return inTotal;
	}

	public void setInTotal( boolean inTotal )
	{
		this.inTotal = inTotal;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public Map<String, String> getParams()
	{
		return params;
	}

	public void setParams( Map<String, String> params )
	{
		this.params = params;
	}

	public String getCountNumsAfterComma()
	{
		return countNumsAfterComma;
	}

	public void setCountNumsAfterComma( String countNumsAfterComma )
	{
		this.countNumsAfterComma = countNumsAfterComma;
	}

	public String getCountNumsRoundingMode()
	{
		return countNumsRoundingMode;
	}

	public void setCountNumsRoundingMode( String countNumsRoundingMode )
	{
		this.countNumsRoundingMode = countNumsRoundingMode;
	}

	public String getCount()
	{
		return count;
	}

	public void setCount( String count )
	{
		this.count = count;
	}

	public String getAmount()
	{
		return amount;
	}

	public void setAmount( String amount )
	{
		this.amount = amount;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle( String title )
	{
		this.title = title;
	}

	public String getUnit()
	{
		return unit;
	}

	public void setUnit( String unit )
	{
		this.unit = unit;
	}

	public String getUnitCode()
	{
		return unitCode;
	}

	public void setUnitCode( String unitCode )
	{
		this.unitCode = unitCode;
	}
}
