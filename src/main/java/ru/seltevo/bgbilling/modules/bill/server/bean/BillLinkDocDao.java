package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkDoc;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Links given out for documents (table bill_link_doc_&lt;mid&gt;), found by their time and key.
 */
public class BillLinkDocDao extends AbstractIdDao<BillLinkDoc>
{
	public BillLinkDocDao( Connection con, int moduleId )
	{
		super( con, moduleId, "bill_link_doc" );
	}

	/**
	 * The link with this time (to the second) and key, or null.
	 */
	public BillLinkDoc getBillLinkDoc( Date linkDatetime, String key )
		throws BGException
	{
		return get( "dt=? AND `key`=?", new Timestamp( linkDatetime.getTime() ), key );
	}

	/**
	 * Inserts the link when its id is 0 or less, otherwise updates it.
	 */
	@Override
	protected void updateImpl( BillLinkDoc linkDoc )
		throws BGException, SQLException
	{
		String query = (linkDoc.getId() <= 0 ? "INSERT INTO " : "UPDATE ") + tableName + " SET link_id=?, dt=?, `key`=?"
			+ (linkDoc.getId() <= 0 ? "" : " WHERE id=" + linkDoc.getId());
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, linkDoc.getLinkId() );
			ps.setTimestamp( 2, new Timestamp( linkDoc.getDatetime().getTime() ) );
			ps.setString( 3, linkDoc.getKey() );
			ps.executeUpdate();
			if( linkDoc.getId() <= 0 )
			{
				linkDoc.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
	}

	@Override
	protected BillLinkDoc getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		BillLinkDoc linkDoc = new BillLinkDoc();
		linkDoc.setId( rs.getInt( "id" ) );
		linkDoc.setLinkId( rs.getInt( "link_id" ) );
		linkDoc.setDatetime( rs.getTimestamp( "dt" ) );
		linkDoc.setKey( rs.getString( "key" ) );
		return linkDoc;
	}
}
