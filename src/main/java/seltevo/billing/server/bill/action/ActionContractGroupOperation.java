/*
 * Adds or deletes document type links for many contracts at once. The type parameter chooses the
 * operation, cids lists the contracts, and bills and invoices list the document type ids. Each
 * contract is paired with every listed id through one contract doc type manager on the write
 * connection. Null or non-positive ids are skipped. A blank cids value or an unrecognised type
 * does nothing.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.ContractDocType;
import seltevo.billing.server.bill.bean.ContractDocTypeManager;

import java.sql.SQLException;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionContractGroupOperation extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String type = getParameter("type");
        String cids = getParameter("cids");
        if (Utils.notBlankString(cids)) {
            List<Integer> contracts = Utils.toIntegerList(cids);
            if ("addDocTypes".equals(type)) {
                addDocType(contracts);
            } else if ("delDocTypes".equals(type)) {
                delDocType(contracts);
            }
        }
    }

    private void addDocType(List<Integer> contracts) {
        // ifExist stays true unless ifNotExist is "1". When it is false, links that already exist
        // are skipped instead of being added again.
        boolean ifExist = !"1".equals(getParameter("ifNotExist"));

        List<Integer> bills = Utils.toIntegerList(getParameter("bills"));
        List<Integer> invoices = Utils.toIntegerList(getParameter("invoices"));

        ContractDocTypeManager man = new ContractDocTypeManager(con, mid);
        // One record object is reused for every insert, and its contract and doc type fields are
        // overwritten before each add call.
        ContractDocType d = new ContractDocType();

        // The loop variable shadows the inherited cid field, so each insert uses the listed
        // contract rather than the request's contract.
        for (Integer cid : contracts) {
            if (cid == null || cid <= 0) {
                continue;
            }

            d.setContractId(cid);

            for (Integer bdt : bills) {
                if (bdt == null || bdt <= 0) {
                    continue;
                }
                d.setDocTypeId(bdt);

                if (!ifExist) {
                    if (man.checkDocTypeExist(d)) { //если уже существует
                        continue;
                    }
                }
                man.addContractType(d);
            }

            // Invoice type ids go through the same checks and the same add call as the bill ids.
            for (Integer bdt : invoices) {
                if (bdt == null || bdt <= 0) {
                    continue;
                }
                d.setDocTypeId(bdt);
                if (!ifExist) {
                    if (man.checkDocTypeExist(d)) { //если уже существует
                        continue;
                    }
                }
                man.addContractType(d);
            }

        }
    }

    /**
     * For each listed contract, deletes every listed bill and invoice type link, skipping null or
     * non-positive ids. No existence check runs before deleting.
     */
    private void delDocType(List<Integer> contracts) {
        List<Integer> bills = Utils.toIntegerList(getParameter("bills"));
        List<Integer> invoices = Utils.toIntegerList(getParameter("invoices"));
        ContractDocTypeManager contractDocTypeManager = new ContractDocTypeManager(con, mid);

        for (Integer cid : contracts) {
            if (cid == null || cid <= 0) {
                continue;
            }

            for (Integer bdt : bills) {
                if (bdt == null || bdt <= 0) {
                    continue;
                }
                contractDocTypeManager.deleteContractType(cid, bdt);
            }

            for (Integer bdt : invoices) {
                if (bdt == null || bdt <= 0) {
                    continue;
                }
                contractDocTypeManager.deleteContractType(cid, bdt);
            }

        }

    }
}
