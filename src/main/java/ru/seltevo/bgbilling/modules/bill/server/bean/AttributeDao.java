/*
 * Keeps per-contract attributes in bill_attribute, each a name and value with an optional start
 * and end date. Saving looks up the attribute type by name, checks the value against the type's
 * regex unless the value is replaced by a contract-parameter macro, rejects a period that overlaps
 * another row with the same contract and name, then inserts or updates. Reading reverses the macro
 * encoding into the parameter id and super-contract flag.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.AttributeType;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.common.model.Period;

public class AttributeDao extends AbstractIdDao<Attribute> {
    /**
     * Stored values that reference a contract parameter take the form prefix + id, optionally
     * followed by ";" + CONTRACT_PARAM_PREF_MACROS_USE_SUPER + "1".
     */
    public static final String CONTRACT_PARAM_PREF_MACROS = "$macroContractParamPref:";
    public static final String CONTRACT_PARAM_PREF_MACROS_USE_SUPER = "$useSuper:";

    public AttributeDao(Connection con, int mid) {
        super(con, mid, "bill_attribute");
    }

    public List<Attribute> getAttributeListByCid(int id)
    throws BGException {
        return list("cid=?", null, id);
    }

    public List<Attribute> getActiveAttributeList(int id)
    throws BGException {
        // Dates are compared by day, a NULL start or end counts as open, and both ends are
        // inclusive; results are ordered by name.
        return list("cid=? AND (start IS NULL OR TO_DAYS(start)<=TO_DAYS(NOW())) AND (end IS NULL OR TO_DAYS(end)>=TO_DAYS(NOW()))", "name", id);
    }

    public void clearAttributes(int id)
    throws BGException {
        delete("cid=?", id);
    }

    public void clearAllAttributes()
    throws BGException {
        // Only rows with cid greater than zero are removed.
        delete("cid>?", 0);
    }

    @SuppressWarnings("resource")
    @Override
    protected void updateImpl(Attribute billAttr)
    throws BGException, SQLException {
        final int id = billAttr.getId();
        final int cid = billAttr.getContractId();
        final String name = billAttr.getName();
        String value = billAttr.getValue();
        Date start = null;
        Date end = null;

        if( billAttr.getPeriod() != null ){
            start = billAttr.getPeriod().getDateFrom();
            end = billAttr.getPeriod().getDateTo();
        }

        // The type DAO is closed as soon as the lookup is done, before any query of this save
        // runs.
        AttributeTypeDao attributeTypeDao = new AttributeTypeDao(con, moduleId);
        AttributeType attributeType = attributeTypeDao.getAttributeTypeByName(name);

        attributeTypeDao.close();

        // An unknown type name is always rejected; the regex check is skipped when a contract
        // parameter id is set, since the value is then replaced.
        if( attributeType == null || ( billAttr.getContractParamPrefId() < 1 && !canSetValue(value, attributeType.getCheck()) ) ){
            throw new BGMessageException("Введенное значение не соответствует шаблону!");
        }

        if( billAttr.getContractParamPrefId() > 0 ){
            // For parameter id 7 with the super flag set, the stored value becomes
            // "$macroContractParamPref:7;$useSuper:1".
            value = CONTRACT_PARAM_PREF_MACROS + billAttr.getContractParamPrefId() + (billAttr.isUseSuperContract() ? ";" + CONTRACT_PARAM_PREF_MACROS_USE_SUPER + "1" : "");
        }

        // Excluding the row's own id lets an update keep its period without matching itself.
        String query = "SELECT id FROM "+ tableName + " WHERE cid="+ cid +" AND id!="+ id +" AND name=?";

        // The start and end tests are joined by OR but wrapped in one outer parenthesis, so the OR
        // cannot escape the cid and name conditions. With no dates at all, any other row with this
        // name for the contract counts as a conflict.
        if( start != null || end != null ){
            query += " AND ";
        }

        // A stored row conflicts with the given start if that day lies inside the row's period, or
        // if the row starts on or after it and ends after it.
        if( start != null ){
            final String condStart =
                "(( (start IS NULL OR TO_DAYS(start)<=TO_DAYS(?)) AND (end IS NULL OR TO_DAYS(end)>=TO_DAYS(?)) ) OR (TO_DAYS(start)>=TO_DAYS(?) AND TO_DAYS(end)>TO_DAYS(?)) ";

            query += condStart;
        }

        if( start != null && end != null ){
            query += "OR ";
        }else if( start != null ){
            query += ")";
        }else if( end != null ){
            query += "(";
        }

        if( end != null ){
            final String condEnd = "((start IS NULL OR TO_DAYS(start)<=TO_DAYS(?)) AND (end IS NULL OR TO_DAYS(end)>=TO_DAYS(?))) OR (TO_DAYS(start)>=TO_DAYS(?) AND TO_DAYS(end)>TO_DAYS(?)))";

            query += condEnd;
        }

        try {
            PreparedStatement ps = con.prepareStatement(query);
            try {

                // Binding order must match the text: name first, then four copies of start, then
                // four of end, each only when the bound is present.
                int iter = 1;
                ps.setString(iter++, name);

                if( start != null ){
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(start));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(start));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(start));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(start));
                }

                if( end != null ){
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(end));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(end));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(end));
                    ps.setDate(iter++, TimeUtils.convertDateToSqlDate(end));
                }

                ResultSet rs = ps.executeQuery();
                // Any matching row stops the save before anything is written.
                if( rs.next() ){
                    throw new BGMessageException("Периоды не должны пересекаться!");
                }

            } finally {
                ps.close();
            }

            // An id of zero or less inserts a new row with INSERT ... SET; a positive id updates
            // that row in place.
            query = ( id <= 0 ? "INSERT INTO " : "UPDATE " ) + tableName + " SET cid=?, name=?, value=?, start=?, end=?" + ( id > 0 ? " WHERE id=" + id : "" );

            PreparedStatement psUpdate = con.prepareStatement(query.toString());
            try {
                psUpdate.setInt(1, cid);
                psUpdate.setString(2, name);
                psUpdate.setString(3, value);
                psUpdate.setDate(4, TimeUtils.convertDateToSqlDate(start));
                psUpdate.setDate(5, TimeUtils.convertDateToSqlDate(end));
                psUpdate.executeUpdate();
            } finally {
                psUpdate.close();
            }
        } catch (SQLException e) {
            // SQL errors from the check or the save reach the caller, as does the
            // BGMessageException from the overlap check.
            throw new BGException(e);
        }
    }

    private boolean canSetValue(final String value, final String check) {
        Pattern pattern = null;
        // The check is anchored at both ends, so the whole value must match; with check "\\d+",
        // "123" passes and "12a" fails. A blank check accepts any value.
        if( Utils.notBlankString( check ) ){
            pattern = Pattern.compile("^"+ check +"$");
        }

        return pattern == null ? true : pattern.matcher(value).find();
    }

    @Override
    protected Attribute getFromRS(ResultSet rs)
    throws SQLException, BGException {
        final Attribute billAttr = new Attribute();

        billAttr.setId( rs.getInt("id") );
        billAttr.setContractId( rs.getInt("cid") );
        billAttr.setName( rs.getString("name") );
        billAttr.setValue( rs.getString("value") );
        billAttr.setPeriod(new Period(rs.getDate("start"), rs.getDate("end")));

        final String val = billAttr.getValue();

        // The value is split on ";"; the digits after the prefix become the parameter id, with -1
        // when they do not parse. A second part carrying the super prefix sets the flag, and the
        // raw macro string stays in value.
        if( val != null && val.length() > CONTRACT_PARAM_PREF_MACROS.length() && val.contains(CONTRACT_PARAM_PREF_MACROS) ){
            final List<String> list = Utils.toList(val, ";");
            if( list.size() > 0 ){
                final int prefId = Utils.parseInt(list.get(0).substring( CONTRACT_PARAM_PREF_MACROS.length() ), -1);
                billAttr.setContractParamPrefId( prefId );
                if( list.size() > 1 && list.get(1).length() > CONTRACT_PARAM_PREF_MACROS_USE_SUPER.length() && list.get(1).contains(CONTRACT_PARAM_PREF_MACROS_USE_SUPER) ){
                    final boolean useSuper = Utils.parseBoolean( list.get(1).substring( CONTRACT_PARAM_PREF_MACROS_USE_SUPER.length() ), false );
                    billAttr.setUseSuperContract(useSuper);
                }
            }
        }

        return billAttr;
    }
}
