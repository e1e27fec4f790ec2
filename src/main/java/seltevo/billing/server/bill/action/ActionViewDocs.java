/*
 * Loads a stored bill or invoice by id, puts its XML under a new "data" element after the inline
 * settings from BillUtil, and then either emails the document or renders it into the response. A
 * non-blank maildest sends a MIME message built by EmailMaster. Otherwise the pattern name from
 * BillUtil decides the output: a PDF conversion, a Jasper report for ".jrxml" patterns, or an XSL
 * transform through docToFO, which subclasses may override.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.EmailMaster;
import seltevo.billing.server.bill.bean.InvoiceManager;
import seltevo.billing.server.util.MailMsg;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMultipart;
import javax.xml.transform.dom.DOMSource;

import net.sf.jasperreports.engine.JasperReport;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Вывод содержимого документа по его идентификатору.
 */
public class ActionViewDocs extends ActionBase
{
	/**
	 * Получает данные из БД и создает документ.
	 *
	 * @throws SQLException
	 * @throws BGException
	 */
	@Override
	public void doAction() throws SQLException, BGException
	{
		// The document id arrives in the "codes" parameter. The default of -1 fails the check
		// below, so a missing id is rejected.
		int id = getIntParameter("codes", -1);
		String type = getParameter("type");
		// mid comes from the inherited action state; all three values must be present before any
		// database work.
		if (mid <= 0 || id <= 0 || Utils.isBlankString(type))
		{
			throw new BGIllegalArgumentException();
		}

		Document dataDoc = XMLUtils.newDocument();
		Element dataNode = XMLUtils.createElement(dataDoc, "data");
		// The inline settings are appended first, so they come before the bill element inside
		// "data".
		BillUtil.addInline(dataNode, moduleSetup, userId);

		byte[] data = null;
		// Any type other than exactly "bill" is treated as an invoice, so both "invoice" and a
		// misspelled value go to InvoiceManager.
		if (type.equals("bill"))
		{
			data = new BillManager(con, mid).getXMLData(id);
		}
		else
		{
			data = new InvoiceManager(con, mid).getXMLData(id);
		}

		// When no XML is stored, "data" holds only the inline part and processing goes on without
		// error.
		if (data != null)
		{
			try
			{
				Document billDoc = XMLUtils.parseDocument(new ByteArrayInputStream(data));
				Element bill = XMLUtils.selectElement(billDoc, "//bill");
				// importNode makes a deep copy owned by dataDoc, because a node from billDoc
				// cannot be appended to another document directly.
				dataNode.appendChild(dataDoc.importNode(bill, true));
			}
			catch (Exception e)
			{
				// Parse and selection failures are rewrapped with the type and id, so the faulty
				// record can be found.
				throw new BGException("ошибка при работе с xml из БД (type=" + type + ",id=" + id + ")", e);
			}
		}

		// The filter is used only by the Jasper branch, where it passes the module id to
		// BGReportFilter.
		Map<String, String> filter = new HashMap<String, String>();
		filter.put("mid", String.valueOf(mid));

		String contentType = getParameter("contentType");
		String maildest = getParameter("maildest");
		// The email branch writes nothing to the response here.
		if (Utils.notBlankString(maildest))
		{
			Multipart multipart = new MimeMultipart();
			EmailMaster master = new EmailMaster(setup, con, this.mid, userId);
			master.setDocumentId(type,  id);
			master.setContractId(-1);
			// The message body is added to the multipart before the attachment, which fixes the
			// order of the parts.
			master.addMessage(multipart);
			master.addAttach(multipart);
			new MailMsg(setup).sendMessage(maildest, master.getSubject(), multipart);
		}
		else
		{
			String patternName = BillUtil.getPatternName(setup, type, con, mid, id);
			try
			{
				// PDF is checked before the pattern suffix, so a PDF request wins even when the
				// pattern is a ".jrxml" file.
				if ("application/pdf".equals(contentType))
				{
					request.setAttribute("contentType", "binary");
					response.setContentType("application/pdf");
					BillUtil.convertDocument(setup, con, mid, dataDoc, patternName, response.getOutputStream());
				} 
				else if (patternName.endsWith(".jrxml")) 
				{
					request.setAttribute("contentType", "binary");
					// The template path is resolved against webroot/xsl relative to the process
					// working directory.
					JasperReport report = BGReportTemplate.getJasperReport(new File("webroot/xsl/"+patternName).toURI());
					
					BGReportTemplate.fillReportToStream(report, 
							new BGReportFilter(filter, setup), this.con, dataDoc, response.getOutputStream());
				}
				else 
				{
					response.setContentType("text/xml");
					// The XSL branch writes its result into rootNode rather than into the output
					// stream and leaves the contentType attribute unset.
					docToFO(dataDoc, rootNode, patternName);
				}
			}
			catch (Exception e)
			{
				// Any failure in the three output branches, including I/O errors, is wrapped in
				// BGException.
				throw new BGException(e);
			}
		}
	}

	/**
	 * This hook is overridden by ActionViewDocsXml to skip the transform.
	 */
	protected void docToFO(Document doc, Element rootNode, String patternName) throws BGException
	{
		XSLManager.getInstance().transform(new DOMSource(doc), patternName, rootNode);
	}
}
