/*
 * Lists a contract's attributes for this module as table rows. Each attribute is matched to its
 * type by name to show the type title. Both the contract id and the module id must be positive.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeTypeDao;
import ru.seltevo.common.TimeUtils;

@Deprecated
public class ActionAttribute extends ActionBase
{

    @Override
    public void doAction() throws SQLException, BGException
    {

        // проверяем данные
        if( cid <= 0 || mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // таблица с данными
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );
        Element row = null;

        Attribute billAttr;
        AttributeType type;

        AttributeDao attributeDao = new AttributeDao( con, mid );

        // получаем список атрибутов
        List<Attribute> billAttrList = attributeDao.getAttributeListByCid( cid );

        AttributeTypeDao attributeTypeDao = new AttributeTypeDao( con, mid );
        // Types are keyed by their name, which is then looked up with each attribute's getName.
        Map<String, AttributeType> map = attributeTypeDao.getAttributeTypeMap();

        Iterator<Attribute> ir = billAttrList.iterator();

        while( ir.hasNext() )
        {
            // добавляем в таблицу очередную запись
            row = createElement( data, "row" );

            // помещаем в запись данные найденного атрибута
            billAttr = ir.next();
            row.setAttribute( "id", String.valueOf( billAttr.getId() ) );

            type = map.get( billAttr.getName() );
            // An attribute whose name has no matching type gets a row without a title attribute
            // rather than an error.
            if( type != null )
            {
                row.setAttribute( "title", type.getTitle() );
            }
            row.setAttribute( "value", billAttr.getValue() );
            // The attribute's period is written as one formatted string, not as separate start and
            // end attributes.
            row.setAttribute( "period", TimeUtils.formatPeriod( billAttr.getPeriod() ) );
        }

        // Both DAOs are closed only after every row has been built.
        attributeDao.close();
        attributeTypeDao.close();
    }
}
