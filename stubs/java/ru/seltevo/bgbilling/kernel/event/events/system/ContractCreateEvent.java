/* Stand-in of the host billing server: the event that a contract was created from a pattern (or, with check, may be). */
package ru.seltevo.bgbilling.kernel.event.events.system;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractCreateEvent
	extends Event
{
	private final ContractPattern pattern;
	private final boolean check;

	public ContractCreateEvent( int userId, int cid, ContractPattern pattern, boolean check )
	{
		super( 0, cid, userId );
		this.pattern = pattern;
		this.check = check;
	}

	public ContractPattern getPattern()
	{
		return pattern;
	}

	/** True for a dry-run check before the creation. */
	public boolean isCheck()
	{
		return check;
	}
}
