/*
 * Reads and writes the links between contracts and document types stored in the per-module table
 * bill_contract_doc_type_<mid>, joining it with bill_doc_type_<mid> when the document type kind is
 * needed as a filter. Both table names are fixed in the constructor from the module id, and every
 * query runs on the caller's connection. Each public method catches any exception, prints it and
 * returns a fallback instead: null, an empty or partly filled list, false, or nothing for writes
 * and deletes.
 */
package seltevo.billing.server.bill.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.common.Utils;

public class ContractDocTypeManager
{

    /**
     * Supplied by the caller and never closed here.
     */
    private Connection con;
    private String tableName;
    private String docTypeTableName;

    public ContractDocTypeManager(Connection con, int mid)
    {
        this.con = con;
        // For example, module id 5 gives bill_contract_doc_type_5 here and bill_doc_type_5 below.
        tableName = "bill_contract_doc_type_"+mid;
        docTypeTableName = "bill_doc_type_"+mid;
    }
    
    public ContractDocType getContractDocType(int id)
    {
        ContractDocType result = null;
        String query = "SELECT * FROM "+tableName+" WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is read; null is returned when there is none or a
            // failure occurs.
            if(rs.next())
                result = getDocTypeFromRs(rs);
            rs.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * docTypes is a comma-separated list of integer ids; blank means no id filter, and a
     * non-numeric entry throws NumberFormatException, which is caught and yields an empty list.
     */
    public List<ContractDocType> getContractTypeList(int cid, int type, String docTypes)
    {
        List<ContractDocType> result = new ArrayList<ContractDocType>();
        try
        {
            String query = "SELECT * FROM "+tableName+" AS contract_type "+
                            "INNER JOIN "+docTypeTableName+" AS doc_type ON contract_type.doc_type=doc_type.id "+
                            "WHERE contract_type.cid=? AND doc_type.type=?";
            List<Integer> docTypeIds = new ArrayList<Integer>();
            if (Utils.notBlankString(docTypes))
            {
                StringBuilder marks = new StringBuilder();
                // For example, "3, 7" adds "AND contract_type.doc_type IN ( ?,?)" and queues ids 3
                // and 7 for binding.
                for (String docType : docTypes.split(","))
                {
                    docTypeIds.add(Integer.parseInt(docType.trim()));
                    if (marks.length() > 0)
                        marks.append(",");
                    marks.append("?");
                }
                query += " AND contract_type.doc_type IN ( "+marks+")";
            }                            
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, type);
            // cid and type take positions 1 and 2, so document type ids are bound from position 3
            // in the order they appeared in docTypes.
            int index = 3;
            for (Integer docTypeId : docTypeIds)
                ps.setInt(index++, docTypeId);
            ResultSet rs = ps.executeQuery();
            // If reading fails partway, the rows already added are still returned.
            while(rs.next())
                result.add(getDocTypeFromRs(rs));
            rs.close();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Applies the same cid and kind filter as getContractTypeList but returns the joined document
     * type rows, built by DocTypeManager.getTypeFromRs, instead of link rows.
     */
    public List<DocType> getContractDocTypeList(int cid, int type)
    {
        List<DocType> result = new ArrayList<DocType>();
        try
        {
            String query = "SELECT doc_type.* FROM "+tableName+" AS contract_type "+
                            "INNER JOIN "+docTypeTableName+" AS doc_type ON contract_type.doc_type=doc_type.id "+
                            "WHERE contract_type.cid=? AND doc_type.type=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, type);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
                result.add(DocTypeManager.getTypeFromRs(rs));
            rs.close();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }
    
    public void addContractType(ContractDocType contractType)
    {
        // Only doc_type and cid are written; the id held by contractType is not used, and no
        // duplicate check is made here, which checkDocTypeExist can provide beforehand.
        String query = "INSERT INTO "+tableName+"( doc_type, cid ) VALUES (?, ?)";
        try (PreparedStatement insertContractDocType = con.prepareStatement(query))
        {
            insertContractDocType.setInt(1, contractType.getDocTypeId());
            insertContractDocType.setInt(2, contractType.getContractId());
            insertContractDocType.executeUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean checkDocTypeExist(ContractDocType contractType)
    {
        // True when at least one link row exists for the contract and document type; no row or any
        // failure gives false.
        String query = "SELECT id FROM "+tableName+" WHERE cid=? AND doc_type=?";
        try (PreparedStatement getContractDocTypePS = con.prepareStatement(query))
        {
            getContractDocTypePS.setInt(1, contractType.getContractId());
            getContractDocTypePS.setInt(2, contractType.getDocTypeId()); 
            ResultSet rs = getContractDocTypePS.executeQuery();
            boolean result;
            if (rs.next())
            {
                result = true;
            }
            else
            {
                result = false;
            }
            return result;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }
    
    public void deleteContractType(int id)
    {
        try
        {
            // Removes a single link row by its own id, whereas the overload below removes every
            // row for a contract and document type pair.
            String query = "DELETE FROM "+tableName+" WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void deleteContractType(int cid, int docType)
    {
        try
        {
            String query = "DELETE FROM "+tableName+" WHERE cid=? AND doc_type=? ";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, cid);
            ps.setInt(2, docType);
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current row by the column labels id, cid and doc_type, so the caller must already
     * have moved the cursor onto a row with next.
     */
    private ContractDocType getDocTypeFromRs(ResultSet rs) throws SQLException
    {
        ContractDocType result = new ContractDocType();
        result.setId(rs.getInt("id"));
        result.setContractId(rs.getInt("cid"));
        result.setDocTypeId(rs.getInt("doc_type"));
        return result;
    }
}
