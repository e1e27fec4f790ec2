/* Stand-in of the host billing server: the server's checked error. */
package ru.seltevo.bgbilling.common;

public class BGException extends Exception
{
	private String code;

	public BGException()
	{
	}

	public BGException( String msg )
	{
		super( msg );
	}

	public BGException( String msg, Throwable cause )
	{
		super( msg, cause );
	}

	public BGException( Throwable cause )
	{
		super( cause );
	}

	/** A message with an error key such as "bill.deleteError.status". */
	public BGException( String msg, String code )
	{
		super( msg );
		this.code = code;
	}

	public String getCode()
	{
		return code;
	}
}
