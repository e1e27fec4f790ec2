/*
 * Carries one contract attribute of the documents between the service layer and web-service
 * clients as a mutable bean, with a convenience constructor for the core fields.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import ru.seltevo.common.model.Period;

/**
 * A contract attribute of the documents (row of bill_attribute_&lt;mid&gt;) valid for a period; its value
 * is literal or taken from the contract parameter contractParamPrefId.
 */
public class Attribute
{
	private int id;
	private int contractId;
	private String name;
	private String value;
	/**
	 * Validity period; null unless given to the constructor or the setter.
	 */
	private Period period;
	private int contractParamPrefId;
	private boolean useSuperContract;

	public Attribute()
	{
	}

	/**
	 * Sets only id, contract, name, value and period; contractParamPrefId stays 0 and
	 * useSuperContract stays false, so callers that need those must call their setters afterwards.
	 */
	public Attribute( int id, int contractId, String name, String value, Period period )
	{
		this.id = id;
		this.contractId = contractId;
		this.name = name;
		this.value = value;
		this.period = period;
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public String getValue()
	{
		return value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public Period getPeriod()
	{
		return period;
	}

	public void setPeriod( Period period )
	{
		this.period = period;
	}

	public int getContractParamPrefId()
	{
		return contractParamPrefId;
	}

	public void setContractParamPrefId( int contractParamPrefId )
	{
		this.contractParamPrefId = contractParamPrefId;
	}

	public boolean isUseSuperContract()
	{
		return useSuperContract;
	}

	public void setUseSuperContract( boolean useSuperContract )
	{
		this.useSuperContract = useSuperContract;
	}
}
