/*
 * Describes one bank account that bills can be issued for, as a plain mutable bean with no checks
 * on its fields.
 */
package ru.seltevo.bgbilling.modules.bill.common.bean;

/**
 * A bank account that bills are issued for, as given to web-service clients.
 */
public class BankAccount
{
	private int id;
	private String title;
	private String bankTitle;
	private String account;
	/**
	 * The bank identification code and the correspondent account are kept as strings, so leading
	 * zeros survive; no format is checked here.
	 */
	private String bik;
	private String corrAccount;

	public BankAccount()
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

	public String getCorrAccount()
	{
		return corrAccount;
	}

	public void setCorrAccount( String corrAccount )
	{
		this.corrAccount = corrAccount;
	}
}
