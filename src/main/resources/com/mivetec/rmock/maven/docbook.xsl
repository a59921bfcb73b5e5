<?xml version="1.0" encoding="UTF-8"?>
<!-- A plain DocBook to HTML stylesheet: the root element becomes a page titled by its title,
     title a heading and para a paragraph. html.stylesheet is the page's CSS link. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:param name="html.stylesheet"/>

  <xsl:template match="/*">
    <html>
      <head>
        <title><xsl:value-of select="title"/></title>
        <xsl:if test="$html.stylesheet">
          <link rel="stylesheet" type="text/css" href="{$html.stylesheet}"/>
        </xsl:if>
      </head>
      <body><xsl:apply-templates/></body>
    </html>
  </xsl:template>

  <xsl:template match="title">
    <h1><xsl:apply-templates/></h1>
  </xsl:template>

  <xsl:template match="para">
    <p><xsl:apply-templates/></p>
  </xsl:template>
</xsl:stylesheet>
