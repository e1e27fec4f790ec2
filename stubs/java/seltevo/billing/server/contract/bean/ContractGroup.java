/* Stand-in of the host billing server: a contract group (table contract_group). */
package seltevo.billing.server.contract.bean;

public class ContractGroup
{
	private final int id;
	private final String title;

	public ContractGroup( int id, String title )
	{
		this.id = id;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public String getTitle()
	{
		return title;
	}
}
