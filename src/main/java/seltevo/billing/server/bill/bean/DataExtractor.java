/*
 * Provides subclasses with helpers that turn positional string parameters into a sum or a row
 * count taken from a monthly, per-module table. getAmount and getCountSession take the module id
 * and a month shift from the parameter list, resolve the monthly table name through ServerUtils,
 * and pass contract ids, service ids and an extra filter to getSumFromTable or getCountFromTable,
 * which build the SQL text. Both query helpers return 0 when the resolved table does not exist.
 * The id lists and filters are written into the SQL text directly rather than bound; service ids
 * are re-parsed as integers first, while contract ids are inserted as given.
 */
package seltevo.billing.server.bill.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class DataExtractor
{
    /**
     * Извлекает int из параметра
     */
    protected int getIntParam(List<String> paramList, int pos)
    {
        // A position beyond the list end throws IndexOutOfBoundsException.
        return Utils.parseInt(paramList.get(pos));
    }
    
    /**
     * Извлекает Calendar из параметра
     */
    protected Calendar getMonthParam(Calendar month, List<String> paramList, int pos)
    {
        // The month is shifted by the text at pos using BillUtil.moveDate.
        return BillUtil.moveDate(month, paramList.get(pos));
    }
    
    /**
     * Получает список услуг параметров с позиции
     * @param posFrom - с какой позиции список
     */
    protected String getIdsFromEnd(int posFrom, List<String> paramList)
    {
        // For example, posFrom 3 with ["1", "0", "100", " 5", "7"] gives "5,7", and a posFrom at
        // or past the end gives an empty string.
        StringBuilder sids = new StringBuilder();        
        for(int i=posFrom;i<paramList.size();i++)
        {
            if(sids.length()>0)
                sids.append(",");
            // Each entry is trimmed and parsed, so a non-number throws NumberFormatException and
            // "05" is written as 5.
            sids.append(Integer.parseInt(paramList.get(i).trim()));
        }
        return sids.toString();
    }
    
    protected long getSumFromTable(Connection con
                                    ,String tableName
                                    ,String col
                                    ,String cids
                                    ,String sids) throws SQLException
    {        
        // Uses no filter and the default column names cid and sid.
        return getSumFromTable(con, tableName, col, cids, sids, null, "cid", "sid");
    }
    
    protected long getSumFromTable(Connection con
                                    ,String tableName
                                    ,String col
                                    ,String cids
                                    ,String sids
                                    ,String filter) throws SQLException
    {        
        return getSumFromTable(con, tableName, col, cids, sids, filter, "cid", "sid");
    }


    protected long getSumFromTable(Connection con
                                    ,String tableName
                                    ,String col
                                    ,String cids
                                    ,String sids
                                    ,String filter
                                    ,String cidFieldName
                                    ,String sidFieldName) throws SQLException
    {
        // Stays 0 when the table does not exist.
        long result=0;            
        if(ServerUtils.tableExists(con, tableName))
        {
            StringBuilder query = new StringBuilder(300);
            // cids is inserted verbatim, so it must be a non-empty comma-separated id list.
            query.append("SELECT SUM(").append(col).append(") FROM ")
                .append(tableName)                
                .append(" WHERE "+cidFieldName+" IN ( ")
                .append(cids)
                .append(" ) ");
            // An empty sids string leaves the sum unrestricted by service.
            if(sids.length()>0)
                query.append(" AND "+sidFieldName+" IN ( ")
                    .append(sids)
                    .append(" )");
            // Unlike getCountFromTable, the filter here gets its " AND " prefix added
            // automatically.
            if(Utils.notBlankString(filter))
                query.append(" AND ").append(filter);
            try(PreparedStatement ps = con.prepareStatement(query.toString()); ResultSet rs=ps.executeQuery())
            {
                // SUM yields a single row; when no rows match, SUM is SQL NULL, which getLong
                // reads as 0.
                while(rs.next())
                {
                    result=rs.getLong(1);
                }
            }
        }
        return result;
    }
    
    protected long getCountFromTable(Connection con
                                     ,String tableName
                                     ,String cids
                                     ,Calendar month
                                     ,String filter) throws SQLException
    {
        // Uses the default column names cid, date1 and date2.
        return getCountFromTable(con, tableName, cids, month, filter, "cid", "date1", "date2");
    }
    
    protected long getCountFromTable(Connection con
                                     ,String tableName
                                     ,String cids
                                     ,Calendar month
                                     ,String filter
                                     ,String cidFieldName
                                     ,String date1Field
                                     ,String date2Field) throws SQLException
    {
        long result=0;
        if(ServerUtils.tableExists(con, tableName))
        {
            StringBuilder query = new StringBuilder();
            query.append("SELECT COUNT(*) FROM ")
                .append(tableName)                
                .append(" WHERE "+cidFieldName+" IN ( ")
                .append(cids)
                .append(" ) ");
            // A row counts when its interval covers the month date, with a null bound on either
            // side treated as open; for example, date1 null and date2 on or after the month date
            // passes.
            if(month!=null)
                query.append("AND ( "+date1Field+" IS NULL OR "+date1Field+" <= ? )")
                    .append(" AND ("+date2Field+" IS NULL OR "+date2Field+">= ?)");
            // filter is appended as is, so it must start with "AND"
            if(Utils.notBlankString(filter))
                query.append(filter);
            try(PreparedStatement ps = con.prepareStatement(query.toString()))
            {
                if(month!=null)
                {
                    // Both placeholders receive the same date; the filter must carry no
                    // placeholders of its own, since only these two are ever bound.
                    ps.setDate(1, TimeUtils.convertCalendarToSqlDate(month));
                    ps.setDate(2, TimeUtils.convertCalendarToSqlDate(month));
                }
                ResultSet rs=ps.executeQuery();
                while(rs.next())
                    result=rs.getLong(1);
            }
        }
        return result;
    }
    
    protected BigDecimal getAmount(Connection con
                                   ,String table
                                   ,String col
                                   ,List<String> paramList
                                   ,Calendar month
                                   ,String cids) throws BGException
    {
        // Delegates with no filter.
        return getAmount (con, table, col, paramList, month, cids, null);
    }
    
    protected BigDecimal getAmount (Connection con
                                   ,String table
                                   ,String col
                                   ,List<String> paramList
                                   ,Calendar month
                                   ,String cids
                                   ,String filter) throws BGException
    {
        // Delegates with the default column names cid and sid.
        return getAmount(con, table, col, paramList, month, cids, filter, "cid", "sid");
    }

    /**
     * paramList: 0 module id, 1 month shift, 2 divisor, 3 onward service ids. Fewer than three
     * entries give ZERO; an error is thrown as a BGException.
     */
    protected BigDecimal getAmount (Connection con
                                   ,String table
                                   ,String col
                                   ,List<String> paramList
                                   ,Calendar month
                                   ,String cids
                                   ,String filter
                                   ,String cidFieldName
                                   ,String sidFieldName) throws BGException
    {            
        // Returned as ZERO when fewer than three parameters are given.
        BigDecimal result = BigDecimal.ZERO;
        try
        {
            if(paramList.size()>=3)
            {
                int mid = getIntParam(paramList, 0);
                month = getMonthParam(month, paramList, 1);
                long divisor = Utils.parseLong(paramList.get(2), 1);
                // Service ids start after the divisor, at index 3.
                String sids = getIdsFromEnd(3, paramList);
                // The monthly table name is derived from the base name, the shifted month and the
                // module id taken from the parameters.
                String tableName = ServerUtils.getModuleMonthTableName(table, month.getTime(), mid);
                long subresult = getSumFromTable(con, tableName, col, cids, sids, filter, cidFieldName, sidFieldName);
                // For example, a sum of 2500 with divisor 100 gives 25.0, and 10 with divisor 3
                // gives 3.3333333333333335 because the division is done in double; a divisor of
                // zero or below returns the raw sum.
                if(divisor>0)
                    result = BigDecimal.valueOf((double)subresult/(double)divisor);
                else
                    result=BigDecimal.valueOf(subresult);
            }                
        }
        catch(Exception e)
        {
            // Parse errors and SQLException alike reach the caller as a BGException.
            throw new BGException(e);
        }
        return result;
    }
    
    protected BigDecimal getCountSession(Connection con
                                         ,String table
                                         ,List<String> paramList
                                         ,Calendar month
                                         ,String cids
                                         ,String filter) throws BGException
    {
        return getCountSession(con, table, paramList, month, cids, filter, "cid", "sid");
    }
    
    protected BigDecimal getCountSession(Connection con
                                         ,String table
                                         ,List<String> paramList
                                         ,Calendar month
                                         ,String cids
                                         ,String filter
                                         ,String cidFieldName
                                         ,String sidFieldName) throws BGException
    {    
        BigDecimal result = BigDecimal.ZERO;
        try
        {
            // Needs only the module id and month shift; unlike getAmount there is no divisor, so
            // service ids start at index 2.
            if(paramList.size()>=2)
            {
                int mid = getIntParam(paramList, 0);
                month = getMonthParam(month, paramList, 1);
                String sids = getIdsFromEnd(2, paramList);
                String tableName = ServerUtils.getModuleMonthTableName(table, month.getTime(), mid);                    
                // For example, sids "4,9" with filter "status=1" gives "AND sid IN ( 4,9 ) AND
                // status=1", and filter alone gives "AND status=1", matching the leading AND that
                // getCountFromTable expects.
                if(sids.length()>0)                 
                    filter = "AND "+sidFieldName+" IN ( "+sids+" )"
                                +(Utils.notBlankString(filter)?" AND "+filter:"");
                else if(Utils.notBlankString(filter))
                    filter = "AND "+filter;
                // A null month is passed, so no date-range condition is added and the dateFrom and
                // dateTo names go unused; the month served only to pick the table.
                result = BigDecimal.valueOf(getCountFromTable(con, tableName, cids, null, filter, cidFieldName, "dateFrom", "dateTo"));
            }
        }
        catch(Exception e)
        {
            throw new BGException(e);
        }        
        return result;
    }
}
