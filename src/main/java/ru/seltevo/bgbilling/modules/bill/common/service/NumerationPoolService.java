package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.NumerationPool;

/**
 * Numeration pools of documents.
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
}
