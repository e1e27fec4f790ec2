/*
 * Drives the customer side of the bill module for instance 91 in two ways. One is the cabinet on
 * /webexecuter, reached after a login whose session cookie the base client keeps. The other is
 * BillService over SOAP, addressed to this instance by its mid. Each test creates its own
 * contracts, so tests share only the doc types and the bank account inserted by the constructor.
 * Bills are mostly inserted directly into bill_data; cabinet and SOAP results are then checked
 * against that table.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.BillDocument;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPosition;
import ru.seltevo.bgbilling.modules.bill.common.service.BillService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * Job 8 and the customer's side of jobs 9, 10 and 12: the cabinet on /webexecuter (JSP views) and BillService over SOAP.
 * Doc type 1 is the bill type that allowed.web.bill.types of bill_1.setup offers, 2 a bill type it does not offer, 3 an invoice type.
 */
public class CustomerCabinetTest
	extends BillTestBase
{
	public CustomerCabinetTest()
		throws Exception
	{
		// JUnit builds a new instance for each test method, so these fixed-id inserts run again;
		// INSERT IGNORE keeps the repeats from failing on duplicate ids.
		super( 91 );
		sql( "INSERT IGNORE INTO bill_doc_type_" + mid + " (id, title, pos_list, pattern, type) VALUES (1, 'Счёт', '1,2', 'bill_pdf.xsl', 1),"
			+ " (2, 'Счёт опт', '1,2', 'bill_pdf.xsl', 1), (3, 'Акт', '1,2', 'invoice_pdf.xsl', 2)" );
		sql( "INSERT IGNORE INTO bill_account_" + mid + " (id, title, bank_title, account) VALUES (1, 'Основной', 'Банк', '40702810000000000001')" );
	}

	/** A new contract with doc types 1, 2 and 3, signed in on this test's browser. */
	private int signIn( String title )
		throws Exception
	{
		// The 302 reply to login sets the session cookie in this instance's client, so later web
		// calls act as this contract.
		int cid = contract( title, "<addDocuments enable=\"1\"><addDocumentType docTypes=\"1,2,3\"/></addDocuments>" );
		assertEquals( 302, get( "login?cid=" + cid + "&mid=" + mid ).statusCode() );
		return cid;
	}

	private HttpResponse<byte[]> web( String action, String... params )
		throws Exception
	{
		return get( "webexecuter?module=bill&mid=" + mid + "&action=" + action, params );
	}

	private static String text( HttpResponse<byte[]> response )
	{
		return new String( response.body(), StandardCharsets.UTF_8 );
	}

	/**
	 * Inserts a bill of type 1 for year 2026, month 0, with sum 10. The tests treat uid -1 as
	 * customer-made, uid 1 as operator-made and status 1 as paid.
	 */
	private int bill( int cid, int uid, int status, String number )
		throws Exception
	{
		return sql( "INSERT INTO bill_data_" + mid + " (cid, type, uid, status, format_number, yy, mm, summ) VALUES (?, 1, ?, ?, ?, 2026, 0, 10)", cid, uid, status, number );
	}

	private static DocumentPosition position( int id, String name, String amount )
	{
		DocumentPosition pos = new DocumentPosition();
		pos.setPositionId( id );
		pos.setName( name );
		pos.setAmount( new BigDecimal( amount ) );
		return pos;
	}

	@Test
	public void createBillInCabinet()
		throws Exception
	{
		int cid = signIn( "К-91-1" );
		String list = text( web( "Bill" ) );
		// Only type 1 is offered: type 2 is left out by the setup and type 3 is an invoice type;
		// "Акт<" looks for its option text.
		assertTrue( list.contains( "<option value=\"1\">Счёт</option>" ) && !list.contains( "Счёт опт" ) && !list.contains( "Акт<" ), list );
		assertTrue( list.contains( "Основной (Банк, 40702810000000000001)" ), list );

		String form = text( web( "AddBill", "type", "1", "account", "1" ) );
		// The form for type 1 pre-fills position 2 with 300.00, the same amount the SOAP template
		// gives, and leaves a name field for position 1.
		assertTrue( form.contains( "name=\"summ_2\" value=\"300.00\"" ) && form.contains( "name=\"name_1\"" ), form );

		// Position 1 is sent with a zero amount, so the stored sum is position 2 alone: 250.5
		// becomes 250.50.
		HttpResponse<byte[]> created = web( "AddBill", "type", "1", "account", "1", "create", "Создать", "name_1", "Связь", "summ_1", "0",
			"name_2", "Абонентская плата", "summ_2", "250.5", "unit_2", "мес." );
		assertTrue( created.headers().firstValue( "Location" ).orElse( "" ).startsWith( "webexecuter?module=bill&action=Bill&mid=" + mid ) );
		// The stored mm is the current month counted from zero, for example 3 in April; the
		// compared columns skip the id and run from type to summ.
		LocalDate now = LocalDate.now();
		List<String[]> rows = query( "SELECT id, type, account_id, uid, yy, mm, summ FROM bill_data_" + mid + " WHERE cid=?", cid );
		assertEquals( 1, rows.size() );
		assertEquals( List.of( "1", "1", "-1", "" + now.getYear(), "" + (now.getMonthValue() - 1), "250.50" ), List.of( rows.get( 0 ) ).subList( 1, 7 ) );
		assertTrue( text( web( "Bill" ) ).contains( "<td>250.50</td>" ) );

		// The stored bill is served as a PDF. Its first five bytes are decoded as ISO-8859-1,
		// which maps each byte to one character, to compare them with the PDF signature.
		HttpResponse<byte[]> pdf = get( "pdfexecuter?mid=" + mid + "&id=" + rows.get( 0 )[0] );
		assertEquals( "application/pdf", pdf.headers().firstValue( "Content-Type" ).orElse( "" ) );
		assertEquals( "%PDF-", new String( pdf.body(), 0, 5, StandardCharsets.ISO_8859_1 ) );
	}

	@Test
	public void createBillOverSoap()
		throws Exception
	{
		// Nobody signs in here, since the SOAP client reaches the instance through the mid
		// parameter of its address.
		int cid = contract( "К-91-2", "<addDocuments enable=\"1\"><addDocumentType docTypes=\"1,2,3\"/></addDocuments>" );
		BillService service = soap( BillService.class );
		// Of the contract's types 1, 2 and 3, only 1 is offered to the customer.
		assertEquals( List.of( 1 ), service.documentSpecListForCustomer( cid ).stream().map( t -> t.getId() ).collect( Collectors.toList() ) );
		assertEquals( "40702810000000000001", service.bankAccountList().get( 0 ).getAccount() );

		// Months are passed counted from zero. In March 2026, last is February, giving 2026 and 1;
		// in January the year drops by one and the month is 11.
		LocalDate last = LocalDate.now().minusMonths( 1 );
		List<DocumentPosition> template = service.templateDocumentPositionList( cid, 1, last.getYear(), last.getMonthValue() - 1 );
		// The positions are sorted so their order does not matter, and amounts carry two decimals,
		// as in 0.00.
		assertEquals( List.of( "1 0.00", "2 300.00" ), template.stream().map( p -> p.getPositionId() + " " + p.getAmount() ).sorted().collect( Collectors.toList() ) );

		// The stored sum is 100.00 plus 50.50, which is 150.50. The bill is stored with uid -1 as
		// customer-made and account 1.
		int id = service.billDocumentCreate( cid, 1, 1, last.getYear(), last.getMonthValue() - 1,
			List.of( position( 2, "Абонентская плата", "100.00" ), position( 1, "Связь", "50.50" ) ) );
		assertEquals( List.<String>of( "-1", "150.50", "1" ), List.of( query( "SELECT uid, summ, account_id FROM bill_data_" + mid + " WHERE id=? AND cid=?", id, cid ).get( 0 ) ) );
	}

	@Test
	public void createRefusals()
		throws Exception
	{
		int cid = contract( "К-91-3", "<addDocuments enable=\"1\"><addDocumentType docTypes=\"1,2\"/></addDocuments>" );
		BillService service = soap( BillService.class );
		LocalDate last = LocalDate.now().minusMonths( 1 ), next = LocalDate.now().plusMonths( 1 );
		List<DocumentPosition> one = List.of( position( 2, "Абонентская плата", "100.00" ) );
		// a linked type that the setup does not offer, and an unknown type
		for( int spec : new int[] { 2, 99 } )
		{
			// The same refusal names documentSpecId both for a type the setup does not offer and
			// for an unknown one.
			Exception e = assertThrows( Exception.class, () -> service.billDocumentCreate( cid, spec, 1, last.getYear(), last.getMonthValue() - 1, one ) );
			assertTrue( e.getMessage().contains( "documentSpecId" ), e.getMessage() );
		}
		Exception e = assertThrows( Exception.class, () -> service.billDocumentCreate( cid, 1, 1, last.getYear(), last.getMonthValue() - 1,
			List.of( position( 7, "Чужая", "1.00" ) ) ) );
		// Position 7 is outside the type's position list of 1 and 2.
		assertTrue( e.getMessage().contains( "positionId=7" ), e.getMessage() );
		// a month not yet past gives -1
		assertEquals( -1, service.billDocumentCreate( cid, 1, 1, next.getYear(), next.getMonthValue() - 1, one ) );
		// in the cabinet: a type the setup does not offer, and a bill that cannot be stored (no bank account chosen)
		assertEquals( 302, get( "login?cid=" + cid + "&mid=" + mid ).statusCode() );
		// The cabinet answers status="error" for type 2; the next call fails because it has no
		// account parameter.
		assertTrue( text( web( "AddBill", "type", "2", "account", "1", "create", "Создать", "name_2", "Абонентская плата", "summ_2", "100" ) ).contains( "status=\"error\"" ) );
		assertTrue( text( web( "AddBill", "type", "1", "create", "Создать", "name_2", "Абонентская плата", "summ_2", "100" ) ).contains( "status=\"error\"" ) );
		// None of the refused calls, including the one that returned -1, stored a bill.
		assertEquals( 0, query( "SELECT id FROM bill_data_" + mid + " WHERE cid=?", cid ).size() );
	}

	@Test
	public void billLists()
		throws Exception
	{
		int cid = signIn( "К-91-4" );
		bill( cid, -1, 0, "Б-1" );
		bill( cid, -1, 1, "Б-2" );
		bill( cid, 1, 0, "Б-3" );
		bill( contract( "К-91-5", "" ), -1, 0, "Б-чужой" );

		// On page 2 of size 2 the cabinet shows only Б-1, because the newer Б-3 and Б-2 fill page
		// 1. The total of 3 counts the operator-made Б-3 and leaves out the other contract's bill.
		String page = text( web( "Bill", "pageSize", "2", "pageIndex", "2" ) );
		assertTrue( page.contains( "<td>Б-1</td>" ) && !page.contains( "Б-3" ) && !page.contains( "Б-чужой" ), page );
		assertTrue( page.contains( "Страница 2 из 2, всего 3" ), page );

		// Page 1 with size 2 returns the newest two bills first, and the record count covers all
		// three bills of the contract.
		Page p = new Page( 1, 2 );
		Result<BillDocument> result = soap( BillService.class ).billDocumentListForContract( cid, p );
		assertEquals( List.of( "Б-3", "Б-2" ), result.getList().stream().map( b -> b.getFormatNumber() ).collect( Collectors.toList() ) );
		assertEquals( 3, result.getPage().getRecordCount() );
		assertEquals( "Счёт", result.getList().get( 0 ).getTypeTitle() );
	}

	@Test
	public void invoiceLists()
		throws Exception
	{
		int cid = signIn( "К-91-6" );
		String insert = "INSERT INTO bill_invoice_data_" + mid + " (cid, type, format_number, yy, mm, summ, show_ready) VALUES (?, 3, ?, 2026, 0, 20, ?)";
		// The cabinet lists only invoices with show_ready=1.
		sql( insert, cid, "А-готов", 1 );
		sql( insert, cid, "А-скрыт", 0 );

		String page = text( web( "Invoice" ) );
		assertTrue( page.contains( "<td>А-готов</td>" ) && !page.contains( "А-скрыт" ) && page.contains( "всего 1" ), page );

		BillService service = soap( BillService.class );
		// Over SOAP, true keeps only ready invoices and false counts both.
		assertEquals( 1, service.invoiceDocumentListForContract( cid, true, new Page() ).getList().size() );
		assertEquals( 2, service.invoiceDocumentListForContract( cid, false, new Page() ).getPage().getRecordCount() );
	}

	@Test
	public void deleteAsCustomerAndOperator()
		throws Exception
	{
		int cid = signIn( "К-91-7" );
		int other = contract( "К-91-8", "" );
		int own = bill( cid, -1, 0, "own" ), paid = bill( cid, -1, 1, "paid" ), operator = bill( cid, 1, 0, "operator" ), foreign = bill( other, -1, 0, "foreign" );
		// the cabinet deletes only the contract's own unpaid bill made by a customer
		for( int id : new int[] { own, paid, operator, foreign } )
		{
			// Each DelBill redirects back to the bill list whatever the outcome, so the rows below
			// show what was deleted.
			assertTrue( web( "DelBill", "id", String.valueOf( id ) ).headers().firstValue( "Location" ).orElse( "" ).endsWith( "action=Bill&mid=" + mid ) );
		}
		// Only own was removed; the paid bill, the operator's bill and the other contract's bill
		// stay.
		assertEquals( List.of( "paid", "operator" ), bills( cid ) );
		assertEquals( List.of( "foreign" ), bills( other ) );

		// over SOAP the customer path refuses the same with its reason, the operator path deletes paid bills of the contract
		BillService service = soap( BillService.class );
		int own2 = bill( cid, -1, 0, "own2" );
		for( int id : new int[] { paid, operator, foreign } )
		{
			BGException e = assertThrows( BGException.class, () -> service.billDocumentDelete( cid, id, true ) );
			// A bill of another contract is reported as not found, and the others as not
			// deletable.
			assertEquals( id == foreign ? "Счет не найден" : "Вы не можете удалить данный счет", e.getMessage() );
		}
		service.billDocumentDelete( cid, own2, true );
		assertEquals( List.of( "paid", "operator" ), bills( cid ) );
		// The operator path, with false, deletes the paid bill of the contract.
		service.billDocumentDelete( cid, paid, false );
		for( int contract : new int[] { cid, 0 } )
		{
			// The operator path refuses a bill outside the given contract, and contract 0, with a
			// message naming contractId.
			Exception e = assertThrows( Exception.class, () -> service.billDocumentDelete( contract, contract == 0 ? operator : foreign, false ) );
			assertTrue( e.getMessage().contains( "contractId" ), e.getMessage() );
		}
		assertEquals( List.of( "operator" ), bills( cid ) );
		assertEquals( List.of( "foreign" ), bills( other ) );
	}

	/**
	 * Returns the contract's format numbers in id order, which is insertion order here.
	 */
	private List<String> bills( int cid )
		throws Exception
	{
		return query( "SELECT format_number FROM bill_data_" + mid + " WHERE cid=? ORDER BY id", cid ).stream().map( r -> r[0] ).collect( Collectors.toList() );
	}
}
