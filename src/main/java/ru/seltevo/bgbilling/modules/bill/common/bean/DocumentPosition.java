/*
 * Carries one line of a document between the bill service and web-service clients: BillService
 * returns a list of these as a template and takes a list back to create a bill.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * A position of a document as given to web-service clients: amount is the sum, count the quantity,
 * inTotal whether it counts in the document total.
 */
public class DocumentPosition
{
	/**
	 * The three amount fields are kept side by side; the bean does not compute amountScaled or
	 * amountUnscaled from amount, so whoever fills it must set each one.
	 */
	private BigDecimal amount;
	private BigDecimal amountScaled;
	private BigDecimal amountUnscaled;
	private boolean awlz;
	private int contractId;
	private BigDecimal count;
	private int countNumsAfterComma;
	/**
	 * Held as plain ints here, while DocumentPositionSpec keeps the same two settings as strings,
	 * so a value taken from a spec has to be parsed before it is set here.
	 */
	private int countNumsRoundingMode;
	/**
	 * Nested positions of the same type, so a position can hold a tree of sub-positions; the field
	 * is null until set, not an empty list.
	 */
	private List<DocumentPosition> extractPositions;
	private boolean inTotal;
	private String name;
	/**
	 * Free-form string parameters; null until set.
	 */
	private Map<String, String> params;
	private int positionId;
	/**
	 * The specification the position refers to is a separate object, so the position's own name,
	 * inTotal and unit fields may differ from it.
	 */
	private DocumentPositionSpec positionSpec;
	private String unit;
	private String unitCode;

	public DocumentPosition()
	{
	}

	public BigDecimal getAmount()
	{
		return amount;
	}

	public void setAmount( BigDecimal amount )
	{
		this.amount = amount;
	}

	public BigDecimal getAmountScaled()
	{
		return amountScaled;
	}

	public void setAmountScaled( BigDecimal amountScaled )
	{
		this.amountScaled = amountScaled;
	}

	public BigDecimal getAmountUnscaled()
	{
		return amountUnscaled;
	}

	public void setAmountUnscaled( BigDecimal amountUnscaled )
	{
		this.amountUnscaled = amountUnscaled;
	}

	public boolean isAwlz()
	{
		return awlz;
	}

	public void setAwlz( boolean awlz )
	{
		this.awlz = awlz;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public BigDecimal getCount()
	{
		return count;
	}

	public void setCount( BigDecimal count )
	{
		this.count = count;
	}

	public int getCountNumsAfterComma()
	{
		return countNumsAfterComma;
	}

	public void setCountNumsAfterComma( int countNumsAfterComma )
	{
		this.countNumsAfterComma = countNumsAfterComma;
	}

	public int getCountNumsRoundingMode()
	{
		return countNumsRoundingMode;
	}

	public void setCountNumsRoundingMode( int countNumsRoundingMode )
	{
		this.countNumsRoundingMode = countNumsRoundingMode;
	}

	public List<DocumentPosition> getExtractPositions()
	{
		return extractPositions;
	}

	public void setExtractPositions( List<DocumentPosition> extractPositions )
	{
		this.extractPositions = extractPositions;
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

	public int getPositionId()
	{
		return positionId;
	}

	public void setPositionId( int positionId )
	{
		this.positionId = positionId;
	}

	public DocumentPositionSpec getPositionSpec()
	{
		return positionSpec;
	}

	public void setPositionSpec( DocumentPositionSpec positionSpec )
	{
		this.positionSpec = positionSpec;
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
