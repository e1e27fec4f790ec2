/*
 * Stores bill documents for one module instance from request XML. It checks the module id, year,
 * month and date. It then reads the documents either from the gzip-compressed, URL-encoded
 * "bills_x" parameter or from the plain "bills" parameter, and hands that stream to
 * BillManager.addBillDocs for the current user.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.BillManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.io.IOUtils;

public class ActionGenerateBills extends ActionBase {

    public void doAction() throws Exception {
        int yy = getIntParameter("y", 0);
        int mm = getIntParameter("m", -1);
        Date date = getDateParameter("date");
        // Year must be above zero and month zero or more; a missing date or non-positive module id
        // throws BGIllegalArgumentException before any parameter text is read.
        if (mid > 0 && yy > 0 && mm >= 0 && date != null) {
            String billsxml = getParameter("bills_x", "");
            InputStream is;
            // A non-empty "bills_x" wins, and "bills" is read only when it is empty or absent, so
            // sending both stores only the compressed set.
            if (Utils.notEmptyString(billsxml)) {
                is = new GZIPInputStream(IOUtils.urlDecode(new ByteArrayInputStream(billsxml.getBytes("UTF-8"))), 2048);
            } else {
                billsxml = getParameter("bills", "");
                is = new ByteArrayInputStream(billsxml.getBytes("UTF-8"));
            }

            // Try-with-resources closes the manager even when addBillDocs throws.
            try (BillManager billManager = new BillManager(con, mid)) {
                billManager.addBillDocs(userId, is, yy, mm, date);
            }
        } else {
            throw new BGIllegalArgumentException();
        }
    }
}
