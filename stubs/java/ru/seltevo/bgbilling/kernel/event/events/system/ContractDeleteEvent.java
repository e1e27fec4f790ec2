/* Stand-in of the host billing server: the event that a contract is deleted (or, with check, may be). */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractDeleteEvent
	extends Event
{
	private final boolean check;

	public ContractDeleteEvent( int userId, int cid, boolean check )
	{
		super( 0, cid, userId );
		this.check = check;
	}

	/** True for a dry-run check before the deletion. */
	public boolean isCheck()
	{
		return check;
	}
}
