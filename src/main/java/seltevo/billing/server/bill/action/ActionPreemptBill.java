/*
 * Exports a register of bills selected by the request's filters, either as each bill's XML
 * document run through an XSL stylesheet or as CSV rows. doAction reads the filters and sets the
 * shared fields (writer, separator, accumulator). It then calls preemptBillNew page by page or
 * preemptBillOld once. Output goes to a server file when saveOnServer is set, otherwise to memory,
 * whose text is gathered in sb and returned as the "file" attribute of a "data" element.
 */
package seltevo.billing.server.bill.action;

import au.com.bytecode.opencsv.CSVWriter;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Bill;
import seltevo.billing.server.bill.bean.BillManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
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
import ru.seltevo.common.model.Period;

@ActionConType(2)
public class ActionPreemptBill
extends ActionBase {

	private boolean saveOnServer;

	private String saveOnServerPath;

	/**
	 * Either a file writer or a StringWriter; the helpers cast it to StringWriter only when
	 * saveOnServer is false, and that is exactly when a StringWriter was created.
	 */
	private Writer writer;

	private char separator;

	/**
	 * Collects the in-memory output; it stays empty when writing to a server file, so the returned
	 * attribute is then an empty string.
	 */
	private StringBuilder sb;

	@Override
	public void doAction()
			throws Exception {

		String sFrom = getParameter("from", "");
		String sUntil = getParameter("until", "");
		int yy = getIntParameter("y", 0);
		int mm = getIntParameter("m", -1);
		Period period = new Period(TimeUtils.convertStringToDate(sFrom), TimeUtils.convertStringToDate(sUntil));
		int payedType = getIntParameter("payed_type", 0);
		int dateType = getIntParameter("date_type", 0);
		int userType = getIntParameter("user_type", 0);
		int unloadType = getIntParameter("unload_type", 0);
		int accountId = getIntParameter("account_id", 0);
		String groups = getParameter("gr", "");
		String groupMode = getParameter("gr_mode", "or");

		String contractTitle = getParameter("contract", "");
		String billNumber = getParameter("billNumber", "");

		int packageParamId = getPackageParamId();
		int packageId = getIntParameter("package", -1);
		int addressParamId = getAddressSortParamId();
		String nameParamId = getNameSortParamId();

		int sortMode = this.getIntParameter("sort_mode", 0);
		int secondarySortMode = this.getIntParameter("secondary_sort_mode", -1);

		boolean forRegister = this.getIntParameter("forRegister", 0) == 1;

		boolean getXml = Utils.notBlankString(getParameter("get_xml"));
		String type = getParameter("type", "");
		
		Page page = this.getPage();

		int countOfBill = this.getIntParameter("countOfBill", 0);

		String preemptXSL = moduleSetup.get("preempt.bill.reestr.over.xsl", null);
		this.saveOnServer = this.getBooleanParameter("saveOnServer", false);
		this.saveOnServerPath = moduleSetup.get("preempt.bill.reestr.to.server.path", null);

		// Only the first character of the configured separator is used, e.g. a setting of ";;"
		// gives ';'.
		this.separator = moduleSetup.get("csv.separator", ",").toCharArray()[0];

		BillManager pbm = new BillManager(this.conSlave, this.mid);

		List<String[]> allLines = new ArrayList<String[]>();
		this.sb = new StringBuilder();

		if (this.saveOnServer) {
			File file = new File(saveOnServerPath);
			this.writer = new OutputStreamWriter(new FileOutputStream(file));
		}
		else {
			this.writer = new StringWriter();
		}

		// Any non-blank "preempt.bill.reestr.over.xsl" setting selects the XSL mode; the value
		// "true" means the default stylesheet, and any other value is taken as a file name under
		// webroot/xsl.
		if (Utils.notBlankString(preemptXSL)) {
			//new
			if (preemptXSL.equals("true")) {
				preemptXSL = "preempt_bill_reestr.xsl";
			}
			// XSL mode needs each bill's XML document, so the flag is forced on whatever the
			// request said.
			getXml = true;
			// Bills are fetched ten per page: countOfBill 25 gives ceil(2.5) = 3 pages, indexes 1
			// to 3, while 0 gives no pages and so no output.
			int pageCount = (int) Math.ceil(countOfBill / 10.0);
			for(int i = 1 ; i <= pageCount; i++) {
				page.setPageIndex(i);
				page.setPageSize(10);
				List<Bill> payBillList = pbm.getBillList(page, yy, mm, period, dateType, payedType, userType, unloadType, accountId, groups, groupMode, contractTitle, billNumber, getXml, type, packageParamId, packageId, addressParamId, nameParamId, sortMode, secondarySortMode, forRegister);
				this.preemptBillNew(payBillList, preemptXSL);
			}
			this.writer.close();
		}
		else {
			//old
			List<Bill> payBillList = pbm.getBillList(page, yy, mm, period, dateType, payedType, userType, unloadType, accountId, groups, groupMode, contractTitle, billNumber, getXml, type, packageParamId, packageId, addressParamId, nameParamId, sortMode, secondarySortMode, forRegister);
			for (Bill bill : payBillList) {
				// Only the first seven of the ten cells are filled; the last three stay null.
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
			this.preemptBillOld(allLines);
		}

		Element data = createElement(rootNode, "data");
		data.setAttribute("file", sb.toString());
	}

	/**
	 * Transforms each bill's document with the stylesheet straight into the shared writer. For
	 * in-memory output, the StringWriter's text is moved into sb after each bill and its buffer
	 * cleared, so each transform lands in sb exactly once. A bill without a document is logged and
	 * skipped, and a failing transform is printed while the loop goes on.
	 */
	private void preemptBillNew(List<Bill> payBillList, String preemptXSL) {
		for (Bill bill : payBillList) {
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
					log.error("XML is NULL, billNumber =  "+bill.getNumber());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes all rows as CSV with the configured separator through the shared writer. On the
	 * server-file path the writer is closed here; in memory, the StringWriter's whole text is
	 * appended to sb once the CSV writer has flushed it.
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
