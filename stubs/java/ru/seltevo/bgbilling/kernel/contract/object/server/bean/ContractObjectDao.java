/* Stand-in of the host billing server: reads contract objects (table contract_object). */
package ru.seltevo.bgbilling.kernel.contract.object.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;

public class ContractObjectDao
{
	private final Connection con;

	public ContractObjectDao( Connection con, int userId )
	{
		this.con = con;
	}

	/** The object, or null when there is none with this id. */
	public ContractObject get( int objectId )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, cid, title FROM contract_object WHERE id=?" ) )
		{
			ps.setInt( 1, objectId );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? new ContractObject( rs.getInt( 1 ), rs.getInt( 2 ), rs.getString( 3 ) ) : null;
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}
}
