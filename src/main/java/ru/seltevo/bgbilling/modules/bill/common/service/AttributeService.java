/*
 * Exposes, as a SOAP web service, editing of contract attributes and their types; every call may
 * throw BGException.
 */
package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.jws.WebParam;
import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;

/**
 * Contract attributes of the documents and their types.
 */
@WebService
public interface AttributeService
{
	public void updateAttributeType( @WebParam(name = "attributeType") AttributeType attributeType )
		throws BGException;

	public void deleteAttributeType( @WebParam(name = "attributeTypeId") int attributeTypeId )
		throws BGException;

	public List<AttributeType> attributeTypeList()
		throws BGException;

	/**
	 * Attributes belong to one contract, so listing and deletion take the contract id; deletion
	 * also takes the attribute id.
	 */
	public List<Attribute> attributeList( @WebParam(name = "contractId") int contractId )
		throws BGException;

	/**
	 * A single update call carries the whole bean, including its id and contract id.
	 */
	public void updateAttribute( @WebParam(name = "attribute") Attribute attribute )
		throws BGException;

	public void deleteAttribute( @WebParam(name = "contractId") int contractId, @WebParam(name = "attributeId") int attributeId )
		throws BGException;
}
