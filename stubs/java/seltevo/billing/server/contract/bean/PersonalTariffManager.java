/* Stand-in of the host billing server: reads a contract's personal tariffs. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.common.TimeUtils;

public class PersonalTariffManager
{
	private final Connection con;

	public PersonalTariffManager( Connection con )
	{
		this.con = con;
	}

	/** The personal tariffs of cid that overlap [from, to]; a tariff's null date is open. */
	public List<PersonalTariff> getPersonalTariffList( int cid, Date from, Date to )
		throws SQLException
	{
		List<PersonalTariff> result = new ArrayList<PersonalTariff>();
		String query = "SELECT id, tree_id, title, date1, date2 FROM contract_personal_tariff WHERE cid=?"
					   + " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY date1, id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ps.setDate( 2, TimeUtils.convertDateToSqlDate( to ) );
			ps.setDate( 3, TimeUtils.convertDateToSqlDate( from ) );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					PersonalTariff tariff = new PersonalTariff();
					tariff.id = rs.getInt( "id" );
					tariff.treeId = rs.getInt( "tree_id" );
					tariff.title = rs.getString( "title" );
					tariff.date1 = rs.getDate( "date1" );
					tariff.date2 = rs.getDate( "date2" );
					result.add( tariff );
				}
			}
		}
		return result;
	}
}
