package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionListGroups
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element groups = createElement(rootNode, "groups");
        // The double cast through a raw List converts the manager's list to ContractGroup. Only
        // enabled groups are listed, by id and title.
        for( ContractGroup contractGroup : (List<ContractGroup>)(List)new ContractGroupManager(con).getEnableGroupList() ) {
            addListItem(groups, contractGroup.getId(), contractGroup.getTitle()  );
        }
    }
}
