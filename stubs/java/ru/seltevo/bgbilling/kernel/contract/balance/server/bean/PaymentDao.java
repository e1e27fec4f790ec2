/* Stand-in of the host billing server: reads and writes contract payments (table contract_payment). */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.server.util.ServerUtils;

public class PaymentDao
{
	private final Connection con;

	public PaymentDao( Connection con )
	{
		this.con = con;
	}

	/** The payment, or null when there is none with this id. */
	public Payment get( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, cid, dt, summa, pt, uid, comment FROM contract_payment WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ResultSet rs = ps.executeQuery();
			if( !rs.next() )
			{
				return null;
			}
			Payment payment = new Payment();
			payment.setId( rs.getInt( 1 ) );
			payment.setContractId( rs.getInt( 2 ) );
			payment.setDate( rs.getDate( 3 ) );
			payment.setSum( rs.getBigDecimal( 4 ) );
			payment.setTypeId( rs.getInt( 5 ) );
			payment.setUserId( rs.getInt( 6 ) );
			payment.setComment( rs.getString( 7 ) );
			return payment;
		}
	}

	public void delete( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM contract_payment WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/** Inserts a payment whose id is 0 and writes the new id into it; updates any other. */
	public void update( Payment payment )
		throws SQLException
	{
		boolean insert = payment.getId() == 0;
		String query = "contract_payment SET cid=?, dt=?, summa=?, pt=?, uid=?, comment=?";
		query = insert ? "INSERT INTO " + query : "UPDATE " + query + " WHERE id=?";
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, payment.getContractId() );
			ps.setDate( 2, new java.sql.Date( payment.getDate().getTime() ) );
			ps.setBigDecimal( 3, payment.getSum() );
			ps.setInt( 4, payment.getTypeId() );
			ps.setInt( 5, payment.getUserId() );
			ps.setString( 6, payment.getComment() );
			if( !insert )
			{
				ps.setInt( 7, payment.getId() );
			}
			ps.executeUpdate();
			if( insert )
			{
				payment.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	/** Nothing is held between calls: each statement is closed when done. */
	public void recycle()
	{
	}
}
