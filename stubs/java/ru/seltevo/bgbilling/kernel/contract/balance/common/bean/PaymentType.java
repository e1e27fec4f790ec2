/* Stand-in of the host billing server: a payment type, a row of table contract_payment_types. */
package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

public class PaymentType
{
	private final int id;
	private final String title;

	public PaymentType( int id, String title )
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
