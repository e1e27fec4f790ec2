/*
 * Web service that manages attribute types and per-contract attribute values for the module. Each
 * public method validates its arguments, then works through a lazily created DAO bound to the
 * service's connection and moduleId. Once built, the same DAO instance is reused by later calls on
 * this service object.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import java.util.List;

import javax.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.common.service.AttributeService;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeTypeDao;
import ru.seltevo.common.Utils;

@WebService( endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.AttributeService")
public class AttributeServiceImpl
	extends AbstractService
	implements AttributeService
{
	private AttributeDao attributeDao = null;
	private AttributeTypeDao attributeTypeDao = null;

	/**
	 * Rejects a non-positive moduleId on every call, even after the DAO exists; the DAO is created
	 * on first use with the connection that getConnection returns at that moment.
	 */
	private AttributeDao getAttributeDao()
		throws BGIllegalArgumentException
	{
		if (moduleId <= 0)
			throw new BGIllegalArgumentException();

		if (attributeDao == null)
			attributeDao = new AttributeDao(getConnection(), moduleId);
		return attributeDao;
	}

	private AttributeTypeDao getAttributeTypeDao()
		throws BGIllegalArgumentException
	{
		if (moduleId <= 0)
			throw new BGIllegalArgumentException();

		if (attributeTypeDao == null)
			attributeTypeDao = new AttributeTypeDao(getConnection(), moduleId);
		return attributeTypeDao;
	}

	@Override
	public void updateAttributeType(AttributeType attributeType)
		throws BGException
	{
		// A type needs a non-blank name and title; a null type fails the same check.
		if (attributeType == null || Utils.isBlankString(attributeType.getName()) || Utils.isBlankString(attributeType.getTitle()))
		{
			throw new BGIllegalArgumentException();
		}
		getAttributeTypeDao().update(attributeType);
	}

	@Override
	public void deleteAttributeType(int attributeTypeId)
		throws BGException
	{
		// No argument check here: the id goes straight to the DAO.
		getAttributeTypeDao().delete(attributeTypeId);
	}

	@Override
	public List<AttributeType> attributeTypeList()
		throws BGException
	{
		return getAttributeTypeDao().getAttributeTypeList();
	}

	@Override
	public List<Attribute> attributeList(int contractId)
		throws BGException
	{
		if (contractId <= 0)
			throw new BGIllegalArgumentException();

		return getAttributeDao().getAttributeListByCid(contractId);
	}

	@Override
	public void updateAttribute(Attribute attribute)
		throws BGException
	{
		if (attribute == null || attribute.getContractId() <= 0)
			throw new BGIllegalArgumentException();

		getAttributeDao().update(attribute);
	}

	@Override
	public void deleteAttribute(int contractId, int attributeId)
		throws BGException
	{
		// The contract id is only checked for being positive; the delete itself is keyed by
		// attributeId alone.
		if (contractId <= 0 || attributeId < 1)
			throw new BGIllegalArgumentException();

		getAttributeDao().delete(attributeId);
	}
}
