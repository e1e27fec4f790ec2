/*
 * Checks the module's reference data (doc types, numbering pools, bank accounts, attribute types
 * and contract attribute values) through three entry points. These are SOAP services obtained by
 * soap, commands run by exec whose XML replies are read by attribute, and a child JVM running the
 * attribute converter. Results are checked both through the same services and by reading table
 * rows with query. Several assertions compare exact fault and message texts, so those strings are
 * part of what is tested. The first and titles helpers turn DOM nodes and IdTitle lists into
 * values that are easy to compare.
 */
package seltevo.billing.server.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Set;

import javax.xml.ws.soap.SOAPFaultException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.common.bean.BankAccount;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.common.bean.NumerationPool;
import ru.seltevo.bgbilling.modules.bill.common.service.AttributeService;
import ru.seltevo.bgbilling.modules.bill.common.service.BillService;
import ru.seltevo.bgbilling.modules.bill.common.service.DocTypeService;
import ru.seltevo.bgbilling.modules.bill.common.service.NumerationPoolService;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.LogEntry;
import ru.seltevo.common.model.Period;

/**
 * Jobs 1-4: document types, numbering pools, bank accounts, attribute types and contract attributes, run over SOAP,
 * /executer and the command line.
 */
public class ReferenceDataTest
	extends BillTestBase
{
	public ReferenceDataTest()
	{
		super( 41 );
	}

	/**
	 * Returns the first element with this tag anywhere in the document, or null when there is
	 * none, since item(0) is null on an empty list.
	 */
	private static Element first( Document doc, String tag )
	{
		return (Element)doc.getElementsByTagName( tag ).item( 0 );
	}

	/**
	 * Joins entries as "id:title;" so a whole list, order included, compares as one string; an
	 * empty list gives "".
	 */
	private static String titles( List<IdTitle> list )
	{
		StringBuilder sb = new StringBuilder();
		for( IdTitle item : list )
		{
			sb.append( item.getId() ).append( ':' ).append( item.getTitle() ).append( ';' );
		}
		return sb.toString();
	}

	@Test
	public void docTypes()
		throws Exception
	{
		DocTypeService service = soap( DocTypeService.class );
		DocType dt = new DocType();
		dt.setTitle( "Счёт за связь" );
		dt.setType( 1 );
		dt.setPositionList( Set.of( 2 ) );
		dt.setPattern( "bill_pdf.xsl" );
		dt.setNpid( 1 );
		dt.setCreateWhenLessOrEqZero( true );
		dt.setCreateWhenStronglyLessZero( true );
		dt.setXmlModulesConsist( Set.of( mid ) );
		service.updateDocType( dt );
		// updateDocType returns nothing here, so the new id is found by title.
		int id = service.docTypeList( 1 ).stream().filter( t -> t.getTitle().equals( "Счёт за связь" ) ).findFirst().get().getId();
		// With both create-when flags set, the stored opt is 5.
		assertEquals( "5", query( "SELECT opt FROM bill_doc_type_" + mid + " WHERE id=?", id ).get( 0 )[0] );

		dt = service.getDocType( id );
		assertEquals( "Счёт за связь", dt.getTitle() );
		assertEquals( Set.of( 2 ), dt.getPositionList() );
		assertEquals( Set.of( mid ), dt.getXmlModulesConsist() );
		assertTrue( dt.isCreateWhenStronglyLessZero() && !dt.isSubContractPositions() );
		dt.setTitle( "Счёт" );
		dt.setType( 2 );
		dt.setCreateWhenLessOrEqZero( false );
		dt.setNSubContractPositions( true );
		dt.setXmlPluginsConsist( Set.of( 1, 2 ) );
		service.updateDocType( dt );
		dt = service.getDocType( id );
		assertEquals( "Счёт", dt.getTitle() );
		// The type stays 1 even though setType(2) was sent, and the next lines confirm the type is
		// not listed under 2.
		assertEquals( 1, dt.getType() );
		assertTrue( dt.isNSubContractPositions() && !dt.isCreateWhenLessOrEqZero() );
		assertEquals( Set.of( 1, 2 ), dt.getXmlPluginsConsist() );
		assertTrue( service.docTypeList( 2 ).stream().noneMatch( t -> t.getTitle().equals( "Счёт" ) ) );

		// The contract's addDocuments XML attaches the type, so it is listed for kind 1 and
		// nothing is listed for kind 2.
		int cid = contract( "К-41", "<addDocuments enable=\"1\"><addDocumentType docTypes=\"" + id + "\"/></addDocuments>" );
		assertEquals( id, service.docTypeListForContract( cid, 1 ).get( 0 ).getId() );
		assertEquals( 0, service.docTypeListForContract( cid, 2 ).size() );

		// Positions come back ordered by title, not by id.
		assertEquals( "2:Абонентская плата;3:Платежи;1:Услуги связи;", titles( service.listPositions( 1 ) ) );
		assertEquals( "2:Начисления;1:Услуги связи;", titles( service.listPositions( 2 ) ) );
		List<IdTitle> modules = service.xmlComposition().getMap().get( 1 );
		// Map key 1 lists modules, and this module must appear as "mid:bill mid".
		assertTrue( titles( modules ).contains( mid + ":bill " + mid + ";" ), titles( modules ) );
		assertEquals( "1:Документы;2:Отчёты;", titles( service.xmlComposition().getMap().get( 2 ) ) );

		service.deleteDocType( id );
		assertNull( service.getDocType( id ) );

		// For month 1 March 2026, titles get a month filled in: April for the subscription fee,
		// March for payments. The summ attributes stay as unevaluated macro text.
		Document bill = exec( "BillPositionList", "parsed", "1", "month", "01.03.2026" );
		NodeList items = first( bill, "positionsCB" ).getElementsByTagName( "item" );
		assertEquals( "Абонентская плата за апрель", ((Element)items.item( 0 )).getAttribute( "title" ) );
		assertEquals( "Поступило в март", ((Element)items.item( 1 )).getAttribute( "title" ) );
		assertEquals( 3, bill.getElementsByTagName( "pos" ).getLength() );
		assertEquals( "CONST(300)", ((Element)bill.getElementsByTagName( "pos" ).item( 0 )).getAttribute( "summ" ) );
		Document invoice = exec( "InvoicePositionList", "month", "01.03.2026" );
		items = first( invoice, "positionsCB" ).getElementsByTagName( "item" );
		assertEquals( "Начисления", ((Element)items.item( 0 )).getAttribute( "title" ) );
		assertEquals( "CHARGE($month)", ((Element)invoice.getElementsByTagName( "pos" ).item( 0 )).getAttribute( "summ" ) );
	}

	/** A type stored without a pattern: its bills print through the default view. */
	@Test
	public void docTypeWithoutPattern()
		throws Exception
	{
		DocTypeService service = soap( DocTypeService.class );
		DocType dt = new DocType();
		dt.setTitle( "Без шаблона" );
		dt.setType( 1 );
		dt.setPositionList( Set.of( 1, 2 ) );
		dt.setNpid( 1 );
		service.updateDocType( dt );
		int type = service.docTypeList( 1 ).stream().filter( t -> t.getTitle().equals( "Без шаблона" ) ).findFirst().get().getId();
		int cid = contract( "К-41-Ш", type );
		// The value generate returns is passed as the codes parameter. The text content of the
		// reply is the rendered document.
		String bill = String.valueOf( generate( true, cid, type, "2025" ) );
		String fo = exec( "ViewDocs", "codes", bill, "type", "bill" ).getDocumentElement().getTextContent();
		assertTrue( fo.contains( "Счёт №" ) && fo.contains( "Абонентская плата" ), fo );
	}

	@Test
	public void numerationPools()
		throws Exception
	{
		NumerationPoolService service = soap( NumerationPoolService.class );
		NumerationPool np = new NumerationPool();
		// Id -1 makes the update create a new pool.
		np.setId( -1 );
		np.setTitle( "Акты" );
		np.setPattern( "А-$number{4}/$year" );
		service.updateNumerationPool( np );
		List<NumerationPool> list = service.numerationPoolList();
		// The second entry in the list is the default pool for invoices.
		assertEquals( "По умолчанию (счета-фактуры)", list.get( 1 ).getTitle() );
		int id = list.stream().filter( p -> p.getTitle().equals( "Акты" ) ).findFirst().get().getId();
		assertEquals( "А-$number{4}/$year", service.getNumerationPool( id ).getPattern() );
		np = service.getNumerationPool( 1 );
		np.setTitle( "Другое" );
		np.setPattern( "С-$number{3}" );
		service.updateNumerationPool( np );
		// Pool 1 keeps its default title after the update, while the new pattern is saved.
		assertEquals( "По умолчанию (счета)", service.getNumerationPool( 1 ).getTitle() );
		assertEquals( "С-$number{3}", service.getNumerationPool( 1 ).getPattern() );

		// Creating the pool wrote one log entry under its id; deleting it adds a second.
		List<LogEntry> log = service.logList( "oid", id );
		assertEquals( 1, log.size() );
		assertTrue( log.get( 0 ).getData().contains( "Акты" ), log.get( 0 ).getData() );
		service.deleteNumerationPool( id );
		assertTrue( service.numerationPoolList().stream().noneMatch( p -> p.getId() == id ) );
		assertEquals( 2, service.logList( "oid", id ).size() );
	}

	@Test
	public void poolRules()
		throws Exception
	{
		NumerationPoolService service = soap( NumerationPoolService.class );
		// Pool 2 is a default pool and cannot be deleted.
		SOAPFaultException e = assertThrows( SOAPFaultException.class, () -> service.deleteNumerationPool( 2 ) );
		assertEquals( "Невозможно удалить пул \"по умолчанию\"", e.getFault().getFaultString() );
		int pool = sql( "INSERT INTO bill_numeration_pool_" + mid + " (title) VALUES ('Пул')" );
		for( String title : new String[] { "Т1", "Т2", "Т3", "Т4" } )
		{
			sql( "INSERT INTO bill_doc_type_" + mid + " (title, type, npid) VALUES (?, 1, ?)", title, pool );
		}
		// Four types use the pool. The fault lists only the first three titles, then "..." and the
		// total, and the pool survives.
		e = assertThrows( SOAPFaultException.class, () -> service.deleteNumerationPool( pool ) );
		assertTrue( e.getFault().getFaultString().endsWith( "Т1\nТ2\nТ3\n...\nВсего: 4" ), e.getFault().getFaultString() );
		assertEquals( "Пул", service.getNumerationPool( pool ).getTitle() );
	}

	@Test
	public void bankAccounts()
		throws Exception
	{
		// pid 2 is shown later as the non-cash payment type; corr_account is not sent, so it reads
		// as "".
		assertEquals( "ok", exec( "AccountUpdate", "title", "Основной", "bank_title", "Банк", "account", "40702810", "bik", "044525225",
			"pid", "2", "gr", "6", "comment", "р/с" ).getDocumentElement().getAttribute( "status" ) );
		Element row = first( exec( "Account" ), "row" );
		String id = row.getAttribute( "id" );
		assertEquals( "Безналичный расчёт", row.getAttribute( "payment_type" ) );
		assertEquals( "6", row.getAttribute( "gr" ) );
		assertEquals( "", row.getAttribute( "corr_account" ) );

		exec( "AccountUpdate", "id", id, "title", "Резервный", "corr_account", "30101810" );
		Document get = exec( "AccountGet", "id", id );
		assertEquals( "Резервный", first( get, "account" ).getAttribute( "title" ) );
		assertEquals( "30101810", first( get, "account" ).getAttribute( "corr_account" ) );
		assertEquals( 2, get.getElementsByTagName( "el" ).getLength() );
		assertEquals( "Резервный", first( exec( "AccountList" ), "item" ).getAttribute( "title" ) );

		List<BankAccount> accounts = soap( BillService.class ).bankAccountList();
		assertEquals( "30101810", accounts.get( 0 ).getCorrAccount() );

		// The delete reply lists the accounts that remain, and there are none.
		assertEquals( 0, exec( "AccountDelete", "id", id ).getElementsByTagName( "row" ).getLength() );
	}

	@Test
	public void attributes()
		throws Exception
	{
		AttributeService service = soap( AttributeService.class );
		// Id 0 creates a new type; the last argument is the check pattern that values must match.
		service.updateAttributeType( new AttributeType( 0, "okpo", "ОКПО", "\\d{8}" ) );
		AttributeType type = service.attributeTypeList().stream().filter( t -> t.getName().equals( "okpo" ) ).findFirst().get();
		type.setTitle( "Код ОКПО" );
		service.updateAttributeType( type );
		int cid = contract( "К-41-А", "" );
		SimpleDateFormat df = new SimpleDateFormat( "dd.MM.yyyy" );
		service.updateAttribute( new Attribute( 0, cid, "okpo", "12345678", new Period( df.parse( "01.01.2026" ), df.parse( "31.12.2026" ) ) ) );
		List<Attribute> list = service.attributeList( cid );
		assertEquals( "12345678", list.get( 0 ).getValue() );
		assertEquals( df.parse( "31.12.2026" ), list.get( 0 ).getPeriod().getDateTo() );

		Element row = first( exec( "Attribute", "cid", String.valueOf( cid ) ), "row" );
		// The attribute row shows the new type title, so a rename reaches existing values.
		assertEquals( "Код ОКПО", row.getAttribute( "title" ) );
		assertEquals( "01.01.2026 - 31.12.2026", row.getAttribute( "period" ) );
		// Only a start is given, so the stored period is open-ended and AttributeGet returns an
		// empty end.
		assertEquals( "ok", exec( "AttributeUpdate", "cid", String.valueOf( cid ), "id", row.getAttribute( "id" ), "name", "okpo", "value", "87654321",
			"start", "01.01.2026" ).getDocumentElement().getAttribute( "status" ) );
		Document get = exec( "AttributeGet", "cid", String.valueOf( cid ), "id", row.getAttribute( "id" ) );
		assertEquals( "87654321", first( get, "bill_attr" ).getAttribute( "value" ) );
		assertEquals( "", first( get, "bill_attr" ).getAttribute( "end" ) );
		assertTrue( first( get, "free_attr" ).getElementsByTagName( "attr" ).getLength() > 0 );

		service.deleteAttribute( cid, list.get( 0 ).getId() );
		assertEquals( 0, service.attributeList( cid ).size() );
		service.updateAttribute( new Attribute( 0, cid, "okpo", "11111111", null ) );
		// AttributesClear removes this contract's values both with a cid and without one.
		exec( "AttributesClear", "cid", String.valueOf( cid ) );
		assertEquals( 0, service.attributeList( cid ).size() );
		service.updateAttribute( new Attribute( 0, cid, "okpo", "22222222", null ) );
		exec( "AttributesClear" );
		assertEquals( 0, service.attributeList( cid ).size() );
		service.deleteAttributeType( type.getId() );
		assertTrue( service.attributeTypeList().stream().noneMatch( t -> t.getName().equals( "okpo" ) ) );
	}

	@Test
	public void attributeRules()
		throws Exception
	{
		AttributeService service = soap( AttributeService.class );
		service.updateAttributeType( new AttributeType( 0, "bik", "БИК", "\\d{9}" ) );
		// A second type with the same name is refused even with another title.
		SOAPFaultException e = assertThrows( SOAPFaultException.class, () -> service.updateAttributeType( new AttributeType( 0, "bik", "Другой", null ) ) );
		assertEquals( "Тип реквизита с таким названием уже существует!", e.getFault().getFaultString() );

		int cid = contract( "К-41-П", "" );
		String c = String.valueOf( cid );
		// Eight digits fail the pattern \d{9}. An unknown type name returns the same message over
		// SOAP.
		Document bad = exec( "AttributeUpdate", "cid", c, "name", "bik", "value", "04452522" );
		assertEquals( "Введенное значение не соответствует шаблону!", bad.getDocumentElement().getAttribute( "message" ) );
		e = assertThrows( SOAPFaultException.class, () -> service.updateAttribute( new Attribute( 0, cid, "nosuch", "1", null ) ) );
		assertEquals( "Введенное значение не соответствует шаблону!", e.getFault().getFaultString() );

		// This first period runs from January to June 2026. Each later save must avoid overlapping
		// it.
		assertEquals( "ok", exec( "AttributeUpdate", "cid", c, "name", "bik", "value", "044525225", "start", "01.01.2026", "end", "30.06.2026" )
			.getDocumentElement().getAttribute( "status" ) );
		// Each candidate overlaps: one covers June, one is open at the start and ends on 1 January
		// (the first day counts), one starts in February with no end, and one is open at both
		// ends.
		for( String[] period : new String[][] { { "01.06.2026", "31.12.2026" }, { "", "01.01.2026" }, { "01.02.2026", "" }, { "", "" } } )
		{
			Document overlap = exec( "AttributeUpdate", "cid", c, "name", "bik", "value", "044525226", "start", period[0], "end", period[1] );
			assertEquals( "Периоды не должны пересекаться!", overlap.getDocumentElement().getAttribute( "message" ), period[0] + "-" + period[1] );
		}
		// 1 July, the day after the first period ends, is accepted with an open end.
		assertEquals( "ok", exec( "AttributeUpdate", "cid", c, "name", "bik", "value", "044525226", "start", "01.07.2026" )
			.getDocumentElement().getAttribute( "status" ) );
		// a year mistyped with five digits is not stored, and the save says so
		assertEquals( "error", exec( "AttributeUpdate", "cid", c, "name", "bik", "value", "044525227", "start", "01.01.20270" )
			.getDocumentElement().getAttribute( "status" ) );
		// Only the two accepted saves remain.
		assertEquals( 2, service.attributeList( cid ).size() );
	}

	@Test
	public void converterCommandLine()
		throws Exception
	{
		// data.data is written into the directory the child process runs in, with the database
		// settings and the absolute path of the module setup.
		File dir = Files.createDirectories( Path.of( "target", "converter" ) ).toFile();
		Files.writeString( new File( dir, "data.data" ).toPath(), "db.url=" + setup.get( "db.url" ) + "\ndb.user=" + setup.get( "db.user" )
			+ "\ndb.pswd=" + setup.get( "db.pswd" ) + "\nmodule." + mid + ".setup=" + new File( "bill_1.setup" ).getAbsolutePath() + "\n" );
		// Both runs exit with 0 and report 2 attributes. Only the second, which runs after the
		// first has stored its types, prints BGMessageException.
		for( int run = 0; run < 2; run++ )
		{
			// The child uses the test's own java.home and classpath and receives the module id as
			// its argument.
			Process p = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(), "-cp", System.getProperty( "java.class.path" ),
				"ru.seltevo.bgbilling.modules.bill.server.utils.Converter_attributes", String.valueOf( mid ) ).directory( dir ).redirectErrorStream( true ).start();
			// stderr is merged into stdout, and all output is read before waitFor so the child
			// cannot stall on a full pipe.
			String out = new String( p.getInputStream().readAllBytes() );
			assertEquals( 0, p.waitFor() );
			assertTrue( out.contains( "Count attribute = 2" ), out );
			assertEquals( run == 1, out.contains( "BGMessageException" ), out );
		}
		// check is an SQL keyword, so it is quoted with backticks; rows come back sorted by name,
		// inn before kpp.
		List<String[]> rows = query( "SELECT name, title, `check` FROM bill_attribute_type_" + mid + " WHERE name IN ('inn', 'kpp') ORDER BY name" );
		assertEquals( 2, rows.size() );
		assertEquals( "ИНН", rows.get( 0 )[1] );
		assertEquals( "\\d{10}|\\d{12}", rows.get( 0 )[2] );
		assertEquals( "\\d{9}", rows.get( 1 )[2] );
	}
}
