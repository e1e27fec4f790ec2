package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

/**
 * Handler of the IPN_ quantity macros; its functions are not known here, so it answers zero like its base.
 */
public class IPNCounter extends Counter
{
}
