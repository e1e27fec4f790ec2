/* Stand-in of the host billing server: copies table rows, with some columns set to new values. */
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TableCopier
{
	private final Connection con;

	public TableCopier( Connection con )
	{
		this.con = con;
	}

	/**
	 * Inserts a copy of each row of table matching where (an SQL condition), without the auto-increment column and
	 * with the columns of overrides set to their values.
	 */
	public void copyRecord( String table, String where, Map<String, ColumnValue> overrides )
		throws SQLException
	{
		try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE " + where ) )
		{
			ResultSetMetaData md = rs.getMetaData();
			List<Integer> columns = new ArrayList<Integer>();
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			for( int i = 1; i <= md.getColumnCount(); i++ )
			{
				if( !md.isAutoIncrement( i ) )
				{
					columns.add( i );
					names.append( names.length() > 0 ? ", " : "" ).append( md.getColumnName( i ) );
					marks.append( marks.length() > 0 ? ", " : "" ).append( '?' );
				}
			}
			try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")" ) )
			{
				while( rs.next() )
				{
					for( int i = 0; i < columns.size(); i++ )
					{
						ColumnValue override = overrides.get( md.getColumnName( columns.get( i ) ) );
						ps.setObject( i + 1, override != null && override.isReplace() ? override.getValue() : rs.getObject( columns.get( i ) ) );
					}
					ps.executeUpdate();
				}
			}
		}
	}
}
