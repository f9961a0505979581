<?xml version="1.0" encoding="UTF-8"?>
<!-- The default report template: a report as an HTML table, or one record as a table row. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/LCReport">
    <html>
      <head><title><xsl:value-of select="LCReportHeader"/></title></head>
      <body>
        <h3><xsl:value-of select="LCReportHeader"/></h3>
        <table border="1" cellspacing="0" cellpadding="2">
          <tr><xsl:for-each select="LCRecordFormat/*"><th><xsl:value-of select="@CAPTION"/></th></xsl:for-each></tr>
          <xsl:apply-templates select="LCRecord"/>
        </table>
        <p><xsl:value-of select="LCReportFooter"/><xsl:text> </xsl:text><xsl:value-of select="LCReportFooter/@date"/></p>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="LCRecord">
    <tr><xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each></tr>
  </xsl:template>
</xsl:stylesheet>
