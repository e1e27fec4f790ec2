/*
 * Stores numeration pools (title and pattern) in bill_numeration_pool through
 * LoggingAbstractManager and turns a pool's pattern into a document number. A static map keyed by
 * (mid, pool id) caches pools: getImpl and updateImpl put entries, deleteImpl removes them, and
 * formatNumber reads the map, loading through get on a miss. Pools 1 and 2 are fixed: their titles
 * are forced on save and they cannot be deleted. Any other pool can only be deleted while no
 * document type in bill_doc_type_<mid> points to it through npid.
 */
package ru.seltevo.bgbilling.modules.bill.server.bean;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.modules.bill.common.bean.NumerationPool;
import ru.seltevo.common.model.LoggingAbstractManager;
import ru.seltevo.common.model.Pair;

public class NumerationPoolManager extends LoggingAbstractManager<NumerationPool>
{
	private Connection con;
	private int mid;

	public NumerationPoolManager(Connection con, int mid, int userId)
	{
		super(con, mid, "bill_numeration_pool", userId);
		this.con = con;
		this.mid = mid;
	}

	public List<NumerationPool> list() throws BGException
	{
		return list("", "id");
	}

	@Override
	protected NumerationPool getFromRS(ResultSet rs) throws SQLException
	{
		NumerationPool np = new NumerationPool();
		np.setId(rs.getInt("id"));
		np.setTitle(rs.getString("title"));
		np.setPattern(rs.getString("pattern"));
		return np;
	}

	@Override
	protected NumerationPool getImpl(int id) throws BGException, SQLException
	{
		NumerationPool np = super.getImpl(id);
		poolMap.put(new Pair<>(mid, id), np);
		return np;
	}
	
