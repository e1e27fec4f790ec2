/*
 * Builds an XML list of the module's bill positions under one positions element, in two forms: id
 * and label items for a selection box, and full position elements. A label is the position title,
 * or, when parsing is requested and a month is supplied, the position name parsed against that
 * month.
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

public class ActionBillPositionList extends ActionBase
{
	@Override
    public void doAction() throws SQLException, BGException
	{
		if ( mid <= 0 )
			throw new BGIllegalArgumentException();

		boolean parsed = getParameter("parsed") != null;
		Calendar month = TimeUtils.convertDateToCalendar(getDateParameter("month", null));
		// Without a month there is nothing to parse names against, so parsed mode falls back to
		// plain titles.
		if (month == null) {
		    parsed = false;
		}

		Element positions  = createElement(rootNode, "positions");
        Element positionsCB = createElement(positions, "positionsCB");

		List<Position> positionList = new PositionManager(moduleSetup, false).getPositonList();
		if (parsed) {
	        for (Position pos : positionList) {
	            addListItem(positionsCB, pos.getId(), BillUtil.parsePositionName(pos.getName(), month));
	        }
		} else {
            for (Position pos : positionList) {
                addListItem(positionsCB, pos.getId(), pos.getTitle());
            }
		}

        // The second pass reuses the same list to write each position's full data, so positions
        // are read only once.
        for (Position position : positionList) {
            Element pos = createElement(positions, "pos");
            position.toXmlElement(pos);
        }
	}
}
