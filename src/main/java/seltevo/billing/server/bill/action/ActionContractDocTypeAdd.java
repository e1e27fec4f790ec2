/*
 * Links the current contract to each document type id in the comma-separated selectedItems
 * parameter. It adds one contract document type record per id through a manager on the write
 * connection.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractDocTypeAdd extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String selectedItems = getParameter("selectedItems", "");
        // An empty selection or a missing contract id rejects the request before any insert.
        if (cid <= 0 || selectedItems == null || selectedItems.equals("")) {
            throw new BGIllegalArgumentException();
        }
        ContractDocTypeManager cdtm = new ContractDocTypeManager(con, mid);

        for (String item : selectedItems.split(",")) {
            ContractDocType contractDocType = new ContractDocType();
            // Each item is trimmed before parsing, so "3, 5" gives 3 and 5. A non-numeric item
            // throws NumberFormatException and ends the loop after the earlier inserts.
            contractDocType.setDocTypeId(Integer.valueOf(item.trim()));
            contractDocType.setContractId(cid);
            cdtm.addContractType(contractDocType);
        }
    }
}
