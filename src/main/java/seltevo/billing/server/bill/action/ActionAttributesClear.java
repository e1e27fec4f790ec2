/*
 * Chooses between AttributeDao.clearAllAttributes and clearAttributes(cid) depending on whether
 * cid is positive, then closes the DAO; a non-positive mid fails before any DAO is created.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;

/**
 * Удаляет атрибуты договора, а если договор не указан - все атрибуты модуля
 */
public class ActionAttributesClear extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        if( mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        AttributeDao attributeDao = new AttributeDao( con, mid );
        // For example, cid 0 clears every attribute of module mid, while cid 42 clears only
        // contract 42's attributes.
        if( cid <= 0 )
        {
            attributeDao.clearAllAttributes();
        }
        else
        {
            attributeDao.clearAttributes( cid );
        }
        // Reached only if the clear call returns normally.
        attributeDao.close();

    }
}
