/*
 * Splits the module's document types of one kind into two XML lists for a selection widget. One
 * list holds types already linked to the current contract, and the other holds types still
 * available. Kind is 1 for type bill and 2 for anything else.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;

/**
 * Или тип счет, или Инвойс
 */

public class ActionDocTypeList extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        String type = getParameter("type");

        // A blank type is rejected. The trim applies only to this check, so " bill" passes and
        // then maps to kind 2.
        if (mid <= 0 || type.trim().isEmpty()) {
            throw new BGIllegalArgumentException();
        }

        int kind = type.equals("bill") ? 1 : 2;


        Element selectList = createElement(rootNode, "list_select");
        Element avaliableList = createElement(rootNode, "list_avaliable");

        DocTypeManager dtm = new DocTypeManager(con, mid);
        ContractDocTypeManager cdtm = new ContractDocTypeManager(con,mid);

        List<DocType> avaliable = dtm.getTypeList(kind);
        // The contract's links are read once and scanned for every available type, so the work
        // grows with the product of the two list sizes.
        List<ContractDocType> selected = cdtm.getContractTypeList(cid, kind, null);

        for (DocType dt : avaliable) {
            boolean isIn = false;
            // The scan does not stop at the first match, and a duplicate link still yields a
            // single item.
            for (ContractDocType cdt: selected) {
                if (cdt.getDocTypeId() == dt.getId())
                    isIn = true;
            }
            if (!isIn)
                addListItem(avaliableList, dt.getId(), dt.getTitle());
            else
                addListItem(selectList, dt.getId(), dt.getTitle());
        }
    }
}
