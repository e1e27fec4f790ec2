package seltevo.billing.server.bill.bean.event;

public class BillEventNumbers
{
    /**
     * Номер события создания счёта
     */
    public static final int BILL_CREATED_EVENT = 1;
    
    /**
     * Номер события создания квитанции
     */
    public static final int INVOICE_CREATED_EVENT = 2;
}
