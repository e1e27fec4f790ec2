/* Stand-in of the host billing server: the kernel's contract creation from a pattern (module=contract&action=ContractCreate). */
package seltevo.billing.server.contract.action;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractCreateEvent;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.server.ActionBase;

/**
 * Creates the contract title (comment, group mask gr) and connects it to the module instances that the pattern's
 * data XML (parameter pattern, e.g. &lt;data&gt;&lt;modules&gt;&lt;bill mid="1"&gt;…&lt;/bill&gt;&lt;/modules&gt;&lt;/data&gt;) lists,
 * then fires ContractCreateEvent with that pattern.
 */
public class ActionContractCreate
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		Document data = XMLUtils.parseDocument( new ByteArrayInputStream( getParameter( "pattern", "<data/>" ).getBytes( StandardCharsets.UTF_8 ) ) );
		int contractId;
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract (title, comment, gr, date1) VALUES (?, ?, ?, CURDATE())", Statement.RETURN_GENERATED_KEYS ) )
		{
			ps.setString( 1, getParameter( "title", "" ) );
			ps.setString( 2, getParameter( "comment", "" ) );
			ps.setLong( 3, getLongParameter( "gr", 0 ) );
			ps.executeUpdate();
			ResultSet rs = ps.getGeneratedKeys();
			rs.next();
			contractId = rs.getInt( 1 );
		}
		try( PreparedStatement ps = con.prepareStatement( "INSERT INTO contract_module (cid, mid) VALUES (?, ?)" ) )
		{
			for( Element module : XMLUtils.selectElements( data, "/data/modules/*[@mid]" ) )
			{
				ps.setInt( 1, contractId );
				ps.setInt( 2, Integer.parseInt( module.getAttribute( "mid" ) ) );
				ps.executeUpdate();
			}
		}
		EventProcessor.getInstance().publish( context, new ContractCreateEvent( userId, contractId, new ContractPattern( data ), false ) );
		createElement( rootNode, "contract" ).setAttribute( "id", String.valueOf( contractId ) );
	}
}
