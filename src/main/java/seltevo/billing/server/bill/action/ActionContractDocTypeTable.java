/*
 * Builds an XML table of the document types linked to one contract, filtered by kind. Type bill
 * selects kind 1 and any other value selects kind 2. Titles come from the module's full doc type
 * map, looked up by each link's doc type id.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.common.Utils;

public class ActionContractDocTypeTable extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String type = getParameter("type");
        if (cid <= 0 || mid <= 0 || Utils.isBlankString(type)) {
            throw new BGIllegalArgumentException();
        }

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        Map<Integer, DocType> typeMap = new DocTypeManager(con, mid).getTypeMap();
        // The kind mapping is the same one used by the document type list action, so one type
        // parameter drives both.
        List<ContractDocType> contractTypeList = new ContractDocTypeManager(con, mid).getContractTypeList(cid, type.equals("bill") ? 1 : 2, null);

        for (ContractDocType contractDocType : contractTypeList) {
            Element row = createElement(data, "row");
            // The row id is the link record's own id, not the doc type id.
            row.setAttribute("id", String.valueOf(contractDocType.getId()));
            // A link whose doc type id has no entry in the map still gets a row, titled with three
            // question marks.
            String title = "???";
            DocType docType = typeMap.get(contractDocType.getDocTypeId());
            if (docType != null) {
                title = docType.getTitle();
            }
            row.setAttribute("title", title);
        }
    }
}
