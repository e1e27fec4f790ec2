/*
 * Base extractor that returns no positions. Subclasses override extract and may use makeTitle to
 * label positions.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.extractor;

import seltevo.billing.server.bill.bean.DataExtractor;
import seltevo.billing.server.bill.bean.PositionValue;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 *  Базовый переборщик позиций, по умолчанию возвращает пустой список
 */
public class Extractor extends DataExtractor
{
	public List<PositionValue> extract( String function, Connection con, String cids, Calendar month, List<String> paramList, String posName )
	{
		return new ArrayList<PositionValue>();
	}

	/**
	 * Appends a non-blank comment in parentheses, so "Fee" with "late" becomes "Fee (late)". A
	 * blank comment leaves the title unchanged.
	 */
	protected String makeTitle( String title, String comment )
	{
		StringBuilder result = new StringBuilder( title );
		if( Utils.notBlankString( comment ) )
			result.append( " (" + comment + ")" );

		return result.toString();
	}
}
