/*
 * Checks that a March 2025 bill or invoice shows the same number, date, position line and total
 * from every way of fetching it. The routes are the operator's ViewDocs (as PDF, XSL-FO or a
 * JasperPrint), ViewDocsXml, GetBill/GetInvoice, the customer's pdfexecuter and the SOAP download.
 * Each test makes a contract and documents through generate and fetches them through viewPdf,
 * exec, get or download. It turns PDFs into text with PDFBox and passes the text to assertShows,
 * which reads the expected number from the document's own table row. The customer routes only
 * answer after a login request for the same contract, so that request has to come before them, and
 * in otherContractRefused the first pdfexecuter call comes before any login and is expected to get
 * a 302.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;

import javax.activation.DataHandler;
import javax.xml.ws.Holder;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;
import ru.seltevo.bgbilling.modules.bill.common.service.BillService;

/**
 * Job 10: a generated bill and invoice viewed and printed (XML, XSL, PDF, Jasper) from each entry point.
 */
public class DocumentPrintTest
	extends BillTestBase
{
	public DocumentPrintTest()
	{
		super( 71 );
	}

	/**
	 * Any kind other than "bill" maps to the invoice table; callers append mid to get the module's
	 * table name.
	 */
	private static String table( String kind )
	{
		return kind.equals( "bill" ) ? "bill_data_" : "bill_invoice_data_";
	}

	/**
	 * Generates one bill (kind "bill") or invoice of March 2025 of the contract, of a new document type with the given
	 * pattern; answers its id.
	 */
	private int generate( String kind, int cid, String pattern )
		throws Exception
	{
		boolean bill = kind.equals( "bill" );
		// The new document type gets type 1 for a bill and 2 for an invoice, and the id that sql
		// answers for the insert is handed on with the year "2025".
		return generate( bill, cid, sql( "INSERT INTO bill_doc_type_" + mid + " (title, type, pattern) VALUES (?, ?, ?)", kind, bill ? 1 : 2, pattern ), "2025" );
	}

	private static String text( byte[] pdf )
		throws Exception
	{
		// The document is closed by try-with-resources once the text has been extracted.
		try( PDDocument doc = PDDocument.load( pdf ) )
		{
			return new PDFTextStripper().getText( doc );
		}
	}

	/** The text of a PDF that JasperReports made. */
	private static String jasper( byte[] pdf )
		throws Exception
	{
		try( PDDocument doc = PDDocument.load( pdf ) )
		{
			// The Creator entry of the PDF information tells a JasperReports render apart from the
			// XSL one; the bytes are loaded again by text afterwards.
			assertTrue( doc.getDocumentInformation().getCreator().startsWith( "JasperReports" ) );
		}
		return text( pdf );
	}

	/** The text shows the document's number and date, a position and the total (spaces aside); answers it. */
	private String assertShows( String kind, int id, String text )
		throws Exception
	{
		// The expected number is the stored format_number, so the check holds whatever number the
		// pool handed out.
		String number = query( "SELECT format_number FROM " + table( kind ) + mid + " WHERE id=?", id ).get( 0 )[0];
		// All whitespace is stripped because PDF text extraction splits and spaces lines
		// unpredictably: "№ 12 от 15.03.2025" becomes "№12от15.03.2025".
		String plain = text.replaceAll( "\\s", "" );
		assertTrue( plain.contains( "№" + number + "от15.03.2025" ), text );
		assertTrue( plain.contains( "Арендамодема2шт.250.00" ), text );
		assertTrue( plain.contains( "Итого:750.50" ), text );
		// The unstripped text is answered so that callers can check further content, such as the
		// bank's BIK or the heading.
		return text;
	}

	private byte[] viewPdf( String kind, int id )
		throws Exception
	{
		// Asking for application/pdf makes the body the raw PDF bytes; without it, ViewDocs
		// answers XSL-FO or a serialized JasperPrint.
		return get( "executer?module=bill&mid=" + mid + "&action=ViewDocs", "codes", String.valueOf( id ), "type", kind, "contentType", "application/pdf" ).body();
	}

	/**
	 * The name holder is filled by the SOAP call with the file name it offers.
	 */
	private byte[] download( int cid, int id, boolean invoice, Holder<String> name )
		throws Exception
	{
		Holder<DataHandler> data = new Holder<>();
		if( invoice )
		{
			soap( BillService.class ).invoiceDocumentDownload( cid, id, name, data );
		}
		else
		{
			soap( BillService.class ).billDocumentDownload( cid, id, name, data );
		}
		// The whole attachment is read into memory, and the caller parses it as a PDF.
		return data.value.getInputStream().readAllBytes();
	}

	@Test
	public void printBillAndInvoice()
		throws Exception
	{
		int cid = contract( "К-71", "" );
		int bill = generate( "bill", cid, "" );
		// Only the bill layout prints the bank's BIK; the invoice layout opens with its heading
		// instead.
		assertTrue( assertShows( "bill", bill, text( viewPdf( "bill", bill ) ) ).contains( "БИК 044525000" ) );
		int invoice = generate( "invoice", cid, "" );
		assertTrue( assertShows( "invoice", invoice, text( viewPdf( "invoice", invoice ) ) ).startsWith( "Счёт-фактура" ) );
	}

	/** The other entry points: the XSL result and the plain XML on /executer, the customer's /pdfexecuter, SOAP. */
	@Test
	public void entryPoints()
		throws Exception
	{
		int cid = contract( "К-72", "" );
		int bill = generate( "bill", cid, "" );
		int invoice = generate( "invoice", cid, "" );

		// Without a contentType, ViewDocs answers the XSL-FO tree itself, which has exactly one
		// fo:root element.
		Document fo = exec( "ViewDocs", "codes", String.valueOf( bill ), "type", "bill" );
		assertEquals( 1, fo.getElementsByTagName( "fo:root" ).getLength() );
		assertShows( "bill", bill, fo.getDocumentElement().getTextContent() );
		Document xml = exec( "ViewDocsXml", "codes", String.valueOf( invoice ), "type", "invoice" );
		assertEquals( "750.50", ((Element)xml.getElementsByTagName( "bill" ).item( 0 )).getAttribute( "total_sum" ) );
		assertEquals( 1, xml.getElementsByTagName( "inline_params" ).getLength() );
		// The kind gives both the action name (GetBill, GetInvoice) and, lowercased, the table to
		// read the number from.
		for( String kind : new String[] { "Bill", "Invoice" } )
		{
			int id = kind.equals( "Bill" ) ? bill : invoice;
			Element got = (Element)exec( "Get" + kind, "id", String.valueOf( id ) ).getElementsByTagName( "bill" ).item( 0 );
			assertEquals( query( "SELECT number FROM " + table( kind.toLowerCase() ) + mid + " WHERE id=?", id ).get( 0 )[0], got.getAttribute( "number" ) );
			// The month comes out as "2" for March because months count from 0 here.
			assertEquals( "2", got.getAttribute( "mm" ) );
		}

		get( "login?cid=" + cid + "&mid=" + mid );
		HttpResponse<byte[]> pdf = get( "pdfexecuter?mid=" + mid + "&id=" + bill );
		// The offered file name ends with the document date, 15.03.2025, written as yyyyMMdd.
		assertTrue( pdf.headers().firstValue( "Content-Disposition" ).orElse( "" ).contains( "20250315.pdf" ) );
		assertShows( "bill", bill, text( pdf.body() ) );
		// Invoice=1 makes pdfexecuter look the id up among invoices instead of bills.
		assertShows( "invoice", invoice, text( get( "pdfexecuter?mid=" + mid + "&id=" + invoice + "&Invoice=1" ).body() ) );

		Holder<String> name = new Holder<>();
		assertShows( "bill", bill, text( download( cid, bill, false, name ) ) );
		// The SOAP file name is built from the kind, the contract title and the date; the same
		// holder is reused, so the invoice call overwrites it.
		assertEquals( "Bill_К-72_20250315.pdf", name.value );
		assertShows( "invoice", invoice, text( download( cid, invoice, true, name ) ) );
		assertEquals( "Invoice_К-72_20250315.pdf", name.value );
	}

	/** A document type's pattern is used: another XSL, or a .jrxml rendered with JasperReports. */
	@Test
	public void patternFromDocType()
		throws Exception
	{
		int cid = contract( "К-73", "" );
		int invoice = generate( "invoice", cid, "bill_pdf.xsl" );
		// An invoice type pointed at the bill's stylesheet prints the bill heading "Счёт №".
		assertTrue( assertShows( "invoice", invoice, text( viewPdf( "invoice", invoice ) ) ).contains( "Счёт №" ) );

		int bill = generate( "bill", cid, "bill_pdf.jrxml" );
		assertShows( "bill", bill, jasper( viewPdf( "bill", bill ) ) );
		// For a .jrxml type, ViewDocs without a contentType answers a serialized JasperPrint,
		// which is loaded here and exported to PDF locally.
		JasperPrint print = (JasperPrint)JRLoader.loadObject( new ByteArrayInputStream( get( "executer?module=bill&mid=" + mid + "&action=ViewDocs", "codes", String.valueOf( bill ), "type", "bill" ).body() ) );
		assertShows( "bill", bill, jasper( JasperExportManager.exportReportToPdf( print ) ) );
		get( "login?cid=" + cid + "&mid=" + mid );
		assertShows( "bill", bill, jasper( get( "pdfexecuter?mid=" + mid + "&id=" + bill ).body() ) );
		assertShows( "bill", bill, jasper( download( cid, bill, false, new Holder<>() ) ) );
	}

	/** A document of another contract is refused to the signed-in customer and over SOAP; no one signed in is sent away. */
	@Test
	public void otherContractRefused()
		throws Exception
	{
		int cid = contract( "К-74", "" );
		int other = contract( "К-75", "" );
		int bill = generate( "bill", cid, "" );
		// With no one signed in, pdfexecuter redirects instead of serving the document.
		assertEquals( 302, get( "pdfexecuter?mid=" + mid + "&id=" + bill ).statusCode() );
		get( "login?cid=" + other + "&mid=" + mid );
		// Signed in as the other contract, the request succeeds but carries an empty body.
		assertEquals( 0, get( "pdfexecuter?mid=" + mid + "&id=" + bill ).body().length );
		Exception e = assertThrows( Exception.class, () -> download( other, bill, false, new Holder<>() ) );
		assertTrue( e.getMessage().contains( "documentNotFoundForContract" ), e.getMessage() );
	}
}
