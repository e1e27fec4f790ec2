/* Stand-in of the host billing server: a contract's personal tariff (table contract_personal_tariff). */
package seltevo.billing.server.contract.bean;

import java.util.Date;

public class PersonalTariff
{
	int id;
	int treeId;
	String title;
	Date date1;
	Date date2;

	public int getId()
	{
		return id;
	}

	public int getTreeId()
	{
		return treeId;
	}

	public String getTitle()
	{
		return title;
	}

	/** The start, or null when open. */
	public Date getDate1()
	{
		return date1;
	}

	/** The end, or null when open. */
	public Date getDate2()
	{
		return date2;
	}
}
