/*
 * Answers with every account of the module as a table: after rejecting a non-positive module id,
 * it loads the list through AccountManager and writes one row per account, with the account's
 * fields as attributes.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Account;
import seltevo.billing.server.bill.bean.AccountManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionAccount extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // проверяем контекст
        if (mid <= 0) {
            // A module id of zero or below fails before any element is created or any query runs.
            throw new BGIllegalArgumentException();
        }   
        // таблица с данными
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Element row = null;

        // Rows follow the order AccountManager returns; if there are no accounts, the data element
        // is left empty.
        List<Account> accList = new AccountManager(con, mid).getAccountList();

        // Проходим по всем счетам и заносим их в таблицу
        for (Account acc: accList) {
            // создаем новую запись в таблице
            row = createElement(data, "row");
            // заносим данные счета
            row.setAttribute("id", String.valueOf(acc.getId()));
            row.setAttribute("title", acc.getTitle());
            row.setAttribute("bank_title", acc.getBankTitle());
            row.setAttribute("account", acc.getAccount());
            row.setAttribute("bik", acc.getBik());
            row.setAttribute("corr_account", acc.getCorr_account());
            // Numeric fields such as pid and gr go in as decimal text through String.valueOf,
            // while text fields are set exactly as returned.
            row.setAttribute("pid", String.valueOf(acc.getPid()));
            row.setAttribute("payment_type", acc.getPaymentType());
            row.setAttribute("gr", String.valueOf(acc.getGroupMask()));
            row.setAttribute("comment", acc.getComment());
        }
    }
}
