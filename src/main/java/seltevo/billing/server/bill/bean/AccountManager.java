package seltevo.billing.server.bill.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;

/**
 * Reads and writes the bank accounts of one module instance (table bill_account_&lt;mid&gt;).
 */
public class AccountManager
{
	private Connection con;
	private String tableName;

	public AccountManager( Connection con, int mid )
	{
		this.con = con;
		this.tableName = "bill_account_" + mid;
	}

	public List<Account> getAccountList()
		throws BGException
	{
		try
		{
			return select( null );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * The account with this id, or null; an SQL error is thrown as BGRuntimeException.
	 */
	public Account getAccount( int id )
	{
		try
		{
			List<Account> list = select( id );
			return list.isEmpty() ? null : list.get( 0 );
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
	}

	public void deleteAccount( int id )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			ps.executeUpdate();
		}
	}

	/**
	 * Inserts the account when its id is 0 or less, otherwise updates the row with that id.
	 */
	public void updateAccount( Account a )
		throws SQLException
	{
		String query = (a.getId() <= 0 ? "INSERT INTO " : "UPDATE ") + tableName
			+ " SET title=?, bank_title=?, account=?, bik=?, corr_account=?, pid=?, gr=?, comment=?"
			+ (a.getId() <= 0 ? "" : " WHERE id=?");
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setString( 1, a.getTitle() );
			ps.setString( 2, a.getBankTitle() );
			ps.setString( 3, a.getAccount() );
			ps.setString( 4, a.getBik() );
			ps.setString( 5, a.getCorr_account() );
			ps.setInt( 6, a.getPid() );
			ps.setLong( 7, a.getGroupMask() );
			ps.setString( 8, a.getComment() );
			if( a.getId() > 0 )
			{
				ps.setInt( 9, a.getId() );
			}
			ps.executeUpdate();
		}
	}

	/**
	 * The payment type id of the account, 0 when there is no such account.
	 */
	public static int getPaymentTypeId( Connection con, int mid, int accountId )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT pid FROM bill_account_" + mid + " WHERE id=?" ) )
		{
			ps.setInt( 1, accountId );
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getInt( 1 ) : 0;
		}
	}

	/**
	 * The account with this id, or all accounts when id is null, with the payment type title.
	 */
	private List<Account> select( Integer id )
		throws SQLException
	{
		List<Account> result = new ArrayList<Account>();
		String query = "SELECT a.*, IFNULL(pt.title, '') AS payment_type FROM " + tableName + " AS a"
			+ " LEFT JOIN contract_payment_types AS pt ON a.pid=pt.id" + (id == null ? "" : " WHERE a.id=?") + " ORDER BY a.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			if( id != null )
			{
				ps.setInt( 1, id );
			}
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				Account a = new Account();
				a.setId( rs.getInt( "id" ) );
				a.setTitle( rs.getString( "title" ) );
				a.setBankTitle( rs.getString( "bank_title" ) );
				a.setAccount( rs.getString( "account" ) );
				a.setBik( rs.getString( "bik" ) );
				a.setCorr_account( rs.getString( "corr_account" ) );
				a.setPid( rs.getInt( "pid" ) );
				a.setPaymentType( rs.getString( "payment_type" ) );
				a.setGroupMask( rs.getLong( "gr" ) );
				a.setComment( rs.getString( "comment" ) );
				result.add( a );
			}
		}
		return result;
	}
}
