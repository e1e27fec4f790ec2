/*
 * Serves document pages for links under /billlink/. The last path segment holds a twelve-digit
 * yyMMddHHmmss timestamp followed by a key, and together they find a link-document record. That
 * record's link id then loads the link and its ordered blocks. Each block is rendered by its type,
 * the pieces are joined into one text saved as a JSP under webroot/public/billlink named by the
 * link id, and the request is forwarded to that JSP. SQL blocks add no text but store their rows
 * as request attributes for the JSP to read. One connection per request is passed to every DAO and
 * block, and it is closed in the outer finally block.
 */
package ru.seltevo.bgbilling.modules.bill.server;

import seltevo.billing.server.CommonExecutor;
import seltevo.billing.server.bill.bean.BillManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLink;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkBlock;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkDoc;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkJavaBlock;
import ru.seltevo.bgbilling.modules.bill.server.bean.BillLinkDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.BillLinkDocDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Формирует страницу документа по ссылке вида /billlink/&lt;yyMMddHHmmss&gt;&lt;ключ&gt;.
 */

@WebServlet(name = "BillLinkExecutor", urlPatterns = { "/billlink/*" })
public class BillLinkExecutor extends CommonExecutor {

	private static final Logger logger = Logger.getLogger(BillLinkExecutor.class);

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		// GET is handed to POST, so both methods serve links the same way.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		int moduleId = 0;
		try {
			moduleId = getModuleId(request);
		} catch (Exception ex) {
			// Any failure while resolving the module id ends the request with a 500 response.
			sendError(ex, response);
			return;
		}

		String pathInfo = request.getPathInfo();

		// Takes the text after the last slash, so /billlink/XXXXXXXXXXXXkey yields
		// XXXXXXXXXXXXkey.
		String queryBillLink = pathInfo.substring(pathInfo.lastIndexOf('/') + 1);
		// At least 13 characters are needed: twelve for the timestamp and at least one for the
		// key.
		if (queryBillLink == null || queryBillLink.isEmpty() || queryBillLink.length() < 13) {
			sendError("\"queryBillLink\" not found!", response);
			return;
		}

