package seltevo.billing.server.bill.action.base;

import seltevo.billing.server.bill.bean.BillDoc;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.server.util.ModuleSetup;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Базовый класс для action'ов биллинга
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase
{
	/**
	 * @return id параметра с данными по пакету услуг из Настроек биллинга
	 */
	protected int getPackageParamId()
	{
		return moduleSetup.getInt("package.param.id", -1);
	}

	/**
	 * @return id параметра с адресом по сортировке из Настроек биллинга
	 */
	protected int getAddressSortParamId()
	{
		return moduleSetup.getInt("address.sort.param.id", -1);
	}

	/**
	 * @return id параметра с ФИО лицевого по сортировке из Настроек биллинга
	 */
	protected String getNameSortParamId()
	{
		return moduleSetup.get("name.sort.param.id", "-1");
	}

	protected void addBillXml(org.w3c.dom.Document doc, BillDoc payBill, Element row)
	{
		boolean xmlShort = getParameter("xml_mode", "").equals("short");
		Document xml = payBill.getDocument();
		if (xmlShort)
		{
			// удаление ненужных узлов
			for (Node n : XMLUtils.selectElements(xml, "/data/bill/*[name()!='pos']"))
			{
				n.getParentNode().removeChild(n);
			}
		}
		row.appendChild(doc.importNode(xml.getDocumentElement(), true));
	}

	@Override
	public void init(Setup setup, Element rootNode, HttpServletRequest request, HttpServletResponse response,
					 ServletContext servletContext) throws SQLException
	{
		super.init(setup, rootNode, request, response, servletContext);

		ModuleSetup moduleSetup = setup.getModuleSetup(mid);
		if (moduleSetup != null)
		{
			ConnectionSet connectionSet = context.getConnectionSet();
			boolean master = moduleSetup.getBoolean("use.master.connection", false);
			if (master)
			{
				con = conSlave = connectionSet.getConnection();
			}
		}
	}
}
