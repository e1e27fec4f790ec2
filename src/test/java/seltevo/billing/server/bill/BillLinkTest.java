/*
 * Saves a link page of four blocks through the SOAP service and adds a link document row by SQL.
 * It then fetches the page over HTTP and checks the output, the generated JSP file, that the
 * page's connection gets closed, and that edits show on the next view. A second test checks the
 * error text for each way a link can fail to resolve.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLink;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkBlock;
import ru.seltevo.bgbilling.modules.bill.common.service.BillLinkService;

/**
 * Job 17: link pages set up over SOAP and served at /billlink/&lt;yyMMddHHmmss&gt;&lt;key&gt;.
 */
public class BillLinkTest
	extends BillTestBase
{
	public BillLinkTest()
	{
		super( 102 );
	}

	private static BillLinkBlock block( BillLinkBlock.Type type, String key, String data )
	{
		BillLinkBlock block = new BillLinkBlock();
		block.setType( type );
		block.setKey( key );
		block.setData( data );
		return block;
	}

	private String page( String link )
		throws Exception
	{
		HttpResponse<byte[]> response = get( "billlink/" + link + "?mid=" + mid );
		return response.statusCode() + " " + new String( response.body(), StandardCharsets.UTF_8 );
	}

	@Test
	public void linkPage()
		throws Exception
	{
		int cid = contract( "К-102", "" );
		BillLink link = new BillLink();
		link.setUserId( 7 );
		link.getLinkBlocks().add( block( BillLinkBlock.Type.HTML, null, "<%@ page contentType=\"text/html; charset=UTF-8\" %><h1>Счёт</h1>" ) );
		link.getLinkBlocks().add( block( BillLinkBlock.Type.SQL, "rows", "SELECT title, comment FROM contract WHERE id=" + cid ) );
		link.getLinkBlocks().add( block( BillLinkBlock.Type.HTML, null, "<p><%= request.getAttribute( \"rows\" ) %></p>" ) );
		// The JAVA block names a class; its output under key j is expected to end the page.
		link.getLinkBlocks().add( block( BillLinkBlock.Type.JAVA, "j", TestLinkBlock.class.getName() ) );
		BillLinkService service = soap( BillLinkService.class );
		service.updateBillLink( link );
		List<BillLink> links = service.getBillLinkList();
		assertEquals( 1, links.size() );
		// The link was sent with user id 7, yet 1 is expected back, so the saved user id does not
		// come from the client's value.
		assertEquals( 1, links.get( 0 ).getUserId() );
		assertEquals( "rows", links.get( 0 ).getLinkBlocks().get( 1 ).getKey() );
		int id = links.get( 0 ).getId();
		// This row makes the link answerable at time 2026-03-05 10:20:30 with key x7Kq.
		sql( "INSERT INTO bill_link_doc_" + mid + " (link_id, dt, `key`) VALUES (?, '2026-03-05 10:20:30', 'x7Kq')", id );

		// The yyMMddHHmmss time 260305102030 plus the key x7Kq resolves to the row inserted above.
		String html = page( "260305102030x7Kq" );
		assertTrue( html.startsWith( "200 <h1>Счёт</h1><p>[{" ), html );
		assertTrue( html.contains( "title=К-102" ) && html.contains( "comment=К-102 Ltd" ), html );
		assertTrue( html.endsWith( "<i>java j</i>" ), html );
		assertTrue( new File( "webroot/public/billlink/" + id + ".jsp" ).isFile() );
		// the page's connection is closed once the page is served
		for( int i = 0; i < 50 && !TestLinkBlock.con.isClosed(); i++ )
		{
			Thread.sleep( 100 );
		}
		assertTrue( TestLinkBlock.con.isClosed() );

		// view, edit, view at once, twice (the first view compiles the page slowly, the second is quick): each edit falls
		// in the second of the view before it and is shown
		for( String title : new String[] { "Акт", "Квитанция" } )
		{
			// Each save is followed at once by a view of the same link, so the edit and the
			// previous view can fall in the same second; the page must still show the new title.
			links.get( 0 ).getLinkBlocks().get( 0 ).setData( "<%@ page contentType=\"text/html; charset=UTF-8\" %><h1>" + title + "</h1>" );
			service.updateBillLink( links.get( 0 ) );
			html = page( "260305102030x7Kq" );
			assertTrue( html.startsWith( "200 <h1>" + title + "</h1><p>[{" ), html );
		}
	}

	@Test
	public void errors()
		throws Exception
	{
		// Only the twelve time digits and no key.
		String tooShort = page( "260305102030" );
		assertTrue( tooShort.startsWith( "500 " ) && tooShort.contains( "&quot;queryBillLink&quot; not found!" ), tooShort );
		// A well-formed time with a key that has no link document row.
		assertTrue( page( "260305102030none" ).contains( "&quot;linkDoc&quot; not found!" ) );
		sql( "INSERT INTO bill_link_doc_" + mid + " (link_id, dt, `key`) VALUES (999, '2026-03-05 10:20:30', 'gone')" );
		// The link document points to link 999, which does not exist.
		assertTrue( page( "260305102030gone" ).contains( "&quot;link&quot; not found!" ) );
	}
}
