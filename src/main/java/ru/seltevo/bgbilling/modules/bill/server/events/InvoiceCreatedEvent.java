/*
 * Queue event that carries the id of a newly created invoice, together with module, contract and
 * user ids, and is marked as a JAXB root element.
 */
package ru.seltevo.bgbilling.modules.bill.server.events;

import javax.xml.bind.annotation.XmlRootElement;

import ru.seltevo.bgbilling.kernel.event.QueueEvent;
import ru.seltevo.common.SerialUtils;

/**
 * Событие о создании нового счета-фактуры.
 *
 *
 */
@XmlRootElement
public class InvoiceCreatedEvent
    extends QueueEvent
{
    private int invoiceId;

    private static final long serialVersionUID = SerialUtils.generateSerialVersionUID( InvoiceCreatedEvent.class );

    /**
     * No-argument constructor for JAXB; it leaves invoiceId at 0.
     */
    protected InvoiceCreatedEvent()
    {

    }

    public InvoiceCreatedEvent( int userId, int mid, int cid, int invoiceId )
    {
        super( mid, cid, userId );
        this.invoiceId = invoiceId;
    }

    public int getInvoiceId()
    {
        return invoiceId;
    }
}
