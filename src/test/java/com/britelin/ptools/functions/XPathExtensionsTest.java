/*
 * Exercises the xf: extension functions and the fn2 grouping functions through full transforms on
 * the item list. The tests cover conversion to an object, conditionals, serialization to a file,
 * distinct, sorting, positional slicing, date and number parsing, grouping, mapping, node
 * constructors and tokenizing.
 */
package com.britelin.ptools.functions;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.junit.Test;

public class XPathExtensionsTest {
  @Test
  public void nodeToObject() throws Exception {
    assertEquals("external|apple pie", run("<xsl:value-of select='exsl:object-type(xf:node-to-object(/list/item[2]))'/>|"
        + "<xsl:value-of select='xf:node-to-object(/list/item[2])'/>"));
  }

  /** The chosen branch's value comes back as it is, a string or a node-set. */
  @Test
  public void ifAndChoose() throws Exception {
    // A false test returns the node-set, whose string is the first item's text. The union of the
    // two b items with item 1, which is already one of them, counts 2. choose returns the value
    // after the first true test, and false when no test is true.
    assertEquals("yes|Banana split|2|b|false", run("<xsl:value-of select=\"xf:if(1 = 1, 'yes', /list/item)\"/>|"
        + "<xsl:value-of select=\"xf:if(1 = 2, 'yes', /list/item)\"/>|"
        + "<xsl:value-of select=\"count(xf:if(false(), 'yes', /list/item[@k='b'] | /list/item[1]))\"/>|"
        + "<xsl:value-of select=\"xf:choose(false(), 'a', true(), 'b')\"/>|"
        + "<xsl:value-of select=\"xf:choose(false(), 'a', 1 = 2, 'b')\"/>"));
  }

  @Test
  public void serialize() throws Exception {
    // File that serialize writes into; the second call targets a path below this file, which
    // cannot be created, so that call reports false.
    File file = File.createTempFile("item", ".xml");
    assertEquals("true|false", run("<xsl:value-of select=\"xf:serialize(/list/item[2], '" + file + "')\"/>|"
        + "<xsl:value-of select=\"xf:serialize(/list/item[2], '" + file + "/none/x.xml')\"/>"));
    // Attributes come out k then n, not in source order; endsWith allows anything written before
    // the element.
    assertTrue(Files.readString(file.toPath()).endsWith("<item k=\"a\" n=\"1\">apple pie</item>"));
  }

  @Test
  public void distinct() throws Exception {
    // Distinct by @k keeps the first item for each key: b gives n=3 and a gives n=1.
    assertEquals("2|31", run("<xsl:value-of select='count(xf:distinct(/list/item/@k))'/>|"
        + "<xsl:for-each select='xf:distinct(/list/item, @k)'><xsl:value-of select='@n'/></xsl:for-each>"));
  }

  /** A key that is no number goes last, so it comes first in descending order. */
  @Test
  public void sort() throws Exception {
    // By string value: Banana split, Cherry tart, apple pie, date gives 3,2,1,x, with capitals
    // ahead of lower case. sort-numeric gives x321 descending and 123x ascending. Collated en
    // ignores case: apple, Banana, Cherry, date gives 1,3,2,x, and descending gives x,2,3,1.
    assertEquals("321x|x321|123x|132x|x231", run(
        "<xsl:for-each select='xf:sort(/list/item, .)'><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select='xf:sort-numeric(/list/item, @n, false())'><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select='xf:sort-numeric(/list/item, @n)'><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select=\"xf:sort-collated(/list/item, ., 'en')\"><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select=\"xf:sort-collated(/list/item, ., 'en-US-1', false())\"><xsl:value-of select='@n'/></xsl:for-each>"));
  }

  @Test
  public void beforeAfterSubrange() throws Exception {
    // before item 3 gives items 1 and 2 (3, 1); after item 2 gives items 3 and 4 (2, x); subrange
    // from position 2 with length 2 gives items 2 and 3 (1, 2).
    assertEquals("31|2x|12", run(
        "<xsl:for-each select='xf:before(/list/item, /list/item[3])'><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select='xf:after(/list/item, /list/item[2])'><xsl:value-of select='@n'/></xsl:for-each>|"
        + "<xsl:for-each select='xf:subrange(/list/item, 2, 2)'><xsl:value-of select='@n'/></xsl:for-each>"));
  }

