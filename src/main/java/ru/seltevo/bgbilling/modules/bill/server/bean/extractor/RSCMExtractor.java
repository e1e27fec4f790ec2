/*
 * Builds invoice positions for the rscm module from usage amounts and monthly charges. extract
 * first tries serviceSimple, which handles SERVICES and SERVICES_EXCEPT, and calls serviceExtended
 * only when that declines. Both read rscm_service_account_<mid> for the billed month and total the
 * amounts per service. They then query the month's contract_account charges, joined with service
 * titles and the unit from rscm_service_<mid>. The simple variant emits one position per charged
 * service with the total amount as its quantity. The extended one splits each charge across the
 * usage records in proportion to their amounts and names each record by its comment. Nothing is
 * kept in fields, so each call stands alone.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.extractor;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.bill.bean.ExtractorPositionValue;
import seltevo.billing.server.bill.bean.PositionValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Pair;

public class RSCMExtractor
    extends Extractor
{
    public List<PositionValue> extract( String function, Connection con, String cids, Calendar month, List<String> paramList, String posName )
    {
        List<PositionValue> result = new ArrayList<>();
        try
        {
            // The simple variant handles SERVICES and SERVICES_EXCEPT. The extended one runs only
            // when the simple one declined, and it handles the _EXT functions.
            if (!serviceSimple( result, function, con, cids, month, paramList ))
            {
                serviceExtended( result, function, con, cids, month, paramList );
            }
        }
        catch (Exception e)
        {
            // Any failure inside either variant reaches the caller as BGRuntimeException.
            throw new BGRuntimeException( e );
        }
        return result;
    }

    /**
     * Returns true once the function matches and there are at least two parameters, even when the
     * usage table is missing and no positions are added. Returns false for other functions; an
     * error is thrown.
     */
    public boolean serviceSimple( List<PositionValue> result, String function, Connection con, String cids, Calendar month, List<String> paramList )
    {
        try
        {

            boolean services = function.equals( "SERVICES" );
            boolean servicesExcept = function.equals( "SERVICES_EXCEPT" );

            // Both the module id and the month parameter are required; with fewer than two
            // parameters this returns false, and an empty result follows.
            if ((services || servicesExcept) && (paramList.size() > 1))
            {
                int mid = getIntParam( paramList, 0 );
                // The month for both queries comes from getMonthParam, using parameter 1 and the
                // passed calendar.
                month = getMonthParam( month, paramList, 1 );

                String sids = null;
                if (paramList.size() > 2)
                {
                    sids = Utils.toString( paramList, 2 );
                }

                // If the usage table is missing, no positions are added but true is still
                // returned.
                String table = "rscm_service_account_" + mid;

                if (ServerUtils.tableExists( con, table ))
                {

                    // Maps each service id to its amount summed over all listed contracts and
                    // dates in the month.
                    Map<Integer, BigDecimal> serviceQuantity = new HashMap<>();

                    // The date range is half-open: from the first of the month up to the first of
                    // the next month.
                    String query = "SELECT * FROM " + table + " WHERE cid IN (" + cids + ") AND date>=? AND date<?";
                    if (Utils.notBlankString( sids ))
                    {
                        if (services)
                        {
                            query += " AND sid IN (" + sids + ")";
                        }
                        else
                        {
                            query += " AND sid NOT IN (" + sids + ")";
                        }
                    }

                    PreparedStatement ps = con.prepareStatement( query );

                    // The clone keeps month unchanged, because its year and month are bound to the
                    // later charge query.
                    Calendar calendar = (Calendar)month.clone();
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                    ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( calendar ) );
                    // Adding one month gives the exclusive upper bound, and Calendar rolls
                    // December over into January of the next year.
                    calendar.add( Calendar.MONTH, 1 );
                    ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( calendar ) );

                    ResultSet rs = ps.executeQuery();

                    while (rs.next())
                    {
                        int sid = rs.getInt( "sid" );
                        BigDecimal quantity = rs.getBigDecimal( "amount" );

                        BigDecimal currentQuantity = serviceQuantity.get( sid );
                        if (currentQuantity == null)
                        {
                            currentQuantity = BigDecimal.ZERO;
                        }

                        currentQuantity = currentQuantity.add( quantity );

                        serviceQuantity.put( sid, currentQuantity );

                    }
                    rs.close();
                    ps.close();

                    // The LEFT JOIN keeps services that have no row in rscm_service_<mid>, and
                    // their unit is null.
                    query = "SELECT ca.sid, SUM(ca.summa) AS summ, service.title, rscm.unit" + " FROM contract_account AS ca" +
                        " INNER JOIN service ON ca.sid=service.id AND service.mid=? " +
                        " LEFT JOIN rscm_service_" + mid + " as rscm ON rscm.sid = service.id" +
                        " WHERE cid IN (" + cids + ") AND ca.yy=? AND ca.mm=?";

                    if (Utils.notBlankString( sids ))
                    {
                        if (services)
                        {
                            query += " AND ca.sid IN ( " + sids + " )";
                        }
                        else
                        {
                            query += " AND ca.sid NOT IN ( " + sids + " )";
                        }
                    }
                    // One row per service. HAVING drops services whose charges total zero or less.
                    query += " GROUP BY ca.sid HAVING summ>0";

                    ps = con.prepareStatement( query );

                    ps.setInt( 1, mid );
                    ps.setInt( 2, month.get( Calendar.YEAR ) );
                    // Calendar.MONTH is zero-based, so 1 is added to match ca.mm.
                    ps.setInt( 3, month.get( Calendar.MONTH ) + 1 );
                    rs = ps.executeQuery();
                    while (rs.next())
                    {
                        // Columns are read by position: sid, summed charge, title, unit.
                        int sid = rs.getInt( 1 );
                        BigDecimal summa = Utils.roundBigDecimalSumm( rs.getBigDecimal( 2 ) );
                        String title = rs.getString( 3 );
                        String unit = rs.getString( 4 );

                        // A service charged without usage records keeps its full charge at
                        // quantity zero.
                        BigDecimal quantity = serviceQuantity.get( sid );
                        if (quantity == null)
                        {
                            quantity = BigDecimal.ZERO;
                        }

                        ExtractorPositionValue value = new ExtractorPositionValue();
                        value.setSumma( summa );
                        value.setName( title );
                        value.setQuantity( quantity );
                        value.setUnit( unit );
                        value.setSid( sid );
                        value.setMid( mid );
                        result.add( value );
                    }
                    rs.close();
                    ps.close();
                }
                return true;
            }
        }
        catch (Exception e)
        {
            throw new BGRuntimeException( e );
        }
        return false;
    }

    /**
     * Same inputs and return rules as serviceSimple, for SERVICES_EXT and SERVICES_EXT_EXCEPT, but
     * each usage record is kept so the charge can be split.
     */
    public boolean serviceExtended( List<PositionValue> result, String function, Connection con, String cids, Calendar month, List<String> paramList )
    {
        try
        {

            boolean services = function.equals( "SERVICES_EXT" );
            boolean servicesExcept = function.equals( "SERVICES_EXT_EXCEPT" );

            if ((services || servicesExcept) && (paramList.size() > 1))
            {
                int mid = getIntParam( paramList, 0 );
                month = getMonthParam( month, paramList, 1 );

                String sids = null;
                if (paramList.size() > 2)
                {
                    sids = Utils.toString( paramList, 2 );
                }

                String table = "rscm_service_account_" + mid;

                if (ServerUtils.tableExists( con, table ))
                {

                    // For each service id, the pair holds the list of usage records and the
                    // running total of their amounts.
                    Map<Integer, Pair<List<RSCMService>, BigDecimal>> serviceQuantity = new HashMap<>();

                    String query = "SELECT * FROM " + table + " WHERE cid IN (" + cids + ") AND date>=? AND date<?";
                    if (Utils.notBlankString( sids ))
                    {
                        if (services)
                        {
                            query += " AND sid IN (" + sids + ")";
                        }
                        else
                        {
                            query += " AND sid NOT IN (" + sids + ")";
                        }
                    }

                    PreparedStatement ps = con.prepareStatement( query );

                    Calendar calendar = (Calendar)month.clone();
                    calendar.set( Calendar.DAY_OF_MONTH, 1 );
                    ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( calendar ) );
                    calendar.add( Calendar.MONTH, 1 );
                    ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( calendar ) );

                    ResultSet rs = ps.executeQuery();

                    while (rs.next())
                    {
                        int sid = rs.getInt( "sid" );
                        BigDecimal quantity = rs.getBigDecimal( "amount" );
                        String comment = rs.getString( "comment" );

                        Pair<List<RSCMService>, BigDecimal> pair = serviceQuantity.get( sid );
                        if (pair == null)
                        {
                            pair = new Pair( new ArrayList(), BigDecimal.ZERO );
                            serviceQuantity.put( sid, pair );
                        }
                        List<RSCMService> soForSid = pair.getFirst();

                        RSCMService current = new RSCMService();
                        current.quantity = quantity;
                        current.comment = comment;

                        soForSid.add( current );
                        // The running total becomes the divisor for the unit price below.
                        pair.setSecond( pair.getSecond().add( quantity ) );

                    }
                    rs.close();
                    ps.close();

                    query = "SELECT ca.sid, SUM(ca.summa) AS summ, service.title, rscm.unit" + " FROM contract_account AS ca" +
                        " INNER JOIN service ON ca.sid=service.id AND service.mid=? " +
                        " LEFT JOIN rscm_service_" + mid + " as rscm ON rscm.sid = service.id" +
                        " WHERE cid IN (" + cids + ") AND ca.yy=? AND ca.mm=?";

                    if (Utils.notBlankString( sids ))
                    {
                        if (services)
                        {
                            query += " AND ca.sid IN ( " + sids + " )";
                        }
                        else
                        {
                            query += " AND ca.sid NOT IN ( " + sids + " )";
                        }
                    }
                    query += " GROUP BY ca.sid HAVING summ>0";

                    ps = con.prepareStatement( query );

                    ps.setInt( 1, mid );
                    ps.setInt( 2, month.get( Calendar.YEAR ) );
                    ps.setInt( 3, month.get( Calendar.MONTH ) + 1 );
                    rs = ps.executeQuery();
                    while (rs.next())
                    {
                        int sid = rs.getInt( 1 );
                        BigDecimal summa = Utils.roundBigDecimalSumm( rs.getBigDecimal( 2 ) );
                        String title = rs.getString( 3 );
                        String unit = rs.getString( 4 );

                        Pair<List<RSCMService>, BigDecimal> pair = serviceQuantity.get( sid );
                        // As in serviceSimple, a charged service with no usage records, or with
                        // amounts summing to zero, keeps its whole charge at quantity zero.
                        if (pair == null || pair.getSecond().signum() == 0)
                        {
                            ExtractorPositionValue value = new ExtractorPositionValue();
                            value.setSumma( summa );
                            value.setName( title );
                            value.setQuantity( BigDecimal.ZERO );
                            value.setSid( sid );
                            value.setMid( mid );
                            value.setUnit( unit );
                            result.add( value );
                            continue;
                        }

                        // The charge per unit of amount, at scale 20. Example: a charge of 100
                        // with records of 1 and 3 gives 25 per unit, so the positions are 25 and
                        // 75.
                        BigDecimal costPerPay =
                            summa.divide( pair.getSecond(), 20, RoundingMode.HALF_DOWN );

                        for (RSCMService so : pair.getFirst())
                        {
                            ExtractorPositionValue value = new ExtractorPositionValue();
                            value.setSumma( costPerPay.multiply( so.quantity ) );
                            // Each record's position is named by the inherited makeTitle from the
                            // service title and the record's comment.
                            value.setName( makeTitle( title, so.comment ) );
                            value.setQuantity( so.quantity );
                            value.setSid( sid );
                            value.setMid( mid );
                            value.setUnit( unit );
                            result.add( value );
                        }
                    }
                    rs.close();
                    ps.close();
                }
                // Returned once the function and parameter count match, even when the usage table
                // is missing.
                return true;
            }
        }
        catch (Exception e)
        {
            throw new BGRuntimeException( e );
        }
        return false;
    }

    /**
     * One usage record: its amount and the comment that names its position.
     */
    private class RSCMService
    {
        public BigDecimal quantity;
        public String comment;
    }
}
