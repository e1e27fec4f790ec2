/*
 * Stores an account built from request parameters through AccountManager.updateAccount; nothing is
 * added to the response.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.ActionBase;
import seltevo.billing.server.bill.bean.Account;
import seltevo.billing.server.bill.bean.AccountManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionAccountUpdate extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // проверяем контекст
        if (mid <= 0) {
            throw new BGIllegalArgumentException();
        }
        
        // считываем из параметров данные счета
        Account account = new Account();

        // загружаем данные
        account.setId(getIntParameter("id", 0));
        // Absent text parameters default to empty strings and absent numbers to 0, so they reach
        // updateAccount as those values rather than as null.
        account.setTitle(getParameter("title", ""));
        account.setBankTitle(getParameter("bank_title", ""));
        account.setAccount(getParameter("account", ""));
        account.setBik(getParameter("bik", ""));
        account.setCorr_account(getParameter("corr_account", ""));
        account.setPid(getIntParameter("pid", 0));
        // The group mask is read as a long, unlike the int fields above.
        account.setGroupMask(getLongParameter("gr", 0L));
        account.setComment(getParameter("comment", ""));
            
        // сохраняем счет
        AccountManager am = new AccountManager(con, mid);
        am.updateAccount(account);
    }
}
