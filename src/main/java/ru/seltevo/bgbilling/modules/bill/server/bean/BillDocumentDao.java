package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.modules.bill.common.bean.BillDocument;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;

/**
 * Pages of the bills of a contract (table bill_data_&lt;mid&gt;), newest first.
 */
public class BillDocumentDao
{
	private Connection con;
	private int moduleId;

	public BillDocumentDao( Setup setup, ParameterMap moduleSetup, Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	public List<BillDocument> list( int contractId, Page page )
		throws BGException
	{
		try
		{
			return getBillDocumentList( con, moduleId, "bill_data_" + moduleId, contractId, page, rs -> toBillDocument( rs ) );
		}
		catch( BGRuntimeException e )
		{
			throw new BGException( e.getCause() );
		}
	}

	/**
	 * One page of the bills of contract cid in table, each row (with type.title of its document type)
	 * made by mapper; the total count goes to page. An SQL error is thrown as BGRuntimeException.
	 */
	public static <T> List<T> getBillDocumentList( Connection con, int moduleId, String table, int cid, Page page, Function<ResultSet, T> mapper )
	{
		String query = "SELECT SQL_CALC_FOUND_ROWS bill_data.id, bill_data.cid, bill_data.type, bill_data.account_id, bill_data.number,"
			+ " bill_data.number_in_month, bill_data.number_in_year, bill_data.format_number, bill_data.uid, bill_data.yy, bill_data.mm,"
			+ " bill_data.create_dt, bill_data.pay_dt, bill_data.status, bill_data.summ, bill_data.npid, bill_data.unload_status,"
			+ " bill_data.payment_id, bill_data.pay_uid, type.title FROM " + table + " AS bill_data"
			+ " LEFT JOIN bill_doc_type_" + moduleId + " AS type ON bill_data.type=type.id"
			+ " WHERE bill_data.cid=? ORDER BY bill_data.id DESC" + page.sqlLimit();
		return list( con, query, cid, page, mapper );
	}

	/** The rows of the query on contract cid made by mapper, the found rows going to page; an SQL error is thrown as BGRuntimeException. */
	static <T> List<T> list( Connection con, String query, int cid, Page page, Function<ResultSet, T> mapper )
	{
		List<T> result = new ArrayList<T>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				result.add( mapper.apply( rs ) );
			}
			page.setRecordCount( ServerUtils.foundRows( con ) );
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
		return result;
	}

	private static BillDocument toBillDocument( ResultSet rs )
	{
		try
		{
			BillDocument doc = new BillDocument();
			doc.setId( rs.getInt( "id" ) );
			doc.setContractId( rs.getInt( "cid" ) );
			doc.setTypeId( rs.getInt( "type" ) );
			doc.setTypeTitle( rs.getString( "type.title" ) );
			doc.setNumber( rs.getInt( "number" ) );
			doc.setFormatNumber( rs.getString( "format_number" ) );
			doc.setYy( rs.getInt( "yy" ) );
			doc.setMm( rs.getInt( "mm" ) );
			doc.setCreateDate( rs.getDate( "create_dt" ) );
			doc.setPayDate( rs.getDate( "pay_dt" ) );
			doc.setSumm( rs.getBigDecimal( "summ" ) );
			doc.setStatus( rs.getInt( "status" ) );
			doc.setAccountId( rs.getInt( "account_id" ) );
			doc.setUid( rs.getInt( "uid" ) );
			return doc;
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
	}
}
