/* Stand-in of the host billing server: how the executer renders an action's result (request attribute "contentType"). */
package seltevo.billing.server;

public enum ActionResultContentType
{
	xml, jsp, binary
}
