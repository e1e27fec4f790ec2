/* Stand-in of the host billing server: the event that a payment was deleted. */
package ru.seltevo.bgbilling.kernel.contract.balance.server.event;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.kernel.event.Event;

public class PaymentDeletedEvent
	extends Event
{
	private final Payment payment;

	public PaymentDeletedEvent( int userId, Payment payment )
	{
		super( 0, payment.getContractId(), userId );
		this.payment = payment;
	}

	public Payment getPayment()
	{
		return payment;
	}
}
