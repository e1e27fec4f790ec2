/*
 * Web service for bill and invoice documents: listing, deleting, building a bill from template
 * positions, and rendering a stored document to PDF. Creation chains the other methods:
 * documentSpecListForCustomer limits the document types, templateDocumentPositionList computes the
 * positions the submitted ones must match, BillManager stores the bill, and a BillCreatedEvent is
 * published after commit. Downloads share documentDownload, which loads the document XML, picks a
 * pattern and hands both to docl2PDF, returning the file name and the PDF through Holder
 * parameters.
 */
package ru.seltevo.bgbilling.modules.bill.server.service;

import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.bill.bean.AccountManager;
import seltevo.billing.server.bill.bean.Bill;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;
import seltevo.billing.server.bill.bean.InvoiceManager;
import seltevo.billing.server.bill.bean.PositionManager;
import seltevo.billing.server.bill.bean.PositionValue;
import seltevo.billing.server.bill.bean.TemplateBill;
import seltevo.billing.server.bill.bean.TemplateBillManager;
import seltevo.billing.server.contract.bean.ContractManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jws.WebService;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Holder;

import net.sf.jasperreports.engine.JasperReport;

import org.apache.fop.apps.FOPException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.modules.bill.common.bean.BankAccount;
import ru.seltevo.bgbilling.modules.bill.common.bean.BillDocument;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPosition;
import ru.seltevo.bgbilling.modules.bill.common.bean.InvoiceDocument;
import ru.seltevo.bgbilling.modules.bill.common.service.BillService;
import ru.seltevo.bgbilling.modules.bill.server.bean.BillDocumentDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.bgbilling.modules.bill.server.bean.InvoiceDocumentDao;
import ru.seltevo.bgbilling.modules.bill.server.events.BillCreatedEvent;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

