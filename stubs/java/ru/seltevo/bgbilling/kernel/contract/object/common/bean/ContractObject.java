/* Stand-in of the host billing server: a contract object, a row of table contract_object. */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

public class ContractObject
{
	private final int id;
	private final int contractId;
	private final String title;

	public ContractObject( int id, int contractId, String title )
	{
		this.id = id;
		this.contractId = contractId;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public String getTitle()
	{
		return title;
	}
}
