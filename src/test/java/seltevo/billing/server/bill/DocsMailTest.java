package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Job 15: documents e-mailed to customers (BillDocsToMail, SendDocs through the scheduler; ViewDocs with maildest at once),
 * received by a local SMTP server on the port the tests give data.data.
 */
public class DocsMailTest
	extends BillTestBase
{
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension( new ServerSetup( 3025, "127.0.0.1", "smtp" ) );

	private static final StringWriter log = new StringWriter();

	static
	{
		Logger.getRootLogger().addAppender( new WriterAppender( new SimpleLayout(), log ) );
	}

	public DocsMailTest()
	{
		super( 81 );
	}

	/** A contract whose e-mail parameter 3 (mail.contract.param) holds address, or that has none when address is null. */
	private int customer( String title, String address )
		throws Exception
	{
		int cid = contract( title, "" );
		if( address != null )
		{
			sql( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (?, 3, ?)", cid, address );
		}
		return cid;
	}

	/** Generates a bill (or an invoice) of March 2026 for the contract, of a new document type; answers its id. */
	private int document( boolean bill, int cid )
		throws Exception
	{
		return generate( bill, cid, sql( "INSERT INTO bill_doc_type_" + mid + " (title, type) VALUES (?, ?)", bill ? "Счёт" : "Акт", bill ? 1 : 2 ), "2026" );
	}

	private String number( boolean bill, int id )
		throws Exception
	{
		return query( "SELECT format_number FROM bill" + (bill ? "" : "_invoice") + "_data_" + mid + " WHERE id=?", id ).get( 0 )[0];
	}

	private String send( String action, String... params )
		throws Exception
	{
		return exec( action, params ).getDocumentElement().getAttribute( "status" );
	}

	/** The received mail to the address. */
	private MimeMessage to( String address )
		throws Exception
	{
		for( MimeMessage message : mail.getReceivedMessages() )
		{
			if( message.getAllRecipients()[0].toString().equals( address ) )
			{
				return message;
			}
		}
		throw new AssertionError( "no mail to " + address );
	}

	/** The file names of the mail's attachments, in order, after checking the text comes first and each attachment is a PDF. */
	private static List<String> pdfs( MimeMessage message )
		throws Exception
	{
		Multipart parts = (Multipart)message.getContent();
		assertTrue( parts.getBodyPart( 0 ).isMimeType( "text/plain" ) );
		List<String> names = new ArrayList<>();
		for( int i = 1; i < parts.getCount(); i++ )
		{
			assertTrue( parts.getBodyPart( i ).isMimeType( "application/pdf" ) );
			names.add( parts.getBodyPart( i ).getFileName() );
		}
		return names;
	}

	private static String pdfText( MimeMessage message )
		throws Exception
	{
		BodyPart part = ((Multipart)message.getContent()).getBodyPart( 1 );
		try( PDDocument pdf = PDDocument.load( part.getInputStream() ) )
		{
			return new PDFTextStripper().getText( pdf );
		}
	}

	/** Waits for the scheduler's task to log the text. */
	private static void awaitLog( String text )
		throws Exception
	{
		for( int i = 0; i < 200 && !log.toString().contains( text ); i++ )
		{
			Thread.sleep( 100 );
		}
		assertTrue( log.toString().contains( text ), text );
	}

	@Test
	public void billDocsToMail()
		throws Exception
	{
		int first = customer( "М-81-1", "first81@example.com" );
		int second = customer( "М-81-2", "second81@example.com" );
		int bill1 = document( true, first );
		int bill2 = document( true, second );
		assertEquals( "ok", send( "BillDocsToMail", "codes", bill1 + "," + bill2, "type", "bill" ) );
		assertTrue( mail.waitForIncomingEmail( 30000, 2 ) );
		int[] bills = { bill1, bill2 };
		String[] addresses = { "first81@example.com", "second81@example.com" };
		for( int i = 0; i < 2; i++ )
		{
			MimeMessage message = to( addresses[i] );
			String name = "bill_" + number( true, bills[i] );
			assertEquals( "Документы за 03.2026: " + name, message.getSubject() );
			assertEquals( List.of( name + ".pdf" ), pdfs( message ) );
			assertTrue( pdfText( message ).contains( "М-81-" + (i + 1) ) );
		}
	}

	/** BillDocsToMail of invoices: a sub-contract's goes to its parent's address, one without an address is logged and the rest go out. */
	@Test
	public void perDocumentToParentAndWithoutAddress()
		throws Exception
	{
		int none = customer( "Н-81", null );
		int parent = customer( "П-81", "parent81@example.com" );
		int sub = customer( "С-81", null );
		sql( "UPDATE contract SET scid=? WHERE id=?", parent, sub );
		int lost = document( false, none );
		int invoice = document( false, sub );
		assertEquals( "ok", send( "BillDocsToMail", "codes", lost + "," + invoice, "type", "invoice" ) );
		assertTrue( mail.waitForIncomingEmail( 30000, 1 ) );
		MimeMessage message = to( "parent81@example.com" );
		assertEquals( "Документы за 03.2026: invoice_" + number( false, invoice ), message.getSubject() );
		assertTrue( ((Multipart)message.getContent()).getBodyPart( 0 ).getContent().toString().contains( "П-81 Ltd" ) );
		assertEquals( 1, pdfs( message ).size() );
		assertTrue( pdfText( message ).contains( "С-81" ) );
		awaitLog( "Email for contractId => " + none + " is empty." );
		assertEquals( 1, mail.getReceivedMessages().length );
	}

	/** SendDocs: one mail per contract with its bills, then its invoices; a contract without an address is logged and the rest go out. */
	@Test
	public void sendDocsOneMailPerContract()
		throws Exception
	{
		int all = customer( "В-81", "all81@example.com" );
		int invoiceOnly = customer( "Ф-81", "invoice81@example.com" );
		int none = customer( "Б-81", null );
		int bill1 = document( true, all );
		int bill2 = document( true, all );
		int invoice1 = document( false, all );
		int invoice2 = document( false, invoiceOnly );
		int lost = document( true, none );
		assertEquals( "ok", send( "SendDocs", "bill_codes", lost + "," + bill1 + "," + bill2, "invoice_codes", invoice1 + "," + invoice2 ) );
		assertTrue( mail.waitForIncomingEmail( 30000, 2 ) );
		assertEquals( List.of( "bill_" + number( true, bill1 ) + ".pdf", "bill_" + number( true, bill2 ) + ".pdf", "invoice_" + number( false, invoice1 ) + ".pdf" ),
			pdfs( to( "all81@example.com" ) ) );
		assertEquals( List.of( "invoice_" + number( false, invoice2 ) + ".pdf" ), pdfs( to( "invoice81@example.com" ) ) );
		awaitLog( "Send for: " + none + ". Errror :Email for contractId => " + none + " is empty." );
		assertEquals( 2, mail.getReceivedMessages().length );
	}

	/** ViewDocs with maildest mails the document at once to that address, also for a contract without one of its own. */
	@Test
	public void viewDocsToAdHocAddress()
		throws Exception
	{
		int bill = document( true, customer( "А-81", null ) );
		assertEquals( "ok", send( "ViewDocs", "codes", String.valueOf( bill ), "type", "bill", "maildest", "adhoc81@example.com" ) );
		MimeMessage message = to( "adhoc81@example.com" );
		assertEquals( "Документы за 03.2026: bill_" + number( true, bill ), message.getSubject() );
		assertEquals( 1, pdfs( message ).size() );
		assertTrue( pdfText( message ).contains( "А-81" ) );
	}
}
