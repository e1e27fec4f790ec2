/*
 * Builds a "positions" XML element that lists the module's invoice positions twice: once as
 * id/label list items under "positionsCB", and once as full "pos" elements that each position
 * fills in itself. The label is normally the position title. When the "parsed" parameter is
 * present and a month is given, the label is instead the position name passed through
 * BillUtil.parsePositionName for that month.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.Position;
import seltevo.billing.server.bill.bean.PositionManager;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.TimeUtils;

public class ActionInvoicePositionList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        if( mid <= 0 )
            throw new BGIllegalArgumentException();

        boolean parsed = getParameter("parsed") != null;
        Calendar month = TimeUtils.convertDateToCalendar(getDateParameter("month", null));

        // Without a month there is nothing to parse the name against, so a "parsed" request falls
        // back to plain titles.
        if (month == null)
            parsed = false;

        Element positions = createElement(rootNode, "positions");
        Element positionsCB = createElement(positions, "positionsCB");
        // The same list feeds both loops below, so the short list and the full elements always
        // describe the same positions in the same order.
        List<Position> positionList = new PositionManager(moduleSetup, true).getPositonList();

        if (parsed) {
            for (Position pos : positionList) {
                addListItem(positionsCB, pos.getId(), BillUtil.parsePositionName(pos.getName(), month));
            }
        } else {
            for (Position pos : positionList) {
                addListItem(positionsCB, pos.getId(), pos.getTitle());
            }
        }

        for (Position position : positionList) {
            Element pos = createElement(positions, "pos");
            position.toXmlElement(pos);
        }
    }
}
