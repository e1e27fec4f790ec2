/* Stand-in of the host billing server: writes a contract's card and parameters into a document's XML. */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.common.TimeUtils;

public class ContractUtils
{
	private final Connection con;

	public ContractUtils( Connection con )
	{
		this.con = con;
	}

	/**
	 * Writes &lt;contract id title comment date1 date2 fc balance_mode&gt; with a &lt;module id title/&gt; for each
	 * of the contract's modules (only those in moduleIds when it is not null). The flags, contractParts and
	 * pluginIds select kernel and plug-in parts that the stand-in does not have.
	 */
	public void addContractXML( int cid, XMLStreamWriter writer, boolean b1, boolean b2, boolean b3, Set<Integer> contractParts,
								Set<Integer> moduleIds, Set<Integer> pluginIds )
		throws SQLException, XMLStreamException
	{
		Contract contract = new ContractManager( con ).getContractById( cid );
		if( contract == null )
		{
			return;
		}
		writer.writeStartElement( "contract" );
		writer.writeAttribute( "id", String.valueOf( contract.getId() ) );
		writer.writeAttribute( "title", contract.getTitle() );
		writer.writeAttribute( "comment", contract.getComment() );
		writer.writeAttribute( "date1", TimeUtils.formatDate( contract.getDateFrom() ) );
		writer.writeAttribute( "date2", TimeUtils.formatDate( contract.getDateTo() ) );
		writer.writeAttribute( "fc", String.valueOf( contract.getFc() ) );
		writer.writeAttribute( "balance_mode", String.valueOf( contract.getBalanceMode() ) );
		String query = "SELECT module.id, module.title FROM contract_module INNER JOIN module ON module.id=contract_module.mid"
					   + " WHERE contract_module.cid=? ORDER BY module.id";
		try( PreparedStatement ps = con.prepareStatement( query ) )
		{
			ps.setInt( 1, cid );
			try( ResultSet rs = ps.executeQuery() )
			{
				while( rs.next() )
				{
					if( moduleIds == null || moduleIds.contains( rs.getInt( 1 ) ) )
					{
						writer.writeEmptyElement( "module" );
						writer.writeAttribute( "id", rs.getString( 1 ) );
						writer.writeAttribute( "title", rs.getString( 2 ) );
					}
				}
			}
		}
		writer.writeEndElement();
	}

	/** Writes &lt;elementName&gt;&lt;param pid title value/&gt;*&lt;/elementName&gt; with the contract's parameter values, by pid. */
	public void addContractParameters( int cid, XMLStreamWriter writer, String elementName )
		throws SQLException, XMLStreamException
	{
		Map<Integer, String> titles = new HashMap<Integer, String>();
		try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT id, title FROM contract_parameters_pref" ) )
		{
			while( rs.next() )
			{
				titles.put( rs.getInt( 1 ), rs.getString( 2 ) );
			}
		}
		writer.writeStartElement( elementName );
		for( Map.Entry<Integer, String> e : new TreeMap<Integer, String>( new ContractParameterManager( con ).getValuesForPids( null, cid ) ).entrySet() )
		{
			writer.writeEmptyElement( "param" );
			writer.writeAttribute( "pid", String.valueOf( e.getKey() ) );
			writer.writeAttribute( "title", titles.getOrDefault( e.getKey(), "" ) );
			writer.writeAttribute( "value", e.getValue() );
		}
		writer.writeEndElement();
	}
}
