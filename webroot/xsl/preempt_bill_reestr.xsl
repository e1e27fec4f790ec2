<?xml version="1.0" encoding="UTF-8"?>
<!-- The register view of a bill: one text line per document from its stored XML (data/bill); PreemptBill joins the lines. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text" encoding="UTF-8"/>
	<xsl:template match="/">
		<xsl:for-each select="data/bill">
			<xsl:value-of select="concat(@contract, ';', @payer, ';', @bill_number, ';', @date, ';', @total_sum, ';', @account)"/>
			<xsl:text>&#10;</xsl:text>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
