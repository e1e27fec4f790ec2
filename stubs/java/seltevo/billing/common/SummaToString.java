/* Stand-in of the host billing server: the base of the module's deprecated SummaToString alias (no members are used). */
package seltevo.billing.common;

public class SummaToString
{
}
