/*
 * Updates one invoice, chosen by the "id" parameter, through an InvoiceManager on the module's
 * connection. Mode "updateNumber" rewrites the invoice's three numbers, issue date and month/year.
 * Any other mode replaces its positions text, with or without a correction number and
 * payment-document data. Any exception inside the manager block, including the validation
 * messages, is rethrown as a BGMessageException that carries only the message.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.InvoiceManager;

import java.sql.SQLException;
import java.util.Calendar;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;

public class ActionInvoiceUpdatePositions
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String positions = getParameter("positions");
        // A value of -1 when absent marks "no correction"; 0 or more selects the correction
        // overload of updatePositions below.
        int correction = getIntParameter("correction", -1);
        String paymentDocumentData = getParameter("payDoc", "");
        String identifierGovermentContract = getParameter("identifierGovermentContract", "");

        // This check runs before the manager is opened, so this exception escapes unwrapped,
        // unlike those thrown inside the try block.
        if( id <= 0 || mid <= 0 )
            throw new BGIllegalArgumentException();

        try( InvoiceManager invoiceManager = new InvoiceManager(con, mid) ) {

            String mode = getParameter("mode");

            if( "updateNumber".equals(mode) ) {
                int number = getIntParameter("number", -1);
                int numberInYear = getIntParameter("number_in_year", -1);
                int numberInMonth = getIntParameter("number_in_month", -1);
                // Month and year default to 0 when absent and are passed to updateNumber without
                // any check.
                int month = getIntParameter("mm", 0);
                int year = getIntParameter("yy", 0);
                Calendar date = TimeUtils.convertDateToCalendar(getDateParameter("date", null));

                // All three numbers must be positive; a missing one reads as -1 and fails here,
                // e.g. number 5, numberInYear 5, numberInMonth absent is rejected.
                if (number <= 0 || numberInMonth <= 0 || numberInYear <= 0)
                    throw new BGMessageException("Номера должны быть больше нуля.");

                if (date == null)
                    throw new BGMessageException("Укажите дату выписки.");

                invoiceManager.updateNumber(id, number, numberInYear, numberInMonth, date, month, year);
            } else {
                // Only the non-number mode needs the positions text, so its emptiness is checked
                // here rather than with id and mid.
                if( Utils.isEmptyString(positions) ) {
                    throw new BGIllegalArgumentException();
                }

                if( correction < 0 ) {
                    invoiceManager.updatePositions(id, positions, identifierGovermentContract);
                } else {
                    invoiceManager.updatePositions(id, positions, correction, paymentDocumentData, identifierGovermentContract);
                }
            }
        } catch (Exception ex) {
            throw new BGMessageException(ex.getMessage());
        }
    }
}
