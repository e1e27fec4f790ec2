/* Stand-in of the host billing server: the pattern a contract is created from, with its data XML. */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import org.w3c.dom.Document;

public class ContractPattern
{
	private final Document data;

	public ContractPattern( Document data )
	{
		this.data = data;
	}

	/** The pattern's settings, e.g. data/modules/&lt;module&gt;[@mid=N]/...; may be null. */
	public Document getData()
	{
		return data;
	}
}
