package seltevo.billing.server.bill;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkBlock;
import ru.seltevo.bgbilling.modules.bill.common.bean.link.BillLinkJavaBlock;

/**
 * The JAVA block of BillLinkTest's page.
 */
public class TestLinkBlock
	implements BillLinkJavaBlock
{
	/** The connection of the last page built, for BillLinkTest to see it closed. */
	static Connection con;

	@Override
	public String doBlock( BillLinkBlock block, Connection con, HttpServletRequest request )
	{
		TestLinkBlock.con = con;
		return "<i>java " + block.getKey() + "</i>";
	}
}
