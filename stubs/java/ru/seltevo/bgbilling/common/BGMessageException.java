/* Stand-in of the host billing server: an error whose message is meant for the user. */
package ru.seltevo.bgbilling.common;

public class BGMessageException extends BGException
{
	public BGMessageException( String msg )
	{
		super( msg );
	}
}
