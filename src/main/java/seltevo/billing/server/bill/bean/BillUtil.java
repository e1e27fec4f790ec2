/*
 * Computes bill and invoice data and renders those documents to PDF. getPositionList walks a
 * document type's positions and hands each one to parsePosition, which either swaps it for rows
 * from an extractor or evaluates its sum and quantity macros. The macro terms run SQL over
 * contract tables, or they go to Counter, Account and Extractor handlers held in three static
 * registries keyed by module prefix; month macros shift the period through moveDate. The remaining
 * public methods write the contract, parameter, attribute and tariff XML, choose the print pattern
 * and convert the finished document. Most SQL helpers catch every exception, print it and return
 * zero.
 */
package seltevo.billing.server.bill.bean;

import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.admin.reports.BGReportTemplate;
import seltevo.billing.server.contract.bean.BalanceUtils;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.bean.ContractUtils;
import seltevo.billing.server.contract.bean.PersonalTariff;
import seltevo.billing.server.contract.bean.PersonalTariffManager;

import java.io.File;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;

import net.sf.jasperreports.engine.JasperReport;

import org.apache.fop.apps.FOPException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGRuntimeException;
import ru.seltevo.bgbilling.kernel.container.web.action.XSLManager;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.modules.bill.common.bean.Attribute;
import ru.seltevo.bgbilling.modules.bill.common.bean.DocType;
import ru.seltevo.bgbilling.modules.bill.server.bean.AttributeDao;
import ru.seltevo.bgbilling.modules.bill.server.bean.DocTypeManager;
import ru.seltevo.bgbilling.modules.bill.server.bean.account.Account;
import ru.seltevo.bgbilling.modules.bill.server.bean.account.BillAccount;
import ru.seltevo.bgbilling.modules.bill.server.bean.account.NpayAccount;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.Counter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.DialUpCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.IPNCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.InetCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.KernelCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.NPayCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.PhoneCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.RSCMCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.VoiceCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.counter.VoiceIpCounter;
import ru.seltevo.bgbilling.modules.bill.server.bean.extractor.Extractor;
import ru.seltevo.bgbilling.modules.bill.server.bean.extractor.KernelExtractor;
import ru.seltevo.bgbilling.modules.bill.server.bean.extractor.NpayExtractor;
import ru.seltevo.bgbilling.modules.bill.server.bean.extractor.RSCMExtractor;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.FOUtils;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.util.MacrosFormat;

public class BillUtil
{
    /**
     * Registry of quantity counters; the key is the text before the first underscore in a quantity
     * macro's function name, and the rest of the name is passed to the counter.
     */
    private static final Map<String, Counter> counterMap = new HashMap<String, Counter>();
    /**
     * Registry of sum handlers for summ macro functions that are not built in, keyed by module
     * prefix in the same way as the counters.
     */
    private static final Map<String, Account> accountMap = new HashMap<String, Account>();
    /**
     * Registry of position extractors, keyed by the prefix of the extractor macro's function name.
     */
    private static final Map<String, Extractor> extractorMap = new HashMap<String, Extractor>();

    /**
     * Fills the three registries once, when the class loads; the same handler instance then serves
     * every call.
     */
    static
    {
        counterMap.put("KERNEL", new KernelCounter());
        counterMap.put("DIALUP", new DialUpCounter());
        counterMap.put("VOICEIP", new VoiceIpCounter());
        counterMap.put("IPN", new IPNCounter());
        counterMap.put("RSCM", new RSCMCounter());
        counterMap.put("PHONE", new PhoneCounter());
        counterMap.put("NPAY", new NPayCounter());
        counterMap.put("INET", new InetCounter());
        counterMap.put("VOICE", new VoiceCounter());

        extractorMap.put("KERNEL", new KernelExtractor());
        extractorMap.put("NPAY", new NpayExtractor());
        extractorMap.put("RSCM", new RSCMExtractor());

        accountMap.put("NPAY", new NpayAccount());
        accountMap.put("BILL", new BillAccount());
    }

    /**
     * Fills one PositionValue in place. Unit and unit code are set first so that extracted rows
     * which leave them blank can inherit them. The extractor macro is tried before the dynclass
     * macro. Any non-null list, even an empty one, turns the position into a container whose rows
     * replace it; otherwise its own name, sums, quantity and rounding settings are computed.
     */
    private static void parsePosition(Connection con, PositionValue position, String cids, Calendar month) throws BGException
    {
        position.setUnit(parsePositionUnit(position));
        position.setUnitCode(parsePositionUnitCode(position));

        List<PositionValue> extractPositions = parsePositionExtractor(con, cids, position, month);
        if (extractPositions == null)
        {
            extractPositions = parseDyncodePosition(con, cids, position, month);
        }
        if (extractPositions != null)
        {
            for (PositionValue pos : extractPositions)
            {
                // Extracted rows carry the owning contract and position ids, so getPositionList
                // can add them straight to the result.
                pos.setContractId(position.getContractId());
                pos.setPositionId(position.getPositionId());
                if (Utils.isEmptyString(pos.getUnit()))
                    pos.setUnit(position.getUnit());
                if (Utils.isEmptyString(pos.getUnitCode()))
                    pos.setUnitCode(position.getUnitCode());
            }
            position.setExtractPositions(extractPositions);
        }
        else
        {
            position.setName(parsePositionName(position.getPosition().getName(), month));
            parsePositionSumm(con, cids, position, month);
            position.setQuantity(parsePositionQuantity(con, cids, position, month));
            position.setQtyNumsAfterComma(parsePositionQuantityNumsAfterComma(position));
            position.setQtyNumsRoundingMode(parsePositionQuantityNumsRoundingMode(position));
        }
    }

