<?xml version="1.0" encoding="UTF-8"?>
<!-- The default print view of a bill: XSL-FO from the stored document XML (data/bill). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:template match="/">
		<fo:root font-family="DejaVu Sans" font-size="10pt">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-height="297mm" page-width="210mm" margin="15mm">
					<fo:region-body/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<fo:flow flow-name="xsl-region-body">
					<xsl:apply-templates select="//bill[1]"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>
	<xsl:template match="bill">
		<fo:block>Банк получателя: <xsl:value-of select="@bank_title"/>, БИК <xsl:value-of select="@bik"/>, к/с <xsl:value-of select="@corr_account"/></fo:block>
		<fo:block space-after="5mm">Расчётный счёт: <xsl:value-of select="@account"/></fo:block>
		<fo:block font-size="14pt" font-weight="bold" space-after="5mm">Счёт № <xsl:value-of select="@bill_number"/> от <xsl:value-of select="@date"/></fo:block>
		<fo:block>Договор: <xsl:value-of select="@contract"/></fo:block>
		<fo:block space-after="5mm">Плательщик: <xsl:value-of select="@payer"/></fo:block>
		<fo:table width="100%" border="0.5pt solid black">
			<fo:table-column column-width="60%"/>
			<fo:table-column column-width="15%"/>
			<fo:table-column column-width="10%"/>
			<fo:table-column column-width="15%"/>
			<fo:table-header font-weight="bold">
				<fo:table-row>
					<fo:table-cell><fo:block>Наименование</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Кол-во</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Ед.</fo:block></fo:table-cell>
					<fo:table-cell><fo:block>Сумма</fo:block></fo:table-cell>
				</fo:table-row>
			</fo:table-header>
			<fo:table-body>
				<fo:table-row><fo:table-cell number-columns-spanned="4"><fo:block/></fo:table-cell></fo:table-row>
				<xsl:for-each select="pos | sub_bill/pos">
					<fo:table-row>
						<fo:table-cell><fo:block><xsl:value-of select="@name"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block><xsl:value-of select="@quantity"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block><xsl:value-of select="@unit"/></fo:block></fo:table-cell>
						<fo:table-cell><fo:block><xsl:value-of select="@summ"/></fo:block></fo:table-cell>
					</fo:table-row>
				</xsl:for-each>
			</fo:table-body>
		</fo:table>
		<fo:block font-weight="bold" space-before="5mm">Итого: <xsl:value-of select="@total_sum"/></fo:block>
	</xsl:template>
</xsl:stylesheet>
