/*
 * Exercises the operator-side document actions on bills and invoices made by GenerateBills and
 * GenerateInvoices. The actions cover list filters and sort modes, paging, register export,
 * editing positions, numbers and XML, deletion, and paying or cancelling. Each test builds its own
 * contracts through documents, which makes one bill and one invoice per contract in January 2025.
 * The test calls actions through exec and checks the answered XML, the rows read back through
 * query, and the module settings changed through set. The shared type and account ids are made
 * once by types and then reused by every test of the class. The payment tests listen on
 * EventProcessor only while one action runs, and they filter the events by contract.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent;
import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;

/**
 * Jobs 9 (operator side), 11, 12, 13 and 14 on documents made by GenerateBills and GenerateInvoices: lists, editing,
 * deletion, payment and register export.
 */
public class DocumentRegisterTest
	extends BillTestBase
{
	/**
	 * These are static so that the rows made by types survive JUnit's new instance for each test;
	 * 0 means they have not been made yet.
	 */
	private static int billType, otherType, invoiceType, account;

	public DocumentRegisterTest()
	{
		super( 61 );
	}

	private void types()
		throws Exception
	{
		if( billType == 0 )
		{
			// Two bill types let the type filter tell the ordinary bill apart from the one later
			// moved to otherType.
			billType = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Счёт', 1)" );
			otherType = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES ('Счёт на аванс', 1)" );
			invoiceType = sql( "INSERT INTO bill_doc_type_" + mid + " (title, type, npid) VALUES ('Акт', 2, 2)" );
			// The account's number 40702810900000000001 reappears in the XSL register export
			// below.
			account = sql( "INSERT INTO bill_account_" + mid + " (title, bank_title, account, bik, corr_account, pid)"
						   + " VALUES ('Основной', 'Банк', '40702810900000000001', '044525225', '30101810400000000225', 3)" );
		}
	}

	/** Contracts title-1, title-2, … with a bill and an invoice of the given sum each for January 2025, made one contract at a time. */
	private int[] documents( String title, int... sums )
		throws Exception
	{
		// The shared types and account must exist before their ids go into the generation XML.
		types();
		int[] cids = new int[sums.length];
		for( int i = 0; i < sums.length; i++ )
		{
			cids[i] = contract( title + "-" + (i + 1), "" );
			// The single %d is later filled with billType or invoiceType, so one template serves
			// both generations with the same sum and position.
			String bills = "<bills><bill cid=\"" + cids[i] + "\" type=\"%d\" summ=\"" + sums[i] + "\" account_id=\"" + account
						   + "\"><pos name=\"Связь\" summ=\"" + sums[i] + "\" quantity=\"1\"/></bill></bills>";
			// m "0" is January, matching the document dates 15.01 and 31.01.
			assertEquals( "ok", status( exec( "GenerateBills", "y", "2025", "m", "0", "date", "15.01.2025", "bills", String.format( bills, billType ) ) ) );
			assertEquals( "ok", status( exec( "GenerateInvoices", "y", "2025", "m", "0", "date", "31.01.2025", "bills", String.format( bills, invoiceType ) ) ) );
		}
		return cids;
	}

	private int id( String table, int cid )
		throws Exception
	{
		// Takes the first row only, so it relies on each contract having a single document in that
		// table.
		return Integer.parseInt( query( "SELECT id FROM " + table + "_" + mid + " WHERE cid=?", cid ).get( 0 )[0] );
	}

	private String column( String column, String table, int id )
		throws Exception
	{
		return query( "SELECT " + column + " FROM " + table + "_" + mid + " WHERE id=?", id ).get( 0 )[0];
	}

	/** The stored XML of the document. */
	private Document stored( String table, int id )
		throws Exception
	{
		// The xml column is parsed as UTF-8 bytes so that Cyrillic attributes survive.
		return parse( column( "xml", table, id ).getBytes( StandardCharsets.UTF_8 ) );
	}

	private static String status( Document doc )
	{
		return doc.getDocumentElement().getAttribute( "status" );
	}

	private static Element first( Document doc, String tag )
	{
		return (Element)doc.getElementsByTagName( tag ).item( 0 );
	}

	/** The register text that PreemptBill or PreemptInvoice answered. */
	private static String file( Document doc )
	{
		// The register comes back as the file attribute of the first data element; it is empty
		// when the register is saved on the server instead.
		return ((Element)doc.getDocumentElement().getElementsByTagName( "data" ).item( 0 )).getAttribute( "file" );
	}

	/** The numbers after the last '-' of the contract titles of the listed rows, in order: "2,1,3". */
	private static String order( Document doc )
	{
		List<String> result = new ArrayList<>();
		NodeList rows = doc.getElementsByTagName( "row" );
		for( int i = 0; i < rows.getLength(); i++ )
		{
			String title = ((Element)rows.item( i )).getAttribute( "contract" );
			// For "Фильтр-12" this gives "12"; a title without '-' is kept whole, since
			// lastIndexOf answers -1 and the substring starts at 0.
			result.add( title.substring( title.lastIndexOf( '-' ) + 1 ) );
		}
		return String.join( ",", result );
	}

	private void set( String key, String value )
	{
		// Changes the module setup for mid; passing null is how registerExport switches a key back
		// off.
		setup.getModuleSetup( mid ).set( key, value );
	}

	@Test
	public void lists()
		throws Exception
	{
		int[] cids = documents( "Список", 100, 250 );
		Document bills = exec( "Bill", "contract", "Список" );
		// Without a sort mode the rows come in contract order, and the table's summ is the total
		// of both bills: 100 + 250 = 350.00.
		assertEquals( "1,2", order( bills ) );
		assertEquals( "350.00", first( bills, "table" ).getAttribute( "summ" ) );
		Element row = first( bills, "row" );
		assertEquals( "Список-1 [ Список-1 Ltd ]", row.getAttribute( "contract_and_comment" ) );
		assertEquals( "Счёт", row.getAttribute( "type_title" ) );
		// A freshly generated bill is listed as unpaid and as created by admin.
		assertEquals( "не оплачен", row.getAttribute( "status" ) );
		assertEquals( "admin", row.getAttribute( "createdby" ) );

		Document invoices = exec( "Invoice", "y", "2025", "m", "0", "contract", "Список" );
		assertEquals( "1,2", order( invoices ) );
		assertEquals( "true", first( invoices, "row" ).getAttribute( "show_ready" ) );
		// The invoice list without y and m still finds both January invoices.
		assertEquals( "1,2", order( exec( "Invoice", "contract", "Список" ) ) );

		row = first( exec( "ContractBill", "cid", "" + cids[1] ), "row" );
		assertEquals( "" + id( "bill_data", cids[1] ), row.getAttribute( "id" ) );
		assertEquals( "2025.01", row.getAttribute( "month" ) );
		assertEquals( "250.00", row.getAttribute( "summ" ) );
		row = first( exec( "ContractInvoice", "cid", "" + cids[1] ), "row" );
		assertEquals( "" + id( "bill_invoice_data", cids[1] ), row.getAttribute( "id" ) );
		assertEquals( "Акт", row.getAttribute( "type_title" ) );

		// INSERT IGNORE keeps a rerun from failing when group 61 already exists.
		sql( "INSERT IGNORE INTO contract_group (id, title) VALUES (61, 'Группа 61')" );
		assertTrue( items( exec( "ListGroups" ) ).contains( "Группа 61" ) );
		set( "package.param.id", "620" );
		sql( "INSERT INTO contract_parameter_type_7_values (pid, title) VALUES (620, 'Пакет Б'), (620, 'Пакет А')" );
		// The package list is sorted by title: rows inserted as Б, А come back as А, Б.
		assertEquals( List.of( "Пакет А", "Пакет Б" ), items( exec( "PackageList" ) ) );
	}

	@Test
	public void filtersAndSortModes()
		throws Exception
	{
		// Contracts 1, 2 and 3 get bills of 100, 250 and 40.
		int[] c = documents( "Фильтр", 100, 250, 40 );
		set( "address.sort.param.id", "611" );
		set( "name.sort.param.id", "612,613" );
		set( "package.param.id", "610" );
		set( "pattern.sort", "bill_data.summ DESC" );
		// 3 is a sub-contract of 1 without an address, a name or a package of its own: those of 1 count for it
		sql( "UPDATE contract SET scid=? WHERE id=?", c[0], c[2] );
		// The group field is a bit mask, so contract 2 is in groups 61 and 62 and contract 1 only
		// in 61; this is what separates the or and and group modes.
		sql( "UPDATE contract SET gr=?, fc=1 WHERE id=?", (1L << 61) | (1L << 62), c[1] );
		sql( "UPDATE contract SET gr=? WHERE id=?", 1L << 61, c[0] );
		int street = sql( "INSERT INTO address_street (title, cityid) VALUES ('Ясная', 0)" );
		int house1 = sql( "INSERT INTO address_house (streetid, house, box_index) VALUES (?, 3, '600001')", street );
		// Both houses are number 3 on the same street but have different postal indices, 600001
		// and 600009.
		int house2 = sql( "INSERT INTO address_house (streetid, house, box_index) VALUES (?, 3, '600009')", street );
		sql( "INSERT INTO contract_parameter_type_2 (cid, pid, hid, flat, address) VALUES (?, 611, ?, '10', 'Ясная 3-10'), (?, 611, ?, '9', 'Ясная 3-9')",
			 c[0], house1, c[1], house2 );
		// Contract 2 has two name parameters (612 and 613), and contract 1 has only 612.
		sql( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 612, 'Яковлев'), (?, 612, 'Абрамов'), (?, 613, 'Борисов')", c[0], c[1], c[1] );
		int pack1 = sql( "INSERT INTO contract_parameter_type_7_values (pid, title) VALUES (610, 'Пакет 1')" );
		int pack2 = sql( "INSERT INTO contract_parameter_type_7_values (pid, title) VALUES (610, 'Пакет 2')" );
		sql( "INSERT INTO contract_parameter_type_7 (cid, pid, val) VALUES (?, 610, ?), (?, 610, ?)", c[0], pack1, c[1], pack2 );
		// Only contract 3's bill is moved to the second bill type, which the type filter case
		// picks out.
		sql( "UPDATE bill_data_" + mid + " SET type=? WHERE cid=?", otherType, c[2] );
		// pay 0 marks contract 2's bill paid dated 10.02.2025 without a payment, which the
		// payed_type and from cases rely on.
		assertEquals( "ok", status( exec( "SetPayed", "id", "" + id( "bill_data", c[1] ), "pay", "0", "date", "10.02.2025" ) ) );

		String[][] cases = { { "1,2,3", "sort_mode", "0" }, { "2,1,3", "sort_mode", "1" }, { "1,3,2", "sort_mode", "2" },
			{ "2,1,3", "sort_mode", "8", "secondary_sort_mode", "5" }, { "1,3,2", "sort_mode", "9" }, { "2,1,3", "sort_mode", "10" },
			{ "3,2,1", "sort_mode", "6" }, { "1,2", "gr", "61,62" }, { "2", "gr", "61,62", "gr_mode", "and" }, { "1,3", "package", "" + pack1 },
			{ "2", "package", "" + pack2 }, { "3", "type", "" + otherType }, { "2", "payed_type", "2" }, { "1,3", "payed_type", "1" },
			{ "2", "from", "01.02.2025" }, { "", "from", "01.02.2025", "date_type", "1" } };
		for( String[] test : cases )
		{
			// The contract filter is put in front of each case's key/value pairs: {"2",
			// "payed_type", "2"} becomes contract, Фильтр, payed_type, 2.
			String[] params = new String[test.length + 1];
			params[0] = "contract";
			params[1] = "Фильтр";
			System.arraycopy( test, 1, params, 2, test.length - 1 );
			// On failure, the message shows the parameters of the case that broke.
			assertEquals( test[0], order( exec( "Bill", params ) ), String.join( " ", params ) );
		}
		Document page = exec( "Bill", "contract", "Фильтр", "pageIndex", "2", "pageSize", "2" );
		// Page 2 of size 2 holds only the third row, while recordCount still counts all three
		// matches.
		assertEquals( "3", order( page ) );
		assertEquals( "3", first( page, "table" ).getAttribute( "recordCount" ) );
		Element row = first( exec( "Bill", "contract", "Фильтр-3", "forRegister", "1" ), "row" );
		// The register row of contract 3 shows contract 1's address, because contract 3 has none
		// of its own.
		assertEquals( "Ясная 3-10", row.getAttribute( "address" ) );
		assertEquals( "Фильтр-3 Ltd", row.getAttribute( "recipient" ) );
		NodeList kept = first( exec( "Bill", "contract", "Фильтр-3", "get_xml", "1", "xml_mode", "short" ), "bill" ).getChildNodes();
		// In short mode, the bill element keeps only its pos child.
		assertEquals( 1, kept.getLength() );
		assertEquals( "pos", kept.item( 0 ).getNodeName() );

		assertEquals( "1,3", order( exec( "Invoice", "y", "2025", "m", "0", "contract", "Фильтр", "package", "" + pack1 ) ) );
		// from 01.02.2025 finds no invoice, since all of them are dated January and none is paid.
		assertEquals( "", order( exec( "Invoice", "y", "2025", "m", "0", "contract", "Фильтр", "from", "01.02.2025" ) ) );
	}

	@Test
	public void registerExport()
		throws Exception
	{
		int[] c = documents( "Реестр", 100, 250 );
		String n1 = column( "format_number", "bill_data", id( "bill_data", c[0] ) );
		String n2 = column( "format_number", "bill_data", id( "bill_data", c[1] ) );
		set( "preempt.bill.reestr.over.xsl", null );
		// With the XSL key unset, the register is a built-in quoted, semicolon-separated line per
		// bill, with empty third and trailing fields.
		assertEquals( "\"Реестр-1\";\"Реестр-1 Ltd\";\"\";\"Счёт\";\"" + n1 + "\";\"15.01.2025\";\"100.00\";;;\n"
					  + "\"Реестр-2\";\"Реестр-2 Ltd\";\"\";\"Счёт\";\"" + n2 + "\";\"15.01.2025\";\"250.00\";;;\n",
			file( exec( "PreemptBill", "contract", "Реестр", "forRegister", "1" ) ) );

		set( "preempt.bill.reestr.over.xsl", "true" );
		// With the key set to true, the layout changes to unquoted fields with the bank account
		// number and no type title; countOfBill is passed instead of forRegister.
		assertEquals( "Реестр-1;Реестр-1 Ltd;" + n1 + ";15.01.2025;100.00;40702810900000000001\n"
					  + "Реестр-2;Реестр-2 Ltd;" + n2 + ";15.01.2025;250.00;40702810900000000001\n",
			file( exec( "PreemptBill", "contract", "Реестр", "countOfBill", "2" ) ) );
		set( "preempt.invoice.reestr.over.xsl", "true" );
		String i2 = column( "format_number", "bill_invoice_data", id( "bill_invoice_data", c[1] ) );
		// Only the last line is compared, so the check does not depend on the first invoice's
		// line.
		assertTrue( file( exec( "PreemptInvoice", "y", "2025", "m", "0", "contract", "Реестр", "countOfBill", "2" ) )
			.endsWith( "\nРеестр-2;Реестр-2 Ltd;" + i2 + ";31.01.2025;250.00\n" ) );

		Path file = Paths.get( "target", "register-" + mid + ".csv" ).toAbsolutePath();
		set( "preempt.invoice.reestr.over.xsl", null );
		set( "preempt.invoice.reestr.to.server.path", file.toString() );
		// With saveOnServer and a server path set, the register is written to that file and the
		// answered file attribute stays empty.
		Document saved = exec( "PreemptInvoice", "y", "2025", "m", "0", "contract", "Реестр-2", "saveOnServer", "1" );
		assertEquals( "", file( saved ) );
		// The invoice line has an empty second field where the bill lines carry the recipient, and
		// it uses the invoice type title Акт.
		assertEquals( "\"Реестр-2\";\"\";\"\";\"Акт\";\"" + i2 + "\";\"31.01.2025\";\"250.00\";;;\n",
			new String( Files.readAllBytes( file ), StandardCharsets.UTF_8 ) );
	}

	@Test
	public void editing()
		throws Exception
	{
		int cid = documents( "Правка", 100 )[0];
		int bill = id( "bill_data", cid ), invoice = id( "bill_invoice_data", cid );
		assertEquals( "ok", status( exec( "BillUpdatePositions", "id", "" + bill, "positions", "<positions><pos name=\"Монтаж\" summ=\"75\" quantity=\"1\"/></positions>" ) ) );
		// Replacing the positions recomputes the sum both in the summ column and in the stored
		// XML's total_sum.
		assertEquals( "75.00", column( "summ", "bill_data", bill ) );
		Element stored = first( stored( "bill_data", bill ), "bill" );
		assertEquals( "75.00", stored.getAttribute( "total_sum" ) );
		assertEquals( "Монтаж", ((Element)stored.getElementsByTagName( "pos" ).item( 0 )).getAttribute( "name" ) );

		assertEquals( "ok", status( exec( "InvoiceUpdatePositions", "id", "" + invoice, "correction", "1", "payDoc", "77:01.02.2025",
			"identifierGovermentContract", "Г-1", "positions", "<positions><pos name=\"Связь\" summ=\"90\" quantity=\"1\"/></positions>" ) ) );
		stored = first( stored( "bill_invoice_data", invoice ), "bill" );
		assertEquals( "1", stored.getAttribute( "correction" ) );
		assertEquals( "77", stored.getAttribute( "paymentDocument" ) );
		assertEquals( "01.02.2025", stored.getAttribute( "paymentDocumentFromDate" ) );
		assertEquals( "Г-1", stored.getAttribute( "identifierGovermentContract" ) );
		assertEquals( "90.00", column( "summ", "bill_invoice_data", invoice ) );

		// BillUpdateXml stores the given XML exactly as sent.
		assertEquals( "ok", status( exec( "BillUpdateXml", "codes", "" + bill, "type", "bill", "xml", "<data><bill total_sum=\"1\"/></data>" ) ) );
		assertEquals( "<data><bill total_sum=\"1\"/></data>", column( "xml", "bill_data", bill ) );
		// documentType 2 addresses invoices, so this moves the invoice to the type with id
		// otherType.
		assertEquals( "ok", status( exec( "ContractDocumentDocTypeUpdate", "documentIds", "" + invoice, "documentType", "2", "documentTypeId", "" + otherType ) ) );
		assertEquals( "" + otherType, column( "type", "bill_invoice_data", invoice ) );
		assertEquals( "ok", status( exec( "SetShowReady", "ids", "" + invoice, "ready", "0" ) ) );
		assertEquals( "0", column( "show_ready", "bill_invoice_data", invoice ) );
	}

	@Test
	public void duplicateNumberWarning()
		throws Exception
	{
		int[] c = documents( "Номер", 100, 200 );
		int bill1 = id( "bill_data", c[0] ), bill2 = id( "bill_data", c[1] );
		String number1 = column( "number", "bill_data", bill1 );
		// bill2 asks for bill1's number in the same month and year.
		Document taken = exec( "BillUpdatePositions", "id", "" + bill2, "mode", "updateNumber", "number", number1, "number_in_year", "900",
			"number_in_month", "900", "date", "20.01.2025", "mm", "0", "yy", "2025" );
		assertEquals( "Номер был уже занят счетом " + column( "format_number", "bill_data", bill1 ), taken.getDocumentElement().getAttribute( "message" ) );
		// The warning names the bill that holds the number, yet the number is still written to
		// bill2.
		assertEquals( number1, column( "number", "bill_data", bill2 ) );

		Document free = exec( "BillUpdatePositions", "id", "" + bill2, "mode", "updateNumber", "number", "901", "number_in_year", "901",
			"number_in_month", "901", "date", "21.01.2025", "mm", "0", "yy", "2025" );
		assertFalse( free.getDocumentElement().hasAttribute( "message" ) );
		// With a free number there is no message, and the number, the creation date and the stored
		// XML's bill_number and date all follow the request.
		assertEquals( "901", column( "format_number", "bill_data", bill2 ) );
		assertEquals( "2025-01-21", column( "create_dt", "bill_data", bill2 ) );
		Element stored = first( stored( "bill_data", bill2 ), "bill" );
		assertEquals( "901", stored.getAttribute( "bill_number" ) );
		assertEquals( "21.01.2025", stored.getAttribute( "date" ) );

		Document sameMonth = exec( "BillUpdatePositions", "id", "" + bill1, "mode", "updateNumber", "number", "902", "number_in_year", "902",
			"number_in_month", "901", "date", "21.01.2025", "mm", "0", "yy", "2025" );
		// number 902 is free, but number_in_month 901 now belongs to bill2 in January 2025, so the
		// clash is reported against 901.
		assertEquals( "Номер был уже занят счетом 901", sameMonth.getDocumentElement().getAttribute( "message" ) );
		// A zero number and a missing date are both refused, each with its own message.
		assertEquals( "Номера должны быть больше нуля.", exec( "BillUpdatePositions", "id", "" + bill1, "mode", "updateNumber", "number", "0",
			"number_in_year", "1", "number_in_month", "1", "date", "21.01.2025" ).getDocumentElement().getAttribute( "message" ) );
		assertEquals( "Укажите дату выписки.", exec( "BillUpdatePositions", "id", "" + bill1, "mode", "updateNumber", "number", "903",
			"number_in_year", "903", "number_in_month", "903" ).getDocumentElement().getAttribute( "message" ) );
	}

	@Test
	public void totalsAfterPositionEdit()
		throws Exception
	{
		types();
		int cid = contract( "Итог-главный", "" ), sub = contract( "Итог-дочерний", "" );
		String bills = "<bills><bill cid=\"" + cid + "\" type=\"" + billType + "\" summ=\"60\" account_id=\"" + account + "\"><pos name=\"Связь\" summ=\"40\" quantity=\"1\"/>"
					   + "<sub_bill cid=\"" + sub + "\" type=\"" + billType + "\" summ=\"20\"><pos name=\"Связь\" summ=\"20\" quantity=\"1\"/></sub_bill></bill></bills>";
		exec( "GenerateBills", "y", "2025", "m", "0", "date", "15.01.2025", "bills", bills );
		int bill = id( "bill_data", cid );
		// The new total is 100 + 30 (sub-bill) = 130: the 20 of Платежи has insum 0 and is not
		// counted.
		String positions = "<positions><pos name=\"Связь\" summ=\"100\" quantity=\"1\"/><pos name=\"Платежи\" summ=\"20\" insum=\"0\" quantity=\"1\"/>"
						   + "<sub_bill cid=\"" + sub + "\"><pos name=\"Связь\" summ=\"30\" quantity=\"1\"/></sub_bill></positions>";
		assertEquals( "ok", status( exec( "BillUpdatePositions", "id", "" + bill, "positions", positions ) ) );
		assertEquals( "130.00", column( "summ", "bill_data", bill ) );
		Element stored = first( stored( "bill_data", bill ), "bill" );
		assertEquals( "130.00", stored.getAttribute( "total_sum" ) );
		// The sub-bill's position keeps the summ exactly as it was sent, "30", unformatted.
		assertEquals( "30", ((Element)stored.getElementsByTagName( "sub_bill" ).item( 0 ).getFirstChild()).getAttribute( "summ" ) );

		Document zero = exec( "BillUpdatePositions", "id", "" + bill, "positions", "<positions><pos name=\"Связь\" summ=\"20\" insum=\"0\" quantity=\"1\"/></positions>" );
		assertEquals( "Сумма позиций должна быть больше нуля!", zero.getDocumentElement().getAttribute( "message" ) );
		// A position list whose only position has insum 0 totals zero and is refused, so the
		// earlier 130.00 stays.
		assertEquals( "130.00", column( "summ", "bill_data", bill ) );
	}

	@Test
	public void deleting()
		throws Exception
	{
		int[] c = documents( "Удаление", 10, 20, 30 );
		// DeleteBill takes ids separated by ';', here with a trailing ';'.
		exec( "DeleteBill", "ids", id( "bill_data", c[0] ) + ";" + id( "bill_data", c[1] ) + ";" );
		exec( "DeleteInvoice", "id", "" + id( "bill_invoice_data", c[2] ) );
		assertEquals( "3", order( exec( "Bill", "contract", "Удаление" ) ) );
		// The invoices of contracts 1 and 2 are untouched by the bill deletions.
		assertEquals( "1,2", order( exec( "Invoice", "y", "2025", "m", "0", "contract", "Удаление" ) ) );
	}

	/** The events published while the action runs. */
	private List<Event> events( String action, String... params )
		throws Exception
	{
		// A concurrent list lets the listener add events from whichever thread publishes them
		// while this thread reads the list.
		List<Event> events = new CopyOnWriteArrayList<>();
		Consumer<Event> listener = events::add;
		EventProcessor.getInstance().addListener( listener );
		try
		{
			assertEquals( "ok", status( exec( action, params ) ) );
		}
		finally
		{
			// The listener is removed even when the action fails, so it cannot collect events of
			// later calls.
			EventProcessor.getInstance().removeListener( listener );
		}
		return events;
	}

	/** The events of contract cid, by class name, with the change of a balance change: "PaymentEvent,ContractBalanceChangedEvent 100.00". */
	private static String names( List<Event> events, int cid )
	{
		List<String> names = new ArrayList<>();
		for( Event e : events )
		{
			// Only events of the given contract are kept, which shuts out events of other
			// contracts published during the same action.
			if( e.getContractId() == cid )
			{
				names.add( e.getClass().getSimpleName() + (e instanceof ContractBalanceChangedEvent ? " " + ((ContractBalanceChangedEvent)e).getDelta() : "") );
			}
		}
		return String.join( ",", names );
	}

	@Test
	public void payment()
		throws Exception
	{
		int cid = documents( "Оплата", 100 )[0];
		int bill = id( "bill_data", cid );
		// Paying the bill publishes a payment and a balance change by the bill's full sum.
		assertEquals( "PaymentEvent,ContractBalanceChangedEvent 100.00", names( events( "SetPayed", "ids", "" + bill, "date", "10.02.2025" ), cid ) );
		assertEquals( List.of( column( "payment_id", "bill_data", bill ), "2025-02-10", "100.00", "3", "1",
				"Оплата счета " + column( "format_number", "bill_data", bill ) + " от даты: 15.01.2025" ),
			List.of( query( "SELECT id, dt, summa, pt, uid, comment FROM contract_payment WHERE cid=?", cid ).get( 0 ) ) );
		// The balance change lands in February 2025, the month of the payment date, not in the
		// bill's January.
		assertEquals( "100.00", query( "SELECT summa2 FROM contract_balance WHERE cid=? AND yy=2025 AND mm=2", cid ).get( 0 )[0] );
		Element row = first( exec( "Bill", "contract", "Оплата" ), "row" );
		assertEquals( "оплачен", row.getAttribute( "status" ) );
		assertEquals( "10.02.2025", row.getAttribute( "pay_dt" ) );
		assertEquals( "admin", row.getAttribute( "payedby" ) );

		// a comment longer than the payment's column fails the payment: the bill stays unpaid and the operator is told
		int other = id( "bill_data", documents( "Оплата-длинная", 100 )[0] );
		// summComment is "sum;comment", and here the comment is the phrase repeated 20 times.
		assertEquals( "error", status( exec( "SetPayed", "ids", "" + other, "date", "10.02.2025", "summComment", "100;" + "Оплата по договору ".repeat( 20 ) ) ) );
		assertEquals( "0", column( "status", "bill_data", other ) );
	}

	@Test
	public void payingTwiceAndCancelling()
		throws Exception
	{
		int[] c = documents( "Отмена", 100, 200 );
		int bill1 = id( "bill_data", c[0] ), bill2 = id( "bill_data", c[1] );
		// One call with comma-separated ids pays both bills, and summComment 80;касса overrides
		// their own sums of 100 and 200.
		exec( "SetPayed", "ids", bill1 + "," + bill2, "date", "10.02.2025", "summComment", "80;касса" );
		// Paying an already paid bill again publishes nothing and adds no payment.
		assertEquals( "", names( events( "SetPayed", "id", "" + bill1, "date", "11.02.2025" ), c[0] ) );
		assertEquals( List.of( "80.00 касса" ), payments( c[0] ) );
		assertEquals( List.of( "80.00 касса" ), payments( c[1] ) );

		// value 0 cancels the payment: it is deleted and the balance goes back down by the 80.00
		// paid.
		assertEquals( "PaymentDeletedEvent,ContractBalanceChangedEvent -80.00", names( events( "SetPayed", "ids", "" + bill1, "value", "0" ), c[0] ) );
		assertEquals( List.of(), payments( c[0] ) );
		assertEquals( "0.00", query( "SELECT summa2 FROM contract_balance WHERE cid=? AND yy=2025 AND mm=2", c[0] ).get( 0 )[0] );
		// Cancelling resets the status, the payment id, the pay date and the pay user on the bill
		// row.
		assertEquals( "0 0 null 0", String.join( " ", query( "SELECT status, payment_id, pay_dt, pay_uid FROM bill_data_" + mid + " WHERE id=?", bill1 ).get( 0 ) ) );
		// Cancelling an unpaid bill publishes nothing.
		assertEquals( "", names( events( "SetPayed", "ids", "" + bill1, "value", "0" ), c[0] ) );

		// pay 0 marks the bill paid without creating a payment, so the cancellation after it has
		// nothing to delete and publishes no event.
		exec( "SetPayed", "ids", "" + bill1, "pay", "0" );
		assertEquals( "1", column( "status", "bill_data", bill1 ) );
		assertEquals( List.of(), payments( c[0] ) );
		assertEquals( "", names( events( "SetPayed", "ids", "" + bill1, "value", "0" ), c[0] ) );
		assertEquals( "0", column( "status", "bill_data", bill1 ) );
		// bill2 keeps its paid status throughout, because only bill1's id is passed.
		assertEquals( "1", column( "status", "bill_data", bill2 ) );
	}

	private static List<String> payments( int cid )
		throws Exception
	{
		List<String> result = new ArrayList<>();
		// Each payment is read as "summa comment", for example "80.00 касса".
		query( "SELECT summa, comment FROM contract_payment WHERE cid=?", cid ).forEach( r -> result.add( r[0] + " " + r[1] ) );
		return result;
	}

	private static List<String> items( Document doc )
	{
		List<String> result = new ArrayList<>();
		NodeList items = doc.getElementsByTagName( "item" );
		for( int i = 0; i < items.getLength(); i++ )
		{
			// The title attributes of item elements are collected in document order, so callers
			// can check sorting.
			result.add( ((Element)items.item( i )).getAttribute( "title" ) );
		}
		return result;
	}
}
