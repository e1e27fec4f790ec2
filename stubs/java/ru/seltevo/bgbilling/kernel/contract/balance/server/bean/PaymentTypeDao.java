/* Stand-in of the host billing server: reads the payment types (table contract_payment_types). */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;

public class PaymentTypeDao
{
	private final Connection con;

	public PaymentTypeDao( Connection con )
	{
		this.con = con;
	}

	/** All payment types ordered by title; the stand-in has no type tree, so mode and parent select nothing. */
	public List<PaymentType> list( int mode, int parentId )
		throws SQLException
	{
		List<PaymentType> result = new ArrayList<PaymentType>();
		try( Statement st = con.createStatement() )
		{
			ResultSet rs = st.executeQuery( "SELECT id, title FROM contract_payment_types ORDER BY title" );
			while( rs.next() )
			{
				result.add( new PaymentType( rs.getInt( 1 ), rs.getString( 2 ) ) );
			}
		}
		return result;
	}
}