@WebService( endpointInterface = "ru.seltevo.bgbilling.modules.bill.common.service.BillService" )
public class BillServiceImpl
    extends AbstractService
    implements BillService
{
    @Override
    public Result<BillDocument> billDocumentListForContract( int contractId, final Page page )
        throws BGException
    {
        return new Result<BillDocument>( new BillDocumentDao( getSetup(), getModuleSetup(), getConnection(), moduleId ).list( contractId, page ), page );
    }

    @Override
    public void billDocumentDelete( int contractId, int id, boolean customer )
        throws BGException
    {
        // Only the contract id is checked up front; the document id is checked by the managers
        // below.
        if( contractId <= 0 )
            throw new BGIllegalArgumentException( "contractId" );

        try (BillManager billManager = new BillManager( getConnection(), moduleId ))
        {
            // With customer set, deleteBill performs its own checks and reports them as a code: 1
            // and 2 refuse the deletion, 4 means not found, and any other code is taken as
            // success. The third argument, !customer, is always false in this branch.
            if( customer )
            {
                int result = billManager.deleteBill( contractId, id, !customer );

                switch( result )
                {
                    case 1:
                        throw new BGException( "Вы не можете удалить данный счет", "bill.deleteError.userId" );
                    case 2:
                        throw new BGException( "Вы не можете удалить данный счет", "bill.deleteError.status" );
                    case 4:
                        throw new BGException( "Счет не найден", "bill.deleteError.notFound" );
                }
            }
            else
            {
                // Without customer, the bill is loaded first, so a bill that does not exist or
                // belongs to another contract is rejected before delete runs.
                Bill bill = billManager.getBill( id );
                if( bill == null || bill.getCid() != contractId )
                    throw new BGIllegalArgumentException( "contractId" );
                billManager.delete( id );
            }
        }
        catch( Exception ex )
        {
            // A BGException thrown above, including those mapped in the switch, passes through
            // unchanged; any other exception is wrapped.
            throw ex instanceof BGException ? (BGException)ex : new BGException( ex );
        }
    }

    @Override
    public List<DocType> documentSpecListForCustomer( int contractId )
        throws BGException
    {
        List<DocType> billTypeList = new ArrayList<DocType>();

        // Only the contract's types whose id appears in the module setting allowed.web.bill.types
        // are returned, in the order of the contract's type list.
        Set<Integer> allowedWebBillTypes = Utils.toIntegerSet( getModuleSetup().get( "allowed.web.bill.types", null ) );
        for( DocType type : new ContractDocTypeManager( getConnection(), moduleId ).getContractDocTypeList( contractId, 1 ) )
        {
            if( allowedWebBillTypes.contains( type.getId() ) )
            {
                billTypeList.add( type );
            }
        }

        return billTypeList;
    }

    @Override
    public List<BankAccount> bankAccountList()
        throws BGException
    {
        return new AccountManager( getConnection(), moduleId )
            .getAccountList()
            .stream()
            .map( a -> a.toBankAccount() )
            .collect( Collectors.toList() );
    }

    @Override
    public List<DocumentPosition> templateDocumentPositionList( int contractId, int documentSpecId, int year, int month )
        throws BGException
    {
        DocTypeManager docTypeManager = new DocTypeManager( getConnection(), moduleId );
        DocType docType = docTypeManager.getType( documentSpecId );

        ContractManager cm = new ContractManager( getConnection() );

        String billCids = String.valueOf( contractId );
        // Both managers receive the same flag, derived from the document type's kind.
        TemplateBillManager templateBillManager = new TemplateBillManager( (Preferences)getModuleSetup(), getConnection(), moduleId, docType.getType() == 2 );
        PositionManager positionManager = new PositionManager( getModuleSetup(), docType.getType() == 2 );

        TemplateBill templateBill = new TemplateBill();

        // GregorianCalendar months are zero-based, so month 0 means January; the day is fixed at
        // 1. The template manager fills templateBill in place.
        templateBillManager.getTemplatePositions(
                cm,
                templateBill,
                new GregorianCalendar( year, month, 1 ),
                contractId,
                billCids,
                null,
                docType,
                positionManager.getPositionMap() );

        // Returns null, not an empty list, when the template produced no position list.
        return templateBill.getPositionList() == null ? null : templateBill.getPositionList().stream()
                .map( e -> e.toDocumentPosition() )
                .collect( Collectors.toList() );
    }

    @Override
    public int billDocumentCreate(
            final int contractId,
            final int documentSpecId,
            final int bankAccountId,
            final int year,
            final int month,
            final List<DocumentPosition> documentPositionList ) throws BGException
    {
        // The requested type must be one this contract may use on the web, so the same filter as
        // documentSpecListForCustomer applies.
        if( !documentSpecListForCustomer( contractId ).stream().anyMatch( s -> s.getId() == documentSpecId ) )
            throw new BGIllegalArgumentException("documentSpecId");

        List<DocumentPosition> templateDocumentPositionList = templateDocumentPositionList(
                contractId, documentSpecId, year, month );

        List<PositionValue> posList = new ArrayList<PositionValue>();
        BigDecimal total = BigDecimal.ZERO;
        for( DocumentPosition pos : documentPositionList )
        {
            // Each submitted position must match a template position by id; if the template has no
            // list, any non-empty submission fails, while an empty submission yields a bill with
            // total zero.
            if( templateDocumentPositionList == null || !templateDocumentPositionList.stream().anyMatch( s -> s.getPositionId() == pos.getPositionId() ) )
                throw new BGIllegalArgumentException("positionId=" + pos.getPositionId() );

            PositionValue val = new PositionValue();

            val.setPositionId( pos.getPositionId() );
            val.setName( pos.getName() );
            val.setSumma( pos.getAmount() );
            val.setUnit( Utils.maskNull( pos.getUnit() ) );
            // The caller's position object is marked as included in the total, and the stored
            // value is marked as counted in the sum.
            pos.setInTotal( true );
            val.setInSumm( true );
            // Quantity comes from the module setting web.bill.generate.position.quantity, default
            // "0", with BigDecimal.ZERO as the parse fallback; every position gets the same
            // quantity.
            val.setQuantity( Utils.parseBigDecimal( getModuleSetup().get( "web.bill.generate.position.quantity", "0" ), BigDecimal.ZERO ) );

            posList.add( val );
            // The bill total is the sum of the submitted amounts; for example, 100.00 and 50.50
            // give 150.50.
            total = total.add( val.getSumma() );
        }

        final Bill bill = new Bill();


        bill.setCid( contractId );
        bill.setTypeId( documentSpecId );
        bill.setAccountId( bankAccountId );
        bill.setYy( year );
        bill.setMm( month );
        bill.setSumm( total );
        bill.setCreateDate( new Date() );
        bill.setUid( -1 );
        bill.setNpid( new DocTypeManager( getConnection(), moduleId ).getType( documentSpecId ).getNpid() );

        int billId = 0;

        try( final BillManager billManager = new BillManager( getConnection(), moduleId ))
        {
            // The bill and its positions are stored in one call with the current user id; the last
            // argument is an empty list.
            billId = billManager.addBillDoc( userId, bill, posList, Collections.emptyList() );
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }

        // Publication is handed to the context to happen after commit, carrying the new bill id.
        context.publishAfterCommit( new BillCreatedEvent( userId, moduleId, contractId, billId ) );

        return billId;
    }

    @Override
    public void billDocumentDownload( int contractId, int id, Holder<String> name, Holder<DataHandler> data )
        throws BGException
    {
        this.documentDownload(contractId, id, false, name, data);
    }


    /**
     * Shared by bill and invoice downloads; the invoice flag picks the manager that supplies the
     * XML, the pattern kind and the file name prefix.
     */
    private void documentDownload( int contractId, int id, boolean invoice, Holder<String> name, Holder<DataHandler> data )
        throws BGException
    {
        if( moduleId <= 0 || contractId <= 0 || id <= 0 )
            throw new BGIllegalArgumentException();

        Connection con = getConnection();

        try
        {
            byte[] xmlData = null;
            // The pattern name is looked up for this document id under the kind invoice or bill.
            String patternName = BillUtil.getPatternName( getSetup(), invoice ? "invoice" : "bill", con, moduleId, id );

            if ( invoice )
            {
                xmlData = new InvoiceManager( con, moduleId ).getXMLData( contractId, id );
            }
            else
            {
                xmlData = new BillManager( con, moduleId ).getXMLData( contractId, id );
            }

            if ( xmlData == null )
            {
                throw new BGIllegalArgumentException("documentNotFoundForContract");
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream(2000);

            final String fileName = docl2PDF( con, xmlData, patternName, invoice, baos );

            name.value = fileName;

            // The whole PDF is held in memory; getInputStream hands back this one stream object
            // each time, so the content can be read once.
            final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            data.value = new DataHandler(new DataSource() {

                @Override
                public String getContentType() {
                    return "application/pdf";
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    return bais;
                }

                @Override
                public String getName() {
                    return fileName;
                }

                // The source is read-only, so no output stream is offered.
                @Override
                public OutputStream getOutputStream() throws IOException {
                    return null;
                }
            });
        }
        catch( Exception ex )
        {
            // Any failure, including the not-found BGIllegalArgumentException above, is wrapped in
            // a new BGException.
            throw new BGException( ex );
        }
    }

    /**
     * Parses the document XML, builds the download file name from its first bill element, then
     * renders the document to PDF into out.
     */
    private String docl2PDF( Connection con, byte[] data, String patternName, boolean invoice, OutputStream out )
        throws IOException, FOPException
    {
        ByteArrayInputStream bis = new ByteArrayInputStream( data );

        Document doc = XMLUtils.parseDocument( new InputSource( bis ) );

        // The document must contain a bill element under its root; only the first one is read.
        Element bill = (Element)doc.getDocumentElement().getElementsByTagName( "bill" ).item( 0 );
        StringBuilder fileName = new StringBuilder( 50 );
        if ( invoice )
        {
            fileName.append( "Invoice_" );
        }
        else
        {
            fileName.append( "Bill_" );
        }
        // The file name is the prefix, then the contract attribute plus an underscore when not
        // blank, then the date reformatted from dd.MM.yyyy to yyyyMMdd when it parses, then .pdf;
        // for example, contract A-12 with no parsable date gives Bill_A-12_.pdf.
        String contract = bill.getAttribute( "contract" );
        if ( Utils.notBlankString(contract) )
        {
            fileName.append( contract ).append("_") ;
        }
        Date date = TimeUtils.parseDate( bill.getAttribute( "date" ), "dd.MM.yyyy" );
        if ( date != null )
        {
            fileName.append( TimeUtils.format( date, "yyyyMMdd"));
        }
        fileName.append( ".pdf" );


        // The bill element gets with_stamp set to 1 before rendering, so the template sees it in
        // the document.
        bill.setAttribute( "with_stamp", "1" );

        // A .jrxml pattern is loaded from webroot/xsl relative to the working directory and filled
        // with an empty parameter map, the connection and the parsed document; any other pattern
        // name goes to XSLManager and is rendered through FO as PDF.
        if (patternName.endsWith(".jrxml"))
        {
            JasperReport report = BGReportTemplate.getJasperReport( getSetup(), new File("webroot/xsl/" + patternName).toURI() );

            BGReportFilter reportFilter =  new BGReportFilter( Collections.emptyMap(),  getSetup() );

            BGReportTemplate.fillReportToPdfStream( report, reportFilter, con, doc, out );
        }
        else
        {
            XSLManager.getInstance().transform( new DOMSource( doc ), patternName, FOUtils.renderSAXResult( out, "application/pdf" ) );
        }

        return fileName.toString();
    }

    @Override
    public Result<InvoiceDocument> invoiceDocumentListForContract( int contractId, boolean onlyReady, final Page page )
        throws BGException
    {
        // The onlyReady flag is passed through to the DAO, and the page is returned alongside the
        // rows.
        return new Result<InvoiceDocument>(
                new InvoiceDocumentDao( getSetup(), getModuleSetup(), getConnection(), moduleId ).list( contractId, onlyReady, page ), page );
    }

    @Override
    public void invoiceDocumentDownload( int contractId, int id, Holder<String> name, Holder<DataHandler> data )
        throws BGException
    {
        this.documentDownload(contractId, id, true, name, data);
    }
}
