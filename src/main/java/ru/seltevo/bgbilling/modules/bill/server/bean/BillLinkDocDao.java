package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkDoc;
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
	 * The module only reads the links given out; it writes none.
	 */
	@Override
	protected void updateImpl( BillLinkDoc linkDoc )
	{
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
