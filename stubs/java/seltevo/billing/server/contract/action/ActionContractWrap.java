/* Stand-in of the host billing server: the kernel's wrap of one contract into another (module=contract&action=ContractWrap&cid=N&to=M). */
package seltevo.billing.server.contract.action;

import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.system.ContractWrapEvent;
import seltevo.billing.server.ActionBase;

/**
 * Fires ContractWrapEvent from contract cid to contract to, so that every module moves its data.
 */
public class ActionContractWrap
	extends ActionBase
{
	@Override
	public void doAction()
		throws Exception
	{
		EventProcessor.getInstance().publish( context, new ContractWrapEvent( userId, cid, getIntParameter( "to", 0 ), false ) );
	}
}
