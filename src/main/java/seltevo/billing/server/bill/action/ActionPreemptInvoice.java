/*
 * Exports a register of invoices matching the request's filters, either as each invoice's XML
 * document run through an XSL stylesheet or as CSV rows, into a server file or into memory.
 * doAction sets the shared fields (writer, separator, accumulator sb) and fetches invoices through
 * one InvoiceManager on the slave connection. It hands them to preemptBillNew page by page or to
 * preemptBillOld once. In-memory text is returned as the "file" attribute of a "data" element.
 */
package seltevo.billing.server.bill.action;

import au.com.bytecode.opencsv.CSVWriter;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Invoice;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;

@ActionConType(2)
public class ActionPreemptInvoice extends ActionBase {

	private boolean saveOnServer;

	private String saveOnServerPath;

	/**
	 * Either a file writer or a StringWriter; the StringWriter casts in preemptBillNew run only
	 * when saveOnServer is false, which is when a StringWriter was created.
	 */
	private Writer writer;

	private char separator;

	/**
	 * Stays empty for server-file output, because only the in-memory branches append to it.
	 */
	private StringBuilder sb;

	@Override
	public void doAction()
			throws Exception {
		
		String groups = this.getParameter("gr", "");
		String groupMode = this.getParameter("gr_mode", "or");
		String contractTitle = this.getParameter("contract", "");
		String billNumber = this.getParameter("billNumber", "");
		int unloadType = this.getIntParameter("unload_type", 0);
		String type = this.getParameter("type", "");
		int yy = this.getIntParameter("y", 0);
		int mm = this.getIntParameter("m", -1);
		String sFrom = this.getParameter("from", "");
		String sUntil = this.getParameter("until", "");
		boolean getXml = Utils.notBlankString(getParameter("get_xml"));

		int packageParamId = getPackageParamId();
		int packageId = getIntParameter("package", -1);
		int addressParamId = getAddressSortParamId();
		String nameParamId = getNameSortParamId();
		
		int sortMode = this.getIntParameter("sort_mode", 0);
		int secondarySortMode = this.getIntParameter("secondary_sort_mode", -1);

		int countOfBill = this.getIntParameter("countOfBill", 0);

		String preemptXSL = moduleSetup.get("preempt.invoice.reestr.over.xsl", null);

		// Each bound stays null when its parameter is empty, and null is then what getInvoiceList
		// receives.
		Calendar from = null ;
		Calendar until = null ;

		if (!Utils.isEmptyString(sFrom))
			from = TimeUtils.convertStringToCalendar(sFrom);

		if (!Utils.isEmptyString(sUntil))
			until = TimeUtils.convertStringToCalendar(sUntil);

		boolean forRegister = this.getIntParameter("forRegister", 0) == 1;

		Page page = this.getPage();

		List<String[]> allLines = new ArrayList<String[]>();
		
		this.saveOnServer = this.getBooleanParameter("saveOnServer", false);
		this.saveOnServerPath = moduleSetup.get("preempt.invoice.reestr.to.server.path", null);

		// Only the first character of the configured separator is used, e.g. a setting of "\t;"
		// gives the tab.
		this.separator = moduleSetup.get("csv.separator", ",").toCharArray()[0];

		this.sb = new StringBuilder();

		if (this.saveOnServer) {
			File file = new File(this.saveOnServerPath);
			this.writer = new OutputStreamWriter(new FileOutputStream(file));
		} else {
			this.writer = new StringWriter();
		}

		// The manager and the writer are closed once both modes have finished fetching.
		try (InvoiceManager invoiceManager = new InvoiceManager(this.conSlave, this.mid)) {
			// Any non-blank "preempt.invoice.reestr.over.xsl" setting selects the XSL mode; the
			// value "true" maps to the default stylesheet, and any other value names a file under
			// webroot/xsl.
			if (Utils.notBlankString(preemptXSL)) {
				//new
				if (preemptXSL.equals("true")) {
					preemptXSL = "preempt_invoice_reestr.xsl";
				}
				// The stylesheet works on each invoice's XML document, so it must be loaded
				// whatever the request asked.
				getXml = true;
				// Ten invoices per page: countOfBill 21 gives ceil(2.1) = 3 pages, and 0 skips the
				// loop entirely.
				int pageCount = (int) Math.ceil(countOfBill / 10.0);
				for(int i = 1 ; i <= pageCount; i++) {
					page.setPageIndex(i);
					page.setPageSize(10);
					List<Invoice> payBillList = invoiceManager.getInvoiceList(page, yy, mm, from, until, unloadType, groups, groupMode, contractTitle, billNumber, getXml, type, packageParamId, packageId, addressParamId, nameParamId, sortMode, secondarySortMode, forRegister);
					this.preemptBillNew(payBillList, preemptXSL);
				}
			}
			else {
				//old
				List<Invoice> payBillList = invoiceManager.getInvoiceList(page, yy, mm, from, until, unloadType, groups, groupMode, contractTitle, billNumber, getXml, type, packageParamId, packageId, addressParamId, nameParamId, sortMode, secondarySortMode, forRegister);
				for (Invoice bill : payBillList) {
					String[] line = new String[10];
					line[0] = bill.getContractTitle();
					line[1] = Utils.maskNull(bill.getRecipient());
					line[2] = Utils.maskNull(bill.getAddress());
					line[3] = Utils.maskNull(bill.getTypeTitle());
					line[4] = bill.getFormatNumber();
					line[5] = TimeUtils.formatDate(bill.getCreateDate());
					line[6] = Utils.formatBigDecimalSumm(bill.getSumm());
					allLines.add(line);
				}
				preemptBillOld(allLines);
			}
		} finally {
			// Runs even when fetching or writing throws, so the file stream opened above is not
			// left open; for in-memory output the text is already in sb.
			this.writer.close();
		}

		Element data = createElement(rootNode, "data");
		data.setAttribute("file", this.sb.toString());
	}