    /**
     * Expands month macros in a position name. "month" yields the base month itself; every other
     * macro name yields a clone, moved for nextmonth, prevmonth, prev2month and prev3month and
     * left unchanged for any other name. A macro without a pattern is rendered as the month name;
     * a macro with a pattern is formatted by MacrosFormat and lowercased.
     */
    public static String parsePositionName(String name, final Calendar baseMonth)
    {
        MacrosFormat format = new MacrosFormat()
        {
            @Override
            protected Object invoke(String macros, Object[] args)
            {
                Calendar month = baseMonth;

                if ("month".equals(macros))
                    return month;

                // Cloning keeps the shifts away from the caller's Calendar, which the "month" case
                // above returns as is.
                month = (Calendar)month.clone();

                if ("nextmonth".equals(macros))
                    month.add(Calendar.MONTH, 1);
                else if ("prevmonth".equals(macros))
                    month.add(Calendar.MONTH, -1);
                else if ("prev2month".equals(macros))
                    month.add(Calendar.MONTH, -2);
                else if ("prev3month".equals(macros))
                    month.add(Calendar.MONTH, -3);

                return month;
            }

            @Override
            protected String format(MessageFormat messageFormat, String pattern, Object value)
            {
                if (pattern == null)
                {
                    // Calendar.MONTH counts from 0, so it indexes monthNames directly; for
                    // example, March gives index 2.
                    return TimeUtils.monthNames[((Calendar)value).get(Calendar.MONTH)];
                }
                return super.format(messageFormat, pattern, value).toLowerCase();
            }
        };

        return format.format(name);
    }


