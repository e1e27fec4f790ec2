/*
 * Stores attribute types in bill_attribute_type: a name, a title and an optional regex check used
 * when attribute values are saved. Types are read as a list, by name, or as a map keyed by name.
 * Saving inserts or updates by id and reports a duplicate name as a user-facing message.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

public class AttributeTypeDao extends AbstractIdDao<AttributeType> {
    public AttributeTypeDao(Connection con, int mid) {
        super(con, mid, "bill_attribute_type");
    }

    public List<AttributeType> getAttributeTypeList()
    throws BGException {
        return list(null, null);
    }

    public AttributeType getAttributeTypeByName(String name)
    throws BGException {
        return get("name=?", name);
    }

    public Map<String, AttributeType> getAttributeTypeMap() throws BGException{
        Map<String, AttributeType> map = new HashMap<String, AttributeType>();
        List<AttributeType> list = getAttributeTypeList();
        for(AttributeType type :  list){
            // If two types share a name, the later one in the list replaces the earlier in the
            // map.
            map.put(type.getName(), type);
        }

        return map;
    }

    @Override
    protected void updateImpl(AttributeType attributeType)
    throws BGException, SQLException {
        if (attributeType == null){
            return;
        }
        // check is quoted with backticks because CHECK is a reserved word in MySQL.
        String fields = tableName+ " SET name=?, title=?, `check`=?";

        String query = attributeType.getId() < 1
                ? "INSERT INTO " +fields
                : "UPDATE " +fields+ " WHERE id="+ attributeType.getId();

        try {
            PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);
            try {
                ps.setString(1, attributeType.getName());
                ps.setString(2, attributeType.getTitle());
                ps.setString(3, attributeType.getCheck());
                ps.executeUpdate();

                // A new type gets its generated key written back onto the same object, so the
                // caller sees the id after saving.
                if (attributeType.getId() < 1) {
                    attributeType.setId( ServerUtils.lastInsertId(ps) );
                }
            } finally {
                ps.close();
            }
        } catch (SQLIntegrityConstraintViolationException e) {
            throw new BGMessageException("Тип реквизита с таким названием уже существует!");
        }
    }

    public void deleteAttributeTypeByName(String name)
    throws BGException{

        delete("name=?", name);
    }

    @Override
    protected AttributeType getFromRS(ResultSet rs)
    throws SQLException, BGException {
        // The title and check columns are passed straight through; a NULL check means values of
        // this type are not validated.
        return new AttributeType( rs.getInt("id"),
                rs.getString("name"),
                rs.getString("title"),
                rs.getString("check"));
    }
}
