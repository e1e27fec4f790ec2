/* Stand-in of the host billing server: the base of a DAO on table tableBase_mid that records every update and delete in object_change_log. */
package ru.seltevo.common.model;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.seltevo.bgbilling.common.BGException;

public abstract class LoggingAbstractManager<T>
{
	private final Connection con;
	private final int userId;
	protected String tableName;

	protected LoggingAbstractManager( Connection con, int mid, String tableBase, int userId )
	{
		this.con = con;
		this.userId = userId;
		this.tableName = tableBase + "_" + mid;
	}

	/** The rows matching where (none when empty) in the given order. */
	protected List<T> list( String where, String orderBy )
		throws BGException
	{
		String query = "SELECT * FROM " + tableName;
		if( where != null && !where.isEmpty() )
		{
			query += " WHERE " + where;
		}
		if( orderBy != null && !orderBy.isEmpty() )
		{
			query += " ORDER BY " + orderBy;
		}
		List<T> result = new ArrayList<T>();
		try( PreparedStatement ps = con.prepareStatement( query ); ResultSet rs = ps.executeQuery() )
		{
			while( rs.next() )
			{
				result.add( getFromRS( rs ) );
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/** The row with this id, or null. */
	protected T getImpl( int id )
		throws BGException, SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			try( ResultSet rs = ps.executeQuery() )
			{
				return rs.next() ? getFromRS( rs ) : null;
			}
		}
	}

	protected abstract void updateImpl( T value )
		throws BGException, SQLException;

	/** Deletes the row with this id and returns the number of rows deleted. */
	protected int deleteImpl( int id )
		throws BGException, SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE id=?" ) )
		{
			ps.setInt( 1, id );
			return ps.executeUpdate();
		}
	}

	protected abstract T getFromRS( ResultSet rs )
		throws SQLException, BGException;

	public T get( int id )
		throws BGException
	{
		try
		{
			return getImpl( id );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/**
	 * Writes the object and logs its properties, after the write so that a new object's id is known; the object's
	 * "contractId" (or "cid") property, when it has one, goes to the log's cid.
	 */
	public void update( T value )
		throws BGException
	{
		try
		{
			updateImpl( value );
			Map<String, Object> properties = properties( value );
			Object cid = properties.containsKey( "contractId" ) ? properties.get( "contractId" ) : properties.get( "cid" );
			log( toInt( properties.get( "id" ) ), toInt( cid ), "update " + properties );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public void delete( int id )
		throws BGException
	{
		try
		{
			deleteImpl( id );
			log( id, 0, "delete" );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public List<LogEntry> logListByOid( int oid )
		throws BGException
	{
		return logList( "oid", oid );
	}

	public List<LogEntry> logListByCid( int cid )
		throws BGException
	{
		return logList( "cid", cid );
	}

	private List<LogEntry> logList( String column, int value )
		throws BGException
	{
		List<LogEntry> result = new ArrayList<LogEntry>();
		try( PreparedStatement ps = con.prepareStatement( "SELECT id, oid, cid, uid, dt, data FROM object_change_log WHERE tbl=? AND "
			+ column + "=? ORDER BY dt, id" ) )
		{
			ps.setString( 1, tableName );
			ps.setInt( 2, value );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					LogEntry entry = new LogEntry();
					entry.setId( rs.getInt( 1 ) );
					entry.setObjectId( rs.getInt( 2 ) );
					entry.setContractId( rs.getInt( 3 ) );
					entry.setUserId( rs.getInt( 4 ) );
					entry.setTime( rs.getTimestamp( 5 ) );
					entry.setData( rs.getString( 6 ) );
					result.add( entry );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	private void log( int oid, int cid, String data )
		throws SQLException
	{
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO object_change_log (tbl, oid, cid, uid, dt, data) VALUES (?, ?, ?, ?, NOW(), ?)" ) )
		{
			ps.setString( 1, tableName );
			ps.setInt( 2, oid );
			ps.setInt( 3, cid );
			ps.setInt( 4, userId );
			ps.setString( 5, data );
			ps.executeUpdate();
		}
	}

	private static int toInt( Object value )
	{
		return value instanceof Number ? ((Number)value).intValue() : 0;
	}

	/** The bean properties of the object by name. */
	private static Map<String, Object> properties( Object value )
		throws BGException
	{
		Map<String, Object> result = new TreeMap<String, Object>();
		try
		{
			for( PropertyDescriptor property : Introspector.getBeanInfo( value.getClass(), Object.class ).getPropertyDescriptors() )
			{
				if( property.getReadMethod() != null )
				{
					result.put( property.getName(), property.getReadMethod().invoke( value ) );
				}
			}
		}
		catch( IntrospectionException | ReflectiveOperationException e )
		{
			throw new BGException( e );
		}
		return result;
	}
}
