/*
 * Reads, saves and deletes document type rows in a per-module table named from the mid given to
 * the constructor, all through the one connection it is given. Every read path builds beans with
 * the static getTypeFromRs, which unpacks the opt bit mask into four flags and splits xmlConsist
 * into three integer sets by position. updateType writes the same two encodings back, so the bit
 * order and the set order must stay the same in both methods. SQLExceptions are rethrown as
 * BGException carrying the same message.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Работа с типами документа.
 */
public class DocTypeManager
{
	private Connection con;
	private String tableName;

	public DocTypeManager(Connection con, int mid)
	{
		this.con = con;
		// For example, mid 5 gives "bill_doc_type_5"; NumerationPoolManager.deleteImpl builds the
		// same name to find types bound to a pool.
		this.tableName = "bill_doc_type_"+mid;
	}
	
	public DocType getType(int id) throws BGException
	{
		try
		{
			try(PreparedStatement ps = con.prepareStatement("SELECT * FROM "+tableName+" WHERE id="+id))
			{
				ResultSet rs = ps.executeQuery();
				if(rs.next())
				{
					return getTypeFromRs(rs);
				}
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e.getMessage(), e);
		}

		// Null means no row has this id; callers must check for it.
		return null;
	}
	
	public Map<Integer, DocType> getTypeMap() throws BGException
	{
		Map<Integer, DocType> result = new HashMap<Integer, DocType>();
		try
		{
			try(PreparedStatement ps = con.prepareStatement("SELECT * FROM "+tableName))
			{
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					DocType type = getTypeFromRs(rs);
					result.put(type.getId(), type);
				}
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e.getMessage(), e);
		}
		return result;
	}
	
	public List<DocType> getTypeList(int type) throws BGException
	{
		List<DocType> result = new ArrayList<DocType>();
		try
		{
			// Rows come back sorted by title, not by id.
			try(PreparedStatement ps = con.prepareStatement("SELECT * FROM "+tableName+" WHERE type=? ORDER BY title"))
			{
				ps.setInt(1, type);
				ResultSet rs = ps.executeQuery();
				while(rs.next())
				{
					result.add(getTypeFromRs(rs));
				}
			}
		}
		catch(SQLException e)
		{
			throw new BGException(e.getMessage(), e);
		}
		return result;
	}
	
	public void updateType(DocType type) throws BGException
	{
		try
		{
			String query = null;
			PreparedStatement ps = null;
			
			// A non-positive id means a new row. Parameter 9 is the type column on insert but the
			// id on update, so an existing row's type is never changed here.
			if(type.getId() <= 0)
			{
				query = "INSERT INTO "+tableName+" ( title, pos_list, comment, pattern, opt, setup, npid, xmlConsist, type) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
				ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
				ps.setInt(9, type.getType());
			}
			else
			{
				query = "UPDATE "+tableName+" SET title=?, pos_list=?, comment=?, pattern=?, opt=?, setup=?, npid=?, xmlConsist=? WHERE id=?";
				ps = con.prepareStatement(query);
				ps.setInt(9, type.getId());
			}

			ps.setString(1, type.getTitle());
			ps.setString(2, Utils.toString(type.getPositionList()));
			ps.setString(3, type.getComment());
			ps.setString(4, type.getPattern());
			
			// Bit 0 is createWhenLessOrEqZero, bit 1 subContractPositions, bit 2
			// createWhenStronglyLessZero and bit 3 NSubContractPositions. For example, the first
			// and last set give 1|8 = 9, and getTypeFromRs decodes them with the masks 1, 2, 4 and
			// 8.
			int options =
				  (type.isCreateWhenLessOrEqZero() ? 1 : 0)
				| ((type.isSubContractPositions() ? 1 : 0) << 1)
				| ((type.isCreateWhenStronglyLessZero() ? 1 : 0) << 2)
				| ((type.isNSubContractPositions() ? 1 : 0) << 3)
			;
			
			ps.setInt(5, options);
			
			ps.setString(6, type.getSetupString());
			ps.setInt(7, type.getNpid());
			
			// The order contract;modules;plugins is positional: getTypeFromRs reads element 0, 1
			// and 2 of the split back into the same three sets.
			ps.setString(8, Utils.toString(type.getXmlContractConsist())+";"+Utils.toString(type.getXmlModulesConsist())+";"+Utils.toString(type.getXmlPluginsConsist()));
			
			ps.executeUpdate();

			if(type.getId() <= 0)
			{
				// Only inserts get an id back, so the caller's bean holds the new row id after
				// saving.
				type.setId(ServerUtils.lastInsertId(ps));
			}
			
			ps.close();
		}
		catch(SQLException e)
		{
			throw new BGException(e.getMessage(), e);
		}
	}
	
	public void deleteType(int id) throws BGException
	{
		try(PreparedStatement ps = con.prepareStatement("DELETE FROM "+tableName+" WHERE id="+id))
		{
			ps.executeUpdate();
		}
		catch(SQLException e)
		{
			throw new BGException(e.getMessage(), e);
		}
	}

	public static DocType getTypeFromRs(ResultSet rs) throws SQLException
	{
		DocType result = new DocType();
		
		result.setId(rs.getInt("id"));
		result.setTitle(rs.getString("title"));
		result.setComment(rs.getString("comment"));
		result.setType(rs.getInt("type"));
		result.setPositionList(Utils.toIntegerSet(rs.getString("pos_list")));
		result.setPattern(rs.getString("pattern"));
		
		result.setSetupString(rs.getString("setup"));
		
		int options = rs.getInt("opt");
		result.setCreateWhenLessOrEqZero((options & 1) > 0);
		result.setSubContractPositions((options & 2) > 0);
		result.setCreateWhenStronglyLessZero((options & 4) > 0);
		result.setNSubContractPositions((options & 8) > 0);
		
		result.setNpid(rs.getInt("npid"));

		String xmlConsist = rs.getString("xmlConsist");
		// A null column leaves all three sets as the new DocType has them. String.split drops
		// trailing empty parts, so a stored "1,2;;" gives one element and only the contract set is
		// filled.
		if(xmlConsist != null)
		{
			String[] xmlConsistArray = xmlConsist.split(";");
			
			if(xmlConsistArray.length > 0)
				result.setXmlContractConsist(Utils.toIntegerSet(xmlConsistArray[0]));
			if(xmlConsistArray.length > 1)
				result.setXmlModulesConsist(Utils.toIntegerSet(xmlConsistArray[1]));
			if(xmlConsistArray.length > 2)
				result.setXmlPluginsConsist(Utils.toIntegerSet(xmlConsistArray[2]));
		}
		
		return result;
	}
}