  @Test
  public void datesAndNumbers() throws Exception {
    // Parsed dates come back in ISO form, and a date-only pattern yields midnight. A string that
    // does not parse comes back unchanged. number applies the pattern's grouping separator and
    // gives NaN when parsing fails.
    assertEquals("2024-01-02T10:30:00|2024-01-02T00:00:00|nodate|1234.5|NaN", run(
        "<xsl:value-of select=\"xf:dateTime('02/01/2024 10:30', 'dd/MM/yyyy HH:mm')\"/>|"
        + "<xsl:for-each select='/d'><xsl:value-of select='xf:dateTime(@v, @f)'/>|"
        + "<xsl:value-of select=\"xf:dateTime('nodate', @f)\"/>|</xsl:for-each>"
        + "<xsl:value-of select=\"xf:number('1,234.5', '#,##0.0')\"/>|<xsl:value-of select=\"xf:number('x', '#')\"/>",
        "<d v='2024.01.02' f='yyyy.MM.dd'/>"));
    // The expected millis come from SimpleDateFormat in the default time zone, so the assertion
    // compares against that local-midnight value.
    long millis = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2024-01-02").getTime();
    assertEquals(String.valueOf(millis), run("<xsl:value-of select=\"xf:dateTimeAsLong('2024-01-02', 'yyyy-MM-dd')\"/>"));
  }

  @Test
  public void currentGroup() throws Exception {
    // Groups come out in first-seen key order, b then a; b holds n 3 and 2, and a holds 1 and x.
    assertEquals("b:2:32|a:2:1x|", run("<xsl:for-each-group select='/list/item' group-by='@k'>"
        + "<xsl:value-of select='fn2:current-grouping-key()'/>:<xsl:value-of select='count(fn2:current-group())'/>:"
        + "<xsl:for-each select='fn2:current-group()'><xsl:value-of select='@n'/></xsl:for-each>|</xsl:for-each-group>"));
    // Outside xsl:for-each-group, both functions must raise this error rather than return empty.
    for (String call : new String[] {"count(fn2:current-group())", "fn2:current-grouping-key()"}) {
      TransformerException e = assertThrows(TransformerException.class, () -> run("<xsl:value-of select='" + call + "'/>"));
      assertTrue(e.getMessage().contains("No xsl:for-each-group context defined!"));
    }
  }

  @Test
  public void map() throws Exception {
    // map yields the string lengths of the first two items, 12 and 9. map-sequence keeps items
    // with @n < 4 (x compares false) and emits @n then @k for each: 3b, 1a, 2b.
    assertEquals("12|9||3b1a2b", run("<xsl:for-each select='xf:map(/list/item[position() &lt; 3], string-length(.))'>"
        + "<xsl:value-of select='.'/>|</xsl:for-each>|"
        + "<xsl:for-each select='xf:map-sequence(/list/item[@n &lt; 4], @n, @k)'><xsl:value-of select='.'/></xsl:for-each>"));
  }

  @Test
  public void constructors() throws Exception {
    // element builds new with a copy of the first item's @n and the text made; attribute lands on
    // the enclosing out element; text gives a plain text node.
    assertEquals("<new n=\"3\">made</new><out a=\"v\"/>T", run(
        "<xsl:copy-of select=\"xf:element('new', /list/item[1], @n, 'made')\"/>"
        + "<out><xsl:copy-of select=\"xf:attribute('a', 'v')\"/></out><xsl:value-of select=\"xf:text('T')\"/>"));
  }

  @Test
  public void tokenize() throws Exception {
    // With no mode, the item text splits on whitespace and a-b also splits at the hyphen. The mode
    // whitespace, given literally or computed with concat, splits only at the space and keeps a-b
    // whole.
    assertEquals("[Banana][split][a][b]|[a-b][c]|[a-b][c]", run(
        "<xsl:for-each select='xf:tokenize(/list/item[1])'>[<xsl:value-of select='.'/>]</xsl:for-each>"
        + "<xsl:for-each select=\"xf:tokenize('a-b')\">[<xsl:value-of select='.'/>]</xsl:for-each>|"
        + "<xsl:for-each select=\"xf:tokenize('a-b c', concat('white', 'space'))\">[<xsl:value-of select='.'/>]</xsl:for-each>|"
        + "<xsl:for-each select=\"xf:tokenize('a-b c', 'whitespace')\">[<xsl:value-of select='.'/>]</xsl:for-each>"));
  }
}
