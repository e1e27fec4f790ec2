/*
 * Builds invoice positions for the npay module by pairing a contract set's charges for one month
 * with the service objects active in that month. extract stores the connection, contract id list,
 * module id and month in fields, then picks a path by function name. SERVICES_DETAIL reads a
 * per-month detail table. SERVICES and SERVICES_EXCEPT give one position per service through
 * service, and the _EXT variants split each contract's charge across its objects through
 * serviceExt. Both of those paths load objects with getServiceList before querying
 * contract_account, and makeTitle reads the ext flag that extract sets first. Because every call
 * overwrites the fields, calls on one instance must not overlap.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean.extractor;

import seltevo.billing.server.bill.bean.BillUtil;
import seltevo.billing.server.bill.bean.ExtractorPositionValue;
import seltevo.billing.server.bill.bean.PositionValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.server.bean.ContractObjectDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Period;

public class NpayExtractor
    extends Extractor
{
    /**
     * Set by extract for the _EXT functions. getServiceList uses it to clip object periods to
     * their own dates, and makeTitle uses it to decide whether object comments reach the title.
     */
    private boolean ext;
    /**
     * First day of the billed month. The queries, the month-end bound and the object periods are
     * all derived from it.
     */
    private Calendar month;
    private int mid;
    private Connection con;
    /**
     * Contract ids from the current call, spliced as text inside every IN (...) clause.
     */
    private String cids;
    /**
     * Built lazily by getContractObjectDao on the current connection.
     */
    private ContractObjectDao objectDao;

    /**
     * Creates the DAO on first use, so calls whose titles never ask for $oid.name never build one.
     */
    private ContractObjectDao getContractObjectDao()
    {
        if (objectDao == null)
        {
            objectDao = new ContractObjectDao(con, 0);
        }
        return objectDao;
    }

    public List<PositionValue> extract(String function, Connection con, String cids, Calendar month, List<String> paramList, String posName)
    {
        List<PositionValue> result = new ArrayList<>();
        this.con = con;
        this.cids = cids;
        // Cleared so that a DAO from an earlier call, bound to that call's connection, is not
        // reused.
        objectDao = null;
        try
        {
            // Functions handled after the SERVICES_DETAIL check; any other name returns an empty
            // list.
            Set<String> acceptFunctionSet =
                new HashSet<>( Arrays.asList( "SERVICES", "SERVICES_EXT", "SERVICES_EXCEPT", "SERVICES_EXT_EXCEPT" ) );
            // Parameter 0 is the module id and parameter 1 the month, taken from its first day.
            // Both are read before the function check, so SERVICES_DETAIL uses them too.
            mid = getIntParam( paramList, 0 );
            this.month = TimeUtils.getStartMonth( getMonthParam( month, paramList, 1 ) );
            // SERVICES_DETAIL returns before the object-table check because it reads its own
            // monthly table.
            if (function.equals( "SERVICES_DETAIL" ))
            {
                extractDetail( result, paramList );
                return result;
            }
            if (!acceptFunctionSet.contains( function ))
            {
                return result;
            }
            String serviceTable = "npay_service_object_" + mid;
            // A module without the object table yields no positions rather than an error.
            if (!ServerUtils.tableExists( con, serviceTable ))
            {
                return result;
            }
            // Parameter 2, when present, becomes the service id filter for IN (...). Null leaves
            // services unfiltered.
            String sids = paramList.size() > 2 ? Utils.toString( paramList, 2 ) : null;

            // Any EXCEPT function turns the service filter into NOT IN, in both the object query
            // and the charge query.
            boolean except = function.indexOf( "EXCEPT" ) > -1;
            // A $period placeholder in the template tells getServiceList to attach a period to
            // each object.
            boolean withPeriod = posName != null &&
                posName.indexOf( "$period" ) > -1;
            // This matches both SERVICES_EXT and SERVICES_EXT_EXCEPT.
            ext = function.indexOf( "SERVICES_EXT" ) > -1;
            if (ext)
            {
                serviceExt( result, serviceTable, sids, posName, except, withPeriod );
                return result;
            }
            service( result, serviceTable, sids, posName, except, withPeriod );
            return result;
        }
        catch (Exception e)
        {
            throw new BGRuntimeException( e );
        }
    }

    /**
     * Emits one position per charged service across all contracts. Quantity is the sum of all
     * matching object quantities and summa is the total charge. For example, objects of quantity 2
     * and 3 on sid 7 with a total charge of 50 give one position with quantity 5 and summa 50.
     */
    private void service( List<PositionValue> result, String serviceTable, String sids, String posName, boolean except, boolean withPeriod )
        throws Exception
    {
        List<ServiceObject> serviceObjects = getServiceList( serviceTable, sids, except, withPeriod );

        // Grouped by sid alone, so objects from different contracts pool into one quantity.
        Map<Integer, List<ServiceObject>> serviceQuantity = serviceObjects.stream()
            .collect( Collectors.groupingBy( ServiceObject::getSid ) );

        String query =
            "SELECT cid, ca.sid, SUM(ca.summa) AS summ, service.title" +
                " FROM contract_account AS ca" +
                " INNER JOIN service ON ca.sid=service.id AND service.mid=?" +
                " WHERE cid IN (" + cids + ") AND ca.yy=? AND ca.mm=?";

        if (Utils.notBlankString( sids ))
        {
            query += " AND sid " + (except ? "NOT " : "") + "IN (" + sids + ")";
        }
        // One row per service. HAVING drops services whose charges total zero or less.
        query += " GROUP BY ca.sid HAVING summ>0";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, mid );
            ps.setInt( 2, month.get( Calendar.YEAR ) );
            // Calendar.MONTH is zero-based, so 1 is added to match ca.mm.
            ps.setInt( 3, month.get( Calendar.MONTH ) + 1 );
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                int sid = rs.getInt( "ca.sid" );
                BigDecimal sum = Utils.roundBigDecimalSumm( rs.getBigDecimal( "summ" ) );
                String title = rs.getString( "service.title" );

                List<ServiceObject> list = serviceQuantity.get( sid );
                // A service that was charged but has no object active in the month produces no
                // position.
                if (list != null && list.size() > 0)
                {
                    ServiceObject so = list.get( 0 );
                    ExtractorPositionValue value = new ExtractorPositionValue();
                    value.setQuantity( getTotalCount( list ) );
                    value.setSumma( sum );
                    // ext is false on this path, so the comment is dropped, and any period is the
                    // whole month for every object; the first object therefore stands for the
                    // group.
                    value.setName( makeTitle( posName, title, so.comment, so, month ) );
                    value.setSid( sid );
                    value.setMid( mid );
                    result.add( value );
                }
            }
        }
    }

    /**
     * Spreads each contract's charge for a service over that contract's objects in proportion to
     * their quantities. Example: a charge of 90 with objects of quantity 1 and 2 gives a unit
     * price of 30 and positions of 30 and 60.
     */
    private void serviceExt( List<PositionValue> result, String serviceTable, String sids, String posName, boolean except, boolean withPeriod )
        throws Exception
    {
        List<ServiceObject> serviceObjects = getServiceList( serviceTable, sids, except, withPeriod );

        // Grouped by contract, then by service, to match the per-contract rows of the charge
        // query.
        Map<Integer, Map<Integer, List<ServiceObject>>> serviceQuantity = serviceObjects.stream()
            .collect( Collectors.groupingBy( ServiceObject::getCid, Collectors.groupingBy( ServiceObject::getSid ) ) );

        String query =
            "SELECT cid, ca.sid, SUM(ca.summa) AS summ, service.title" +
                " FROM contract_account AS ca" +
                " INNER JOIN service ON ca.sid=service.id AND service.mid=?" +
                " WHERE cid IN (" + cids + ") AND ca.yy=? AND ca.mm=?";

        if (Utils.notBlankString( sids ))
        {
            query += " AND sid " + (except ? "NOT " : "") + "IN (" + sids + ")";
        }
        // Grouping by cid and sid yields one charge per contract and service.
        query += " GROUP BY cid,ca.sid HAVING summ>0";
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            ps.setInt( 1, mid );
            ps.setInt( 2, month.get( Calendar.YEAR ) );
            ps.setInt( 3, month.get( Calendar.MONTH ) + 1 );
            ResultSet rs = ps.executeQuery();

            while (rs.next())
            {
                int cid = rs.getInt( "cid" );
                int sid = rs.getInt( "ca.sid" );
                BigDecimal sum = Utils.roundBigDecimalSumm( rs.getBigDecimal( "summ" ) );

                // The empty-map default keeps contracts without objects from causing a null
                // lookup.
                List<ServiceObject> list = serviceQuantity.getOrDefault( cid, Collections.emptyMap() ).get( sid );
                // As in service, a charged service with no object active in the month gets no
                // position.
                if (list == null)
                {
                    continue;
                }

                // The divisor is at least 1, because ServiceObject raises each quantity below 1 up
                // to 1. Scale 20 keeps the unit price precise before it is multiplied back by each
                // quantity.
                sum = sum.divide(
                    getTotalCount( list ), 20, RoundingMode.HALF_DOWN
                );

                String title = rs.getString( "service.title" );

                for (ServiceObject so : list)
                {
                    ExtractorPositionValue value = new ExtractorPositionValue();
                    value.setQuantity( so.quantity );
                    value.setSumma( sum.multiply( so.quantity ) );
                    value.setName( makeTitle( posName, title, so.comment, so, month ) );
                    value.setSid( sid );
                    value.setMid( mid );
                    result.add( value );
                }
            }
        }
    }

    /**
     * Adds up the object quantities. With the floor set in ServiceObject, each object adds at
     * least one.
     */
    private BigDecimal getTotalCount( List<ServiceObject> list )
    {
        BigDecimal total = BigDecimal.ZERO;
        for (ServiceObject serviceObject : list)
        {
            total = total.add( serviceObject.quantity );
        }
        return total;
    }

    /**
     * Loads the objects of the listed contracts whose validity overlaps the month. date1 must not
     * be after the month end and date2 not before the month start, and a null date counts as open.
     * For example, an object ending on the 10th of the billed month is included.
     */
    private List<ServiceObject> getServiceList( String serviceTable, String sids, boolean except, boolean withPeriod )
        throws Exception
    {
        List<ServiceObject> list = new ArrayList<>();
        String query = "SELECT * FROM " + serviceTable
            + " WHERE cid IN (" + cids + " )"
            + " AND (date1 IS NULL OR date1<=?)"
            + " AND (date2 IS NULL OR date2>=?) ";

        if (Utils.notBlankString( sids ))
        {
            query += " AND sid " + (except ? "NOT " : "") + "IN (" + sids + ")";
        }
        try (PreparedStatement ps = con.prepareStatement( query ))
        {
            Calendar monthEnd = TimeUtils.getEndMonth( month );

            // The order matters: parameter 1 is the month end, compared with date1, and parameter
            // 2 is the month start, compared with date2.
            ps.setDate( 1, TimeUtils.convertCalendarToSqlDate( monthEnd ) );
            ps.setDate( 2, TimeUtils.convertCalendarToSqlDate( month ) );

            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                ServiceObject current = new ServiceObject(
                    rs.getInt( "cid" ), rs.getInt( "sid" ),
                    rs.getBigDecimal( "col" ),
                    rs.getString( "comment" ),
                    rs.getInt( "oid" )
                );
                // Without _EXT, each object gets the whole month as its period. With _EXT, it gets
                // its own dates clipped to the month: an object starting on the 10th with no end
                // date gets the 10th through the month's last day.
                if (withPeriod)
                {
                    current.period = new Period( month.getTime(), monthEnd.getTime() );
                    if (ext)
                    {
                        Period period = new Period( rs.getDate( "date1" ), rs.getDate( "date2" ) );

                        // A missing start, or one before the month, is moved to the first day of
                        // the month.
                        if (period.getDateFrom() == null ||
                            TimeUtils.dateBefore( TimeUtils.convertDateToCalendar( period.getDateFrom() ), month ))
                        {
                            period.setDateFrom( month.getTime() );
                        }
                        // A missing end, or one after the month end, is moved to the last day of
                        // the month.
                        if (period.getDateTo() == null ||
                            TimeUtils.dateBefore( monthEnd, TimeUtils.convertDateToCalendar( period.getDateTo() ) ))
                        {
                            period.setDateTo( monthEnd.getTime() );
                        }
                        current.period = period;
                    }
                }
                list.add( current );
            }
        }
        return list;
    }

    /**
     * A null or $default template falls back to the two-argument makeTitle, passing the comment
     * only in ext mode. Otherwise it fills $period, $title, $comment and $oid.name in turn, then
     * hands the result and the month to BillUtil.parsePositionName. quoteReplacement makes $ and \
     * inside the inserted values literal.
     */
    private String makeTitle( String posName, String servTitle, String serComment, ServiceObject serviceObject, Calendar month )
        throws BGException
    {
        if ((posName == null) || posName.trim().equals( "$default" ))
        {
            return makeTitle( servTitle, ext ? serComment : null );
        }
        String title = posName;
        // When no period was attached, $period stays in the text for parsePositionName.
        if (serviceObject.period != null)
        {
            title = title.replaceAll( "\\$period", TimeUtils.formatPeriod( serviceObject.period ) );
        }
        title = title.replaceAll( "\\$title", Matcher.quoteReplacement( servTitle ) );
        title = title.replaceAll( "\\$comment", ext ? Matcher.quoteReplacement( Utils.maskNull( serComment ) ) : "" );
        // The object is looked up only when the object id is positive and the placeholder appears,
        // so most titles cost no extra query.
        if (serviceObject.oid > 0 && title.indexOf( "$oid.name" ) > -1)
        {
            ContractObject object = getContractObjectDao().get( serviceObject.oid );
            if (object != null && Utils.notBlankString( object.getTitle() ))
            {
                title = title.replaceAll( "\\$oid.name", Matcher.quoteReplacement( object.getTitle() ) );
            }
        }
        // Removes $oid.name that is still present because there was no object or its title was
        // blank.
        title = title.replaceAll( "\\$oid.name", "" );
        title = BillUtil.parsePositionName( title, month );
        return title;
    }

    /**
     * Reads the npay_detail table for this month and module and groups it by service and unit
     * price (summa/col). Rows of 2 for 20 and 3 for 30 share a price of 10 and merge into quantity
     * 5 and summa 50. A row of 1 for 15 becomes a separate position. A missing table yields
     * nothing.
     */
    private void extractDetail( List<PositionValue> result, List<String> paramList ) throws SQLException
    {
        String sids = null;
        if (paramList.size() > 2)
        {
            sids = Utils.toString( paramList, 2 );
        }

        String npayDetailTable = ServerUtils.getModuleMonthTableName( "npay_detail", month.getTime(), mid );

        if (ServerUtils.tableExists( con, npayDetailTable ))
        {
            StringBuilder sb = new StringBuilder( 100 );
            sb.append( "SELECT detail.sid, SUM(detail.col), SUM(detail.summa), service.title" );
            sb.append( " FROM " + npayDetailTable + " as detail" );
            sb.append( " LEFT JOIN service ON service.id=detail.sid" );
            sb.append( " WHERE detail.cid IN (" + cids + " )" );
            if (Utils.notBlankString( sids ))
            {
                // The filter here is always IN; the EXCEPT forms are not handled on this path.
                sb.append( " AND detail.sid IN ( " + sids + " )" );
            }
            sb.append( " GROUP BY detail.sid, detail.summa/detail.col" );

            try (PreparedStatement ps = con.prepareStatement( sb.toString() ))
            {

                ResultSet rs = ps.executeQuery();
                while (rs.next())
                {

                    int sid = rs.getInt( 1 );
                    BigDecimal quantity = rs.getBigDecimal( 2 );
                    BigDecimal summa = Utils.roundBigDecimalSumm( rs.getBigDecimal( 3 ) );
                    // The title comes from a LEFT JOIN, so it is null when the service row is
                    // absent.
                    String title = rs.getString( 4 );

                    ExtractorPositionValue value = new ExtractorPositionValue();
                    value.setSumma( summa );
                    value.setName( title );
                    value.setQuantity( quantity );
                    value.setSid( sid );
                    value.setMid( mid );
                    result.add( value );
                }
            }
        }
    }

    /**
     * One object row with its contract, service, quantity (column col), comment, object id and the
     * optional period set by getServiceList.
     */
    private class ServiceObject
    {
        public int cid;
        public int sid;
        public BigDecimal quantity;
        public String comment;
        public Period period;
        public int oid;

        public ServiceObject( int cid, int sid, BigDecimal quantity, String comment, int oid )
        {
            this.cid = cid;
            this.sid = sid;
            this.comment = comment;
            this.quantity = quantity;
            // Quantities below 1 are raised to 1: a col of 0 or 0.5 counts as one unit.
            if (this.quantity.compareTo( BigDecimal.ONE ) < 0)
            {
                this.quantity = BigDecimal.ONE;
            }
            this.oid = oid;
        }

        /**
         * Used as grouping keys by service and serviceExt.
         */
        public int getCid()
        {
            return cid;
        }

        public int getSid()
        {
            return sid;
        }
    }
}
