/*
 * Supplies data for an attribute form. A positive id adds a bill_attr element with the stored
 * attribute's name, value and period bounds. Every call adds a free_attr element listing all
 * attribute types by name and title.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeTypeDao;
import ru.seltevo.common.TimeUtils;

@Deprecated
public class ActionAttributeGet extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {
        // Параметры для проверки
        int id = getIntParameter( "id", 0 );

        // проверяем данные
        if( cid <= 0 || mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }
 
        // Both DAOs are opened before the id check because the type list is needed even when id is
        // 0.
        AttributeDao attributeDao = new AttributeDao( con, mid );
        AttributeTypeDao attributeTypeDao = new AttributeTypeDao( con, mid );

        // Если передан id атрибута, то читаем его из БД
        if( id > 0 )
        {
            // узел с данными атрибута
            Element billAttrNode = createElement( rootNode, "bill_attr" );

            // считываем из базы атрибут
            Attribute billAttr = attributeDao.get( id );
            // If no attribute has this id, the bill_attr element stays without attributes.
            if( billAttr != null )
            {
                // заносим в создаваемый узел данные атрибута
                billAttrNode.setAttribute( "name", billAttr.getName() );
                billAttrNode.setAttribute( "value", billAttr.getValue() );

                if( billAttr != null )
                {
                    // Start and end come from the period's date bounds, each formatted separately
                    // through TimeUtils.formatDate.
                    billAttrNode.setAttribute( "start", TimeUtils.formatDate( billAttr.getPeriod().getDateFrom() ) );
                    billAttrNode.setAttribute( "end", TimeUtils.formatDate( billAttr.getPeriod().getDateTo() ) );
                }
            }
        }

        // Always added, with or without an id; this billAttrNode is a new variable, separate from
        // the one inside the if block.
        Element billAttrNode = createElement( rootNode, "free_attr" );

        for( AttributeType attributeType : attributeTypeDao.getAttributeTypeList() )
        {
            Element freeAttrNode = createElement( billAttrNode, "attr" );
            // The id attribute holds the type's name rather than a number, matching the name key
            // used to look types up.
            freeAttrNode.setAttribute( "id", attributeType.getName() );
            freeAttrNode.setAttribute( "title", attributeType.getTitle() );
        }

        attributeTypeDao.close();
        attributeDao.close();
    }
}
