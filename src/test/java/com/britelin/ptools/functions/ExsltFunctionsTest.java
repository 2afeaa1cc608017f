/*
 * Checks the EXSLT regular-expression, set, dynamic, common and string functions, plus the xalan:
 * forms of the set and node-set functions. Each test runs its expressions through Transform.run
 * over the default item list and compares the |-joined output.
 */
package com.britelin.ptools.functions;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.xml.transform.TransformerException;

import org.junit.Test;

public class ExsltFunctionsTest {
  @Test
  public void regularExpressions() throws Exception {
    // With the i flag, h.l matches Hello; without it there is no match. Without g, match returns
    // the whole match and then each group (a1, a, 1); with g it returns every whole match (a1,
    // b2). replace with g changes both digits; with no flags it changes only the first.
    assertEquals("true|false|a1;a;1;|a1;b2;|a#b#|a#b2", run(
        "<xsl:value-of select=\"regexp:test('Hello', 'h.l', 'i')\"/>|<xsl:value-of select=\"regexp:test('Hello', 'h.l')\"/>|"
        + "<xsl:for-each select=\"regexp:match('a1b2', '([a-z])(\\d)')\"><xsl:value-of select='.'/>;</xsl:for-each>|"
        + "<xsl:for-each select=\"regexp:match('a1b2', '[a-z]\\d', 'g')\"><xsl:value-of select='.'/>;</xsl:for-each>|"
        + "<xsl:value-of select=\"regexp:replace('a1b2', '\\d', 'g', '#')\"/>|"
        + "<xsl:value-of select=\"regexp:replace('a1b2', '\\d', '', '#')\"/>"));
  }

  @Test
  public void sets() throws Exception {
    // The k='a' items have n 1 and x, so the difference leaves 3 and 2 in document order, and the
    // intersection with k='b' gives the same. The k values hold two distinct strings.
    // has-same-node is true only when the two sets share a node. The xalan: forms give the same
    // counts.
    assertEquals("32|2|true|false|32|2|2|2", run(
        "<xsl:for-each select=\"set:difference(/list/item, /list/item[@k='a'])\"><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:value-of select='count(set:distinct(/list/item/@k))'/>|"
        + "<xsl:value-of select='set:has-same-node(/list/item, /list/item[2])'/>|"
        + "<xsl:value-of select='set:has-same-node(/list/item[1], /list/item[2])'/>|"
        + "<xsl:for-each select=\"set:intersection(/list/item, /list/item[@k='b'])\"><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:value-of select=\"count(xalan:difference(/list/item, /list/item[@k='a']))\"/>|"
        + "<xsl:value-of select='count(xalan:distinct(/list/item/@k))'/>|"
        + "<xsl:value-of select=\"count(xalan:intersection(/list/item, /list/item[@k='b']))\"/>"));
  }

  @Test
  public void dynamic() throws Exception {
    // evaluate runs in the current context, so @n on the second item gives 1. map doubles each n,
    // and x becomes NaN; the boolean expression maps to true, false. An unparsable expression in
    // map yields no nodes for each item rather than an error.
    assertEquals("4|1|6,2,4,NaN,|true,false,|0,0,", run("<xsl:value-of select=\"dyn:evaluate('count(/list/item)')\"/>|"
        + "<xsl:for-each select='/list/item[2]'><xsl:value-of select=\"dyn:evaluate('@n')\"/></xsl:for-each>|"
        + "<xsl:for-each select=\"dyn:map(/list/item, '@n * 2')\"><xsl:value-of select='.'/>,</xsl:for-each>|"
        + "<xsl:for-each select=\"dyn:map(/list/item[position() &lt; 3], '@k = &quot;b&quot;')\"><xsl:value-of select='.'/>,</xsl:for-each>|"
        + "<xsl:for-each select='/list/item[position() &lt; 3]'><xsl:value-of select=\"count(dyn:map(., '1 +'))\"/>,</xsl:for-each>"));
  }

  @Test
  public void evaluateSyntaxError() {
    // evaluate, unlike map, raises an error on an unparsable expression.
    assertThrows(TransformerException.class, () -> run("<xsl:value-of select=\"dyn:evaluate('count(')\"/>"));
  }

  @Test
  public void common() throws Exception {
    // The value from xf:node-to-object reports as external; xalan:nodeset on a string yields a
    // node whose value is that string.
    assertEquals("number|string|boolean|node-set|external|4|x", run(
        "<xsl:value-of select='exsl:object-type(1)'/>|<xsl:value-of select=\"exsl:object-type('s')\"/>|"
        + "<xsl:value-of select='exsl:object-type(true())'/>|<xsl:value-of select='exsl:object-type(/list)'/>|"
        + "<xsl:value-of select='exsl:object-type(xf:node-to-object(/list))'/>|"
        + "<xsl:value-of select='count(exsl:node-set(/list/item))'/>|<xsl:value-of select=\"xalan:nodeset('x')\"/>"));
  }

  @Test
  public void strings() throws Exception {
    // Centring ab in six dashes leaves two on each side; abc leaves one on the left and two on the
    // right. An input longer than the padding is cut to the padding's length. padding repeats ab
    // to length 3. split keeps the empty token between two commas, tokenize drops it, and tokenize
    // with no delimiters splits on tab, newline and space, giving 4.
    assertEquals("--ab--|-abc--|----ab|ab----|abc|baba|aba|[a][][b]|[a][b]|4", run(
        "<xsl:value-of select=\"str:align('ab', '------', 'center')\"/>|"
        + "<xsl:value-of select=\"str:align('abc', '------', 'center')\"/>|<xsl:value-of select=\"str:align('ab', '------', 'right')\"/>|"
        + "<xsl:value-of select=\"str:align('ab', '------')\"/>|<xsl:value-of select=\"str:align('abcdef', 'xyz')\"/>|"
        + "<xsl:value-of select='str:concat(/list/item/@k)'/>|<xsl:value-of select=\"str:padding(3, 'ab')\"/>|"
        + "<xsl:for-each select=\"str:split('a,,b', ',')\">[<xsl:value-of select='.'/>]</xsl:for-each>|"
        + "<xsl:for-each select=\"str:tokenize('a,,b', ',')\">[<xsl:value-of select='.'/>]</xsl:for-each>|"
        + "<xsl:value-of select=\"count(str:tokenize('a&#9;b&#10;c d'))\"/>"));
  }
}
