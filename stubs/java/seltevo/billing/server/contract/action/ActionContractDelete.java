/* Stand-in of the host billing server: the kernel's contract deletion (module=contract&action=ContractDelete&cid=N). */
package seltevo.billing.server.contract.action;

import java.sql.PreparedStatement;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractDeleteEvent;
import seltevo.billing.server.ActionBase;

/**
 * Fires ContractDeleteEvent so that every module removes its rows, then deletes the contract.
 */
public class ActionContractDelete
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		EventProcessor.getInstance().publish( context, new ContractDeleteEvent( userId, cid, false ) );
		for( String sql : new String[] { "DELETE FROM contract_module WHERE cid=?", "DELETE FROM contract WHERE id=?" } )
		{
			try( PreparedStatement ps = con.prepareStatement( sql ) )
			{
				ps.setInt( 1, cid );
				ps.executeUpdate();
			}
		}
	}
}
