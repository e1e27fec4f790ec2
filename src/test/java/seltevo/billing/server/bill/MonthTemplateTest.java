/*
 * Checks the bill and invoice templates for one billing month, with position values computed by
 * the macros in the module setup. Each test inserts doc types, contracts and month rows straight
 * into the tables: accounts, payments, charges, balances and services. It then reads the template
 * through the GetTemplateBillList or GetBillPositionValues commands, or through the SOAP
 * BillService, and checks the XML by XPath. Positions 11 to 23 are defined once in the
 * constructor, so a test chooses macros by listing position ids in its doc type. Rows for other
 * contracts and other months make sure each macro filters by contract and period.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPosition;
import ru.seltevo.bgbilling.modules.bill.common.service.BillService;

/**
 * Job 6: the month's templates of bills and invoices, their positions computed by the macros of the setup (March 2025).
 */
public class MonthTemplateTest
	extends BillTestBase
{
	/**
	 * Each summ, quantity or extractor key holds a macro expression. Positions 22 and 23 pass a
	 * trailing x argument, which extractorPositions expects to end in an error status.
	 */
	public MonthTemplateTest()
		throws Exception
	{
		super( 52 );
		moduleSetup( "bill.pos.11.name=p11", "bill.pos.11.title=p11", "bill.pos.11.summ=SERVICE_ACCOUNT($month, 1)",
			"bill.pos.12.name=p12", "bill.pos.12.title=p12", "bill.pos.12.summ=FULL_AMOUNT($month) - SERVICE_ACCOUNT($prevmonth)",
			"bill.pos.13.name=p13", "bill.pos.13.title=p13", "bill.pos.13.summ=PAYMENT($month, 1) + CHARGE($month)",
			"bill.pos.14.name=p14", "bill.pos.14.title=p14", "bill.pos.14.summ=DEBT($month) + IN_REST($prevmonth) + CONST(3)",
			"bill.pos.15.name=p15", "bill.pos.15.title=p15", "bill.pos.15.quantity=KERNEL_SERVICE_COUNT($month, 1) + KERNEL_SERVICE_COUNT_MONTH($month, 1)",
			"bill.pos.16.name=p16", "bill.pos.16.title=p16", "bill.pos.16.quantity=NPAY_SERVICE_COUNT(70, $prevmonth, 1)",
			"bill.pos.17.name=$title: $comment", "bill.pos.17.title=p17", "bill.pos.17.extractor=NPAY_SERVICES_EXT(71, $month)",
			"bill.pos.18.name=p18", "bill.pos.18.title=p18", "bill.pos.18.extractor=NPAY_SERVICES_DETAIL(71, $month)",
			"bill.pos.19.name=p19", "bill.pos.19.title=p19", "bill.pos.19.extractor=RSCM_SERVICES_EXT(71, $month)",
			"bill.pos.20.name=p20", "bill.pos.20.title=p20", "bill.pos.20.summ=DEBT() + CHARGE() + PAYMENT() + TARIFF_DETAIL_COST(5)",
			"bill.pos.21.name=p21", "bill.pos.21.title=p21", "bill.pos.21.summ=CONST(5)", "bill.pos.21.quantity=KERNEL_SERVICE_COUNT($month)",
			"bill.pos.22.name=p22", "bill.pos.22.title=p22", "bill.pos.22.extractor=NPAY_SERVICES_EXT(71, $month, x)",
			"bill.pos.23.name=p23", "bill.pos.23.title=p23", "bill.pos.23.quantity=INET_SERVICE_AMOUNT(71, $month, 1, x)" );
	}

	/**
	 * Inserts a doc type row directly. Here type 1 is used for bills and 2 for acts, positions is
	 * a comma-separated list of position ids, and opt takes option values such as the 2 and 8 in
	 * subContractPositions. Callers use the value sql returns for this insert as the new type id.
	 */
	private int docType( String title, int type, String positions, int opt )
		throws Exception
	{
		return sql( "INSERT INTO bill_doc_type_" + mid + " (title, type, pos_list, opt) VALUES (?, ?, ?, ?)", title, type, positions, opt );
	}

	@Test
	public void previewMonth()
		throws Exception
	{
		// Contract a carries both types, so it gets two rows in bill_contract_doc_type, one per
		// type.
		int bill = docType( "Счёт", 1, "1,2,3", 0 );
		int act = docType( "Акт", 2, "1,2", 0 );
		int a = contract( "К-52", bill, act );
		int b = contract( "К-52-2", bill );
		// Ending this contract on the last day of February puts it outside the March preview; the
		// expected row count of 2 depends on that.
		int ended = contract( "К-52-3", bill );
		// The gr filter value 2 used below must select b through this gr of 4.
		sql( "UPDATE contract SET gr=4 WHERE id=?", b );
		sql( "UPDATE contract SET date2='2025-02-28' WHERE id=?", ended );
		// 100.004 + 50.004 = 150.008, which position 1 shows as 150.00, so the extra thousandths
		// check the rounding.
		sql( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, 1, 2025, 3, 100.004), (?, 2, 2025, 3, 50.004)", a, a );
		// Two sid-1 services give position 2 its quantity of 2.
		sql( "INSERT INTO contract_service (cid, sid, date1) VALUES (?, 1, '2020-01-01'), (?, 1, '2025-01-01')", a, a );
		sql( "INSERT INTO contract_payment (cid, dt, summa, pt) VALUES (?, '2025-03-10', 500, 1)", a );
		sql( "INSERT INTO contract_charge (cid, dt, summa, pt) VALUES (?, '2025-03-05', 20, 1)", a );
		// In a's March row, summa1 -30 is the expected rest, and summa2, summa3 and summa4 match
		// the payment, the accounts and the charge. b has only a February row.
		sql( "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, 2025, 3, -30, 500, 150, 20), (?, 2025, 2, 0, 0, 100, 0)", a, b );

		// The month is zero-based: m=2 selects March 2025, the month of every row above, as the
		// expected position title shows.
		Document list = exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2" );
		assertEquals( "2", xpath( list, "count(//row)" ) );
		String row = "//row[@cid=" + a + "]";
		assertEquals( "-30.00", xpath( list, row + "/@rest" ) );
		// 450 is 150 from position 1 plus 300 from position 2; position 3 (500, insum=0) is left
		// out of the total.
		assertEquals( "450.00", xpath( list, row + "/@summ" ) );
		assertEquals( "Услуги связи за март 2025", xpath( list, row + "/pos[@position_id=1]/@name" ) );
		assertEquals( "150.00", xpath( list, row + "/pos[@position_id=1]/@summ" ) );
		assertEquals( "2", xpath( list, row + "/pos[@position_id=2]/@quantity" ) );
		assertEquals( "500.00", xpath( list, row + "/pos[@position_id=3 and @insum=0]/@summ" ) );
		// Of a and b, the outgoing range 0;1000 leaves only a.
		assertEquals( "" + a, xpath( exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2", "outgoing", "0;1000" ), "//row/@cid" ) );
		assertEquals( "" + b, xpath( exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2", "gr", "2" ), "//row/@cid" ) );
		// positions taken from a stored document that does not exist
		assertEquals( "error", xpath( exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2", "documentId", "999999", "typeDocumentFrom", "bill" ), "/data/@status" ) );

		// GetBillPositionValues takes the id of the contract-to-type link, not the contract id.
		String link = query( "SELECT id FROM bill_contract_doc_type_" + mid + " WHERE cid=? AND doc_type=?", a, act ).get( 0 )[0];
		Document values = exec( "GetBillPositionValues", "id", link, "y", "2025", "m", "2" );
		assertEquals( "150.00", xpath( values, "/data/bill/pos[@position_id=1]/@summ" ) );
		// Position 2 of the act is the March charge of 20.
		assertEquals( "20.00", xpath( values, "/data/bill/pos[@position_id=2]/@summ" ) );

		// The SOAP call also takes month 2, so it reads the same March; position 2's 300 is the
		// 450 total less position 1's 150.
		List<DocumentPosition> positions = soap( BillService.class ).templateDocumentPositionList( a, bill, 2025, 2 );
		assertEquals( 3, positions.size() );
		assertEquals( 300, positions.stream().filter( p -> p.getPositionId() == 2 ).findFirst().get().getAmount().intValue() );
	}

	@Test
	public void sumMacrosOverMonthRows()
		throws Exception
	{
		// Positions 17 to 19, 22 and 23 are left to extractorPositions.
		int type = docType( "Макросы", 1, "11,12,13,14,15,16,20,21", 0 );
		int c = contract( "К-52-4", type );
		int other = contract( "К-52-5" );
		// For c: two March sid-1 rows of 10.004, a March sid-2 row of 5 and a February sid-1 row
		// of 7. The other contract's 999 must not appear in any sum.
		sql( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, 1, 2025, 3, 10.004), (?, 1, 2025, 3, 10.004), (?, 2, 2025, 3, 5),"
			 + " (?, 1, 2025, 2, 7), (?, 1, 2025, 3, 999)", c, c, c, c, other );
		// Payments on the first and last day of March count. The April and February rows of 999
		// fall outside the month.
		sql( "INSERT INTO contract_payment (cid, dt, summa, pt) VALUES (?, '2025-03-01', 100, 1), (?, '2025-03-31', 50, 2), (?, '2025-04-01', 999, 1),"
			 + " (?, '2025-02-28', 999, 1), (?, '2025-03-10', 999, 1)", c, c, c, c, other );
		sql( "INSERT INTO contract_charge (cid, dt, summa, pt) VALUES (?, '2025-03-31', 20, 1), (?, '2025-04-01', 999, 1), (?, '2025-02-28', 999, 1)", c, c, c );
		// summa1 is -30 for March and -12 for February.
		sql( "INSERT INTO contract_balance (cid, yy, mm, summa1) VALUES (?, 2025, 3, -30), (?, 2025, 2, -12)", c, c );
		// The sid-1 services open on 1 February and 15 March; the sid-2 service opens in January.
		sql( "INSERT INTO contract_service (cid, sid, date1) VALUES (?, 1, '2025-02-01'), (?, 1, '2025-03-15'), (?, 2, '2025-01-01')", c, c, c );

		String link = query( "SELECT id FROM bill_contract_doc_type_" + mid + " WHERE cid=?", c ).get( 0 )[0];
		Document values = exec( "GetBillPositionValues", "id", link, "y", "2025", "m", "2" );
		// 10.004 + 10.004 = 20.008: summ rounds it to 20.00, while sumUnscaled keeps 20.00800.
		assertEquals( "20.00", xpath( values, "//pos[@position_id=11]/@summ" ) );
		assertEquals( "20.00800", xpath( values, "//pos[@position_id=11]/@sumUnscaled" ) );
		// The full March amount is 20.008 + 5 = 25.008; taking away February's 7 gives 18.008,
		// shown as 18.00.
		assertEquals( "18.00", xpath( values, "//pos[@position_id=12]/@summ" ) );
		// 100 from the type-1 payment on the first day, plus the charge of 20 on the last day. The
		// type-2 payment of 50 is excluded by the argument 1.
		assertEquals( "120.00", xpath( values, "//pos[@position_id=13]/@summ" ) );
		// 21 matches a March debt of 30 (from the -30 balance), plus February's -12, plus 3.
		assertEquals( "21.00", xpath( values, "//pos[@position_id=14]/@summ" ) );
		// 3 matches the one sid-1 service open on 1 March plus the two open at some time in March.
		assertEquals( "3", xpath( values, "//pos[@position_id=15]/@quantity" ) );
		// without npay_service_object_70 the kernel's services are counted, on the first day of the previous month
		assertEquals( "1", xpath( values, "//pos[@position_id=16]/@quantity" ) );
		// no month argument means the bill month; a counter given one argument counts nothing
		assertEquals( "200.00", xpath( values, "//pos[@position_id=20]/@summ" ) );
		// The 200 above matches the debt of 30, the charge of 20 and 150 from payments of both
		// types, so TARIFF_DETAIL_COST(5) adds nothing.
		assertEquals( "0", xpath( values, "//pos[@position_id=21]/@quantity" ) );
	}

	@Test
	public void extractorPositions()
		throws Exception
	{
		int c = contract( "К-52-9", docType( "Извлечения", 1, "17,18,19", 0 ) );
		// These titles under module 71 are what the extractors put into position names.
		sql( "INSERT INTO service (id, mid, title) VALUES (711, 71, 'Аренда'), (712, 71, 'Хостинг')" );
		sql( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, 711, 2025, 3, 100), (?, 712, 2025, 3, 30)", c, c );
		// NPAY_SERVICES_EXT splits a service's charge over its rows here in proportion to col, so
		// 712's 30 becomes 10 and 20.
		sql( "CREATE TABLE npay_service_object_71 (cid INT, sid INT, col DECIMAL(10,2), comment VARCHAR(255), oid INT NOT NULL DEFAULT 0, date1 DATE, date2 DATE)" );
		sql( "INSERT INTO npay_service_object_71 (cid, sid, col, comment) VALUES (?, 712, 1, NULL), (?, 712, 2, 'тариф 5$')", c, c );
		// The table name ends in 202503, the bill month. Both rows price 10 a unit (15 / 1.5 and
		// 25 / 2.5), which lets their quantities merge into 4.
		sql( "CREATE TABLE npay_detail_71_202503 (cid INT, sid INT, col DECIMAL(10,2), summa DECIMAL(15,2))" );
		sql( "INSERT INTO npay_detail_71_202503 (cid, sid, col, summa) VALUES (?, 711, 1.5, 15), (?, 711, 2.5, 25)", c, c );
		// RSCM_SERVICES_EXT splits 712's 30 by the amounts 1 and 2 into 10 and 20 and adds each
		// comment to the name.
		sql( "CREATE TABLE rscm_service_account_71 (cid INT, sid INT, `date` DATE, amount DECIMAL(10,2), comment VARCHAR(255))" );
		sql( "CREATE TABLE rscm_service_71 (sid INT, unit VARCHAR(20))" );
		sql( "INSERT INTO rscm_service_account_71 (cid, sid, `date`, amount, comment) VALUES (?, 712, '2025-03-02', 1, 'a'), (?, 712, '2025-03-03', 2, 'b')", c, c );

		String link = query( "SELECT id FROM bill_contract_doc_type_" + mid + " WHERE cid=?", c ).get( 0 )[0];
		Document values = exec( "GetBillPositionValues", "id", link, "y", "2025", "m", "2" );
		// the charge of 711 has no object; 712's charge is split over objects without a comment and with a dollar sign
		assertEquals( "Хостинг: :10.00 Хостинг: тариф 5$:20.00", positions( values, 17 ) );
		// two detail rows of one unit price: the quantities add up
		assertEquals( "4", xpath( values, "//pos[@position_id=18]/@quantity" ) );
		// 711 has no usage records: its whole charge at quantity zero
		assertEquals( "Аренда:100.00 Хостинг (a):10.00 Хостинг (b):20.00", positions( values, 19 ) );

		// a service id mistyped in the setup: the error reaches the operator, not a shorter list or a zero
		sql( "CREATE TABLE inet_session_log_account_71_202503 (contractId INT, serviceId INT, amount BIGINT)" );
		// One type pairs the faulty position 22 with a valid position 1; the other holds position
		// 23 alone. Both links must fail.
		int typo = contract( "К-52-10", docType( "Опечатка", 1, "22,1", 0 ), docType( "Опечатка 2", 1, "23", 0 ) );
		for( String[] row : query( "SELECT id FROM bill_contract_doc_type_" + mid + " WHERE cid=?", typo ) )
		{
			assertEquals( "error", xpath( exec( "GetBillPositionValues", "id", row[0], "y", "2025", "m", "2" ), "/data/@status" ) );
		}
	}

	/** "name:summ" of each extracted position of the position id, space-separated. */
	private static String positions( Document values, int positionId )
		throws Exception
	{
		StringBuilder result = new StringBuilder();
		// The count is evaluated again on each pass; XPath positions start at 1.
		for( int i = 1; i <= Integer.parseInt( xpath( values, "count(//pos[@position_id=" + positionId + "])" ) ); i++ )
		{
			// The parentheses index the whole document-order set of matches, rather than the i-th
			// match within one parent.
			String pos = "(//pos[@position_id=" + positionId + "])[" + i + "]";
			result.append( i > 1 ? " " : "" ).append( xpath( values, pos + "/@name" ) ).append( ':' ).append( xpath( values, pos + "/@summ" ) );
		}
		return result.toString();
	}

	@Test
	public void subContractPositions()
		throws Exception
	{
		// opt 0, 2 and 8 give the three ways sub-contracts are shown below.
		int merged = docType( "Со сводными", 1, "1", 0 );
		int subBills = docType( "С субдоговорами", 1, "1", 2 );
		int independent = docType( "С независимыми", 1, "1", 8 );
		int main = contract( "К-52-6", merged, subBills, independent );
		int dependent = contract( "К-52-7" );
		int free = contract( "К-52-8" );
		// dependent is attached to main with sub_mode 0, and free with sub_mode 1.
		sql( "UPDATE contract SET scid=?, sub_mode=0 WHERE id=?", main, dependent );
		sql( "UPDATE contract SET scid=?, sub_mode=1 WHERE id=?", main, free );
		// 100, 10 and 1 make it visible which contract's charge lands in which row.
		sql( "INSERT INTO contract_account (cid, sid, yy, mm, summa) VALUES (?, 1, 2025, 3, 100), (?, 1, 2025, 3, 10), (?, 1, 2025, 3, 1)", main, dependent, free );

		// cids limits the list to main, which yields one row per type, told apart by the type
		// attribute.
		Document list = exec( "GetTemplateBillList", "type", "bill", "y", "2025", "m", "2", "cids", "" + main );
		// With opt 0, dependent's 10 is merged into main's position (100 + 10); free's 1 is left
		// out.
		assertEquals( "110.00", xpath( list, "//row[@type=" + merged + "]/pos/@summ" ) );
		assertEquals( "0", xpath( list, "count(//row[@type=" + merged + "]/sub_bill)" ) );
		// With opt 2, main's position keeps only its own 100 and dependent gets its own sub_bill,
		// but the row total is still 110.
		assertEquals( "100.00", xpath( list, "//row[@type=" + subBills + "]/pos/@summ" ) );
		assertEquals( "" + dependent, xpath( list, "//row[@type=" + subBills + "]/sub_bill/@cid" ) );
		assertEquals( "10.00", xpath( list, "//row[@type=" + subBills + "]/sub_bill/pos/@summ" ) );
		assertEquals( "110.00", xpath( list, "//row[@type=" + subBills + "]/@summ" ) );
		// With opt 8, the sub_bill is the sub_mode 1 contract, with its own total of 1.00.
		assertEquals( "" + free, xpath( list, "//row[@type=" + independent + "]/sub_bill/@cid" ) );
		assertEquals( "1.00", xpath( list, "//row[@type=" + independent + "]/sub_bill/@summ" ) );
	}
}
