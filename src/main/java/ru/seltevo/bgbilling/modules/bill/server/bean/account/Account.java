package ru.seltevo.bgbilling.modules.bill.server.bean.account;

import seltevo.billing.server.bill.bean.DataExtractor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * Базовый обработчик сумм по лицевым счетам договора. По умолчанию возвращает ноль.
 */
public class Account extends DataExtractor
{
	/**
	 * Override point for account sums; the base version ignores every argument and returns zero.
	 */
	public BigDecimal account( String function, Connection con, String cids, Calendar month, List<String> paramList )
	{
		return BigDecimal.ZERO;
	}
}
