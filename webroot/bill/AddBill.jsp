<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="java.util.List, seltevo.billing.server.bill.bean.PositionValue, seltevo.billing.server.bill.bean.TemplateBill" %>
<% String mid = request.getParameter( "mid" ); %>
<html>
<head><title><%= request.getAttribute( "pageTitle" ) %></title></head>
<body>
<h2><%= request.getAttribute( "pageTitle" ) %></h2>
<form action="webexecuter" method="post">
	<input type="hidden" name="module" value="bill"/>
	<input type="hidden" name="action" value="AddBill"/>
	<input type="hidden" name="mid" value="<%= mid %>"/>
	<input type="hidden" name="type" value="<%= request.getAttribute( "billTypeId" ) %>"/>
	<input type="hidden" name="account" value="<%= request.getAttribute( "billAccountId" ) %>"/>
	<table border="1" cellpadding="3">
		<tr><th>Позиция</th><th>Сумма</th><th>Ед. изм.</th></tr>
<% for( PositionValue p : (List<PositionValue>)request.getAttribute( "billPositionList" ) ) { %>
		<tr>
			<td><input name="name_<%= p.getPositionId() %>" value="<%= p.getName() %>" size="50"/></td>
			<td><input name="summ_<%= p.getPositionId() %>" value="<%= p.getSum() %>"/></td>
			<td><input name="unit_<%= p.getPositionId() %>" value="<%= p.getUnit() == null ? "" : p.getUnit() %>"/></td>
		</tr>
<% } %>
	</table>
<% for( TemplateBill sub : (List<TemplateBill>)request.getAttribute( "billSubList" ) ) { %>
	<p>Субдоговор <%= sub.getContractTitle() %>:
<% for( PositionValue p : sub.getPositionList() ) { %>
		<%= p.getName() %> — <%= p.getSum() %>;
<% } %>
	</p>
<% } %>
	<input type="submit" name="create" value="Создать"/>
</form>
<p><a href="webexecuter?module=bill&action=Bill&mid=<%= mid %>">Счета</a></p>
</body>
</html>
