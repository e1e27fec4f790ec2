/*
 * Lists a contract's invoices one page at a time. list picks the table for its module and the
 * mapper toInvoiceDocument, getInvoiceDocumentList builds the query, and BillDocumentDao.list runs
 * it, maps each row and stores the total on the page. SQL errors in the mapper or the run travel
 * as BGRuntimeException, which list turns back into a BGException.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.function.Function;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.modules.bill.common.bean.InvoiceDocument;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Page;

/**
 * Pages of the invoices of a contract (table bill_invoice_data_&lt;mid&gt;), newest first.
 */
public class InvoiceDocumentDao
{
	private Connection con;
	private int moduleId;

	public InvoiceDocumentDao( Setup setup, ParameterMap moduleSetup, Connection con, int moduleId )
	{
		this.con = con;
		this.moduleId = moduleId;
	}

	public List<InvoiceDocument> list( int contractId, boolean onlyReady, Page page )
		throws BGException
	{
		try
		{
			return getInvoiceDocumentList( con, moduleId, "bill_invoice_data_" + moduleId, contractId, onlyReady, page, rs -> toInvoiceDocument( rs ) );
		}
		catch( BGRuntimeException e )
		{
			// The SQLException held as the cause is passed on, not the runtime wrapper.
			throw new BGException( e.getCause() );
		}
	}

	/**
	 * One page of the invoices of contract cid in table (only those shown as ready when onlyReady),
	 * each row (with type.title of its document type) made by mapper; the total count goes to page.
	 * An SQL error is thrown as BGRuntimeException.
	 */
	public static <T> List<T> getInvoiceDocumentList( Connection con, int moduleId, String table, int cid, boolean onlyReady, Page page,
		Function<ResultSet, T> mapper )
		throws BGException
	{
		// SQL_CALC_FOUND_ROWS lets the total count ignore the page limit. Only cid is a bound
		// parameter; table and moduleId are joined into the text. The LEFT JOIN keeps invoices
		// whose type has no row, with a null title.
		String query = "SELECT SQL_CALC_FOUND_ROWS bill_data.id, bill_data.cid, bill_data.type, bill_data.number, bill_data.number_in_month,"
			+ " bill_data.number_in_year, bill_data.format_number, bill_data.uid, bill_data.yy, bill_data.mm, bill_data.create_dt,"
			+ " bill_data.unload_status, bill_data.summ, bill_data.show_ready, bill_data.npid, type.title FROM " + table + " AS bill_data"
			+ " LEFT JOIN bill_doc_type_" + moduleId + " AS type ON bill_data.type=type.id"
			+ " WHERE bill_data.cid=?" + (onlyReady ? " AND bill_data.show_ready=1" : "")
			+ " ORDER BY bill_data.id DESC" + page.sqlLimit();
		// onlyReady adds no placeholder, so the single parameter that BillDocumentDao.list binds
		// at index 1 stays cid.
		return BillDocumentDao.list( con, query, cid, page, mapper );
	}

	private static InvoiceDocument toInvoiceDocument( ResultSet rs )
	{
		try
		{
			InvoiceDocument doc = new InvoiceDocument();
			doc.setId( rs.getInt( "id" ) );
			doc.setContractId( rs.getInt( "cid" ) );
			doc.setTypeId( rs.getInt( "type" ) );
			// Read by the label type.title, the name under which the joined column is selected.
			doc.setTypeTitle( rs.getString( "type.title" ) );
			doc.setNumber( rs.getInt( "number" ) );
			doc.setFormatNumber( rs.getString( "format_number" ) );
			doc.setYy( rs.getInt( "yy" ) );
			doc.setMm( rs.getInt( "mm" ) );
			doc.setCreateDate( rs.getDate( "create_dt" ) );
			doc.setSumm( rs.getBigDecimal( "summ" ) );
			doc.setUid( rs.getInt( "uid" ) );
			doc.setUnloadStatus( rs.getInt( "unload_status" ) );
			// A show_ready of 1 reads as true, the same value the onlyReady filter keeps.
			doc.setShowReady( rs.getBoolean( "show_ready" ) );
			return doc;
		}
		catch( SQLException e )
		{
			throw new BGRuntimeException( e );
		}
	}
}
