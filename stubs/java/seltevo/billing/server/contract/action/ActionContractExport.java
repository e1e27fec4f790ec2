/* Stand-in of the host billing server: the kernel's contract export (module=contract&action=ContractExport&cid=N[&onlyCurrent=1]). */
package seltevo.billing.server.contract.action;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ModuleBase;

/**
 * Hands an XML stream to Module.serializeContract of every installed module instance and answers what they wrote
 * as &lt;contract id&gt;&lt;module id name&gt;…&lt;/module&gt;*&lt;/contract&gt;.
 */
public class ActionContractExport
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter( out );
		writer.writeStartElement( "contract" );
		writer.writeAttribute( "id", String.valueOf( cid ) );
		try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT id, name FROM module ORDER BY id" ) )
		{
			while( rs.next() )
			{
				ModuleBase module = ModuleBase.forName( rs.getString( "name" ) );
				if( module != null )
				{
					writer.writeStartElement( "module" );
					writer.writeAttribute( "id", rs.getString( "id" ) );
					writer.writeAttribute( "name", rs.getString( "name" ) );
					module.serializeContract( con, cid, rs.getInt( "id" ), writer, getBooleanParameter( "onlyCurrent", false ) );
					writer.writeEndElement();
				}
			}
		}
		writer.writeEndElement();
		writer.close();
		byte[] xml = out.toString().getBytes( StandardCharsets.UTF_8 );
		rootNode.appendChild( rootNode.getOwnerDocument().importNode( XMLUtils.parseDocument( xml ).getDocumentElement(), true ) );
	}
}
