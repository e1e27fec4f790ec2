/*
 * Web action that either shows a form of template positions for a new bill or, when "create" is
 * present, builds and saves the bill. The form branch loads the doc type and fills dataMap with
 * positions and sub-bills for the JSP. The create branch checks the type against
 * allowed.web.bill.types and collects positions from the paired request fields name_N, summ_N and
 * unit_N. It then saves the bill with BillManager, publishes a BillCreatedEvent after commit and
 * redirects to the bill list for the current month.
 */
package seltevo.billing.server.bill.action.web;

import seltevo.billing.server.ActionResultContentType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Bill;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.PositionManager;
import seltevo.billing.server.bill.bean.PositionValue;
import seltevo.billing.server.bill.bean.TemplateBill;
import seltevo.billing.server.bill.bean.TemplateBillManager;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.bgbilling.modules.bill.server.events.BillCreatedEvent;
import ru.seltevo.common.Utils;

public class ActionAddBill extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		// A missing type or account defaults to 0.
		int type = this.getIntParameter("type", 0);
		int account = this.getIntParameter("account", 0);
		boolean create=Utils.notBlankString(this.getParameter("create"));
		Calendar now=new GregorianCalendar();
		int yy=now.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based (January is 0), and this value is used unchanged for the
		// bill, the redirect and the template period below.
		int mm=now.get(Calendar.MONTH);
		dataMap.put("billTypeId", type);
		dataMap.put("billAccountId", account);
		if(create){
			// Only types listed in allowed.web.bill.types may be created; ActionBill filters its
			// type list by the same setting.
			if(!Utils.toIntegerSet(moduleSetup.get("allowed.web.bill.types", null)).contains(type))throw new BGIllegalArgumentException("type");
			request.setAttribute("contentType", ActionResultContentType.binary);
			BigDecimal billSumm=BigDecimal.ZERO;
			List<PositionValue> posList=new ArrayList<PositionValue>();
			Map<?, ?> pairs = request.getParameterMap();
		    // Each key of the form name_N gives one position. Its value is the position name, and
		    // N links it to summ_N and unit_N. For example, name_5=Rent with summ_5=100.50 gives
		    // position id 5 with sum 100.50.
		    for (Object key:pairs.keySet()) {
		    	String keyString=(String)key;
		        String value = ((String[])pairs.get(key))[0];
		        if(!keyString.startsWith("name_"))continue;
		        String[] name_id=keyString.split("_");
		        // Keys with extra underscores, such as name_5_x, split into three parts and are
		        // skipped.
		        if(name_id.length!=2)continue;
		        BigDecimal summ=Utils.parseBigDecimal(getParameter("summ_"+name_id[1],""),BigDecimal.ZERO);
		        // A missing or unparseable sum becomes zero, and zero or negative sums drop the
		        // position.
		        if(summ.compareTo(BigDecimal.ZERO)<=0)continue;
		        String unit=getParameter("unit_"+name_id[1]);
		        PositionValue val=new PositionValue();
		        val.setPositionId(Utils.parseInt(name_id[1]));
		        val.setName(value);
		        val.setSumma(summ);
		        val.setUnit(Utils.maskNull(unit));
		        val.setInSumm(true);
		        // Every position gets the same quantity from the
		        // web.bill.generate.position.quantity setting, which defaults to 0.
		        val.setQuantity(Utils.parseBigDecimal(moduleSetup.get("web.bill.generate.position.quantity", "0"), BigDecimal.ZERO));
		        posList.add(val);
		        // The bill total is the sum of the kept positions; for example, 100.50 and 20 give
		        // 120.50. If no position is kept, the bill is still saved with a zero total and an
		        // empty list.
		        billSumm=billSumm.add(summ);
		    }
		    Bill bill=new Bill();
			bill.setCid(cid); 
			bill.setTypeId(type);
			bill.setAccountId(account);
			bill.setYy(yy);
			bill.setMm(mm);
			bill.setSumm(billSumm);
			bill.setCreateDate(new Date());
			bill.setUid(-1);
			// The npid is copied from the doc type of the requested bill type.
			bill.setNpid(new DocTypeManager(con, mid).getType(type).getNpid());
            try (BillManager billManager=new BillManager(con, mid)) {
				int billId=billManager.addBillDoc(userId, bill, posList, Collections.emptyList());
				// A non-positive id from addBillDoc counts as a failed insert.
				if(billId<=0)throw new BGException("Ошибка при создании счета");
				// The event is delivered only after the transaction commits, so a rollback sends
				// no event.
				context.publishAfterCommit(new BillCreatedEvent(userId, mid, cid, billId));
				getResponse().sendRedirect("webexecuter?module=bill&action=Bill&mid=" + mid+"&y="+yy+"&m="+mm);
			} catch (BGException e) {
				throw e;
			} catch (Exception e) {
				throw new BGException(e);
			}
		}
		else{
			request.setAttribute("contentType", ActionResultContentType.jsp);
			DocType docType= new DocTypeManager(con, mid).getType(type);
			ContractManager cm=new ContractManager(con);
			String billCids=String.valueOf(cid);
			TemplateBill templateBill=new TemplateBill();
			// A doc type with getType() equal to 2 sets the flag passed to both managers. The
			// period is the first day of the current month, and the contract id doubles as the
			// list of bill contracts.
			new TemplateBillManager(moduleSetup, con, mid, docType.getType()==2).getTemplatePositions(cm, templateBill, new GregorianCalendar(yy,mm,1), cid, billCids, null, docType, new PositionManager(moduleSetup, docType.getType()==2).getPositionMap());
			dataMap.put("pageTitle", "Добавление счета");
			dataMap.put("billPositionList", templateBill.getPositionList());
			dataMap.put("billSubList", templateBill.getSubBillList());
		}
	}
	
}
