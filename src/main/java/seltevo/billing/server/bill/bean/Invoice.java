/*
 * Invoice document record that extends BillDoc with an unload status code and a show-ready flag,
 * both kept as given by plain accessors.
 */
package seltevo.billing.server.bill.bean;

/**
 * Класс, представляющий выставленный счет.
 *
 */
public class Invoice extends BillDoc {
    private int unloadStatus;
    private boolean showReady;


    public boolean isShowReady() {
        return showReady;
    }

    public void setShowReady(boolean showReady) {
        this.showReady = showReady;
    }

    public int getUnloadStatus() {
        return unloadStatus;
    }

    public void setUnloadStatus(int unloadStatus) {
        this.unloadStatus = unloadStatus;
    }

}
