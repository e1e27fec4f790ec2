<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, ru.seltevo.bgbilling.modules.bill.common.bean.DocType, seltevo.billing.server.bill.bean.Account, seltevo.billing.server.bill.bean.Bill, ru.seltevo.common.model.Page" %>
<%
	String mid = request.getParameter( "mid" );
	Page pg = (Page)request.getAttribute( "page" );
%>
<html>
<head><title>Счета</title></head>
<body>
<h2>Счета</h2>
<form action="webexecuter" method="get">
	<input type="hidden" name="module" value="bill"/>
	<input type="hidden" name="action" value="AddBill"/>
	<input type="hidden" name="mid" value="<%= mid %>"/>
	Вид счёта: <select name="type">
<% for( DocType t : (List<DocType>)request.getAttribute( "billTypeList" ) ) { %>
		<option value="<%= t.getId() %>"><%= t.getTitle() %></option>
<% } %>
	</select>
	Расчётный счёт: <select name="account">
<% for( Account a : (List<Account>)request.getAttribute( "accountList" ) ) { %>
		<option value="<%= a.getId() %>"><%= a.getTitle() %> (<%= a.getBankTitle() %>, <%= a.getAccount() %>)</option>
<% } %>
	</select>
	<input type="submit" value="Добавить счёт"/>
</form>
<table border="1" cellpadding="3">
	<tr><th>Номер</th><th>Вид</th><th>Месяц</th><th>Создан</th><th>Сумма</th><th>Оплачен</th><th></th></tr>
<% for( Bill b : (List<Bill>)request.getAttribute( "billList" ) ) { %>
	<tr>
		<td><%= b.getFormatNumber() %></td>
		<td><%= b.getTypeTitle() %></td>
		<td><%= b.getMm() + 1 %>.<%= b.getYy() %></td>
		<td><%= b.getCreateDate() %></td>
		<td><%= b.getSumm() %></td>
		<td><%= b.getStatus() == 1 ? "да" : "нет" %></td>
		<td><a href="pdfexecuter?mid=<%= mid %>&id=<%= b.getId() %>">PDF</a>
			<a href="webexecuter?module=bill&action=DelBill&mid=<%= mid %>&id=<%= b.getId() %>">удалить</a></td>
	</tr>
<% } %>
</table>
<p>Страница <%= pg.getPageIndex() %> из <%= pg.getPageCount() %>, всего <%= pg.getRecordCount() %>:
<% for( int i = 1; i <= pg.getPageCount(); i++ ) { %>
	<a href="webexecuter?module=bill&action=Bill&mid=<%= mid %>&pageSize=<%= pg.getPageSize() %>&pageIndex=<%= i %>"><%= i %></a>
<% } %>
</p>
<p><a href="webexecuter?module=bill&action=Invoice&mid=<%= mid %>">Акты</a></p>
</body>
</html>
