/* Stand-in of the host billing server: the base of a DAO on table tableBase_moduleId with an id column. */
package ru.seltevo.common.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public abstract class AbstractIdDao<T>
	implements AutoCloseable
{
	protected Connection con;
	protected int moduleId;
	protected String tableName;

	protected AbstractIdDao( Connection con, int moduleId, String tableBase )
	{
		this.con = con;
		this.moduleId = moduleId;
		this.tableName = tableBase + "_" + moduleId;
	}

	/** Inserts or updates the object. */
	protected abstract void updateImpl( T value )
		throws BGException, SQLException;

	protected abstract T getFromRS( ResultSet rs )
		throws SQLException, BGException;

	/** The rows matching where (all when null) in the order orderBy (none when null); params fill the "?" in where. */
	protected List<T> list( String where, String orderBy, Object... params )
		throws BGException
	{
		String query = "SELECT * FROM " + tableName;
		if( where != null )
		{
			query += " WHERE " + where;
		}
		if( orderBy != null )
		{
			query += " ORDER BY " + orderBy;
		}
		List<T> result = new ArrayList<T>();
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					result.add( getFromRS( rs ) );
				}
			}
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
		return result;
	}

	/** The first row matching where, or null. */
	protected T get( String where, Object... params )
		throws BGException
	{
		List<T> list = list( where, null, params );
		return list.isEmpty() ? null : list.get( 0 );
	}

	/** Deletes the rows matching where and returns their number. */
	protected int delete( String where, Object... params )
		throws BGException
	{
		try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + tableName + " WHERE " + where ) )
		{
			for( int i = 0; i < params.length; i++ )
			{
				ps.setObject( i + 1, params[i] );
			}
			return ps.executeUpdate();
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	/** The row with this id, or null. */
	public T get( int id )
		throws BGException
	{
		return get( "id=?", id );
	}

	public void update( T value )
		throws BGException
	{
		try
		{
			updateImpl( value );
		}
		catch( SQLException e )
		{
			throw new BGException( e );
		}
	}

	public int delete( int id )
		throws BGException
	{
		return delete( "id=?", id );
	}

	/** The connection belongs to the caller and stays open. */
	@Override
	public void close()
	{
	}
}
