package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.NumerationPool;
import ru.seltevo.common.model.LogEntry;

/**
 * Numeration pools of documents and the log of their changes (filter "oid": args[0] is the pool id, otherwise
 * args[0] is a contract id).
 */
@WebService
public interface NumerationPoolService
{
	public void deleteNumerationPool( @WebParam(name = "id") int id )
		throws BGException;

	public NumerationPool getNumerationPool( @WebParam(name = "id") int id )
		throws BGException;

	public List<NumerationPool> numerationPoolList()
		throws BGException;

	public void updateNumerationPool( @WebParam(name = "np") NumerationPool np )
		throws BGException;

	public List<LogEntry> logList( @WebParam(name = "filter") String filter, @WebParam(name = "args") Object... args )
		throws BGException;
}
