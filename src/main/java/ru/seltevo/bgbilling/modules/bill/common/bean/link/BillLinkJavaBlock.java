package ru.seltevo.bgbilling.modules.bill.common.bean.link;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * A Java block of a link page; the class named in the block's data must implement it and have a
 * public no-arg constructor. It returns the HTML of the block.
 */
public interface BillLinkJavaBlock
{
	public String doBlock( BillLinkBlock block, Connection con, HttpServletRequest request )
		throws Exception;
}