	@Override
	protected void updateImpl(NumerationPool b) throws BGException, SQLException
	{
		String query = "";
		// Only a negative id inserts here; an id of 0 takes the UPDATE path, unlike
		// DocTypeManager, which inserts for 0.
		if(b.getId() < 0)
		{
			query = "INSERT INTO "+tableName+"(title, pattern) VALUES(?,?)";
		}
		else
		{
			query = "UPDATE "+tableName+" SET title=?, pattern=? WHERE id=?";
		}
		try(PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS))
		{
			String titleValue = null;
			// Pools 1 and 2 always get these titles, whatever title the bean carries.
			switch(b.getId())
			{
				case 1:
					titleValue = "По умолчанию (счета)";
					break;
				case 2:
					titleValue = "По умолчанию (счета-фактуры)";
					break;
				default:
					titleValue = b.getTitle();
			}
		
			ps.setString(1, titleValue);
			ps.setString(2, b.getPattern());
			if(b.getId() >= 0)
			{
				ps.setInt(3, b.getId());
			}
		
			ps.executeUpdate();

			// The generated key is read only after an insert, and the bean gets the new id before
			// it is cached.
			if(b.getId() < 0)
			{
				ResultSet rs = ps.getGeneratedKeys();
				if(rs.next())
				{			
					b.setId(rs.getInt(1));
				}
				rs.close();
			}
		
			// Refreshing the cache after the write means formatNumber uses the new pattern without
			// another database read.
			poolMap.put(new Pair<>(mid, b.getId()), b);
		}
	}

	@Override
	protected int deleteImpl(int id) throws BGException, SQLException
	{
		if(id == 1 || id == 2)
		{
			throw new BGMessageException("Невозможно удалить пул \"по умолчанию\"");
		}
		else
		{
			String query = "SELECT title FROM bill_doc_type_"+mid+" WHERE npid = ?";
			try(PreparedStatement ps = con.prepareStatement(query))
			{
				ps.setInt(1, id);
				ResultSet rs = ps.executeQuery();
				// Every referencing type is counted, but only the first three titles are listed.
				// For example, five types give three titles, "...", and "Всего: 5".
				int count = 0;
				StringBuilder sb = null;
				while(rs.next())
				{
					if(sb == null)
					{
						sb = new StringBuilder(100);
						sb.append("Невозможно удалить пул, т.к. он привязан к следующим типам документов:\n");
					}
					if(count < 3)
					{
						sb.append(rs.getString(1));
						sb.append("\n");
					}
					count++;
				}
				rs.close();
			
				if(sb == null)
				{
					// The cache entry is dropped before the base delete runs.
					poolMap.remove(new Pair<>(mid, id));
				
					return super.deleteImpl(id);
				}
				else
				{
					if(count >= 3)
						sb.append("...\n");
				
					sb.append("Всего: ");
					sb.append(count);
				
					throw new BGMessageException(sb.toString());
				}
			}
		}
	}
	
	/**
	 * Static, so it is shared by all instances and connections; the mid in the key keeps pools of
	 * different modules apart.
	 */
	private static Map<Pair<Integer, Integer>, NumerationPool> poolMap = new ConcurrentHashMap<Pair<Integer, Integer>, NumerationPool>();
	
	public static String formatNumber(int poolId, int yy, int mm, int num, int num_in_month, int num_in_year, Connection con, int mid) throws Exception
	{
		// A cid of 0 turns off the $contract_title substitution.
		return formatNumber(poolId, yy, mm, num, num_in_month, num_in_year, con, mid, 0);
	}

	public static String formatNumber(int poolId, int yy, int mm, int num, int num_in_month, int num_in_year, Connection con, int mid, int cid) throws Exception
	{
		NumerationPool curPool = poolMap.get(new Pair<>(mid, poolId));
		if(curPool == null)
		{
			curPool = new NumerationPoolManager(con, mid, 0).get(poolId);
		}
		String matching = curPool.getPattern(); 
 
		// $number_in_month{N} becomes num_in_month zero-padded to N digits, so {4} with 7 gives
		// "0007". The width comes from the first match and is applied to every occurrence.
		Pattern p = Pattern.compile("\\$number_in_month\\{(\\d+)\\}");
		Matcher m = p.matcher(matching);
		if(m.find())
		{
			matching =  m.replaceAll(String.format("%1$0"+m.group(1)+"d" , num_in_month));
		}
		
		p = Pattern.compile("\\$number_in_year\\{(\\d+)\\}");
		m = p.matcher(matching);
		if( m.find() )
		{
			matching =  m.replaceAll(String.format("%1$0"+m.group(1)+"d" , num_in_year));
		}

		p = Pattern.compile("\\$number\\{(\\d+)\\}");
		m = p.matcher(matching);
		if( m.find() )
		{
			matching =  m.replaceAll(String.format("%1$0"+m.group(1)+"d" , num));
		}

		// $number{S;W} or $number{S,W} becomes S + num - 1 padded to W, so {100;5} with num 3
		// gives "00102". The plain {N} form above needs a closing brace right after the digits, so
		// it never consumes this form.
		p = Pattern.compile("\\$number\\{(\\d+)[;,\\,](\\d+)\\}");
		m = p.matcher(matching);
		if( m.find() )
		{
			matching =  m.replaceAll(String.format("%1$0"+m.group(2)+"d" , Integer.valueOf(m.group(1)) + num - 1));
		}

		
		// mm is zero-based: 0 gives "01". $month and $year are replaced whether or not they occur,
		// and yy is inserted as given with no padding.
		p = Pattern.compile("\\$month");
		m = p.matcher(matching);
		matching =  m.replaceAll(String.format("%1$02d" , mm + 1));
		
		p = Pattern.compile("\\$year");
		m = p.matcher(matching);
		matching =  m.replaceAll(String.valueOf(yy));
        
        // The contract is looked up only when cid > 0 and the placeholder is present. A missing
        // contract gives an empty string, and quoteReplacement keeps any $ or \ in the title
        // literal.
        if (cid > 0)
        {
            p = Pattern.compile("\\$contract_title");
            m = p.matcher(matching);
            if (m.find())
            {
                String replacement = "";
                ContractManager cm = new ContractManager(con);
                Contract contract = cm.getContractById(cid);
                if (contract != null)
                    replacement = contract.getTitle();
                matching = m.replaceAll(Matcher.quoteReplacement(replacement));
                cm.recycle();
            }
        }
		
		return matching;
	}
}
