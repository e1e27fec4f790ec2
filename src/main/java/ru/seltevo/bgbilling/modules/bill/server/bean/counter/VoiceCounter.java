package ru.seltevo.bgbilling.modules.bill.server.bean.counter;

/**
 * Handler of the VOICE_ quantity macros; its functions are not known here, so it answers zero like its base.
 */
public class VoiceCounter extends Counter
{
}
