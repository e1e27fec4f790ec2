/*
 * Supplies data for an account form: the stored account when a positive id is given, plus every
 * payment type as a pt list so one can be picked.
 */
package seltevo.billing.server.bill.action;

import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Account;
import seltevo.billing.server.bill.bean.AccountManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;

public class ActionAccountGet extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // считываем id счета
        int id = getIntParameter( "id", 0 );

        // The module check comes after reading id but before any element is created, so a bad mid
        // produces no partial output.
        if( mid <= 0 )
        {
            throw new BGIllegalArgumentException();
        }

        // With id 0, as for a new account, no account element is created and only the payment
        // types are returned.
        if( id > 0 )
        {
            // считываем из базы счет по его id
            Element accountNode = createElement( rootNode, "account" );
            // The account element already exists at this point, so an unknown id leaves an account
            // element with no attributes.
            Account acc = new AccountManager( con, mid ).getAccount( id );

            if( acc != null )
            {
                // заносим данные счета в узел
                accountNode.setAttribute( "id", String.valueOf( acc.getId() ) );
                accountNode.setAttribute( "title", acc.getTitle() );
                accountNode.setAttribute( "bank_title", acc.getBankTitle() );
                accountNode.setAttribute( "account", acc.getAccount() );
                accountNode.setAttribute( "bik", acc.getBik() );
                accountNode.setAttribute( "corr_account", acc.getCorr_account() );
                accountNode.setAttribute( "pid", String.valueOf( acc.getPid() ) );
                accountNode.setAttribute( "payment_type", acc.getPaymentType() );
                accountNode.setAttribute( "gr", String.valueOf( acc.getGroupMask() ) );
                accountNode.setAttribute( "comment", acc.getComment() );
            }

        }

        // Payment types are always added, whether or not an account was found.
        Element ptNode = createElement( rootNode, "pt" );
        for( PaymentType type : new PaymentTypeDao( con ).list( 1, 0 ) )
        {
            // Each payment type becomes one el child holding its id and title.
            Element el = createElement( ptNode, "el" );
            el.setAttribute( "id", String.valueOf( type.getId() ) );
            el.setAttribute( "title", type.getTitle() );
        }
    }
}
