/*
 * Holds one row of the contract balance report as a mutable bean with a no-arg constructor and
 * getters and setters, so a web-service binding or report code can fill it field by field.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.math.BigDecimal;

/**
 * A row of the contract balance report: the incoming credit or debit balance of a contract (id is
 * the contract id).
 */
public class AccountContractReport
{
	private int id;
	private String contractTitle;
	private String contractComment;
	/**
	 * Both incoming balances start at BigDecimal.ZERO, so a row built without calling these
	 * setters still reports zero instead of null; the setters themselves accept null.
	 */
	private BigDecimal saldoCreditIn = BigDecimal.ZERO;
	private BigDecimal saldoDebetIn = BigDecimal.ZERO;

	public AccountContractReport()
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

	public String getContractTitle()
	{
		return contractTitle;
	}

	public void setContractTitle( String contractTitle )
	{
		this.contractTitle = contractTitle;
	}

	public String getContractComment()
	{
		return contractComment;
	}

	public void setContractComment( String contractComment )
	{
		this.contractComment = contractComment;
	}

	public BigDecimal getSaldoCreditIn()
	{
		return saldoCreditIn;
	}

	public void setSaldoCreditIn( BigDecimal saldoCreditIn )
	{
		this.saldoCreditIn = saldoCreditIn;
	}

	public BigDecimal getSaldoDebetIn()
	{
		return saldoDebetIn;
	}

	public void setSaldoDebetIn( BigDecimal saldoDebetIn )
	{
		this.saldoDebetIn = saldoDebetIn;
	}
}
