/*
 * Returns the id and title of every row in the module's account table as a list named accounts.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionAccountList extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // проверяем контекст
        if (mid <= 0 ) {
            // The module id is concatenated into the table name, so this check stops a query
            // against a table such as bill_account_0.
            throw new BGIllegalArgumentException();
        }

        // считываем список счетов из базы
        buildListItem("SELECT id, title FROM bill_account_"+mid, "accounts");
    }
}
