/*
 * Queue event that carries the id of a newly created bill, together with module, contract and user
 * ids, and is marked as a JAXB root element.
 */
package ru.seltevo.bgbilling.modules.bill.server.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие о создании нового счета.
 *
 *
 */
@XmlRootElement
public class BillCreatedEvent
    extends QueueEvent
{
    private int billId;

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( BillCreatedEvent.class );

    protected BillCreatedEvent()
    {

    }

    public BillCreatedEvent( int userId, int mid, int cid, int billId )
    {
        // The arguments are reordered here: the superclass takes the module, then the contract,
        // then the user id.
        super( mid, cid, userId );
        this.billId = billId;
    }

    public int getBillId()
    {
        return billId;
    }
}
