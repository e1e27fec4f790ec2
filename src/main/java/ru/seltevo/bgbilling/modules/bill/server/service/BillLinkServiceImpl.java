/*
 * Web service that lists and updates bill links, opening a fresh DAO for each call and closing it
 * when the call ends.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLink;
import ru.seltevo.bgbilling.modules.bill.common.service.BillLinkService;
import ru.seltevo.bgbilling.modules.bill.server.bean.BillLinkDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.BillLinkService")
public class BillLinkServiceImpl
	extends AbstractService
	implements BillLinkService
{
	@Override
	public List<BillLink> getBillLinkList()
		throws BGException
	{
		try( BillLinkDao billLinkDao = new BillLinkDao( getConnection(), moduleId ) )
		{
			return billLinkDao.list();
		}
	}

	@Override
	public void updateBillLink( BillLink billLink )
		throws BGException
	{
		// A null link is ignored without error.
		if( billLink != null )
		{
			// The user id of the current service call overwrites whatever the caller put in the
			// link.
			billLink.setUserId( userId );

			try( BillLinkDao billLinkDao = new BillLinkDao( getConnection(), moduleId ) )
			{
				billLinkDao.update( billLink );
			}
		}
	}
}
