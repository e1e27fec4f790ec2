/*
 * Carries one bill between the billing service and web-service clients as a mutable bean;
 * BillService returns pages of these and takes their id for deletion and PDF download.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A bill (row of bill_data_&lt;mid&gt;) as given to web-service clients; mm is zero-based, status 1 =
 * paid.
 */
public class BillDocument
{
	private int id;
	private int contractId;
	private int typeId;
	private String typeTitle;
	/**
	 * number holds the numeric value and formatNumber a separate text form; the bean keeps them
	 * independently, so setting one does not change the other.
	 */
	private int number;
	private String formatNumber;
	private int yy;
	/**
	 * Zero-based month: March is stored as 2 and December as 11, so add one before showing it to a
	 * person.
	 */
	private int mm;
	private Date createDate;
	/**
	 * Null until set; the bean does not tie it to status, so a paid status with no pay date is not
	 * rejected here.
	 */
	private Date payDate;
	private BigDecimal summ;
	private int status;
	private int accountId;
	private int uid;

	public BillDocument()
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

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getTypeId()
	{
		return typeId;
	}

	public void setTypeId( int typeId )
	{
		this.typeId = typeId;
	}

	public String getTypeTitle()
	{
		return typeTitle;
	}

	public void setTypeTitle( String typeTitle )
	{
		this.typeTitle = typeTitle;
	}

	public int getNumber()
	{
		return number;
	}

	public void setNumber( int number )
	{
		this.number = number;
	}

	public String getFormatNumber()
	{
		return formatNumber;
	}

	public void setFormatNumber( String formatNumber )
	{
		this.formatNumber = formatNumber;
	}

	public int getYy()
	{
		return yy;
	}

	public void setYy( int yy )
	{
		this.yy = yy;
	}

	public int getMm()
	{
		return mm;
	}

	public void setMm( int mm )
	{
		this.mm = mm;
	}

	public Date getCreateDate()
	{
		return createDate;
	}

	public void setCreateDate( Date createDate )
	{
		this.createDate = createDate;
	}

	public Date getPayDate()
	{
		return payDate;
	}

	public void setPayDate( Date payDate )
	{
		this.payDate = payDate;
	}

	public BigDecimal getSumm()
	{
		return summ;
	}

	public void setSumm( BigDecimal summ )
	{
		this.summ = summ;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId( int accountId )
	{
		this.accountId = accountId;
	}

	public int getUid()
	{
		return uid;
	}

	public void setUid( int uid )
	{
		this.uid = uid;
	}
}
