/*
 * Exposes, as a SOAP web service, reading and editing of document types, lists of types and their
 * positions, and the sets of modules and plugins that can go into the document XML.
 */
package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.MapHolder;

/**
 * Document types: editing, lists, positions and the modules and plugins that can be put into
 * the XML (key 1 = modules, 2 = plugins).
 */
@WebService
public interface DocTypeService
{
	public void deleteDocType( @WebParam(name = "id") int id )
		throws BGException;

	public DocType getDocType( @WebParam(name = "id") int id )
		throws BGException;

	/**
	 * type selects the kind of document as in DocType.getType, 1 for bills and 2 for invoices.
	 */
	public List<DocType> docTypeList( @WebParam(name = "type") int type )
		throws BGException;

	public List<DocType> docTypeListForContract( @WebParam(name = "contractId") int contractId,
		@WebParam(name = "docTypeId") int docTypeId )
		throws BGException;

	public List<IdTitle> listPositions( @WebParam(name = "type") int type )
		throws BGException;

	public void updateDocType( @WebParam(name = "dt") DocType dt )
		throws BGException;

	public MapHolder<Integer, List<IdTitle>> xmlComposition()
		throws BGException;
}
