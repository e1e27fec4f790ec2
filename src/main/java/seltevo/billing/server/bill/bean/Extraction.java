package seltevo.billing.server.bill.bean;

import java.util.Calendar;

/**
 * Выписка (объект для использования в страничке Выписка (по л/счетам)).
 *
 */
public class Extraction {

    /**
     * cid starts at 0 and the title at an empty string, so an unfilled row shows no contract and a
     * blank title rather than null. The other strings stay null until they are set.
     */
    private int cid = 0; //cid контракта
    private String contractTitle = ""; //название контракта
    private int errorStatus; //флаг ошибки (изменения документа)
    /**
     * The setters store the given Calendar itself, so if a caller later changes that Calendar,
     * this object shows the change.
     */
    private Calendar createDt; // время изменения документа
    private Calendar payDt; // время платежа
    /**
     * Amounts are held as float, so values such as 0.1 are not stored exactly.
     */
    private float summ; //сумма
    private float billSumm; //сумма
    private String draftNumber; //номер выставленного документа
    private String billNumber; //номер выведенного документа
    private String inn;
    private String account;

    /**
     * Возвращает номер счета контрагента
     *
     * @return номер счета контрагента
     */
    public String getAccount() {
        return account;
    }

    /**
     * Устанавливает номер счета контрагента
     *
     */
    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * Возвращает ИНН контрагента
     *
     * @return инн контрагента
     */
    public String getInn() {
        return inn;
    }

    /**
     * Устанавливает ИНН контрагента
     *
     */
    public void setInn(String inn) {
        this.inn = inn;
    }
    /**
     * Возвращает номер выведенного документа
     *
     * @return номер выведенного документа
     */
    public String getBillNumber() {
        return billNumber;
    }

    /**
     * Устанавливает номер выведенного документа
     *
     * @param billNumber номер выведенного документа
     */
    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }


    /**
     * Возвращает время изменения документа
     *
     * @return время изменения документа
     */
    public Calendar getCreateDt() {
        return createDt;
    }

    /**
     * Устанавливает время документа
     *
     * @param createDt время документа
     */
    public void setCreateDt(Calendar createDt) {
        this.createDt = createDt;
    }

    /**
     * Возвращает время платежа
     *
     * @return время/дату платежа
     */
    public Calendar getPayDt() {
        return payDt;
    }

    /**
     * Устанавливает время платежа
     *
     * @param payDt время платежа
     */
    public void setPayDt(Calendar payDt) {
        this.payDt = payDt;
    }

    /**
     * Возвращает сумму платежа
     *
     * @return сумму платежа
     */

    public float getSumm() {

        return summ;
    }

    /**
     * Устанавливает сумму платежа
     *
     * @param summ сумму платежа
     */
    public void setSumm(float summ) {

        this.summ = summ;
    }


    /**
     * Возвращает cid контракта
     *
     * @return cid контракта
     */
    public int getCid() {
        return cid;
    }

    /**
     * Устанавливает cid контракта
     *
     * @param cid cid контракта
     */
    public void setCid(int cid) {
        this.cid = cid;
    }

    /**
     * Возвращает номер выставленного документа
     *
     * @return номер выставленного документа
     */
    public String getDraftNumber() {
        return draftNumber;
    }

    /**
     * Устанавливает номер выставленного документа
     *
     * @param draftNumber номер выставленного документа
     */
    public void setDraftNumber(String draftNumber) {
        this.draftNumber = draftNumber;
    }

    /**
     * Возвращает флаг ошибок обработки документа
     *
     * @return флаг ошибок обработки документа
     */
    public int getErrorStatus() {
        return errorStatus;
    }

    /**
     * Устанавливает флаг ошибок обработки документа
     *
     * @param errorStatus флаг ошибок обработки документа
     */
    public void setErrorStatus(int errorStatus) {
        this.errorStatus = errorStatus;
    }

    /**
     * billSumm is a separate amount from summ, and nothing here keeps the two related.
     */
    public float getBillSumm() {
        return billSumm;
    }

    public void setBillSumm(float billSumm) {
        this.billSumm = billSumm;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }
}
