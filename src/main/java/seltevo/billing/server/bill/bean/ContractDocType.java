/*
 * Plain holder of one link between a contract and a document type: its row id, the contract id and
 * the document type id, each with a getter and setter and no checks.
 */
package seltevo.billing.server.bill.bean;

/**
 * A document type assigned to a contract (row of bill_contract_doc_type_&lt;mid&gt;).
 */
public class ContractDocType
{
	private int id;
	private int contractId;
	private int docTypeId;

	public ContractDocType()
	{
	}

	public int getId()
	{
		return id;
	}

	public void setId( int id )
	{
		this.id = id;
	}

	public int getContractId()
	{
		return contractId;
	}

	public void setContractId( int contractId )
	{
		this.contractId = contractId;
	}

	public int getDocTypeId()
	{
		return docTypeId;
	}

	public void setDocTypeId( int docTypeId )
	{
		this.docTypeId = docTypeId;
	}
}
