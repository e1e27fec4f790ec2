/* Stand-in of the host billing server: the event that a contract's balance changed by an amount. */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.event.Event;

public class ContractBalanceChangedEvent
	extends Event
{
	private final int code;
	private final BigDecimal delta;

	/** code tells what changed the balance (3: a payment). */
	public ContractBalanceChangedEvent( int cid, int code, BigDecimal delta )
	{
		super( 0, cid, 0 );
		this.code = code;
		this.delta = delta;
	}

	public int getCode()
	{
		return code;
	}

	public BigDecimal getDelta()
	{
		return delta;
	}
}