    /**
     * Evaluates the summ macro as a signed series of function terms and keeps three running
     * totals: summa, scaled and unscaled. For example, "SERVICE_ACCOUNT($prevmonth, 3,5) -
     * CONST(10)" adds last month's account for services 3 and 5 and then subtracts 10. Only the
     * account functions give different scaled and unscaled values; every other term adds one value
     * to all three totals. A null macro leaves all three at zero.
     */
    private static void parsePositionSumm(Connection con, String cids, PositionValue position, Calendar month)
            throws BGException
    {
        BigDecimal result = BigDecimal.ZERO;
        BigDecimal resultScaled = BigDecimal.ZERO;
        BigDecimal resultUnscaled = BigDecimal.ZERO;

        String macros = position.getPosition().getSumm();
        int cid = getMainContractId(cids);
        if (macros != null)
        {
            Matcher match = pMacros.matcher(macros);
            while (match.find())
            {
                String oper = match.group(1);
                // A term without a sign is added. A sign string other than "+", such as "-" or
                // "+-", makes the term subtract.
                if (Utils.isBlankString(oper))
                {
                    oper = "+";
                }
                String func = match.group(2);

                BigDecimal summ = BigDecimal.ZERO;
                BigDecimal sumScaled = BigDecimal.ZERO;
                BigDecimal sumUnscaled = BigDecimal.ZERO;
                // SERVICE_ACCOUNT limits the query to the service ids in group 4; FULL_ACCOUNT
                // passes null, so every service is summed. Index 0 holds the raw total and index 1
                // the total of amounts rounded to two places.
                if (func.equals("SERVICE_ACCOUNT") || func.equals("SERVICE_AMOUNT"))
                {
                    BigDecimal[] sum = new BigDecimal[2];
                    getServiceAccount(month, cids, con, match.group(3), match.group(4), sum);
                    sumUnscaled = sum[0];
                    sumScaled = sum[1];
                    summ = sum[1];
                }
                else if (func.equals("FULL_ACCOUNT") || func.equals("FULL_AMOUNT"))
                {
                    BigDecimal[] sum = new BigDecimal[2];
                    getServiceAccount(month, cids, con, match.group(3), null, sum);
                    sumUnscaled = sum[0];
                    sumScaled = sum[1];
                    summ = sum[1];
                }
                else if (func.equals("DEBT"))
                {
                    // DEBT and IN_REST read balances for the main contract only, which is the
                    // first id in cids, while the other terms cover every contract in cids.
                    BigDecimal debt = getDebt(month, cid, con, match.group(3));
                    sumUnscaled = debt;
                    sumScaled = debt;
                    summ = debt;
                }
                else if (func.equals("IN_REST"))
                {
                    BigDecimal inrest = getInrest(month, cid, con, match.group(3));
                    sumUnscaled = inrest;
                    sumScaled = inrest;
                    summ = inrest;
                }
                else if (func.equals("CONST"))
                {
                    BigDecimal decimal = Utils.parseBigDecimal(match.group(3), BigDecimal.ZERO);
                    sumUnscaled = decimal;
                    sumScaled = decimal;
                    summ = decimal;
                }
                else if (func.equals("CHARGE"))
                {
                    BigDecimal charge = getCharge(month, cids, con, match.group(3), match.group(4));
                    sumUnscaled = charge;
                    sumScaled = charge;
                    summ = charge;
                }
                else if (func.equals("PAYMENT"))
                {
                    BigDecimal payment = getPayment(month, cids, con, match.group(3), match.group(4));
                    sumUnscaled = payment;
                    sumScaled = payment;
                    summ = payment;
                }
                else if (func.equals("TARIFF_DETAIL_COST"))
                {
                    // Group 3 is the module id. Group 4 starts with the month macro, and the
                    // remaining comma-separated items are the cost type ids; for example,
                    // "TARIFF_DETAIL_COST(5, $prevmonth, 1, 2)" reads module 5 for the previous
                    // month with cost types 1 and 2.
                    int mid = Utils.parseInt(match.group(3), 0);

                    String[] splitParams = Utils.patternComma.split(Utils.maskNull(match.group(4)));
                    List<String> params = new ArrayList<String>(splitParams.length);
                    Collections.addAll(params, splitParams);

                    BigDecimal[] sumRef = new BigDecimal[2];
                    String monthMacro = params.remove(0);
                    getTariffDetailCost(mid, month, monthMacro, cids, Utils.toString(params), con, sumRef);
                    sumUnscaled = sumRef[0];
                    sumScaled = summ = sumRef[1];
                }
                else
                {
                    // Every other function name must contain an underscore. The prefix selects the
                    // Account handler and the rest of the name becomes its function; an
                    // unregistered prefix adds zero.
                    int pos = func.indexOf('_');
                    String modulePrefix = func.substring(0, pos);
                    Account account = accountMap.get(modulePrefix);
                    if (account != null)
                    {
                        List<String> paramList = new ArrayList<String>();
                        // Group 3 always goes first in the handler's parameter list, even when it
                        // is null, and the comma-separated extra arguments follow it.
                        paramList.add(0, match.group(3));
                        String additionalParams = match.group(4);
                        if (Utils.notBlankString(additionalParams))
                            Collections.addAll(paramList, Utils.patternComma.split(additionalParams));
                        BigDecimal decimal = account.account(func.substring(pos + 1), con, cids, month, paramList);
                        sumUnscaled = decimal;
                        sumScaled = decimal;
                        summ = decimal;
                    }
                }
                if (oper.equals("+"))
                {
                    result = result.add(summ);
                    resultScaled = resultScaled.add(sumScaled);
                    resultUnscaled = resultUnscaled.add(sumUnscaled);
                }
                else
                {
                    result = result.subtract(summ);
                    resultScaled = resultScaled.subtract(sumScaled);
                    resultUnscaled = resultUnscaled.subtract(sumUnscaled);
                }
            }
        }
        position.setSumma(result);
        position.setSumScaled(resultScaled);
        position.setSumUnscaled(resultUnscaled);
    }

    /**
     * Returns the first id of a comma-separated contract list; for example, "12,15" gives 12 and
     * "12" gives 12.
     */
    private static int getMainContractId(String cids)
    {
        int cid = 0;
        int pos = cids.indexOf(',');
        if (pos > 0)
        {
            cid = Utils.parseInt(cids.substring(0, pos));
        }
        else
        {
            cid = Utils.parseInt(cids);
        }
        return cid;
    }

    /**
     * A blank unit in the position template falls back to "шт.".
     */
    private static String parsePositionUnit(PositionValue position)
    {
        return Utils.maskBlank(position.getPosition().getUnit(), "шт.");
    }

    /**
     * A blank unit code falls back to "796".
     */
    private static String parsePositionUnitCode(PositionValue position)
    {
        return Utils.maskBlank(position.getPosition().getUnitCode(), "796");
    }

