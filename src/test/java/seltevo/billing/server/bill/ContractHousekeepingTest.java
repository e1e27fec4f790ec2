/*
 * Checks that the kernel's contract actions, driven through /executer with module=contract, reach
 * the bill tables of instance 18. Contract creation applies the pattern's doc types only when the
 * pattern is enabled. Wrapping copies a contract's doc types to another contract. Export includes
 * the bill rows, either all of them or only current ones. Deleting a contract clears its rows in
 * all four tables and leaves the wrap target's copies in place.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * Job 18: the kernel's contract create, wrap, export and delete reach Module on this instance's tables.
 */
public class ContractHousekeepingTest
	extends BillTestBase
{
	public ContractHousekeepingTest()
	{
		super( 18 );
	}

	/**
	 * Appends the instance suffix to the base table name, so callers pass names such as bill_data.
	 */
	private int count( String table, int cid )
		throws Exception
	{
		return Integer.parseInt( query( "SELECT COUNT(*) FROM " + table + "_" + mid + " WHERE cid=?", cid ).get( 0 )[0] );
	}

	@Test
	public void createWrapExportDelete()
		throws Exception
	{
		int bill = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Счёт', 1)" );
		int invoice = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Акт', 2)" );
		int cid = contract( "К-18", "<addDocuments enable=\"1\"><addDocumentType docTypes=\"" + bill + "," + invoice + "\"/></addDocuments>" );
		// With enable="0" the pattern is ignored, so this contract starts with no doc types even
		// though the pattern names bill.
		int other = contract( "К-18-2", "<addDocuments enable=\"0\"><addDocumentType docTypes=\"" + bill + "\"/></addDocuments>" );
		assertEquals( 2, count( "bill_contract_doc_type", cid ) );
		assertEquals( 0, count( "bill_contract_doc_type", other ) );

		get( "executer?module=contract&action=ContractWrap&cid=" + cid + "&to=" + other );
		// After ContractWrap from cid to other, other holds both of cid's types.
		assertEquals( 2, count( "bill_contract_doc_type", other ) );

		sql( "INSERT INTO bill_data_" + mid + " (cid, yy, mm, summ) VALUES (?, 2026, 0, 10)", cid );
		sql( "INSERT INTO bill_invoice_data_" + mid + " (cid, yy, mm, summ) VALUES (?, 2026, 0, 10)", cid );
		sql( "INSERT INTO bill_attribute_" + mid + " (cid, name, value) VALUES (?, 'inn', '7700000000')", cid );
		// The full export writes one element per row, named after the table with its instance
		// suffix, and carries column values as attributes such as value.
		Document all = parse( get( "executer?module=contract&action=ContractExport&cid=" + cid ).body() );
		assertEquals( 1, all.getElementsByTagName( "bill_data_" + mid ).getLength() );
		assertEquals( 1, all.getElementsByTagName( "bill_invoice_data_" + mid ).getLength() );
		assertEquals( "7700000000", ((org.w3c.dom.Element)all.getElementsByTagName( "bill_attribute_" + mid ).item( 0 )).getAttribute( "value" ) );
		assertEquals( 2, all.getElementsByTagName( "bill_contract_doc_type_" + mid ).getLength() );
		// With onlyCurrent=1 the bill row inserted above is expected to be left out while the
		// attribute row stays.
		Document current = parse( get( "executer?module=contract&action=ContractExport&onlyCurrent=1&cid=" + cid ).body() );
		assertEquals( 0, current.getElementsByTagName( "bill_data_" + mid ).getLength() );
		assertEquals( 1, current.getElementsByTagName( "bill_attribute_" + mid ).getLength() );

		get( "executer?module=contract&action=ContractDelete&cid=" + cid );
		for( String table : new String[] { "bill_data", "bill_invoice_data", "bill_attribute", "bill_contract_doc_type" } )
		{
			// The table name is the failure message, so a failing assertion shows which table kept
			// rows.
			assertEquals( 0, count( table, cid ), table );
		}
		// The rows copied by the wrap belong to other and survive the deletion of cid.
		assertEquals( 2, count( "bill_contract_doc_type", other ) );
	}
}
