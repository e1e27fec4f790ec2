/*
 * Holds one row of the account movement report as a mutable bean, and defines a natural order so a
 * list of rows can be sorted into a chronological statement.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row of the account movement report: one document or payment of a contract with its debit or
 * credit sum. Rows sort by createDate, then by id.
 */
public class AccountReport
	implements Comparable<AccountReport>
{
	private int id;
	private Date createDate;
	private int contractId;
	private String contractTitle;
	private String contractComment;
	/**
	 * Unlike the balance report bean, both sums start as null until a setter is called.
	 */
	private BigDecimal debetSum;
	private BigDecimal creditSum;
	private String document;

	public AccountReport()
	{
	}

	/**
	 * Compares createDate first and breaks ties by id, so rows created at the same moment keep a
	 * stable order: rows with ids 7 and 3 on the same date sort as 3, then 7. createDate must be
	 * set on both rows, since comparing a null date throws NullPointerException.
	 */
	@Override
	public int compareTo( AccountReport o )
	{
		int result = createDate.compareTo( o.createDate );
		return result != 0 ? result : Integer.compare( id, o.id );
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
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

	public BigDecimal getDebetSum()
	{
		return debetSum;
	}

	public void setDebetSum( BigDecimal debetSum )
	{
		this.debetSum = debetSum;
	}

	public BigDecimal getCreditSum()
	{
		return creditSum;
	}

	public void setCreditSum( BigDecimal creditSum )
	{
		this.creditSum = creditSum;
	}

	public String getDocument()
	{
		return document;
	}

	public void setDocument( String document )
	{
		this.document = document;
	}
}
