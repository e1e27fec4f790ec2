/* Stand-in of the host billing server: an invalid or missing request argument. */
package ru.seltevo.bgbilling.common;

public class BGIllegalArgumentException extends BGException
{
	public BGIllegalArgumentException()
	{
		super( "Неверный аргумент" );
	}

	public BGIllegalArgumentException( String argName )
	{
		super( "Неверный аргумент: " + argName );
	}
}
