/* Stand-in of the host billing server: reads the contract groups. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class ContractGroupManager
{
	private final Connection con;

	public ContractGroupManager( Connection con )
	{
		this.con = con;
	}

	/** The groups with enable=1, by id. */
	public List<ContractGroup> getEnableGroupList()
		throws SQLException
	{
		List<ContractGroup> result = new ArrayList<ContractGroup>();
		try( Statement st = con.createStatement();
			 ResultSet rs = st.executeQuery( "SELECT id, title FROM contract_group WHERE enable=1 ORDER BY id" ) )
		{
			while( rs.next() )
			{
				result.add( new ContractGroup( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		return result;
	}
}
