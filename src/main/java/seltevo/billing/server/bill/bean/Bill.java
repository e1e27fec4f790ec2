package seltevo.billing.server.bill.bean;

import java.util.Date;

/**
 * A bill (row of bill_data_&lt;mid&gt;): a document with a bank account and a payment state.
 */
public class Bill extends BillDoc
{
	/** 0 or -1 when no payment was created. */
	private int paymentId;
	private int accountId;
	/** 0 = unpaid, 1 = paid. */
	private int status;
	private int unloadStatus;
	private Date payDate;
	private int payUid;

	public Bill()
	{
	}

	public int getPaymentId()
	{
		return paymentId;
	}

	public void setPaymentId( int paymentId )
	{
		this.paymentId = paymentId;
	}

	public int getAccountId()
	{
		return accountId;
	}

	public void setAccountId( int accountId )
	{
		this.accountId = accountId;
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus( int status )
	{
		this.status = status;
	}

	public int getUnloadStatus()
	{
		return unloadStatus;
	}

	public void setUnloadStatus( int unloadStatus )
	{
		this.unloadStatus = unloadStatus;
	}

	public Date getPayDate()
	{
		return payDate;
	}

	public void setPayDate( Date payDate )
	{
		this.payDate = payDate;
	}

	public int getPayUid()
	{
		return payUid;
	}

	public void setPayUid( int payUid )
	{
		this.payUid = payUid;
	}
}
