/*
 * Builds a preview of the positions that a template would put on a bill for one contract document
 * type and month. It resolves the contract document type and its document type, and lets
 * TemplateBillManager fill a TemplateBill with position values. It then writes those values, and
 * the values of any sub-bills, under a "bill" element in the response. Document type 2 switches
 * both the template manager and the position manager into advance-invoice mode.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;
import seltevo.billing.server.bill.bean.PositionManager;
import seltevo.billing.server.bill.bean.PositionValue;
import seltevo.billing.server.bill.bean.TemplateBill;
import seltevo.billing.server.bill.bean.TemplateBillManager;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.SQLException;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;

/**
 * Получение значений от позиций, при создании счета через шаблон
 */
public class ActionGetBillPositionValues extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        int yy = getIntParameter("y", 0);
        int mm = getIntParameter("m", -1);

        // The id is the contract document type id; year must be positive and month zero or more,
        // otherwise BGIllegalArgumentException is thrown.
        if (mid > 0 && yy > 0 && mm >= 0 && id > 0) {
            ContractDocTypeManager contractDocTypeManager = new ContractDocTypeManager(con, mid);
            ContractDocType contractDocType = contractDocTypeManager.getContractDocType(id);

            // An unknown contract document type, or further down an unknown document type, ends
            // the action quietly with no "bill" element in the response.
            if (contractDocType == null)
                return;

            DocTypeManager docTypeManager = new DocTypeManager(con, mid);
            DocType docType = docTypeManager.getType(contractDocType.getDocTypeId());

            if (docType == null)
                return;

            ContractManager contractManager = new ContractManager(con);

            // Only the owning contract's id is passed as the contract list, so the template is
            // evaluated for that single contract.
            String billCids = String.valueOf(contractDocType.getContractId());

            // Starts empty; getTemplatePositions fills its position list and sub-bill list.
            TemplateBill templateBill = new TemplateBill();

            // тип документа 2 - авансовый счет
            TemplateBillManager templateBillManager = new TemplateBillManager(moduleSetup, con, mid,
                    docType.getType() == 2);

            // The position map handed to the template manager comes from this manager and uses the
            // same advance-invoice flag.
            PositionManager positionManager = new PositionManager(moduleSetup, docType.getType() == 2);

            // GregorianCalendar months are zero-based, so m=0 with y=2020 gives the first day of
            // January 2020 as the period.
            templateBillManager.getTemplatePositions(contractManager, templateBill, new GregorianCalendar(yy, mm, 1),
                    contractDocType.getContractId(), billCids, contractDocType, docType, positionManager.getPositionMap());

            Element billElement = createElement(rootNode, "bill");
            billElement.setAttribute("cid", String.valueOf(contractDocType.getContractId()));
            // The contract title is looked up again by id; a contract that cannot be found would
            // fail here.
            billElement.setAttribute("contract", contractManager.getContractById(contractDocType.getContractId()).getTitle());

            // Each position value writes itself into its own "pos" child; sub-bills follow, each
            // as a "sub_bill" with its contract id, title and positions.
            for (PositionValue pos : templateBill.getPositionList()) {
                pos.toElement(createElement(billElement, "pos"));
            }

            Element sub;
            for (TemplateBill subBill : templateBill.getSubBillList()) {
                sub = createElement(billElement, "sub_bill");
                sub.setAttribute("cid", String.valueOf(subBill.getContractId()));
                sub.setAttribute("contract", subBill.getContractTitle());

                for (PositionValue pos : subBill.getPositionList()) {
                    pos.toElement(createElement(sub, "pos"));
                }
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
