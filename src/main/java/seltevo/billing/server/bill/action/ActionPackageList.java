/*
 * Lists the values of the package parameter, id and title sorted by title, as items under a "list"
 * element. It reads them from contract_parameter_type_7_values, filtered by the parameter id that
 * getPackageParamId gives.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionPackageList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int packageParam = getPackageParamId();

        Element list = createElement(rootNode, "list");

        // A parameter id of 0 or less means no package parameter is set; the reply then keeps an
        // empty list and no query runs.
        if( packageParam > 0 ) {
            String query = "SELECT id, title FROM contract_parameter_type_7_values WHERE pid=? ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, packageParam);

            ResultSet rs = ps.executeQuery();
            while( rs.next() ) {
                addListItem(list, rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }
}
