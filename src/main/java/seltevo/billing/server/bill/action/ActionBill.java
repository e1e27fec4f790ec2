package seltevo.billing.server.bill.action;

import seltevo.billing.server.ActionConType;
import seltevo.billing.server.bill.action.base.ActionBase;
import seltevo.billing.server.bill.bean.Bill;
import seltevo.billing.server.bill.bean.BillManager;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Lists bills matching the request filters, with their total sum and count, and optionally each
 * bill's XML data.
 */
@ActionConType(2)
public class ActionBill extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String groups = getParameter( "gr", "" );
        // режим взаимодействия групп при их одновремменом задании
        String groupMode = getParameter( "gr_mode", "or" );
        // получаем данные для фильтрации 
        String contractTitle = getParameter( "contract", "" );
        String billNumber = getParameter( "billNumber", "" );
        int payedType = getIntParameter( "payed_type", 0 );
        int dateType = getIntParameter( "date_type", 0 );
        int userType = getIntParameter( "user_type", 0 );
        int unloadType = getIntParameter( "unload_type", 0 );
        int accountId = getIntParameter( "account_id", 0 );
        String type = getParameter( "type", "" );
        int yy = getIntParameter( "y", 0 );
        int mm = getIntParameter( "m", -1 );
        // информация о необходимости вывода xml-данных
        boolean getXml = Utils.notBlankString( getParameter( "get_xml" ) );
        // начальная и конечная даты для отображения платежей
        String sFrom = getParameter( "from", "" );
        String sUntil = getParameter( "until", "" );
        // тэг пакета
        int packageParamId = getPackageParamId();
        // значение пакета
        int packageId = getIntParameter( "package", -1 );
        // код параметра, по которому будут сортировать квитки
        int addressParamId = getAddressSortParamId();
        String nameParamId = getNameSortParamId();
        int sortMode = getIntParameter( "sort_mode", 0 );
        int secondarySortMode = getIntParameter( "secondary_sort_mode", -1 );
        // открываем страницу, на которую попадут фильтруемые поля
        Page page = getPage();

        // диапазон дат, на который надо фильтровать платежи
        Period period = new Period( TimeUtils.convertStringToDate( sFrom ), TimeUtils.convertStringToDate( sUntil ) );

        boolean forRegister = getIntParameter( "forRegister", 0) == 1;

        // считываем список кватитанций после запроса по БД
        BillManager pbm = new BillManager( this.conSlave, mid );
        List<Bill> payBillList = pbm.getBillList( page, yy, mm, period, dateType, payedType, userType, unloadType,
                accountId, groups, groupMode, contractTitle, billNumber, getXml, type, packageParamId, packageId,
                addressParamId, nameParamId, sortMode, secondarySortMode, forRegister );

        // создаем таблицу и ряды 
        Document doc = rootNode.getOwnerDocument();
        Element table = createElement( rootNode, "table" );
        Element data = createElement( table, "data" );
        Element row;

        setPageAttribute( table, page );

        // переменная для хранения накопленной суммы квитков 
        BigDecimal sum = BigDecimal.ZERO;
        StringBuilder contractAndComment = new StringBuilder();

        // проходим по списку счетов
        for( Bill payBill : payBillList )
        {
            row = createElement( data, "row" );

            // суммма текущего счета 
            BigDecimal sumBill = payBill.getSumm();

            // добавляем его к общей сумме
            sum = sum.add( sumBill );

            // The builder is reused for every row, so it is cleared first to keep the previous
            // contract's text out.
            contractAndComment.setLength( 0 );

            contractAndComment.append( payBill.getContractTitle() );
            if( payBill.getContractComment() != null )
            {
                // For example, contract "A-1" with comment "vip" becomes "A-1 [ vip ]"; without a
                // comment only the title remains.
                contractAndComment.append( " [ " ).append( payBill.getContractComment() ).append( " ]" );
            }

            // звносим данные о кватитке в таблицу 
            row.setAttribute( "id", String.valueOf( payBill.getId() ) );
            row.setAttribute( "cid", String.valueOf( payBill.getCid() ) );
            row.setAttribute( "contract", payBill.getContractTitle() );
            row.setAttribute( "contract_and_comment", contractAndComment.toString() );
            row.setAttribute( "number", payBill.getFormatNumber() );
            row.setAttribute( "create_dt", TimeUtils.formatDate( payBill.getCreateDate() ) );
            row.setAttribute( "pay_dt", TimeUtils.formatDate( payBill.getPayDate() ) );
            row.setAttribute( "summ", Utils.formatBigDecimalSumm( sumBill ) );
            // The same formatted amount is written under both the summ and the sum attribute
            // names.
            row.setAttribute( "sum", Utils.formatBigDecimalSumm( sumBill ) );

            String user = UserMap.getUser( payBill.getUid() ).getName();
            row.setAttribute( "createdby", user );

            // добавялем информацию об оплаченности кватитка
            row.setAttribute( "status", (payBill.getStatus() == 0) ? "не оплачен" : "оплачен" );
            row.setAttribute( "unload_status", (payBill.getUnloadStatus() == 0) ? "не выгружен" : "выгружен" );

            // id типа 
            row.setAttribute( "type", String.valueOf( payBill.getTypeId() ) );
            // название типа квитка 
            row.setAttribute( "type_title", Utils.maskNull( payBill.getTypeTitle() ) );

            // если счет не оплачен, то его uid - id пользователя, который его оплатил, равен 0
            if( payBill.getPayUid() > 0 )
            {
                // получаем информацию о пользователе по его uid
                user = UserMap.getUser( payBill.getPayUid() ).getName();
            }
            else
            {
                // A pay uid of 0 or below means nobody paid, so payedby is left empty instead of
                // looking up a user.
                user = "";
            }

            // добавляем имя пользователя, оплатившего счет 
            row.setAttribute( "payedby", user );

            // Address and recipient are written only for register output, with nulls passed
            // through Utils.maskNull.
            if(forRegister)
            {
                row.setAttribute( "address", Utils.maskNull(payBill.getAddress()));
                row.setAttribute( "recipient", Utils.maskNull(payBill.getRecipient()));
            }

            // если вывод XML открыт 
            if( getXml )
            {
                // getXml is also passed to getBillList, and the bill's XML is appended to the row
                // only when it was requested.
                addBillXml( doc, payBill, row );
            }
        }

        // добавляем данные о сумме и количестве квитков
        table.setAttribute( "summ", Utils.formatBigDecimalSumm( sum ) );
        table.setAttribute( "number", String.valueOf( payBillList.size() ) );

        // добавляем для вывода  разделитель csv
        createElement( rootNode, "separator" ).setAttribute( "separator", moduleSetup.get( "csv.separator", "," ) );

        // добавляем значение параметра pay из настроек модуля
        createElement( rootNode, "pay" ).setAttribute( "pay", moduleSetup.get( "pay", "0" ) );
    }
}
