/*
 * Exposes, as a SOAP web service, the bill and invoice operations of one contract. The calls chain
 * by their parameters: a type id from documentSpecListForCustomer and a bank account id from
 * bankAccountList feed templateDocumentPositionList and billDocumentCreate, and ids from the list
 * calls feed deletion and download.
 */
package ru.seltevo.bgbilling.modules.bill.common.service;

import java.util.List;

import javax.activation.DataHandler;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.Holder;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.BankAccount;
import ru.seltevo.bgbilling.modules.bill.common.bean.BillDocument;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocumentPosition;
import ru.seltevo.bgbilling.modules.bill.common.bean.InvoiceDocument;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Result;

/**
 * Bills and invoices of a contract: lists, creation from a template, deletion and PDF download. The list items of
 * Result go over SOAP as BillDocument and InvoiceDocument.
 */
@WebService
@XmlSeeAlso( { BillDocument.class, InvoiceDocument.class } )
public interface BillService
{
	// Paged by the Page argument, so a contract with many bills comes back in parts inside Result.
	public Result<BillDocument> billDocumentListForContract( @WebParam(name = "contractId") int contractId,
		@WebParam(name = "page") Page page )
		throws BGException;

	public void billDocumentDelete( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id,
		@WebParam(name = "customer") boolean customer )
		throws BGException;

	public List<DocType> documentSpecListForCustomer( @WebParam(name = "contractId") int contractId )
		throws BGException;

	public List<BankAccount> bankAccountList()
		throws BGException;

	public List<DocumentPosition> templateDocumentPositionList( @WebParam(name = "contractId") int contractId,
		@WebParam(name = "documentSpecId") int documentSpecId, @WebParam(name = "year") int year,
		@WebParam(name = "month") int month )
		throws BGException;

	// Takes the same contract, type, year and month as templateDocumentPositionList, plus a bank
	// account id and the positions to put in the bill, and returns an int result.
	public int billDocumentCreate( @WebParam(name = "contractId") int contractId,
		@WebParam(name = "documentSpecId") int documentSpecId, @WebParam(name = "bankAccountId") int bankAccountId,
		@WebParam(name = "year") int year, @WebParam(name = "month") int month,
		@WebParam(name = "documentPositionList") List<DocumentPosition> documentPositionList )
		throws BGException;

	// Returns nothing directly: the file name and content come back through the two OUT Holder
	// parameters, which SOAP maps to parts of the response, and the DataHandler carries the binary
	// data.
	public void billDocumentDownload( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id,
		@WebParam(name = "name", mode = WebParam.Mode.OUT) Holder<String> name,
		@WebParam(name = "data", mode = WebParam.Mode.OUT) Holder<DataHandler> data )
		throws BGException;

	// The extra onlyReady flag sets which invoices are listed; paging works as for bills.
	public Result<InvoiceDocument> invoiceDocumentListForContract( @WebParam(name = "contractId") int contractId,
		@WebParam(name = "onlyReady") boolean onlyReady, @WebParam(name = "page") Page page )
		throws BGException;

	public void invoiceDocumentDownload( @WebParam(name = "contractId") int contractId, @WebParam(name = "id") int id,
		@WebParam(name = "name", mode = WebParam.Mode.OUT) Holder<String> name,
		@WebParam(name = "data", mode = WebParam.Mode.OUT) Holder<DataHandler> data )
		throws BGException;
}
