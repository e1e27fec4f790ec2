/*
 * Builds two contracts with invoices, payments, a bill and stored balances, some inside March 2026
 * and some outside. It then asks the report service over SOAP for March and checks which documents
 * appear, their order, texts and sums, and each contract's opening balance split into credit and
 * debit.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.modules.bill.common.bean.AccountContractReport;
import ru.seltevo.bgbilling.modules.bill.common.bean.AccountReport;
import ru.seltevo.bgbilling.modules.bill.common.service.BillAccountReportService;
import ru.seltevo.common.model.Period;

/**
 * Job 16: the movement of invoices and payments and the opening balances of contracts over SOAP.
 */
public class AccountReportTest
	extends BillTestBase
{
	public AccountReportTest()
	{
		super( 101 );
	}

	@Test
	public void movementAndBalances()
		throws Exception
	{
		int a = contract( "К-101", "" );
		int b = contract( "К-101-2", "" );
		sql( "INSERT INTO bill_invoice_data_" + mid + " (cid, format_number, yy, mm, create_dt, summ) VALUES (?, 'A-7', 2026, 2, '2026-03-20', 150)", a );
		// Created on 2026-04-02, after the period, so it must not appear in the rows.
		sql( "INSERT INTO bill_invoice_data_" + mid + " (cid, format_number, yy, mm, create_dt, summ) VALUES (?, 'A-8', 2026, 3, '2026-04-02', 90)", b );
		sql( "INSERT INTO contract_payment (cid, dt, summa, pt, comment) VALUES (?, '2026-03-05', 100, 1, 'Платёжное поручение')", b );
		// Dated 2026-02-28, before March, so it is left out as well.
		sql( "INSERT INTO contract_payment (cid, dt, summa, pt, comment) VALUES (?, '2026-02-28', 40, 1, 'Касса')", a );
		// A bill inside March; only two rows are expected, so this bill is not among them.
		sql( "INSERT INTO bill_data_" + mid + " (cid, yy, mm, create_dt, summ) VALUES (?, 2026, 2, '2026-03-10', 70)", a );
		sql( "INSERT INTO contract_balance (cid, yy, mm, summa1) VALUES (?, 2026, 3, 25.5), (?, 2026, 3, -12)", a, b );

		BillAccountReportService service = soap( BillAccountReportService.class );
		Period march = new Period( Date.valueOf( "2026-03-01" ), Date.valueOf( "2026-03-31" ) );
		List<AccountReport> rows = service.searchAccountReport( march, List.of( a, b ) ).getList();
		assertEquals( 2, rows.size() );
		// The payment of 05.03 is expected first and the invoice of 20.03 second. The payment
		// row's text carries its comment and date.
		assertEquals( "Приход (Платёжное поручение № б/н от 05.03.2026)", rows.get( 0 ).getDocument() );
		assertEquals( b, rows.get( 0 ).getContractId() );
		assertEquals( 0, new BigDecimal( 100 ).compareTo( rows.get( 0 ).getCreditSum() ) );
		assertEquals( "Продажа (Акт № A-7 от 20.03.2026)", rows.get( 1 ).getDocument() );
		assertEquals( "К-101", rows.get( 1 ).getContractTitle() );
		assertEquals( 0, new BigDecimal( 150 ).compareTo( rows.get( 1 ).getDebetSum() ) );

		List<AccountContractReport> balances = service.searchAccountContractReport( march, List.of( a, b ) ).getList();
		assertEquals( 2, balances.size() );
		for( AccountContractReport r : balances )
		{
			// Contract a's stored 25.5 is expected as credit 25.50 and debit 0. Contract b's -12
			// is expected as credit 0 and debit 12.00, with the sign dropped. The contract title
			// serves as the failure message.
			assertEquals( r.getId() == a ? "25.50/0" : "0/12.00", r.getSaldoCreditIn().toPlainString() + "/" + r.getSaldoDebetIn().toPlainString(), r.getContractTitle() );
		}
	}
}
