/*
 * Turns a month's contract_charge rows into positions. CHARGES and CHARGES_EXCEPT yield one
 * position per charge type, with count and summed amount. CHARGES_EXT and CHARGES_EXT_EXCEPT yield
 * one position per charge, titled with its comment. The *_EXCEPT variants exclude the listed types
 * instead of selecting them. Errors are printed and swallowed, so the list may be empty or partly
 * filled.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.extractor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.bill.bean.PositionValue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 *  Стандартный переборщик начислений из базы данных
 */
public class KernelExtractor extends Extractor
{
	@Override
	public List<PositionValue> extract( String function, Connection con, String cids, Calendar month, List<String> paramList, String posName )
	{
		List<PositionValue> result = new ArrayList<PositionValue>();
		// chargeSimple returns false both for other functions and on failure. chargeComment runs
		// only then, and it matches only the _EXT names.
		if( !chargeSimple( result, function, con, cids, month, paramList ) )
			chargeComment( result, function, con, cids, month, paramList );
		return result;
	}

	private boolean chargeComment( List<PositionValue> result, String function, Connection con, String cids, Calendar month, List<String> paramList )
	{
		try
		{
			boolean charges = function.equals( "CHARGES_EXT" );
			boolean chargesExcept = function.equals( "CHARGES_EXT_EXCEPT" );

			// && binds tighter than ||, so this exits when neither name matches or the list is
			// empty.
			if( !charges && !chargesExcept || paramList.size() <= 0 )
				return false;

			// Index 0 holds the month. Entries from index 1 on are joined by Utils.toString into
			// the charge type list.
			month = getMonthParam( month, paramList, 0 );
			String query = "SELECT charge.pt, charge.summa AS summ, charge_type.title AS title, charge.comment" + " FROM contract_charge AS charge" + " LEFT JOIN contract_charge_types AS charge_type ON charge.pt=charge_type.id" + " WHERE charge.cid IN (" + cids + ") ";

			String chargeTypes = null;
			if( paramList.size() > 1 )
				chargeTypes = Utils.toString( paramList, 1 );

			if( Utils.notBlankString( chargeTypes ) )
			{
				// The plain function selects the listed types, and the EXCEPT variant excludes
				// them.
				if( charges )
					query += " AND charge.pt IN ( " + chargeTypes + ") ";
				else
					query += " AND charge.pt NOT IN ( " + chargeTypes + ") ";
			}

			// Both bounds are inclusive, from the month's first day to its last.
			query += " AND charge.dt>=? AND charge.dt<=? ";

			Calendar startMonth = TimeUtils.getStartMonth( month );
			Calendar endMonth = TimeUtils.getEndMonth( month );
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( startMonth ) );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( endMonth ) );

				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					PositionValue value = new PositionValue();
					// Each charge row becomes its own position with quantity 1.
					value.setQuantity( BigDecimal.ONE );
					value.setSumma( Utils.roundBigDecimalSumm( rs.getBigDecimal( 2 ) ) );
					// The type title from the LEFT JOIN may be null when the charge type row is
					// missing.
					value.setName( makeTitle( rs.getString( 3 ), rs.getString( 4 ) ) );
					result.add( value );
				}
			}

			return true;
		}
		catch( Exception e )
		{
			// After a failure, positions already added stay in the list, and false is returned.
			e.printStackTrace();
		}
		return false;
	}

	private boolean chargeSimple( List<PositionValue> result, String function, Connection con, String cids, Calendar month, List<String> paramList )
	{
		try
		{
			boolean charges = function.equals( "CHARGES" );
			boolean chargesExcept = function.equals( "CHARGES_EXCEPT" );

			if( !charges && !chargesExcept || paramList.size() <= 0 )
				return false;

			month = getMonthParam( month, paramList, 0 );
			String query = "SELECT charge.pt, COUNT(charge.id) AS col, SUM(charge.summa) AS summ, charge_type.title AS title" + " FROM contract_charge AS charge" + " LEFT JOIN contract_charge_types AS charge_type ON charge.pt=charge_type.id" + " WHERE charge.cid IN (" + cids + ") ";

			String chargeTypes = null;
			if( paramList.size() > 1 )
				chargeTypes = Utils.toString( paramList, 1 );

			if( Utils.notBlankString( chargeTypes ) )
			{
				if( charges )
					query += " AND charge.pt IN ( " + chargeTypes + ") ";
				else
					query += " AND charge.pt NOT IN ( " + chargeTypes + ") ";
			}

			// Grouping by charge type gives one row per type, with COUNT in column 2 and SUM in
			// column 3.
			query += " AND charge.dt>=? AND charge.dt<=? " + "GROUP BY charge.pt";

			Calendar startMonth = TimeUtils.getStartMonth( month );
			Calendar endMonth = TimeUtils.getEndMonth( month );
			try( PreparedStatement ps = con.prepareStatement( query ) )
			{
				ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( startMonth ) );
				ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( endMonth ) );

				ResultSet rs = ps.executeQuery();
				while( rs.next() )
				{
					PositionValue value = new PositionValue();
					// Quantity is the number of charges of this type in the month.
					value.setQuantity( rs.getBigDecimal( 2 ) );
					value.setSumma( Utils.roundBigDecimalSumm( rs.getBigDecimal( 3 ) ) );
					value.setName( rs.getString( 4 ) );
					result.add( value );
				}
			}

			return true;
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
		return false;
	}
}