		Setup setup = Setup.getSetup();
		// This single connection is shared by both DAOs and all blocks, and it is closed only in
		// the finally block at the end of doPost.
		Connection con = setup.getDBConnection(true);
		try {
			BillLinkDoc billLinkDoc = null;
			// The first 12 characters are parsed as the link time and the rest is the key. If
			// parsing fails, getLinkDatetime returns null and the lookup receives that null.
			try (BillLinkDocDao billLinkDocDao = new BillLinkDocDao(con, moduleId)) {
				/**
				 * Ищем описание ссылки в БД.
				 */

				billLinkDoc = billLinkDocDao
						.getBillLinkDoc(getLinkDatetime(queryBillLink.substring(0, 12)), queryBillLink.substring(12));
			} catch (Exception ex) {
				sendError(ex, response);
				return;
			}
			if (billLinkDoc == null) {
				sendError("\"linkDoc\" not found!", response);
				return;
			}

			BillLink billLink = null;
			// Only BGException is caught here; other exceptions propagate to the container after
			// the finally block closes the connection.
			try (BillLinkDao billLinkDao = new BillLinkDao(con, moduleId)) {
				/**
				 * Ищем описание набора блоков ссылки в БД.
				 */
				billLink = billLinkDao.get(billLinkDoc.getLinkId());

			} catch (BGException ex) {
				sendError(ex, response);
				return;
			}
			if (billLink == null) {
				sendError("\"link\" not found!", response);
				return;
			}

			try (BillManager billManager = new BillManager(con, moduleId)) {
			} catch (Exception ex) {

			}

			// Block outputs are appended in the order getLinkBlocks returns them; types without a
			// case contribute nothing.
			StringBuffer result = new StringBuffer();
			for (BillLinkBlock billLinkBlock : billLink.getLinkBlocks()) {
				switch (billLinkBlock.getType()) {
					case DOCUMENT:
						result.append(doDocumentBlock(billLinkBlock, billLinkDoc, con, request));
						break;
					case HTML:
						result.append(doHtmlBlock(billLinkBlock, con, request));
						break;
					case SQL:
						result.append(doSqlBlock(billLinkBlock, con, request));
						break;
					case JAVA:
						result.append(doJavaBlock(billLinkBlock, con, request));
						break;
				}
			}

			// /webroot is resolved on the classpath and must map to a real directory for the File
			// conversion below to succeed.
			URL webrootURL = BillLinkExecutor.class.getResource("/webroot");
			if (webrootURL == null) {
				sendError("\"/webroot\" not found!", response);
				return;
			}

			try {
				File webrootDir = new File(webrootURL.toURI());
				File publicBilllinkDir = new File(webrootDir, "public" + File.separatorChar + "billlink");
				if (!publicBilllinkDir.exists()) {
					publicBilllinkDir.mkdirs();
				}
				// The file is named by link id, so every document of one link shares the same JSP,
				// and the per-document data reaches it through request attributes.
				File billLinkFile = new File(publicBilllinkDir, billLink.getId() + ".jsp");
				// The JSP is rewritten only when it is missing or older than the link's last
				// modification, so an up-to-date file is kept and the text just built is
				// discarded.
				boolean needSave = !billLinkFile.exists()
						|| billLinkFile.lastModified() < billLink.getLastModified().getTime();
				if (needSave) {
					try (FileOutputStream fileOutputStream = new FileOutputStream(billLinkFile)) {
						fileOutputStream.write(result.toString().getBytes("UTF-8"));
						fileOutputStream.flush();
					}
				}
			} catch (Exception ex) {
				sendError(ex, response);
				return;
			}
			// Forwarding happens inside the try, so the connection stays open while the JSP
			// renders.
			request.getRequestDispatcher("/public/billlink/" + billLink.getId() + ".jsp").forward(request, response);
		} finally {
			ServerUtils.closeConnection(con);
		}
	}

	private String doDocumentBlock(BillLinkBlock billLinkBlock, BillLinkDoc billLinkDoc, Connection con,
			HttpServletRequest request) {
		String html = "";

		return html;
	}

	// Returns the block's stored data unchanged as raw page text.
	private String doHtmlBlock(BillLinkBlock billLinkBlock, Connection con, HttpServletRequest request) {
		String html = billLinkBlock.getData();
		return html;
	}

	// Runs the block data as a query and turns each row into a map from column name to the value's
	// string form. The list is stored under the block key and the method returns no text; on any
	// exception the attribute is not set.
	private String doSqlBlock(BillLinkBlock billLinkBlock, Connection con, HttpServletRequest request) {
		List<Map<String, Object>> list = new ArrayList<>();
		try {
			String query = billLinkBlock.getData();
			try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
					ResultSet resultSet = ps.executeQuery()) {
				// get the ResultSet metadata
				ResultSetMetaData resultSetMetaData = resultSet.getMetaData();
				while (resultSet.next()) {
					Map<String, Object> rowMap = new HashMap<String, Object>();
					for (int columnIndex = 1; columnIndex <= resultSetMetaData.getColumnCount(); columnIndex++) {
						System.out.println("ColumnType = " + resultSetMetaData.getColumnType(columnIndex));
						System.out.println("ColumnTypeName = " + resultSetMetaData.getColumnTypeName(columnIndex));
						// Columns are keyed by name in a HashMap, so two columns with the same
						// name leave only the later one's value.
						rowMap.put(resultSetMetaData.getColumnName(columnIndex), resultSet.getString(columnIndex));
					}
					list.add(rowMap);
				}
			}
			request.setAttribute(billLinkBlock.getKey(), list);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "";
	}

	// The block data names a class that must be a BillLinkJavaBlock subtype with a no-argument
	// constructor. A new instance is created per call, and any failure yields empty text.
	private String doJavaBlock(BillLinkBlock billLinkBlock, Connection con, HttpServletRequest request) {
		String javaBlockClass = billLinkBlock.getData();

		String result = "";
		try {
			result = Class.forName(javaBlockClass).asSubclass(BillLinkJavaBlock.class).newInstance()
					.doBlock(billLinkBlock, con, request);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	private void sendError(Exception ex, HttpServletResponse response) throws IOException {
		// The message is logged and sent before the stack trace is printed.
		sendError(ex.getMessage(), response);
		ex.printStackTrace();
	}

	private void sendError(String message, HttpServletResponse response) throws IOException {
		logger.error(message);
		// Every error is reported as status 500 with the message as its text.
		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, message);
	}

	// Parses the 12-character timestamp in the server's default time zone. SimpleDateFormat
	// resolves the two-digit yy year within 80 years before to 20 years after the current time,
	// and null is returned when the text does not parse.
	private Date getLinkDatetime(String value) {
		Date linkDatetime = null;

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
			linkDatetime = dateFormat.parse(value);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		return linkDatetime;
	}

}
