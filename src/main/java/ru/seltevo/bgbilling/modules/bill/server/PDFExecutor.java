/*
 * Renders a client's bill or invoice as a PDF download. doPost requires a client id in the session
 * and positive module and document ids in the parameters. It loads the document's XML data and
 * template name, then passes them to docl2PDF. docl2PDF builds the file name, marks the bill
 * element for a stamp, and renders through JasperReports for .jrxml templates or through an XSL-FO
 * transform otherwise. The setup set in init supplies the pooled connection, which is closed in
 * finally.
 */
package ru.seltevo.bgbilling.modules.bill.server;

import seltevo.billing.server.CommonExecutor;
import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.dom.DOMSource;

import net.sf.jasperreports.engine.JasperReport;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.util.FileDownload;

@WebServlet(name = "billPDFExecutor", urlPatterns = { "/pdfexecuter" })
public class PDFExecutor extends CommonExecutor {
	private static final Logger log = Logger.getLogger(PDFExecutor.class);

	/**
	 * Инициализация Executor, вызывается контейнером
	 */
	public void init() {
		// Stores the shared Setup, which doPost and docl2PDF use for connections, template lookup
		// and report settings.
		setup = Setup.getSetup();
	}

	/**
	 * Обработчик HTTP запроса (GET), перенаправление на doPost
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		doPost(request, response);
	}

	/**
	 * Основной метод. Загружает XML-данные счёта или квитанции клиента и шаблон,
	 * формирует по ним PDF и отдаёт его в ответ
	 * 
	 * @param request
	 * @param response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		int moduleId = 0;
		Connection con = null;
		// The mere presence of an Invoice parameter, with any value, selects invoice mode.
		boolean invoice = request.getParameter("Invoice") != null;
		try {
			Integer cid = (Integer) request.getSession().getAttribute("clientid");
			if (cid != null) {
				// Unparsable or missing mid and id default to -1. If any of the three ids is not
				// positive, nothing is written to the response and no redirect is sent.
				moduleId = Utils.parseInt(request.getParameter("mid"), -1);
				int id = Utils.parseInt(request.getParameter("id"), -1);
				if (moduleId > 0 && cid > 0 && id > 0) {
					con = setup.getDBConnectionFromPool();

					byte[] data = null;
					// The template is looked up by the document kind, "invoice" or "bill",
					// together with the document id.
					String patternName = BillUtil.getPatternName(setup, invoice ? "invoice" : "bill", con, moduleId, id);
					if (invoice) {
						data = new InvoiceManager(con, moduleId).getXMLData(cid, id);
					} else {
						data = new BillManager(con, moduleId).getXMLData(cid, id);
					}
					request.setAttribute("contentType", "binary");
					docl2PDF(con, data, patternName, request, response, invoice);
				}
			} else {
				response.sendRedirect("webexecuter");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A redirect back to the module page happens only when a positive module id was
			// parsed; otherwise the error is only printed.
			if (moduleId > 0) {
				if (invoice) {
					response.sendRedirect("webexecuter?module=bill&action=Invoice&mid=" + moduleId);
				} else {
					response.sendRedirect("webexecuter?module=bill&action=Bill&mid=" + moduleId);
				}
			}
		} finally {
			ServerUtils.closeConnection(con);
		}

	}

	/**
	 * Выполняет трансформацию данных XML в PDF по шаблону (JasperReports для
	 * .jrxml, иначе XSL-FO)
	 * 
	 * @param con
	 *            соединение с БД
	 * @param data
	 *            данные для формирования PDF
	 * @param patternName
	 *            имя файла шаблона
	 * @param request
	 *            HTTP запрос
	 * @param response
	 *            HTTP ответ
	 * @param invoice
	 *            Квитанция (true) или счет (false)
	 * @throws IOException
	 */

	private void docl2PDF(Connection con, byte[] data, String patternName, HttpServletRequest request,
			HttpServletResponse response, boolean invoice) throws IOException {
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(data);
			InputSource isource = new InputSource(bis);

			Document doc = XMLUtils.parseDocument(isource);
			// Uses the first bill element found anywhere under the root; a document without one
			// causes an exception that is caught and logged.
			Element bill = (Element) doc.getDocumentElement().getElementsByTagName("bill").item(0);

			// With contract 123 and a valid dd.MM.yyyy date, the name becomes
			// Bill_123_yyyyMMdd.pdf; with an empty contract and an unparsable date, it is just
			// Bill_.pdf.
			StringBuilder fileName = new StringBuilder(50);
			if (invoice) {
				fileName.append("Invoice_");
			} else {
				fileName.append("Bill_");
			}
			String contract = bill.getAttribute("contract");
			if (Utils.notBlankString(contract)) {
				fileName.append(contract).append("_");
			}
			Date date = TimeUtils.parseDate(bill.getAttribute("date"), "dd.MM.yyyy");
			if (date != null) {
				fileName.append(TimeUtils.format(date, "yyyyMMdd"));
			}
			fileName.append(".pdf");

			// Set on the DOM before either renderer reads it, so both template kinds see the stamp
			// flag.
			bill.setAttribute("with_stamp", "1");
			// Headers are set before rendering because both renderers write straight to the
			// response output stream.
			response.setContentType("application/pdf");
			response.setHeader("Content-Disposition",
					FileDownload.getContentDisposition(request, fileName.toString(), true));

			if (patternName.endsWith(".jrxml")) {
				JasperReport report = BGReportTemplate.getJasperReport(setup,
						new File("webroot/xsl/" + patternName).toURI());
				BGReportFilter reportFilter = new BGReportFilter(Collections.emptyMap(), setup);
				BGReportTemplate.fillReportToPdfStream(report, reportFilter, con, doc, response.getOutputStream());
			} else {
				// The XSL template is selected by name, and the FO result is rendered to PDF
				// directly into the response stream.
				XSLManager.getInstance().transform(new DOMSource(doc), patternName,
						FOUtils.renderSAXResult(response.getOutputStream(), "application/pdf"));
			}
		} catch (Exception e) {
			// Rendering errors are only logged and never reach doPost's redirect, so the client
			// receives whatever output was already written.
			log.error(e.getMessage(), e);
		}
	}
}
