/*
 * TemplateBill is a mutable bean describing one prepared bill: the contract and document type it
 * belongs to, its positions and bills for subcontracts. TemplateBillManager creates it per
 * contract and document type, fills positions through BillUtil and, for document types that split
 * subcontracts, attaches one nested TemplateBill per subcontract.
 */
package seltevo.billing.server.bill.bean;

import java.util.Collections;
import java.util.List;

public class TemplateBill {
    private int contractDocTypeId;
    private int docTypeId;
    private String docTypeTitle;
    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * Stays null until positions are assigned.
     */
    private List<PositionValue> positionList;
    /**
     * Defaults to an immutable empty list, so a bill without subcontract split can be iterated
     * without a null check, but nothing can be added to it; setSubBillList replaces it.
     */
    private List<TemplateBill> subBillList = Collections.emptyList();

    public List<PositionValue> getPositionList() {
        return positionList;
    }

    public void setPositionList(List<PositionValue> positionList) {
        this.positionList = positionList;
    }

    public int getContractDocTypeId() {
        return contractDocTypeId;
    }

    public void setContractDocTypeId(int value) {
        this.contractDocTypeId = value;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String title) {
        this.contractTitle = title;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public int getDocTypeId() {
        return docTypeId;
    }

    public void setDocTypeId(int docTypeId) {
        this.docTypeId = docTypeId;
    }

    public String getContractComment() {
        return contractComment;
    }

    public void setContractComment(String contractComment) {
        this.contractComment = contractComment;
    }

    public List<TemplateBill> getSubBillList() {
        return subBillList;
    }

    public void setSubBillList(List<TemplateBill> subBillList) {
        this.subBillList = subBillList;
    }

    public String getDocTypeTitle() {
        return docTypeTitle;
    }

    public void setDocTypeTitle(String docTypeTitle) {
        this.docTypeTitle = docTypeTitle;
    }
}
