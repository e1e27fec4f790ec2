/*
 * Wraps an attribute DAO and an attribute-type DAO built for one module id over a shared
 * connection, so that callers get attribute types and per-contract attributes without handling
 * most DAO exceptions. Reads, clears and deletes catch BGException, print it and return a fallback
 * (an empty collection, null or false), while updates let the exception reach the caller. After
 * each successful read the matching DAO is closed, and the same DAO instance is then reused by
 * later calls.
 */
package seltevo.billing.server.bill.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeTypeDao;
import ru.seltevo.common.model.Period;

@Deprecated
public class AttributeManager
{
    /**
     * Serves attribute reads, clears, updates and deletes; only the read methods call close on it.
     */
    private AttributeDao attributeDao;
    private AttributeTypeDao attributeTypeDao;
    
    /**
     * Both DAOs receive the same connection and module id.
     */
    public AttributeManager(Connection con, int mid)
    {
        attributeDao = new AttributeDao(con, mid);
        attributeTypeDao = new AttributeTypeDao(con, mid);
    }
    
    @Deprecated
    public AttributeManager(Connection con, int mid, String config)
    {
        this(con, mid);
    }
    
    public Map<String, AttributeType> getAttributeTypeMap()
    {
        // Returned as is when the DAO throws, because the assignment below never happens.
        Map<String, AttributeType> map = new HashMap<>();
        try {
            map = attributeTypeDao.getAttributeTypeMap();
            // Runs only after a successful read; when the read throws, close is skipped.
            attributeTypeDao.close();
        } catch (BGException e) {
            e.printStackTrace();
        }
        return map;
    }

    public List<AttributeType> getAttributeTypeList()
    {
        List<AttributeType> list = new ArrayList<>();
        try {
            list = attributeTypeDao.getAttributeTypeList();
            attributeTypeDao.close();
        } catch (BGException e) {
            e.printStackTrace();
        }
        return list;
    }
    
    public void clearAttributes()
    {
        try {
            attributeDao.clearAllAttributes();
        } catch (BGException e) {
            e.printStackTrace();
        }
    }
    
    public void clearAttributes(int cid)
    {
        try {
            attributeDao.clearAttributes(cid);            
        } catch (BGException e) {
            e.printStackTrace();
        }
    }
    
    public List<Attribute> getActiveAttributeList(int cid)
    {
        List<Attribute> list = new ArrayList<>();
        try {
            list = attributeDao.getActiveAttributeList(cid);
            attributeDao.close();
        } catch (BGException e) {
            e.printStackTrace();
        }
        return list;
    }

    public List<Attribute> getAttributeList(int cid)
    {
        List<Attribute> list = new ArrayList<>();
        try {
            list = attributeDao.getAttributeListByCid(cid);
            attributeDao.close();
        } catch (BGException e) {
            e.printStackTrace();
        }
        return list;
    }
    
    /**
     * The cid argument is not used; the lookup is by attribute id alone, and null comes back on
     * error.
     */
    public Attribute getAttribute(int cid, int id)
    {
        Attribute attr = null;
        try {
            attr = attributeDao.get(id);
            attributeDao.close();
        } catch (BGException e) {
            e.printStackTrace();
        }
        return attr;
    }
    
    /**
     * Always returns true on completion, so failure is reported only by the thrown BGException.
     */
    public boolean updateAttribute(Attribute attribute) throws BGException
    {
        attributeDao.update(attribute);
        return true;
    }

    public boolean updateAttribute(int id, int cid, String name, String value, Calendar start, Calendar end) throws BGException
    {
        // Both start and end must be non-null, otherwise getTime throws a NullPointerException.
        Attribute attribute = new Attribute(id, cid, name, value, new Period(start.getTime(), end.getTime()));
        return updateAttribute(attribute);
    }
    
    public boolean deleteAttribute(int id)
    {
        try {
            // True only when the DAO reports a count above zero; no match and errors both give
            // false.
            return attributeDao.delete(id) > 0;
        } catch (BGException e) {
            e.printStackTrace();
            return false;
        }
    }
}
