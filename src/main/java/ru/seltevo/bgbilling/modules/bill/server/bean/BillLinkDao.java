/*
 * Keeps link page definitions through AbstractIdDao, which calls updateImpl to save a link and
 * getFromRS to build each row it reads. Saving writes the link row before its blocks, so a new
 * link already has its id when its blocks are written. Reading runs one more query per link to
 * load its blocks in position order.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLink;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkBlock;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Link page definitions (table bill_link_&lt;mid&gt;) with their blocks in order (table
 * bill_link_block_&lt;mid&gt;).
 */
public class BillLinkDao extends AbstractIdDao<BillLink>
{
	/**
	 * For module 102 this is bill_link_block_102.
	 */
	private final String blockTableName;

	public BillLinkDao( Connection con, int moduleId )
	{
		super( con, moduleId, "bill_link" );
		this.blockTableName = "bill_link_block_" + moduleId;
	}

	public List<BillLink> list()
		throws BGException
	{
		return list( null, null );
	}

	/**
	 * Inserts the link when its id is 0 or less, otherwise updates it; sets last_modified to now
	 * and replaces its blocks.
	 */
	@Override
	protected void updateImpl( BillLink link )
		throws BGException, SQLException
	{
		link.setLastModified( new Date() );
		// With id 0 this gives INSERT INTO ... SET user_id=?, last_modified=?; with id 5 it is an
		// UPDATE ending in WHERE id=?, so parameter 3 is bound only for updates.
		String query = (link.getId() <= 0 ? "INSERT INTO " : "UPDATE ") + tableName + " SET user_id=?, last_modified=?"
			+ (link.getId() <= 0 ? "" : " WHERE id=?");
		try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setInt( 1, link.getUserId() );
			ps.setTimestamp( 2, new Timestamp( link.getLastModified().getTime() ) );
			if( link.getId() > 0 )
			{
				ps.setInt( 3, link.getId() );
			}
			ps.executeUpdate();
			if( link.getId() <= 0 )
			{
				// The generated id must be set before the block statements below, which key every
				// block by it.
				link.setId( ServerUtils.lastInsertId( ps ) );
			}
		}
		// Blocks are replaced whole: the old rows are deleted and the current list is written
		// again, so a removed or reordered block leaves no stale row.
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + blockTableName + " WHERE link_id=?" ) )
		{
			ps.setInt( 1, link.getId() );
			ps.executeUpdate();
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + blockTableName + " (link_id, pos, type, `key`, data) VALUES (?, ?, ?, ?, ?)" ) )
		{
			// On every save three blocks get pos 0, 1 and 2 in list order, which getFromRS reads
			// back by ORDER BY pos.
			int pos = 0;
			for( BillLinkBlock block : link.getLinkBlocks() )
			{
				ps.setInt( 1, link.getId() );
				ps.setInt( 2, pos++ );
				ps.setString( 3, block.getType().name() );
				ps.setString( 4, block.getKey() );
				ps.setString( 5, block.getData() );
				ps.executeUpdate();
			}
		}
	}

	@Override
	protected BillLink getFromRS( ResultSet rs )
		throws SQLException, BGException
	{
		BillLink link = new BillLink();
		link.setId( rs.getInt( "id" ) );
		link.setUserId( rs.getInt( "user_id" ) );
		link.setLastModified( rs.getTimestamp( "last_modified" ) );
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + blockTableName + " WHERE link_id=? ORDER BY pos" ) )
		{
			ps.setInt( 1, link.getId() );
			ResultSet blocks = ps.executeQuery();
			while( blocks.next() )
			{
				BillLinkBlock block = new BillLinkBlock();
				// updateImpl stores name(), so text that matches no Type constant makes valueOf
				// throw.
				block.setType( BillLinkBlock.Type.valueOf( blocks.getString( "type" ) ) );
				block.setKey( blocks.getString( "key" ) );
				block.setData( blocks.getString( "data" ) );
				link.getLinkBlocks().add( block );
			}
		}
		return link;
	}
}
