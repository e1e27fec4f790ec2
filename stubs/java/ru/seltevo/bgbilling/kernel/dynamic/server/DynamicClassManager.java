/* Stand-in of the host billing server: loads the user's "dynamic code" classes by name. */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import ru.seltevo.bgbilling.common.BGException;

public class DynamicClassManager
{
	private static final DynamicClassManager instance = new DynamicClassManager();

	public static DynamicClassManager getInstance()
	{
		return instance;
	}

	/** Loads the class with the context class loader; an unknown class is a BGException. */
	public Class<?> loadClass( String className )
		throws BGException
	{
		try
		{
			return Thread.currentThread().getContextClassLoader().loadClass( className );
		}
		catch( ClassNotFoundException e )
		{
			throw new BGException( "Class not found: " + className, e );
		}
	}
}
