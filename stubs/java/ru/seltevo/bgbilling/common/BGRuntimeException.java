/* Stand-in of the host billing server: an unchecked wrapper of a checked error. */
package ru.seltevo.bgbilling.common;

public class BGRuntimeException extends RuntimeException
{
	public BGRuntimeException( Throwable cause )
	{
		super( cause );
	}
}