	/**
	 * Transforms each invoice's document with the stylesheet into the shared writer. When output
	 * is in memory, the StringWriter's text is appended to sb and its buffer cleared after every
	 * invoice, so no transform is appended twice. A missing document is logged with the invoice
	 * number, and a failing transform is printed without stopping the remaining invoices.
	 */
	private void preemptBillNew(List<Invoice> payBillList, String preemptXSL) {
		for (Invoice bill : payBillList) {
			try {
				Document billDoc = bill.getDocument();

				if (billDoc != null) {
					StreamResult sr = new StreamResult(this.writer);
					XMLUtils.transform(new DOMSource(billDoc),
							new StreamSource(new File("webroot/xsl/" + preemptXSL)), sr, "UTF-8");
					if (!this.saveOnServer) {
						this.sb.append(((StringWriter) this.writer).toString());
						((StringWriter) this.writer).getBuffer().setLength(0);
					}

				} else {
					this.log.error("XML is NULL, billNumber =  "+bill.getNumber());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Writes all rows as CSV with the configured separator. For a server file the writer is closed
	 * here; for memory, the StringWriter's text is appended to sb after the CSV writer has flushed
	 * into it.
	 */
	private void preemptBillOld(List<String[]> allLines) throws BGException {
		try {
			if (this.saveOnServer) {
				CSVWriter csvWriter = new CSVWriter(this.writer, this.separator);
				csvWriter.writeAll(allLines);
				csvWriter.flush();
				csvWriter.close();
				this.writer.close();
			} else {
				CSVWriter csvWriter = new CSVWriter(this.writer, this.separator);
				csvWriter.writeAll(allLines);
				csvWriter.flush();
				csvWriter.close();
				this.sb.append(this.writer.toString());
			}
		} catch (IOException e) {
			throw new BGException(e);
		}

	}
}
