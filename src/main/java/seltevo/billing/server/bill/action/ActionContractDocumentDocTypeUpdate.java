/*
 * Sets one document type id on a batch of documents. It routes to the bill manager or the invoice
 * manager according to the document kind.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillManager;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Вид документа будет указываться отдельно через параметр documentType (1 - счет, 2 - инвойс).
 */
public class ActionContractDocumentDocTypeUpdate extends ActionBase {

    @Override
    public void doAction() throws BGException {
        // Document ids arrive as one list string converted by Utils.toIntegerList, and an absent
        // parameter is read as an empty string.
        List<Integer> documentIds = Utils.toIntegerList(getParameter("documentIds", ""));
        int documentType = getIntParameter("documentType", -1);
        // The target type id defaults to -1 when absent and is passed on as read.
        int documentTypeId = getIntParameter("documentTypeId", -1);
        // Only the kind is range-checked: any value other than 1 or 2 is rejected before a manager
        // is created.
        if (mid <= 0 || documentType < 1 || documentType > 2)
            throw new BGIllegalArgumentException();
        if (documentType == 1)
            new BillManager(con, mid).updateDocTypeId(documentIds, documentTypeId);
        else
            new InvoiceManager(con, mid).updateDocTypeId(documentIds, documentTypeId);
    }
}
