/* Stand-in of the host billing server: the event that a contract is wrapped into another (or, with check, may be). */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractWrapEvent
	extends Event
{
	private final int toContractId;
	private final boolean check;

	public ContractWrapEvent( int userId, int cid, int toCid, boolean check )
	{
		super( 0, cid, userId );
		this.toContractId = toCid;
		this.check = check;
	}

	/** The target contract; getContractId() is the source. */
	public int getToContractId()
	{
		return toContractId;
	}

	/** True for a dry-run check before the wrap. */
	public boolean isCheck()
	{
		return check;
	}
}
