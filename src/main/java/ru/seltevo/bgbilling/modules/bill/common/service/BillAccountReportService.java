package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountContractReport;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountReport;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Reports on the accounts of contracts: movement of funds and balances. The rows of the generic SearchResult
 * list are the beans named in XmlSeeAlso.
 */
@WebService
@XmlSeeAlso( { AccountReport.class, AccountContractReport.class } )
public interface BillAccountReportService
{
	public SearchResult<AccountReport> searchAccountReport( @WebParam(name = "periodCriteria") Period periodCriteria,
		@WebParam(name = "contractIds") List<Integer> contractIds )
		throws BGException;

	public SearchResult<AccountContractReport> searchAccountContractReport( @WebParam(name = "periodCriteria") Period periodCriteria,
		@WebParam(name = "contractIds") List<Integer> contractIds )
		throws BGException;
}
