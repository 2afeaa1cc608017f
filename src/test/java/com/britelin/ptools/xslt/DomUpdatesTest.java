/*
 * Tests the upd: extension elements, which change the input document in place during the
 * transform: insert, replace, set-attribute, set-value and remove. Each test copies the whole
 * document after its updates to show their effect.
 */
package com.britelin.ptools.xslt;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import javax.xml.transform.TransformerException;

import org.junit.Test;

public class DomUpdatesTest {
  static final String INPUT = "<list><item>a</item><item x='0'>b</item><item>c</item><item>d</item></list>";
  /**
   * Line printed to standard output when the updates object is made; it precedes the copied
   * document in what Main writes.
   */
  static final String CREATED = "An Updates Object was created\n";

  /** An unknown location changes nothing; replace without node works on the context node. */
  @Test
  public void insertAndReplace() throws Exception {
    // With no location, insert adds a last child. Location After, with a capital, still inserts
    // after the node. Replacing item 3's text node yields new.
    assertEquals(CREATED + "<list><item><first/>a<last/></item><before/><item x=\"0\">b</item>(<after/>)<item>new</item>"
        + "<new/></list>", run("<upd:insert node='/list/item[1]' location='as-first'><first/></upd:insert>"
        + "<upd:insert node='/list/item[1]'><last/></upd:insert>"
        + "<upd:insert node='/list/item[2]' location='before'><before/></upd:insert>"
        + "<upd:insert node='/list/item[2]' location='After'>(<after/>)</upd:insert>"
        + "<upd:replace node='/list/item[3]/text()'>new</upd:replace>"
        + "<upd:insert node='/list' location='inside'><never/></upd:insert>"
        + "<xsl:for-each select='/list/item[4]'><upd:replace><new/></upd:replace></xsl:for-each>"
        + "<xsl:copy-of select='/'/>", INPUT));
  }

  @Test
  public void setAndRemove() throws Exception {
    // Prefix p is declared on the item where p:b is set. The value template counts four items, and
    // {{3}} gives a literal {3}. set-value rewrites a text node and an attribute. remove drops
    // item 3 and the x attribute.
    assertEquals(CREATED + "<list><item xmlns:p=\"com.britelin.ptools.collection.PXSLTExtensions\" a=\"one\" p:b=\"2\">a"
        + "</item><item c=\"4:{3}\">B</item><item>d</item></list>", run(
        "<upd:set-attribute node='/list/item[1]' name='a' value='1'/>"
        + "<upd:set-attribute node='/list/item[1]' name='p:b' value='2'/>"
        + "<xsl:for-each select='/list/item[2]'><upd:set-attribute name='c' value='{count(../item)}:{{3}}'/></xsl:for-each>"
        + "<upd:set-value node='/list/item[2]/text()' value='B'/><upd:set-value node='/list/item[1]/@a' value='one'/>"
        + "<upd:remove node='/list/item[3]'/><upd:remove node='/list/item[@x]/@x'/>"
        + "<xsl:copy-of select='/'/>", INPUT));
  }

  @Test
  public void unknownInstructions() {
    // An unsupported XSLT instruction fails with its name rather than running.
    TransformerException e = assertThrows(TransformerException.class, () -> run("<xsl:apply-templates/>", INPUT));
    assertEquals("Unknown instruction xsl:apply-templates", e.getMessage());
    // An unknown upd: element fails with its name.
    e = assertThrows(TransformerException.class, () -> run("<upd:frobnicate/>", INPUT));
    assertEquals("Unknown extension element upd:frobnicate", e.getMessage());
  }
}
