/*
 * Removes the links between the current contract and each document type id in the comma-separated
 * selectedItems parameter, making one delete call per id.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractDocTypeDelete extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String selectedItems = getParameter("selectedItems", "");
        if (selectedItems == null || selectedItems.equals("") || mid <= 0) {
            throw new BGIllegalArgumentException();
        }
        ContractDocTypeManager cdtm = new ContractDocTypeManager(con, mid);

        for (String tmp : selectedItems.split(",")) {
            // Each id is trimmed and parsed as an integer, so "2, 4" deletes the links to types 2
            // and 4.
            cdtm.deleteContractType(cid, Integer.valueOf(tmp.trim()));
        }
    }
}
