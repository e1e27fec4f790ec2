/* Stand-in of the host billing server: an installed module instance, a row of table module. */
package ru.seltevo.bgbilling.kernel.module.common.bean;

public class BGModule
{
	private final int id;
	private final String name;
	private final String title;

	public BGModule( int id, String name, String title )
	{
		this.id = id;
		this.name = name;
		this.title = title;
	}

	public int getId()
	{
		return id;
	}

	/** The module's name, e.g. "bill". */
	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}
}
