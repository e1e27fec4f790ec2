/*
 * Web service that runs two account reports for a period and a list of contract ids. Each method
 * seeds a SearchResult with the period criteria, lets a short-lived DAO fill it, and returns it
 * after the DAO is closed.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountContractReport;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountReport;
import ru.seltevo.bgbilling.modules.bill.common.service.BillAccountReportService;
import ru.seltevo.bgbilling.modules.bill.server.bean.AccountContractReportDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.AccountReportDao;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.BillAccountReportService")
public class BillAccountReportServiceImpl
	extends AbstractService
	implements BillAccountReportService
{
	@Override
	public SearchResult<AccountReport> searchAccountReport( Period periodCriteria, List<Integer> contractIds )
		throws BGException
	{
		// The result carries the period into the DAO and receives the found rows; its second
		// constructor argument is passed as null.
		SearchResult<AccountReport> result = new SearchResult<AccountReport>( periodCriteria, null );

		// Closed once the search has filled the result (or failed), so the rows remain available
		// after close.
		try( AccountReportDao accountReportDao = new AccountReportDao( getConnection(), moduleId ) )
		{
			accountReportDao.searchAccountReport( result, contractIds );
		}

		return result;
	}

	@Override
	public SearchResult<AccountContractReport> searchAccountContractReport( Period periodCriteria, List<Integer> contractIds )
		throws BGException
	{
		SearchResult<AccountContractReport> result = new SearchResult<AccountContractReport>( periodCriteria, null );

		// Same pattern as the account report: try-with-resources closes the DAO whether the search
		// succeeds or throws.
		try( AccountContractReportDao accountContractReportDao = new AccountContractReportDao( getConnection(), moduleId ) )
		{
			accountContractReportDao.searchAccountContractReport( result, contractIds );
		}

		return result;
	}

}
