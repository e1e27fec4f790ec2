/*
 * Exercises the document types linked to contracts of module instance 51. The types come from the
 * contract pattern, are listed as selected or available, and are added and removed one contract at
 * a time or for several contracts at once. The final check reads them back over SOAP. Each
 * assertion reads the contract's rows straight from the table, so every step depends on the state
 * left by the steps before it.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.modules.bill.common.service.DocTypeService;

/**
 * Job 5: document types of contracts, given by the contract pattern, one contract at a time and for many contracts.
 */
public class ContractDocTypesTest
	extends BillTestBase
{
	public ContractDocTypesTest()
	{
		super( 51 );
	}

	/**
	 * Gives the ids in ascending order, and the assertions list them that way; the ids are
	 * generated keys inserted in the order bill, offer, act.
	 */
	private List<Integer> docTypes( int cid )
		throws Exception
	{
		List<Integer> result = new ArrayList<>();
		for( String[] row : query( "SELECT doc_type FROM bill_contract_doc_type_" + mid + " WHERE cid=? ORDER BY doc_type", cid ) )
		{
			result.add( Integer.valueOf( row[0] ) );
		}
		return result;
	}

	@Test
	public void assignDocTypes()
		throws Exception
	{
		// The type column is 1 for bill kinds and 2 for invoice kinds, which the type=bill filters
		// below rely on.
		int bill = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Счёт', 1)" );
		int offer = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Счёт-оферта', 1)" );
		int act = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Акт', 2)" );
		int a = contract( "К-51", bill, act );
		// With no doc types given, the pattern is an empty enabled addDocuments element, so b
		// starts with none.
		int b = contract( "К-51-2" );

		// Only bill-kind types appear here: the first selected item is Счёт and the first
		// available item is Счёт-оферта, while Акт, an invoice type, is left out.
		Document list = exec( "DocTypeList", "type", "bill", "cid", "" + a );
		assertEquals( "Счёт", xpath( list, "/data/list_select/item/@title" ) );
		assertEquals( "Счёт-оферта", xpath( list, "/data/list_avaliable/item/@title" ) );

		// Both offer and act are added, but the bill-kind table shows one row because act is
		// filtered out by type=bill.
		exec( "ContractDocTypeAdd", "cid", "" + b, "selectedItems", offer + "," + act );
		Document table = exec( "ContractDocTypeTable", "cid", "" + b, "type", "bill" );
		assertEquals( "1", xpath( table, "count(//row)" ) );
		assertEquals( "Счёт-оферта", xpath( table, "//row/@title" ) );

		// With ifNotExist=1, a already holds bill and act and keeps exactly those two without
		// duplicates, while b gains bill.
		exec( "ContractGroupOperation", "type", "addDocTypes", "cids", a + "," + b, "bills", "" + bill, "invoices", "" + act, "ifNotExist", "1" );
		assertEquals( List.of( bill, act ), docTypes( a ) );
		assertEquals( List.of( bill, offer, act ), docTypes( b ) );

		exec( "ContractDocTypeDelete", "cid", "" + b, "selectedItems", "" + offer );
		exec( "ContractGroupOperation", "type", "delDocTypes", "cids", a + "," + b, "invoices", "" + act );
		assertEquals( List.of( bill ), docTypes( a ) );
		assertEquals( List.of( bill ), docTypes( b ) );
		assertEquals( "Счёт", soap( DocTypeService.class ).docTypeListForContract( b, 1 ).get( 0 ).getTitle() );
	}
}
