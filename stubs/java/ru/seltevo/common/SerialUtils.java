/* Stand-in of the host billing server: serialVersionUID generation. */
package ru.seltevo.common;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class SerialUtils
{
	/** A stable id derived from the class name. */
	public static long generateSerialVersionUID( Class<?> c )
	{
		return UUID.nameUUIDFromBytes( c.getName().getBytes( StandardCharsets.UTF_8 ) ).getMostSignificantBits();
	}
}
