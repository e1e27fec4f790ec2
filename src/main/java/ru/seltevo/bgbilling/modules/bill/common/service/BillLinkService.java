/*
 * Exposes, as a SOAP web service, reading of all link page definitions and saving of one
 * definition together with its blocks.
 */
package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLink;

/**
 * Link page definitions.
 */
@WebService
public interface BillLinkService
{
	public List<BillLink> getBillLinkList()
		throws BGException;

	public void updateBillLink( @WebParam(name = "billLink") BillLink billLink )
		throws BGException;
}
