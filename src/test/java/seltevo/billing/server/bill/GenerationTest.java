/*
 * Generates a month's bills and invoices through GetTemplateBillList with andCreate, GenerateBills
 * and GenerateInvoices, and checks what they store. The stored columns are sums, formatted numbers
 * drawn from numeration pools, dates and XML. The bill helper builds the generation input for a
 * contract, a type and positions, and docType and account insert the rows it refers to. billColumn
 * reads one column of the bills of a type in creation order. Event listeners on EventProcessor are
 * removed in finally blocks so they do not reach later tests. One test checks that a failing
 * listener neither hangs generation nor leaves executor threads running.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.kernel.event.Event;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.modules.bill.server.events.BillCreatedEvent;
import ru.seltevo.bgbilling.modules.bill.server.events.InvoiceCreatedEvent;

/**
 * Job 7: bills and invoices of a month generated from the templates or from a list of documents, numbered from their pools.
 */
public class GenerationTest
	extends BillTestBase
{
	public GenerationTest()
	{
		super( 53 );
	}

	private int docType( int type, int npid, String setup )
		throws Exception
	{
		// Every type made here lists positions 1 and 2 and takes its number pool and setup text
		// from the caller.
		return sql( "INSERT INTO bill_doc_type_" + mid + " (title, type, pos_list, npid, setup) VALUES ('Документ', ?, '1,2', ?, ?)", type, npid, setup );
	}

	private int account()
		throws Exception
	{
		return sql( "INSERT INTO bill_account_" + mid + " (title, bank_title, account, bik) VALUES ('ООО Связь', 'Банк', '40702810000000000001', '044525000')" );
	}

	/** A bill of the generation input with positions "id=summ". */
	private static String bill( int cid, int type, int account, int summ, String... positions )
	{
		StringBuilder bill = new StringBuilder( "<bill cid=\"" + cid + "\" type=\"" + type + "\" summ=\"" + summ + "\" account_id=\"" + account + "\">" );
		for( String position : positions )
		{
			// A position "2=11" gives position_id 2 with summ 11; with no positions the bill is
			// empty.
			String[] idSumm = position.split( "=" );
			bill.append( "<pos name=\"Услуга\" position_id=\"" + idSumm[0] + "\" summ=\"" + idSumm[1] + "\" quantity=\"1\"/>" );
		}
		return bill + "</bill>";
	}

	private List<String> billColumn( String column, int type )
		throws Exception
	{
		List<String> result = new ArrayList<>();
		// ORDER BY id puts the bills in creation order, which the pool numbering check relies on.
		for( String[] row : query( "SELECT " + column + " FROM bill_data_" + mid + " WHERE type=? ORDER BY id", type ) )
		{
			result.add( row[0] );
		}
		return result;
	}

	@Test
	public void generateMonth()
		throws Exception
	{
		// With m 2 (March 2025) this pattern yields Сч-202503-001: year, two-digit month and the
		// month's counter padded to 3 digits.
		int pool = sql( "INSERT INTO bill_numeration_pool_" + mid + " (title, pattern) VALUES ('Счета', 'Сч-$year$month-$number_in_month{3}')" );
		int billType = docType( 1, pool, null );
		int actType = docType( 2, 2, null );
		int account = account();
		int cid = contract( "К-53", billType, actType );
		sql( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, 1, 2025, 3, 100)", cid );
		List<Event> events = new CopyOnWriteArrayList<>();
		// Only events of this module are kept, so events of other modules do not change the count
		// of two.
		Consumer<Event> listener = e -> { if( e.getModuleId() == mid ) events.add( e ); };
		EventProcessor.getInstance().addListener( listener );
		try
		{
			Document list = exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2", "cids", "" + cid, "andCreate", "1", "account_id", "" + account );
			// With andCreate the documents are created, and the answered list has no rows left.
			assertEquals( "0", xpath( list, "count(//row)" ) );
			String[] bill = query( "SELECT id, cid, summ, format_number, account_id, xml FROM bill_data_" + mid + " WHERE cid=?", cid ).get( 0 );
			assertEquals( List.of( "" + cid, "400.00", "Сч-202503-001", "" + account ), List.of( bill[1], bill[2], bill[3], bill[4] ) );
			Document xml = parse( bill[5].getBytes( StandardCharsets.UTF_8 ) );
			assertEquals( "Сч-202503-001", xpath( xml, "/data/bill/@bill_number" ) );
			assertEquals( "400.00", xpath( xml, "/data/bill/@total_sum" ) );
			assertEquals( "40702810000000000001", xpath( xml, "/data/bill/@account" ) );
			// The position named after the month comes from the template, not from the input.
			assertEquals( "Услуги связи за март 2025", xpath( xml, "/data/bill/pos[@position_id=1]/@name" ) );

			ByteArrayOutputStream gzip = new ByteArrayOutputStream();
			try( GZIPOutputStream out = new GZIPOutputStream( gzip ) )
			{
				out.write( ("<bills>" + bill( cid, actType, 0, 120, "1=120" ) + "</bills>").getBytes( StandardCharsets.UTF_8 ) );
			}
			exec( "GenerateInvoices", "y", "2025", "m", "2", "date", "31.03.2025",
				"bills_x", URLEncoder.encode( gzip.toString( StandardCharsets.ISO_8859_1 ), StandardCharsets.ISO_8859_1 ) );
			String[] invoice = query( "SELECT id, summ, format_number, show_ready, create_dt, xml FROM bill_invoice_data_" + mid + " WHERE cid=?", cid ).get( 0 );
			// The invoice takes the created date from the date parameter and is created with
			// show_ready 1.
			assertEquals( List.of( "120.00", "1", "1", "2025-03-31" ), List.of( invoice[1], invoice[2], invoice[3], invoice[4] ) );
			assertEquals( "120.00", xpath( parse( invoice[5].getBytes( StandardCharsets.UTF_8 ) ), "/data/bill/pos/@summ" ) );

			// Exactly two module events arrive, the bill's first and then the invoice's, each
			// carrying the id of its row.
			assertEquals( 2, events.size() );
			assertEquals( bill[0], "" + ((BillCreatedEvent)events.get( 0 )).getBillId() );
			assertEquals( invoice[0], "" + ((InvoiceCreatedEvent)events.get( 1 )).getInvoiceId() );
			assertEquals( cid, events.get( 1 ).getContractId() );
		}
		finally
		{
			EventProcessor.getInstance().removeListener( listener );
		}
	}

	@Test
	public void futureMonthCreatesNothing()
		throws Exception
	{
		int type = docType( 1, 1, null );
		int account = account();
		int cid = contract( "К-53-2", type );
		Calendar now = Calendar.getInstance();
		Calendar next = Calendar.getInstance();
		next.add( Calendar.MONTH, 1 );
		// Calendar.MONTH counts from 0, as the m parameter does, so next month's values can be
		// passed unchanged.
		String y = "" + next.get( Calendar.YEAR ), m = "" + next.get( Calendar.MONTH );
		String bills = "<bills>" + bill( cid, type, account, 10, "1=10" ) + "</bills>";

		assertEquals( "0", xpath( exec( "GetTemplateBillList", "type", "bill", "y", y, "m", m ), "count(//row)" ) );
		exec( "GetTemplateBillList", "type", "bill", "y", y, "m", m, "andCreate", "1", "account_id", "" + account );
		exec( "GenerateBills", "y", y, "m", m, "date", "01.01.2025", "bills", bills );
		// Neither route creates anything for a month that has not begun, whatever date is given.
		assertEquals( List.of(), billColumn( "yy", type ) );
		exec( "GenerateBills", "y", "" + now.get( Calendar.YEAR ), "m", "" + now.get( Calendar.MONTH ), "date", "01.01.2025", "bills", bills );
		// The same input for the current month is created, stored with the current year.
		assertEquals( List.of( "" + now.get( Calendar.YEAR ) ), billColumn( "yy", type ) );
	}

	@Test
	public void poolNumberingAcrossMonths()
		throws Exception
	{
		int pool = sql( "INSERT INTO bill_numeration_pool_" + mid + " (title, pattern) VALUES ('Годовой', '$contract_title $year/$month №$number{100;4}-$number_in_month{2}-$number_in_year{2}')" );
		int type = docType( 1, pool, null );
		int account = account();
		int cid = contract( "К-53-3", type );
		String one = bill( cid, type, account, 10, "1=10" );
		exec( "GenerateBills", "y", "2024", "m", "11", "date", "01.12.2024", "bills", "<bills>" + one + "</bills>" );
		exec( "GenerateBills", "y", "2025", "m", "0", "date", "01.01.2025", "bills", "<bills>" + one + one + "</bills>" );
		exec( "GenerateBills", "y", "2025", "m", "1", "date", "01.02.2025", "bills", "<bills>" + one + "</bills>" );
		// $number starts at 100 with 4 digits and keeps counting across the year: 0100, 0101,
		// 0102, 0103. $number_in_month restarts each month (01, 01, 02, 01), and $number_in_year
		// restarts in 2025 (01, 01, 02, 03).
		assertEquals( List.of( "К-53-3 2024/12 №0100-01-01", "К-53-3 2025/01 №0101-01-01", "К-53-3 2025/01 №0102-02-02", "К-53-3 2025/02 №0103-01-03" ),
			billColumn( "format_number", type ) );
	}

	/** Threads of pools with default names, as the import's pool has. */
	private static long poolThreads()
	{
		// Counts live threads named like the default executor threads, "pool-1-thread-2".
		return Thread.getAllStackTraces().keySet().stream().filter( t -> t.getName().matches( "pool-\\d+-thread-\\d+" ) ).count();
	}

	@Test
	public void failingListenerEndsImportAndItsThreads()
		throws Exception
	{
		int type = docType( 1, 1, null );
		int cid = contract( "К-53-5", type );
		String bills = "<bills>" + bill( cid, type, account(), 10, "1=10" ) + "</bills>";
		long before = poolThreads();
		Consumer<Event> listener = e -> { if( e.getModuleId() == mid ) throw new IllegalStateException( "listener failed" ); };
		EventProcessor.getInstance().addListener( listener );
		try
		{
			// Generation has to finish within 30 seconds even though every module event throws.
			assertTimeoutPreemptively( Duration.ofSeconds( 30 ), () -> exec( "GenerateBills", "y", "2025", "m", "2", "date", "31.03.2025", "bills", bills ) );
		}
		finally
		{
			EventProcessor.getInstance().removeListener( listener );
		}
		// The bill is stored even though its event listener failed.
		assertEquals( List.of( "10.00" ), billColumn( "summ", type ) );
		// Waits up to 50 × 100 ms = 5 seconds for the executor threads to end before comparing the
		// count.
		for( int i = 0; i < 50 && poolThreads() > before; i++ )
		{
			Thread.sleep( 100 );
		}
		assertEquals( before, poolThreads() );
	}

	@Test
	public void createOnlyWhenPosPositive()
		throws Exception
	{
		int type = docType( 1, 1, "create.only.when.pos.positive=1" );
		int account = account();
		int cid = contract( "К-53-4", type );
		String bills = "<bills>" + bill( cid, type, account, 10, "1=10" ) + bill( cid, type, account, 11, "1=0", "2=11" ) + bill( cid, type, account, 5, "2=5" )
					   + bill( cid, type, account, -5, "2=-5" ) + bill( cid, type, account, 7 ) + "</bills>";
		exec( "GenerateBills", "y", "2025", "m", "2", "date", "31.03.2025", "bills", bills );
		List<String> created = billColumn( "summ", type );
		// The natural string order is used, so "10.00" sorts before "5.00".
		created.sort( null );
		assertEquals( List.of( "10.00", "5.00" ), created );
	}
}
