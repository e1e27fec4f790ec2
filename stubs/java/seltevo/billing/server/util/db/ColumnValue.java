/* Stand-in of the host billing server: a column's value in a row copied by TableCopier. */
package seltevo.billing.server.util.db;

public class ColumnValue
{
	private final boolean replace;
	private final Object value;

	/** replace true: the copy gets value in this column; false: it keeps the source row's value. */
	public ColumnValue( boolean replace, Object value )
	{
		this.replace = replace;
		this.value = value;
	}

	public boolean isReplace()
	{
		return replace;
	}

	public Object getValue()
	{
		return value;
	}
}
