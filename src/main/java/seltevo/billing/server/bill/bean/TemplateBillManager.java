/*
 * TemplateBillManager collects bill drafts for one module and month: it selects the module's
 * contracts active in that month, optionally filtered by outgoing balance, groups and contract
 * ids, and creates one TemplateBill for each of their contract document types known to the module.
 * getTemplatePayBillList runs the SQL and loops over contracts, and getTemplatePositions fills
 * each bill's positions through BillUtil, either merging dependent subcontracts into the main bill
 * or splitting them into sub-bills. All work goes through the connection given to the constructor,
 * which also receives the temporary balance tables. The invoice flag picks the document kind and
 * the position set.
 */
package seltevo.billing.server.bill.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class TemplateBillManager {

    private Connection con;
    private int mid;
    /**
     * When true, contract document types of kind 2 and invoice positions are used; otherwise kind
     * 1.
     */
    private boolean invoice;

    public TemplateBillManager(Preferences moduleSetup, Connection con, int mid, boolean invoice) {
        this.con = con;
        this.mid = mid;
        this.invoice = invoice;
    }

    /**
     * Convenience overload that always checks the month against BillUtil.isPast.
     */
    public List<TemplateBill> getTemplatePayBillList(Preferences moduleSetup, int yy, int mm, String groups, final String cids, String docTypes, String[] outgoing)
            throws BGException {
        return getTemplatePayBillList(moduleSetup, yy, mm, groups, cids, docTypes, outgoing, true);
    }

    /**
     * mm is zero-based as in Calendar, since it goes straight into GregorianCalendar and is
     * increased by one where compared with contract_balance. outgoing, when used, holds a lower
     * and upper bound of the outgoing balance as strings.
     */
    public List<TemplateBill> getTemplatePayBillList(Preferences moduleSetup, int yy, int mm, String groups, final String cids, String docTypes, String[] outgoing,
            boolean checkPast) throws BGException {
        List<TemplateBill> result = new ArrayList<TemplateBill>();

        // With checkPast, a month that BillUtil.isPast rejects yields an empty list without
        // touching the database.
        if (checkPast) {
            if (BillUtil.isPast(yy, mm) == false) {
                return result;
            }
        }

        try {
            GregorianCalendar date = new GregorianCalendar(yy, mm, 1);
            Calendar endMonth = TimeUtils.getEndMonth(date);

            // The balance filter is active only for an array of exactly two elements with at least
            // one non-blank bound.
            boolean needOutgoing = outgoing != null && outgoing.length == 2 &&
                    (Utils.notBlankString(outgoing[0]) || Utils.notBlankString(outgoing[1]));

            if (needOutgoing) {
                Statement s = con.createStatement();

                // Dropping first lets the method run again on the same connection, where temporary
                // tables from a previous call would still exist.
                s.executeUpdate("DROP TEMPORARY TABLE IF EXISTS bill_temp_balance");
                s.executeUpdate("DROP TEMPORARY TABLE IF EXISTS bill_temp_max_balance");

                // Finds per contract the latest balance period up to the requested month by
                // encoding it as yy*12+(mm-1) and decoding the maximum back; for example yy=5,
                // mm=12 gives 71, and 71%12+1=12 and FLOOR(71/12)=5.
                String sql = "CREATE TEMPORARY TABLE bill_temp_max_balance (UNIQUE (cid)) " +
                        "SELECT cid, MAX(yy*12+(mm-1))%12 + 1 AS mm," +
                        "FLOOR(MAX(yy*12+(mm-1)) / 12) AS yy " +
                        "FROM contract_balance WHERE (yy < ?) OR (yy=? AND mm<=? + 1) GROUP BY cid";

                PreparedStatement ps = con.prepareStatement(sql);
                ps.setInt(1, yy);
                ps.setInt(2, yy);
                ps.setInt(3, mm);
                ps.executeUpdate();
                ps.close();

                // Computes summa1+summa2-summa3-summa4 from each contract's latest period row;
                // this table stays alive for the main query below.
                sql = "CREATE TEMPORARY TABLE bill_temp_balance (UNIQUE (cid)) " +
                        "SELECT b.cid, summa1 + summa2 - summa3 - summa4 as outgoing " +
                        "FROM contract_balance as b " +
                        "LEFT JOIN bill_temp_max_balance as tb ON b.cid=tb.cid " +
                        "WHERE b.yy = tb.yy AND b.mm = tb.mm";
                s.executeUpdate(sql);

                s.executeUpdate("DROP TEMPORARY TABLE IF EXISTS bill_temp_max_balance");

                ps.close();
                s.close();
            }

            // Contracts qualify when linked to this module and active at some point in the month:
            // started by its last day and not ended before its first day.
            String query =
                    "SELECT contract_module.cid, contract.title, contract.comment FROM contract_module " +
                            "INNER JOIN contract ON contract_module.cid=contract.id ";

            if (needOutgoing) {
                // Contracts with no row in the balance table get a NULL outgoing, so any bound
                // condition added below excludes them.
                query += "LEFT JOIN bill_temp_balance as tb ON contract.id=tb.cid ";
            }

            query += "WHERE contract_module.mid=? AND (contract.date1 IS NULL OR contract.date1<=?) AND " +
                    "(contract.date2 IS NULL OR contract.date2>=?)";

            // границы исходящего остатка, подставляются параметрами после основных
            List<String> outgoingParams = new ArrayList<String>();
            // The bounds are appended after the three fixed placeholders and collected in the same
            // order, so they bind from index 4 onward.
            if (needOutgoing) {
                if (Utils.notBlankString(outgoing[0])) {
                    query += " AND tb.outgoing >= ? ";
                    outgoingParams.add(outgoing[0]);
                }

                if (Utils.notBlankString(outgoing[1])) {
                    query += " AND tb.outgoing <= ? ";
                    outgoingParams.add(outgoing[1]);
                }
            }

            // A positive group mask is inlined as a number and keeps contracts sharing at least
            // one group bit with it.
            long grMask = Utils.enumToMask(groups);
            if (grMask > 0) {
                query += " AND (contract.gr&" + grMask + ">0)";
            }

            if (Utils.notBlankString(cids)) {
                // The ids are parsed to integers and rejoined with commas, so only numeric values
                // are concatenated into the SQL text.
                String cidList = Utils.toIntegerList(cids).stream().map(String::valueOf).collect(Collectors.joining(","));
                query += " AND contract.id IN ( " + cidList + ")";
            }

            query += " ORDER BY contract.title ASC";

            PreparedStatement ps = con.prepareStatement(query);
            // Parameter order follows the SQL: module id, month end for date1, month start for
            // date2.
            ps.setInt(1, mid);
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(endMonth));
            ps.setDate(3, TimeUtils.convertCalendarToSqlDate(date));
            int paramIndex = 4;
            for (String value : outgoingParams) {
                // Bounds are bound as trimmed strings and compared by the database against the
                // numeric outgoing value.
                ps.setString(paramIndex++, value.trim());
            }

            ResultSet rs = ps.executeQuery();

            // Document types and positions are loaded once and shared by every contract in the
            // loop.
            Map<Integer, DocType> typeMap = new DocTypeManager(con, mid).getTypeMap();
            Map<Integer, Position> positionMap = new PositionManager(moduleSetup, invoice).getPositionMap();

            final ContractDocTypeManager contractDocTypeManager = new ContractDocTypeManager(con, mid);
            final ContractManager cm = new ContractManager(con);
            while (rs.next()) {
                final int cid = rs.getInt("cid");
                final String title = rs.getString("title");
                final String comment = rs.getString("comment");

                // Kind 2 is requested for invoices and 1 otherwise, narrowed by the docTypes
                // filter.
                final List<ContractDocType> docList = contractDocTypeManager.getContractTypeList(cid, invoice ? 2 : 1, docTypes);
                for (ContractDocType contractDocType : docList) {
                    final DocType docType = typeMap.get(contractDocType.getDocTypeId());
                    // Contract document types whose type is missing from the module's map produce
                    // no bill.
                    if (docType != null) {
                        TemplateBill bill = new TemplateBill();
                        bill.setContractDocTypeId(contractDocType.getId());
                        bill.setDocTypeId(contractDocType.getDocTypeId());
                        bill.setDocTypeTitle(docType.getTitle());
                        bill.setContractId(contractDocType.getContractId());
                        bill.setContractTitle(title);
                        bill.setContractComment(comment);

                        // The position lookup starts with only this contract's id;
                        // getTemplatePositions may extend it with dependent subcontracts.
                        String billCids = String.valueOf(contractDocType.getContractId());

                        getTemplatePositions(cm, bill, date, cid, billCids, contractDocType, docType, positionMap);
                        result.add(bill);
                    }
                }
            }

            rs.close();
            ps.close();
            cm.recycle();
        } catch (SQLException e) {
            // Any SQL failure is rethrown as BGException carrying the original message and cause.
            throw new BGException(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Fills the bill's positions for the given month. contractDocType may be null, in which case
     * sub-bills get no contract document type id.
     */
    public void getTemplatePositions(ContractManager contractManager, TemplateBill bill, Calendar date, int contractId, String billCids, ContractDocType contractDocType,
            DocType docType, Map<Integer, Position> positionMap) {

        final Contract contract = contractManager.getContractById(contractId);

        // Document types with either subcontract flag keep the main contract's positions to
        // billCids alone and put each subcontract's positions into its own sub-bill.
        if (docType.isSubContractPositions() || docType.isNSubContractPositions()) {
            bill.setPositionList(BillUtil.getPositionList(con, date, contractId, billCids, docType, positionMap));
            List<TemplateBill> subBillList = new ArrayList<TemplateBill>(5);

            // Dependent subcontracts listed on the contract are split out only for a top-level
            // contract, marked by superId -1; ids that resolve to no contract are skipped.
            if (docType.isSubContractPositions() && contract.getSuperId() == -1 && Utils.notBlankString(contract.getDependSubList())) {
                for (int subCid : Utils.toIntegerList(contract.getDependSubList())) {
                    Contract subContract = contractManager.getContractById(subCid);

                    if (subContract != null) {
                        TemplateBill subBill = new TemplateBill();
                        if (contractDocType != null) {
                            subBill.setContractDocTypeId(contractDocType.getId());
                        }
                        // Sub-bills take the parent's document type id and contract document type
                        // id but get no document type title.
                        subBill.setDocTypeId(docType.getId());
                        subBill.setContractId(subCid);
                        subBill.setContractTitle(subContract.getTitle());
                        subBill.setContractComment(subContract.getComment());
                        subBill.setPositionList(BillUtil.getPositionList(con, date, subCid, String.valueOf(subCid), docType, positionMap));

                        subBillList.add(subBill);
                    }
                }
            }

            if (docType.isNSubContractPositions()) {
                // Subcontracts of kind 1 found by getSubContracts are added after the dependent
                // ones in the same sub-bill list, again only for a top-level contract.
                final List<Contract> nsub = contractManager.getSubContracts(contractId, 1);
                if (contract.getSuperId() == -1 && nsub.isEmpty() == false) {
                    for (final Contract nsubContract : nsub) {
                        if (nsubContract != null) {
                            final TemplateBill nsubBill = new TemplateBill();

                            if (contractDocType != null) {
                                nsubBill.setContractDocTypeId(contractDocType.getId());
                            }
                            nsubBill.setDocTypeId(docType.getId());
                            nsubBill.setContractId(nsubContract.getId());
                            nsubBill.setContractTitle(nsubContract.getTitle());
                            nsubBill.setContractComment(nsubContract.getComment());
                            nsubBill.setPositionList(BillUtil.getPositionList(con, date, nsubContract.getId(), String.valueOf(nsubContract.getId()), docType, positionMap));

                            subBillList.add(nsubBill);
                        }
                    }
                }
            }

            // Replaces the default empty list, even when no sub-bill was created.
            bill.setSubBillList(subBillList);
        } else {
            // Without splitting, a top-level contract's dependent subcontract ids are appended to
            // the lookup, so one list covers them all; for example "15" with "21,22" becomes
            // "15,21,22".
            if (contract.getSuperId() == -1 && Utils.notBlankString(contract.getDependSubList())) {
                billCids += "," + contract.getDependSubList();
            }

            bill.setPositionList(BillUtil.getPositionList(con, date, contractId, billCids, docType, positionMap));
        }
    }
}
