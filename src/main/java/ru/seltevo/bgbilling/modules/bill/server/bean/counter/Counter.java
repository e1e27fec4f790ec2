package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

import seltevo.billing.server.bill.bean.DataExtractor;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Calendar;
import java.util.List;

/**
 * Базовый счётчик значений по договору. По умолчанию возвращает ноль.
 */
public class Counter extends DataExtractor
{
	/**
	 * Override point for counters; the base version ignores every argument and returns zero.
	 */
	public BigDecimal count( String function, Connection con, String cids, Calendar month, List<String> paramList )
	{
		return BigDecimal.ZERO;
	}
}
