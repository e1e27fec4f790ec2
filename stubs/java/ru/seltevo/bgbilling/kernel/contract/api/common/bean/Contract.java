/* Stand-in of the host billing server: a contract as the kernel reads it from table contract. */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

public class Contract
{
	private final int id;
	private final int superCid;

	public Contract( int id, int superCid )
	{
		this.id = id;
		this.superCid = superCid;
	}

	public int getId()
	{
		return id;
	}

	/** The super contract's id, 0 when this is not a sub-contract. */
	public int getSuperCid()
	{
		return superCid;
	}

	public boolean isSub()
	{
		return superCid > 0;
	}
}