    /**
     * Runs a dynclass macro of the form "ClassName(args)". The class is loaded dynamically, must
     * implement Extractor and is called with an empty function name. For example, "x.Extr(1,2)"
     * splits into "x.Extr" and "1,2)", and "1,2" becomes the parameter list. A malformed macro, a
     * class that is not an Extractor or a failure in loading or creating it returns null, so the
     * position is then computed from its own macros.
     */
    private static List<PositionValue> parseDyncodePosition(Connection con, String cids, PositionValue position,
            Calendar month)
    {
        List<PositionValue> result = null;
        String macros = position.getPosition().getDynclass();
        if (macros != null)
        {
            String[] parts = macros.split("\\(");
            if (parts.length < 2 || !parts[1].endsWith(")"))
                return result;

            String className = parts[0];
            try
            {
                Class<?> clazz = DynamicClassManager.getInstance().loadClass(className);
                if (Extractor.class.isAssignableFrom(clazz))
                {
                    Extractor extractor = (Extractor)clazz.newInstance();
                    if (extractor != null)
                    {
                        List<String> paramList = Utils.toList(parts[1].substring(0, parts[1].length() - 1));
                        result = extractor.extract("", con, cids, month, paramList, position.getPosition().getName());
                    }
                }
            }
            catch (BGException e)
            {
                e.printStackTrace();
            }
            catch (InstantiationException e)
            {
                e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Only the first macro match in the extractor string is used. The call returns null when the
     * macro is absent, does not match, or has a prefix missing from extractorMap.
     */
    private static List<PositionValue> parsePositionExtractor(Connection con, String cids, PositionValue position,
            Calendar month)
    {
        List<PositionValue> result = null;
        String macros = position.getPosition().getExtractor();
        if (macros != null)
        {
            Matcher match = pMacros.matcher(macros);
            if (match.find())
            {
                String func = match.group(2);

                int pos = func.indexOf('_');
                String modulePrefix = func.substring(0, pos);
                Extractor extractor = extractorMap.get(modulePrefix);
                if (extractor != null)
                {
                    List<String> paramList = new ArrayList<String>();
                    paramList.add(0, match.group(3));
                    String additionalParams = match.group(4);
                    if (Utils.notBlankString(additionalParams))
                        Collections.addAll(paramList, Utils.patternComma.split(additionalParams));
                    result =
                            extractor.extract(func.substring(pos + 1), con, cids, month, paramList, position
                                    .getPosition().getName());
                }
            }
        }
        return result;
    }

    /**
     * Sums signed counter terms in the same way as the summ macro; for example, "A_X($prevmonth,
     * 4)" calls counter A with function X and the parameters [$prevmonth, 4]. An unregistered
     * prefix counts as zero. A position with no quantity macro gets a quantity of 1, not 0.
     */
    private static BigDecimal parsePositionQuantity(Connection con, String cids, PositionValue position, Calendar month)
    {
        BigDecimal result = BigDecimal.ZERO;
        String macros = position.getPosition().getQuantity();
        if (macros != null)
        {
            Matcher match = pMacros.matcher(macros);
            while (match.find())
            {
                String oper = match.group(1);
                if (Utils.isBlankString(oper))
                {
                    oper = "+";
                }
                String func = match.group(2);

                BigDecimal qantity = BigDecimal.ZERO;

                int pos = func.indexOf('_');
                String modulePrefix = func.substring(0, pos);
                Counter counter = counterMap.get(modulePrefix);
                if (counter != null)
                {
                    List<String> paramList = new ArrayList<String>();
                    paramList.add(0, match.group(3));
                    if (Utils.notBlankString(match.group(4)))
                        Collections.addAll(paramList, Utils.patternComma.split(match.group(4)));
                    qantity = counter.count(func.substring(pos + 1), con, cids, month, paramList);
                }
                if (oper.equals("+"))
                {
                    result = result.add(qantity);
                }
                else
                {
                    result = result.subtract(qantity);
                }
            }
        }
        else
        {
            result = BigDecimal.ONE;
        }
        return result;
    }

    /**
     * Digits after the decimal point for the quantity; 0 when the setting is blank.
     */
    private static int parsePositionQuantityNumsAfterComma(PositionValue position)
    {
        int result = 0;
        String nums = position.getPosition().getQtyNumsAfterComma();
        if (Utils.notBlankString(nums))
        {
            result = Utils.parseInt(nums);
        }
        return result;
    }

    /**
     * Rounding mode for the quantity; 4 when the setting is blank.
     */
    private static int parsePositionQuantityNumsRoundingMode(PositionValue position)
    {
        int result = 4;
        String nums = position.getPosition().getQtyNumsRoundingMode();
        if (Utils.notBlankString(nums))
        {
            result = Utils.parseInt(nums);
        }
        return result;
    }

    /**
     * mm is compared directly with Calendar.MONTH, which counts from 0, and a month equal to the
     * current one counts as past. For example, in March (MONTH 2) of the current year, mm 2 gives
     * true and mm 3 gives false.
     */
    public static boolean isPast(int yy, int mm)
    {
        final Calendar now = new GregorianCalendar();
        if ((yy == now.get(Calendar.YEAR) && mm <= now.get(Calendar.MONTH)) || yy < now.get(Calendar.YEAR))
        {
            return true;
        }
        return false;
    }

    /**
     * The incoming balance that IN_REST uses: BalanceUtils.getBalanceSumma1 at the month's time
     * for one contract.
     */
    protected static BigDecimal getInrest(Calendar month, int cid, Connection con)
    {
        try(BalanceUtils bu = new BalanceUtils(con))
        {
            return bu.getBalanceSumma1(month.getTime(), cid);
        }
    }

    /**
     * Debt is the negated balance, so a balance of 150 gives a debt of -150.
     */
    protected static BigDecimal getDebt(Calendar month, int cid, Connection con)
    {
        try(BalanceUtils bu = new BalanceUtils(con))
        {
            return bu.getBalance(month.getTime(), cid).negate();
        }
    }

    private static BigDecimal getPayment(Calendar month, String cids, Connection con, String monthMacro, String pt)
    {
        Calendar pdate = moveDate(month, monthMacro);
        return getPayment(pdate, cids, pt, con);
    }

    /**
     * Adds up the payments of all contracts in cids whose payment date falls in the given calendar
     * month, optionally limited to the listed payment types. Values are bound in the same order as
     * the placeholders: contract ids, year, 1-based month, then type ids. Any failure, including a
     * non-numeric id, is printed and gives zero.
     */
    protected static BigDecimal getPayment(Calendar month, String cids, String pt, Connection con)
    {
        BigDecimal result = BigDecimal.ZERO;
        try
        {
            List<Integer> cidList = new ArrayList<Integer>();
            List<Integer> ptList = new ArrayList<Integer>();
            String query = "SELECT SUM(summa) FROM contract_payment  WHERE cid IN (" + buildInClause(cids, cidList) + ") AND YEAR(dt)=? AND MONTH(dt)=?";
            if (Utils.notBlankString(pt))
            {
                query += " AND pt IN ( " + buildInClause(pt, ptList) + ")";
            }
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                for (Integer id : cidList)
                {
                    ps.setInt(index++, id);
                }
                ps.setInt(index++, month.get(Calendar.YEAR));
                ps.setInt(index++, month.get(Calendar.MONTH) + 1);
                for (Integer id : ptList)
                {
                    ps.setInt(index++, id);
                }
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    result = Utils.maskNull(rs.getBigDecimal(1));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }

    private static BigDecimal getCharge(Calendar month, String cids, Connection con, String monthMacro, String pt)
    {
        Calendar cdate = moveDate(month, monthMacro);
        return getCharge(cdate, cids, pt, con);
    }

    /**
     * Adds up charges dated from the first to the last day of the month inclusive, with the same
     * id binding and error handling as getPayment.
     */
    protected static BigDecimal getCharge(Calendar month, String cids, String pt, Connection con)
    {
        BigDecimal amount = BigDecimal.ZERO;
        try
        {
            List<Integer> cidList = new ArrayList<Integer>();
            List<Integer> ptList = new ArrayList<Integer>();
            String query = "SELECT SUM(summa) FROM contract_charge  WHERE cid IN (" + buildInClause(cids, cidList) + ") AND dt>=? AND dt<=?";
            if (Utils.notBlankString(pt))
            {
                query += " AND pt IN ( " + buildInClause(pt, ptList) + ")";
            }
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                for (Integer id : cidList)
                {
                    ps.setInt(index++, id);
                }
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(TimeUtils.getStartMonth(month)));
                ps.setDate(index++, TimeUtils.convertCalendarToSqlDate(TimeUtils.getEndMonth(month)));
                for (Integer id : ptList)
                {
                    ps.setInt(index++, id);
                }
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    amount = Utils.maskNull(rs.getBigDecimal(1));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return amount;
    }

    private static void getServiceAccount(Calendar monthCal, String cids, Connection con, String monthMacro, String sid,
            BigDecimal[] sum)
    {
        Calendar month = moveDate(monthCal, monthMacro);
        getServiceAccount(month, cids, sid, con, sum);
    }

    /**
     * Fills sum[0] with the raw account total and sum[1] with the total of per-row amounts rounded
     * to two places. For example, two rows of 0.004 give 0.008 and 0.00. Both entries are reset to
     * zero first, so a failed query leaves zeros rather than stale values.
     */
    protected static void getServiceAccount(Calendar month, String cids, String sid, Connection con, BigDecimal[] sum)
    {
        sum[0] = sum[1] = BigDecimal.ZERO;
        try
        {
            List<Integer> cidList = new ArrayList<Integer>();
            List<Integer> sidList = new ArrayList<Integer>();
            String query =
                    "SELECT SUM( summa ), SUM( ROUND(summa, 2) ) FROM contract_account WHERE cid IN (" + buildInClause(cids, cidList) + ") AND yy=? AND mm=?";
            if (Utils.notBlankString(sid))
            {
                query += " AND sid IN ( " + buildInClause(sid, sidList) + ")";
            }
            try (PreparedStatement ps = con.prepareStatement(query))
            {
                int index = 1;
                for (Integer id : cidList)
                {
                    ps.setInt(index++, id);
                }
                ps.setInt(index++, month.get(Calendar.YEAR));
                ps.setInt(index++, month.get(Calendar.MONTH) + 1);
                for (Integer id : sidList)
                {
                    ps.setInt(index++, id);
                }
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                    sum[0] = Utils.maskNull(rs.getBigDecimal(1));
                    sum[1] = Utils.maskNull(rs.getBigDecimal(2));
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the cost from the per-module, per-month tariff_detail table chosen for the shifted
     * month; when that table does not exist, both sums stay zero. GROUP BY sid gives one total per
     * service, and each total is rounded HALF_EVEN on its own before it is added to sum[1]. For
     * example, 1.005 and 2.015 give 3.020 raw and 1.00 + 2.02 = 3.02 rounded.
     */
    protected static void getTariffDetailCost(int mid, Calendar month, String monthMacro, String cids, String costTypes,
            Connection con, BigDecimal[] sum)
    {
        month = moveDate(month, monthMacro);
        sum[0] = sum[1] = BigDecimal.ZERO;

        try
        {
            String tableName = ServerUtils.getModuleMonthTableName("tariff_detail", month.getTime(), mid);

            if (ServerUtils.tableExists(con, tableName))
            {
                List<Integer> cidList = new ArrayList<Integer>();
                List<Integer> costTypeList = new ArrayList<Integer>();
                // The table name is part of the SQL text because it varies by module and month;
                // ids are still bound as parameters. No date condition is needed, because the
                // table holds one month only.
                String query = "SELECT SUM(cost) FROM " + tableName + " WHERE cid IN (" + buildInClause(cids, cidList) + ")";
                if (Utils.notBlankString(costTypes))
                    query += " AND cost_type_id IN ( " + buildInClause(costTypes, costTypeList) + ")";
                query += " GROUP BY sid";

                try (PreparedStatement ps = con.prepareStatement(query))
                {
                    int index = 1;
                    for (Integer id : cidList)
                    {
                        ps.setInt(index++, id);
                    }
                    for (Integer id : costTypeList)
                    {
                        ps.setInt(index++, id);
                    }
                    ResultSet rs = ps.executeQuery();

                    while (rs.next())
                    {
                        BigDecimal value = rs.getBigDecimal(1);
                        sum[0] = sum[0].add(value);
                        sum[1] = sum[1].add(value.setScale(2, RoundingMode.HALF_EVEN));
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Turns a comma-separated id string into "?" placeholders and appends the parsed ids to params
     * in the same order. For example, "3, 5,,7" gives "?,?,?" and [3, 5, 7]. Empty tokens are
     * skipped, and a non-integer token throws NumberFormatException, which the calling query
     * methods catch.
     */
    private static String buildInClause(String values, List<Integer> params)
    {
        StringBuilder placeholders = new StringBuilder();
        for (String token : Utils.patternComma.split(values))
        {
            token = token.trim();
            if (token.length() == 0)
                continue;
            params.add(Integer.valueOf(token));
            if (placeholders.length() > 0)
                placeholders.append(',');
            placeholders.append('?');
        }
        return placeholders.toString();
    }

    private static BigDecimal getDebt(Calendar month, int cid, Connection con, String monthMacro)
    {
        Calendar dmonth = moveDate(month, monthMacro);
        return getDebt(dmonth, cid, con);
    }

    /**
     * Default print patterns, used by getPatternName when the document type has no pattern of its
     * own.
     */
    private static final String billXSLT = "bill_pdf.xsl";
    private static final String invoiceXSLT = "invoice_pdf.xsl";

    /**
     * Month-shift macros as they appear in macro arguments, with the leading "$";
     * parsePositionName matches the same names without it.
     */
    private static final String nextmonth = "$nextmonth";
    private static final String prevmonth = "$prevmonth";
    private static final String prev2month = "$prev2month";
    private static final String prev3month = "$prev3month";

    /**
     * Parses one macro term. Group 1 is an optional string of + and - signs, group 2 the function
     * name, group 3 an optional first argument of word characters or $, and group 4 the optional
     * rest after the first comma. The argument characters contain no parentheses, so terms cannot
     * be nested.
     */
    private static final Pattern pMacros =
            Pattern.compile("\\s*([+-]*)\\s*(\\w+)\\(\\s*([\\$\\w\\d]+)?\\s*(?:,\\s*([\\d,\\s\\w\\$]+))?\\)");


    private static BigDecimal getInrest(Calendar month, int cid, Connection con, String monthMacro) throws BGException
    {
        Calendar dmonth = moveDate(month, monthMacro);
        return getInrest(dmonth, cid, con);
    }

    /**
     * Добавление параметров и аттрибутов стандартных для всех печатных форм
     */
    public static void buildParamsAndAttributesList(final Connection con, final int moduleId,
            final Preferences moduleSetup, int cid, final XMLStreamWriter node, int docTypeId, final String userName)
            throws XMLStreamException
    {
        // Writes contract_data when the document type names the contract parts to include, or when
        // add.contract is positive. Contract parameters are written when no parts are named or
        // when the named set contains 1. A failure in this block is printed and the method goes on
        // to the params element.
        final ContractUtils contractUtils = new ContractUtils(con);

        DocType docType = null;
        try
        {
            docType = new DocTypeManager(con, moduleId).getType(docTypeId);
            if ((moduleSetup.getInt("add.contract", 0) > 0 && docType.getXmlContractConsist() == null)
                    || docType.getXmlContractConsist() != null)
            {
                node.writeStartElement("contract_data");
                node.writeAttribute("cid", String.valueOf(cid));

                contractUtils.addContractXML(cid, node, true, true, true, docType.getXmlContractConsist(),
                        docType.getXmlModulesConsist(), docType.getXmlPluginsConsist());

                node.writeEndElement();
            }
            if (docType.getXmlContractConsist() == null || docType.getXmlContractConsist().contains(1))
            {
                contractUtils.addContractParameters(cid, node, "contract_params");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        node.writeStartElement("params");
        // The VAT setting defaults to "0.00" and is written as an attribute of params.
        node.writeAttribute("nds", moduleSetup.get("bill.nds", "0.00"));

        // стандартные параметры из настроек ТД
        for (Map.Entry<String, String> entry : docType.getSetup().sub("param.").entrySet())
        {
            node.writeStartElement("param");
            node.writeAttribute("key", entry.getKey());
            // The ${userName} placeholder in a parameter value is replaced with the user's name.
            node.writeCharacters(entry.getValue().replace("${userName}", userName));
            node.writeEndElement();
        }

        node.writeEndElement();
        // Each active attribute becomes an XML attribute of the attributes element, so no child
        // elements may be written before them.
        try (AttributeDao attributeDao = new AttributeDao(con, moduleId); ContractDao contractDao = new ContractDao(con, 0))
        {
            node.writeStartElement("attributes");

            HashMap<Integer, String> paramMap = null, paramSuperMap = null;

            Contract contract = contractDao.get(cid);
            for (Attribute attribute : attributeDao.getActiveAttributeList(cid))
            {
                // An attribute with no linked contract parameter id (below 1) writes its own
                // stored value.
                if (attribute.getContractParamPrefId() < 1)
                {
                    node.writeAttribute(attribute.getName(), attribute.getValue());
                }
                else
                {
                    // The contract's parameter values are loaded once, on first need, and reused
                    // for the remaining attributes.
                    if (paramMap == null)
                        paramMap = new ContractParameterManager(con).getValuesForPids(null, cid);
                    String value = paramMap.get(attribute.getContractParamPrefId());

                    // A parameter missing on a sub-contract is looked up on its super-contract,
                    // but only for attributes that allow it; that map is also loaded once.
                    if (value == null && attribute.isUseSuperContract() && contract.isSub())
                    {
                        if (paramSuperMap == null)
                            paramSuperMap = new ContractParameterManager(con).getValuesForPids(null, contract.getSuperCid());
                        value = paramSuperMap.get(attribute.getContractParamPrefId());
                    }
                    // When neither contract has the parameter, the attribute is written through
                    // maskNull.
                    node.writeAttribute(attribute.getName(), Utils.maskNull(value));
                }
            }
            node.writeEndElement();
        }
        catch (BGException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Lists the tariff plans and personal tariffs active at any point in [date1, date2]. The query
     * checks for overlap: a plan starts on or before date2 and ends on or after date1, and a null
     * start or end counts as open. That is why date2 is bound to the second placeholder and date1
     * to the third. For example, for 1 to 31 March, a plan from 15 March with no end is listed,
     * while one ending 28 February is not.
     */
    public static void addTariffInfo(Connection con, XMLStreamWriter node, int cid, Date date1, Date date2) throws XMLStreamException, SQLException
    {
        node.writeStartElement("tariff_bill");

        String query =
                "SELECT plan.id, plan.title, ct.date1, ct.date2 "
                        + "FROM contract_tariff AS ct, tariff_plan AS plan "
                        + "WHERE ct.tpid=plan.id AND ct.cid=?  " + "AND ( ct.date1 IS NULL OR ct.date1<=? )   AND ( ct.date2 IS NULL OR ct.date2>=? ) ";
        try (PreparedStatement ps = con.prepareStatement(query))
        {
            ps.setInt(1, cid);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
            ps.setDate(3, TimeUtils.convertDateToSqlDate(date1));
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                node.writeStartElement("tariff");
                node.writeAttribute("tpid", String.valueOf(rs.getInt(1)));
                node.writeAttribute("tariff_plan", rs.getString(2));
                node.writeAttribute("date1", TimeUtils.formatDate(rs.getDate(3)));
                node.writeAttribute("date2", TimeUtils.formatDate(rs.getDate(4)));
                node.writeEndElement();
            }
        }

        PersonalTariffManager pt = new PersonalTariffManager(con);
        for (PersonalTariff tariff : pt.getPersonalTariffList(cid, date1, date2))
        {
            node.writeStartElement("personal_tariff");

            node.writeAttribute("id", String.valueOf(tariff.getId()));
            node.writeAttribute("tree_id", String.valueOf(tariff.getTreeId()));
            node.writeAttribute("title", tariff.getTitle());
            node.writeAttribute("date1", TimeUtils.formatDate(tariff.getDate1()));
            node.writeAttribute("date2", TimeUtils.formatDate(tariff.getDate2()));

            node.writeEndElement();
        }
        node.writeEndElement();
    }

    /**
     * Each configured position becomes either itself or its extracted positions. Extracted
     * positions take over the template Position. Ids missing from positionMap are skipped. An
     * exception stops the loop and is passed on.
     */
    public static List<PositionValue> getPositionList(Connection con, Calendar month, int contractId, String cids,
            DocType docType, Map<Integer, Position> positionMap)
    {
        List<PositionValue> result = new ArrayList<PositionValue>();
        try
        {
            for (int posId : docType.getPositionList())
            {
                PositionValue pos = new PositionValue();
                pos.setContractId(contractId);
                pos.setPositionId(posId);

                Position position = positionMap.get(posId);
                pos.setPosition(position);

                if (position != null)
                {
                    // An extractor that returns an empty list makes the position add no rows at
                    // all.
                    parsePosition(con, pos, cids, month);

                    List<PositionValue> extractPositions = pos.getExtractPositions();

                    if (extractPositions != null)
                    {
                        for (PositionValue extractPos : extractPositions)
                        {
                            extractPos.setPosition(position);
                            result.add(extractPos);
                        }
                    }
                    else
                    {
                        result.add(pos);
                    }
                }
            }
        }
        catch (Exception e)
        {
            throw new BGRuntimeException(e);
        }

        return result;
    }

    /**
     * Looks up the document as a bill when type is "bill" and as an invoice for any other value,
     * then takes its document type's pattern. A blank pattern falls back to the default XSLT for
     * that kind. If the lookup fails, the error is printed and the result may be null.
     */
    public static final String getPatternName(Setup setup, String type, Connection con, int mid, int docId)
    {
        String result = null;

        try
        {
            int typeId = 0;
            if (type.equals("bill"))
            {
                BillManager billManager = new BillManager(con, mid);
                BillDoc bill = billManager.getBill(docId);
                typeId = bill.getTypeId();
                billManager.close();
            }
            else
            {
                InvoiceManager invoiceManager = new InvoiceManager(con, mid);
                BillDoc invoice = invoiceManager.getInvoice(docId);
                typeId = invoice.getTypeId();
                invoiceManager.close();
            }

            DocTypeManager typeManager = new DocTypeManager(con, mid);
            DocType docType = typeManager.getType(typeId);
            if (docType != null && Utils.notBlankString(docType.getPattern()))
            {
                result = docType.getPattern();
            }
            if (Utils.isBlankString(result))
            {
                if (type.equals("bill"))
                {
                    result = billXSLT;
                }
                else
                {
                    result = invoiceXSLT;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Always returns a copy. Any macro other than the four known ones, or none (null), leaves the
     * month unchanged.
     */
    public static Calendar moveDate(Calendar month, String monthMacro)
    {
        Calendar result = (Calendar)month.clone();
        if (prevmonth.equals(monthMacro))
        {
            result.add(Calendar.MONTH, -1);
        }
        else if (nextmonth.equals(monthMacro))
        {
            result.add(Calendar.MONTH, 1);
        }
        else if (prev2month.equals(monthMacro))
        {
            result.add(Calendar.MONTH, -2);
        }
        else if (prev3month.equals(monthMacro))
        {
            result.add(Calendar.MONTH, -3);
        }
        return result;
    }

    /**
     * Appends an inline_params element and copies user-specific values from the module setup into
     * it. For example, with inline.params "a;b" and userID 7, the keys inline.param.7.a and
     * inline.param.7.b are read. Blank values are skipped, and the element is added even when
     * empty.
     */
    public static void addInline(Element rootNode, Preferences moduleSetup, int userID)
    {
        Element inlineParamsEl = rootNode.getOwnerDocument().createElement("inline_params");
        rootNode.appendChild(inlineParamsEl);

        StringTokenizer tokenizer = new StringTokenizer(moduleSetup.get("inline.params",""), ";,");
        while (tokenizer.hasMoreTokens())
        {
            String param = tokenizer.nextToken().trim();

            String value = moduleSetup.get("inline.param."+userID+"."+param, null);
            if (Utils.notBlankString(value))
                inlineParamsEl.setAttribute(param, value);
        }
    }

    /**
     * A pattern ending in .jrxml is filled as a Jasper report to PDF, with the module id as its
     * filter. Any other pattern is transformed by XSLT and rendered to PDF through FOP.
     */
    public static void convertDocument(Setup setup, Connection con, int mid, Document doc, String patternName, OutputStream baos) throws FOPException, TransformerException
    {
        if(patternName.endsWith(".jrxml"))
        {
            Map<String,String> filter = new HashMap<String,String>();
            filter.put("mid", String.valueOf(mid));

            // The .jrxml file is resolved under webroot/xsl relative to the process's working
            // directory.
            JasperReport report = BGReportTemplate.getJasperReport(new File("webroot/xsl/"+patternName).toURI());
            BGReportTemplate.fillReportToPdfStream(report, new BGReportFilter(filter, setup), con, doc, baos);
        }
        else
        {
            // The document must contain a bill element; with_stamp="1" is set on the first one
            // before the transform.
            Element bill = (Element)doc.getDocumentElement().getElementsByTagName("bill").item(0);
            bill.setAttribute("with_stamp","1");

            XSLManager.getInstance().transform(new DOMSource(doc), patternName, FOUtils.renderSAXResult(baos, "application/pdf"));
        }
    }
}
