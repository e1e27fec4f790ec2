<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, seltevo.billing.server.bill.bean.Invoice, ru.seltevo.common.model.Page" %>
<%
	Object mid = request.getAttribute( "mid" );
	Page pg = (Page)request.getAttribute( "page" );
	List<Invoice> list = (List<Invoice>)request.getAttribute( "invoiceList" );
%>
<html>
<head><title>Акты</title></head>
<body>
<h2>Акты</h2>
<table border="1" cellpadding="3">
	<tr><th>Номер</th><th>Вид</th><th>Месяц</th><th>Создан</th><th>Сумма</th><th></th></tr>
<% for( Invoice i : list ) { %>
	<tr>
		<td><%= i.getFormatNumber() %></td>
		<td><%= i.getTypeTitle() %></td>
		<td><%= i.getMm() + 1 %>.<%= i.getYy() %></td>
		<td><%= i.getCreateDate() %></td>
		<td><%= i.getSumm() %></td>
		<td><a href="pdfexecuter?mid=<%= mid %>&id=<%= i.getId() %>&Invoice=1">PDF</a></td>
	</tr>
<% } %>
</table>
<p>Страница <%= pg.getPageIndex() %> из <%= pg.getPageCount() %>, всего <%= pg.getRecordCount() %>:
<% for( int n = 1; n <= pg.getPageCount(); n++ ) { %>
	<a href="webexecuter?module=<%= request.getAttribute( "module" ) %>&action=Invoice&mid=<%= mid %>&pageSize=<%= pg.getPageSize() %>&pageIndex=<%= n %>"><%= n %></a>
<% } %>
</p>
<p><a href="webexecuter?module=bill&action=Bill&mid=<%= mid %>">Счета</a></p>
</body>
</html>
