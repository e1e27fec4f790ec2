/*
 * Deprecated alias that only inherits the common SummaToString class.
 */
package seltevo.billing.server.bill.bean;

public @Deprecated class SummaToString extends seltevo.billing.common.SummaToString {
}
