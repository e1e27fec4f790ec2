/* Stand-in of the host billing server: reads contracts and their sub-contracts from the table contract. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGRuntimeException;

public class ContractManager
{
	private final Connection con;

	public ContractManager( Connection con )
	{
		this.con = con;
	}

	/** The contract, or null when there is none with this id. */
	public Contract getContractById( int id )
	{
		List<Contract> list = list( "id=?", id );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/** The sub-contracts of cid with sub_mode=mode (0 dependent, 1 independent). */
	public List<Contract> getSubContracts( int cid, int mode )
	{
		return list( "scid=? AND sub_mode=?", cid, mode );
	}

	private List<Contract> list( String where, int... values )
	{
		List<Contract> result = new ArrayList<Contract>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM contract WHERE " + where + " ORDER BY id" );
			 PreparedStatement subPs = con.prepareStatement( "SELECT id FROM contract WHERE scid=? AND sub_mode=0 ORDER BY id" ) )
		{
			for( int i = 0; i < values.length; i++ )
			{
				ps.setInt( i + 1, values[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					Contract contract = new Contract();
					contract.id = rs.getInt( "id" );
					contract.title = rs.getString( "title" );
					contract.comment = rs.getString( "comment" );
					contract.scid = rs.getInt( "scid" );
					contract.dateFrom = rs.getDate( "date1" );
					contract.dateTo = rs.getDate( "date2" );
					contract.fc = rs.getInt( "fc" );
					contract.balanceMode = rs.getInt( "balance_mode" );
					result.add( contract );
				}
			}
			for( Contract contract : result )
			{
				StringBuilder subs = new StringBuilder();
				subPs.setInt( 1, contract.id );
				try( ResultSet rs = subPs.executeQuery() )
				{
					while( rs.next() )
					{
						subs.append( subs.length() > 0 ? "," : "" ).append( rs.getInt( 1 ) );
					}
				}
				contract.dependSubList = subs.toString();
			}
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
		return result;
	}

	/** Nothing to release: the connection belongs to the caller. */
	public void recycle()
	{
	}

	public void close()
	{
	}
}
