/*
 * Holds one bank account row as AccountManager reads and writes it, and toBankAccount turns it
 * into a BankAccount. That copy carries only the id, the titles and the bank details; pid, the
 * payment type title, the group mask and the comment stay behind.
 */
package seltevo.billing.server.bill.bean;

import ru.seltevo.bgbilling.modules.bill.common.bean.BankAccount;

/**
 * A bank account that bills are issued for (row of bill_account_&lt;mid&gt;).
 */
public class Account
{
	private int id;
	private String title;
	private String bankTitle;
	private String account;
	private String bik;
	private String corr_account;
	/** Payment type id of the payments created for paid bills. */
	private int pid;
	/** Title of the payment type pid; filled by AccountManager. */
	private String paymentType;
	/**
	 * Stored in column gr as a long.
	 */
	private long groupMask;
	private String comment;

	public Account()
	{
	}

	/**
	 * Builds a new BankAccount on each call; corr_account goes to setCorrAccount.
	 */
	public BankAccount toBankAccount()
	{
		BankAccount result = new BankAccount();
		result.setId( id );
		result.setTitle( title );
		result.setBankTitle( bankTitle );
		result.setAccount( account );
		result.setBik( bik );
		result.setCorrAccount( corr_account );
		return result;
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

	public String getBankTitle()
	{
		return bankTitle;
	}

	public void setBankTitle( String bankTitle )
	{
		this.bankTitle = bankTitle;
	}

	public String getAccount()
	{
		return account;
	}

	public void setAccount( String account )
	{
		this.account = account;
	}

	public String getBik()
	{
		return bik;
	}

	public void setBik( String bik )
	{
		this.bik = bik;
	}

	public String getCorr_account()
	{
		return corr_account;
	}

	public void setCorr_account( String corr_account )
	{
		this.corr_account = corr_account;
	}

	public int getPid()
	{
		return pid;
	}

	public void setPid( int pid )
	{
		this.pid = pid;
	}

	public String getPaymentType()
	{
		return paymentType;
	}

	/**
	 * Package-private, so only code in this package can set it, such as AccountManager when it
	 * reads the joined title. AccountManager.updateAccount does not write it back.
	 */
	void setPaymentType( String paymentType )
	{
		this.paymentType = paymentType;
	}

	public long getGroupMask()
	{
		return groupMask;
	}

	public void setGroupMask( long groupMask )
	{
		this.groupMask = groupMask;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment( String comment )
	{
		this.comment = comment;
	}
}
