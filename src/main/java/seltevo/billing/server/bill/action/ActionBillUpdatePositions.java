/*
 * Updates one bill of the module in one of two modes chosen by the mode parameter. The
 * updateNumber mode renumbers the bill with the given numbers, issue date and period. Any other
 * mode replaces the bill's positions with the supplied positions string. Both modes use a bill
 * manager on the write connection, which the finally block closes whatever the outcome.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.AbstractManager;
import seltevo.billing.server.bill.bean.BillManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionBillUpdatePositions extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        String positions = getParameter("positions");

        // The bill id and module id are needed in both modes, while positions is checked later and
        // only in the positions mode.
        if (id <= 0 || mid <= 0) {
            throw new BGIllegalArgumentException();
        }

        AbstractManager billManager = new BillManager(con, mid);
        try {

            if ("updateNumber".equals(getParameter("mode"))) {
                // изменить номер счета

                int number = getIntParameter("number", -1);
                int numberInYear = getIntParameter("number_in_year", -1);
                int numberInMonth = getIntParameter("number_in_month", -1);
                Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date", null));
                // All three numbers must be positive, and an absent parameter defaults to -1, so
                // it fails here too.
                if (number <= 0 || numberInMonth <= 0 || numberInYear <= 0) {
                    throw new BGMessageException("Номера должны быть больше нуля.");
                } else if (date == null) {
                    throw new BGMessageException("Укажите дату выписки.");
                } else {
                    // Month and year default to 0 when absent and are passed to the manager as
                    // read.
                    int month = getIntParameter("mm", 0);
                    int year = getIntParameter("yy", 0);
                    String message = billManager.updateNumber(id, number, numberInYear, numberInMonth, date, month, year);
                    // The manager may return a note, and only a non-blank one is shown.
                    if (Utils.notBlankString(message)) {
                        setMsg(message);
                    }
                }

            } else {
                // обновить позиции

                if (Utils.isEmptyString(positions))
                    throw new BGIllegalArgumentException();

                billManager.updatePositions(id, positions, null);
            }
        } catch (BGException bx) {
            // Manager errors are rewrapped as a message exception with the same text.
            throw new BGMessageException(bx.getMessage());
        } finally {
            // A failure while closing is printed and swallowed, so it does not replace the result
            // or exception of the main block.
            try {
                billManager.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
