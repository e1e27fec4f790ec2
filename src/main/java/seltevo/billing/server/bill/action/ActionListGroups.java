/*
 * Answers with a "groups" XML element of list items built from ContractGroupManager's enabled
 * group list, read over the action's main connection.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListGroups
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The element is added before the loop, so when no group is enabled the reply still holds
        // an empty "groups" list.
        Element groups = createElement(rootNode, "groups");
        // Only enabled groups are listed, by id and title.
        for( ContractGroup contractGroup : new ContractGroupManager(con).getEnableGroupList() ) {
            addListItem(groups, contractGroup.getId(), contractGroup.getTitle()  );
        }
    }
}
