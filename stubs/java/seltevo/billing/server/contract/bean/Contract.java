/* Stand-in of the host billing server: a contract, read from the table contract by ContractManager. */
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class Contract
{
	int id;
	String title;
	String comment;
	int scid;
	String dependSubList;
	Date dateFrom;
	Date dateTo;
	int fc;
	int balanceMode;

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}

	public String getComment()
	{
		return comment;
	}

	/** The super contract's id, or -1 when this is not a sub-contract. */
	public int getSuperId()
	{
		return scid > 0 ? scid : -1;
	}

	public boolean isSub()
	{
		return scid > 0;
	}

	/** The ids of the dependent sub-contracts (sub_mode 0), comma separated; "" when none. */
	public String getDependSubList()
	{
		return dependSubList;
	}

	public Date getDateFrom()
	{
		return dateFrom;
	}

	public Date getDateTo()
	{
		return dateTo;
	}

	/** The person type: 0 a private person. */
	public int getFc()
	{
		return fc;
	}

	public int getBalanceMode()
	{
		return balanceMode;
	}
}
