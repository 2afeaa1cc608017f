/*
 * Tests the fn: and op: functions in the XPath 2.0 namespaces registered with the transformer.
 * Cases cover compare with and without collations, case mapping, string-join, regular expressions,
 * unordered, the node-order operators and the argument-count check.
 */
package com.britelin.ptools.functions;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.xml.transform.TransformerException;

import org.junit.Test;

public class XPathFunctionsTest {
  @Test
  public void compare() throws Exception {
    assertEquals("<r>-1|1|0</r>", run("<r><xsl:value-of select=\"fn:compare('a', 'c')\"/>|"
        + "<xsl:value-of select=\"fn:compare('b', 'a')\"/>|<xsl:value-of select=\"fn:compare('ab', 'ab')\"/></r>"));
  }

  /** One call site: the collator is kept while the language repeats and rebuilt when it changes. */
  @Test
  public void compareCollations() throws Exception {
    // Rows one and two repeat en-US-1, row three moves to en-US-3, row four uses a wildcard
    // country, and rows five and six change again, so the language changes several times in one
    // for-each.
    String input = "<l><c a='a' b='A' l='en-US-1'/><c a='a' b='A' l='en-US-1'/><c a='a' b='A' l='en-US-3'/>"
        + "<c a='a' b='A' l='en-*-1'/><c a='a' b='B' l='de'/><c a='a' b='B' l='en-US-1-x'/></l>";
    // a against A gives 0 under en-US-1 and en-*-1 but -1 under en-US-3. a against B gives -1
    // under de. The four-part en-US-1-x gives 1, placing a after B as code-point order would.
    assertEquals("0 0 -1 0 -1 1", run("<xsl:for-each select='/l/c'><xsl:value-of select='fn:compare(@a, @b, @l)'/>"
        + "<xsl:text> </xsl:text></xsl:for-each>", input));
  }

  @Test
  public void upperAndLowerCase() throws Exception {
    assertEquals("BANANA SPLIT|apple", run("<xsl:value-of select='fn:upper-case(/list/item[1])'/>|"
        + "<xsl:value-of select=\"fn:lower-case('APPLE')\"/>"));
  }

  @Test
  public void stringJoin() throws Exception {
    // With no separator, the values join directly.
    assertEquals("baba|3-1-2-x", run("<xsl:value-of select='fn:string-join(/list/item/@k)'/>|"
        + "<xsl:value-of select=\"fn:string-join(/list/item/@n, '-')\"/>"));
  }

  @Test
  public void regularExpressions() throws Exception {
    // The i flag lets ^A match abc. The class [a-z-[aeiou]] subtracts the vowels, so x matches and
    // e does not. $1 in the replacement is the captured digits. Tokenizing the empty string gives
    // no tokens.
    assertEquals("true|false|true|false|a[1]b[22]|[a][b][c]|0", run(
        "<xsl:value-of select=\"fn:matches('abc', '^A', 'i')\"/>|<xsl:value-of select=\"fn:matches('abc', '^A')\"/>|"
        + "<xsl:value-of select=\"fn:matches('x', '^[a-z-[aeiou]]$')\"/>|"
        + "<xsl:value-of select=\"fn:matches('e', '^[a-z-[aeiou]]$')\"/>|"
        + "<xsl:value-of select=\"fn:replace('a1b22', '(\\d+)', '[$1]')\"/>|"
        + "<xsl:for-each select=\"fn:tokenize('a, b,c', ',\\s*')\">[<xsl:value-of select='.'/>]</xsl:for-each>|"
        + "<xsl:value-of select=\"count(fn:tokenize('', ','))\"/>"));
  }

  @Test
  public void unordered() throws Exception {
    // All four items are kept, and here the attribute values join in document order.
    assertEquals("4|baba", run("<xsl:value-of select='count(fn:unordered(/list/item))'/>|"
        + "<xsl:value-of select='fn:string-join(fn:unordered(/list/item/@k))'/>"));
  }

  @Test
  public void nodeOrder() throws Exception {
    // The last two pair a node with an empty node-set, and both node-equal and node-before give
    // false.
    assertEquals("true|false|false|true|true|false|false", run(
        "<xsl:value-of select='op:node-before(/list/item[1], /list/item[2])'/>|"
        + "<xsl:value-of select='op:node-after(/list/item[1], /list/item[2])'/>|"
        + "<xsl:value-of select='op:node-before(/list/item[2], /list/item[1])'/>|"
        + "<xsl:value-of select='op:node-after(/list/item[2], /list/item[1])'/>|"
        + "<xsl:value-of select='op:node-equal(/list/item[2], /list/item[@n=1])'/>|"
        + "<xsl:value-of select='op:node-equal(/list/item[2], /list/none)'/>|"
        + "<xsl:value-of select='op:node-before(/list/none, /list/item[1])'/>"));
  }

  @Test
  public void wrongArgumentCount() {
    // One call has too many arguments and two have too few; each must fail with the arity message.
    for (String call : new String[] {"fn:upper-case('a', 'b')", "fn:compare('a')", "fn:tokenize('a')"}) {
      TransformerException e = assertThrows(TransformerException.class,
          () -> run("<xsl:value-of select=\"" + call + "\"/>"));
      assertTrue(e.getMessage().contains("Invalid number of arguments"));
    }
  }
}
