/*
 * Prepares data for the contract's bill page. It loads the contract's doc types (queried with the
 * argument 1) and keeps those in allowed.web.bill.types. It also loads the module's accounts and
 * one page of the contract's bills, and puts these lists and the page object into dataMap for the
 * JSP.
 */
package seltevo.billing.server.bill.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.AccountManager;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;

public class ActionBill extends ActionBase
{
	@Override
	public void doAction() throws BGException {
		request.setAttribute("contentType", ActionResultContentType.jsp);
		Page page = getPage();
		List<DocType> billTypeList=new ArrayList<DocType>();
		Set<Integer> allowedWebBillTypes=Utils.toIntegerSet(moduleSetup.get("allowed.web.bill.types", null));
		for (DocType type : new ContractDocTypeManager(this.con, this.mid).getContractDocTypeList(this.cid, 1)) {
			// This filter shows only the types that ActionAddBill will accept for creation.
			if(allowedWebBillTypes.contains(type.getId()))billTypeList.add(type);
		}
        dataMap.put("billTypeList", billTypeList);
		dataMap.put("accountList", new AccountManager(this.con, this.mid).getAccountList());
		dataMap.put("billList", new BillManager(this.con, this.mid).getBillList(page, this.cid));
		dataMap.put("page", page);
	}
}
