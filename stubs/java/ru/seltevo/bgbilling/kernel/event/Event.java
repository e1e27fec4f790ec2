/* Stand-in of the host billing server: the base of all server events. */
package ru.seltevo.bgbilling.kernel.event;

import java.io.Serializable;

public class Event implements Serializable
{
	private int moduleId;
	private int contractId;
	private int userId;

	public Event()
	{
	}

	public Event( int moduleId, int contractId, int userId )
	{
		this.moduleId = moduleId;
		this.contractId = contractId;
		this.userId = userId;
	}

	public int getModuleId()
	{
		return moduleId;
	}

	public int getContractId()
	{
		return contractId;
	}

	public int getUserId()
	{
		return userId;
	}

	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[mid=" + moduleId + ", cid=" + contractId + ", uid=" + userId + "]";
	}
}
