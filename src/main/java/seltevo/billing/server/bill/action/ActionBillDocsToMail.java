/*
 * Queues a background task that mails bill documents. It checks that the module id, the codes and
 * the type are all given, then stores a sender task carrying them and the current user id through
 * the task data manager. Finally it reports to the caller that the task was scheduled.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.modules.bill.server.task.BillDocsSender;
import ru.seltevo.common.Utils;

public class ActionBillDocsToMail extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        String codes = getParameter("codes");
        String type = getParameter("type");

        // A blank string counts as missing, so the request is rejected before anything is
        // scheduled.
        if (mid <= 0 || Utils.isBlankString(codes) || Utils.isBlankString(type))
            throw new BGIllegalArgumentException();

        new RunTaskDataManager(con).addTask(new BillDocsSender(mid, type, codes, userId));
        setMsg("Задача рассылки поставлена в планировщик");
    }
}
