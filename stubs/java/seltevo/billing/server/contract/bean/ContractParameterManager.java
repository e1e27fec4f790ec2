/* Stand-in of the host billing server: reads a contract's parameter values (tables contract_parameter_type_N). */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

public class ContractParameterManager
{
	private final Connection con;

	public ContractParameterManager( Connection con )
	{
		this.con = con;
	}

	/**
	 * Parameter id to the contract's value as text: text (type 1), address (2), e-mail (3) and the title of the
	 * list value (7). pids null means all parameters.
	 */
	public HashMap<Integer, String> getValuesForPids( Set<Integer> pids, int cid )
	{
		String query = "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=?"
					   + " UNION ALL SELECT pid, address FROM contract_parameter_type_2 WHERE cid=?"
					   + " UNION ALL SELECT pid, email FROM contract_parameter_type_3 WHERE cid=?"
					   + " UNION ALL SELECT p.pid, v.title FROM contract_parameter_type_7 AS p"
					   + " INNER JOIN contract_parameter_type_7_values AS v ON v.id=p.val WHERE p.cid=?";
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 1; i <= 4; i++ )
			{
				ps.setInt( i, cid );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					if( pids == null || pids.contains( rs.getInt( 1 ) ) )
					{
						result.put( rs.getInt( 1 ), rs.getString( 2 ) );
					}
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
		return result;
	}

	/** The contract's e-mail parameter pid, or null when it has none. */
	public ContractEmailParamValue getEmailParam( int cid, int pid )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT email FROM contract_parameter_type_3 WHERE cid=? AND pid=?" ) )
		{
			ps.setInt( 1, cid );
			ps.setInt( 2, pid );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? new ContractEmailParamValue( rs.getString( 1 ) ) : null;
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/** Nothing to release: the connection belongs to the caller. */
	public void close()
	{
	}
}
