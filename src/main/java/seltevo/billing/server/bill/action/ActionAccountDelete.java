/*
 * Deletes one account of the module when a positive id is passed, then replies with the accounts
 * that remain, in the same table and row layout used for the plain account list.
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

/**
 * Удаляет указанный счет
 */
public class ActionAccountDelete extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // проверяем контекст
        if (mid <= 0 ) {
            throw new BGIllegalArgumentException();
        }
        
        // A missing id defaults to 0, which skips the deletion, so the call then just returns the
        // full list.
        int id = getIntParameter("id", 0);

        // One manager serves both the delete and the re-read on the same connection, so the reply
        // reflects the deletion.
        AccountManager am = new AccountManager(con, mid);
        
        if (id > 0) {
            am.deleteAccount(id);
        }
        

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Element row = null;
        
        // Read after the delete, so the removed account does not appear among the rows.
        List<Account> accList = am.getAccountList();

        // Проходим по всем оставшимся счетам и заносим их в таблицу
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
            row.setAttribute("pid", String.valueOf(acc.getPid()));
            row.setAttribute("payment_type", acc.getPaymentType());
            row.setAttribute("gr", String.valueOf(acc.getGroupMask()));
            row.setAttribute("comment", acc.getComment());
        }
    }
}
