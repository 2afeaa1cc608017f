<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:fn="http://www.w3.org/2003/05/xpath-functions"
    xmlns:xf="http://britelin.com/xpath/extension-functions"
    xmlns:str="http://exslt.org/strings">
  <xsl:template match="/">
    <report>
      <sorted><xsl:value-of select="fn:string-join(xf:sort-numeric(/list/item/@n, .), ', ')"/></sorted>
      <kinds><xsl:value-of select="fn:string-join(xf:distinct(/list/item/@k), ' ')"/></kinds>
      <shout><xsl:value-of select="fn:upper-case(/list/item[2])"/></shout>
      <words><xsl:for-each select="xf:tokenize(/list/item)">[<xsl:value-of select="."/>]</xsl:for-each></words>
      <padded><xsl:value-of select="str:align('ab', '------', 'center')"/></padded>
    </report>
  </xsl:template>
</xsl:stylesheet>
