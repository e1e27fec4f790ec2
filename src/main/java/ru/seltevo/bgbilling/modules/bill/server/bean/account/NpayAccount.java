package ru.seltevo.bgbilling.modules.bill.server.bean.account;

/**
 * Handler of the NPAY_ account macros; its functions are not known here, so it answers zero like its base.
 */
public class NpayAccount extends Account
{
}
