/*
 * Tests the ba: algebra functions over two collections built once for the class: books, two
 * documents of two books each with year, tag, title and word indexes, and large, one document of
 * 140000 numbered e elements indexed by @v. All creation runs through px: extension elements in a
 * single transform before any test. Each test counts selections with ba:count or walks them with
 * ba:query, and compares the |-joined output.
 */
package com.britelin.ptools.functions;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.junit.BeforeClass;
import org.junit.Test;

public class AlgebraFunctionsTest {
  /**
   * Input for the node-set forms of select-all and select-some: three t values x, y and q, where x
   * and y are book tags and q is not.
   */
  static final String VALUES = "<v><t>x</t><t>y</t><t>q</t></v>";
  /** Past 131072 ids a set leaves its sorted array for an index set. */
  static final int LARGE = 140000;
  /**
   * Collection directory paths, set by collections() and then only read by the tests.
   */
  static String books, large;

  @BeforeClass
  public static void collections() throws Exception {
    File tmp = Files.createTempDirectory("algebra").toFile();
    books = new File(tmp, "books").getPath();
    large = new File(tmp, "large").getPath();
    StringBuilder numbers = new StringBuilder("<r>");
    // Builds e elements with v running from 1 to LARGE for the large collection.
    for (int i = 1; i <= LARGE; i++) numbers.append("<e v='").append(i).append("'/>");
    // Everything happens in one transform, in this order: both collections, then each document,
    // then the indexes that read it. The input document is not used.
    run("<px:create-collection collection-dir='" + books + "'/><px:create-collection collection-dir='" + large + "'/>"
        + create(books, tmp, "a", "<books><book year='1999'><title>Gamma Rays</title><tag>x</tag><tag>y</tag></book>"
        + "<book year='2005'><title>Alpha Beta</title><tag>y</tag></book></books>")
        + create(books, tmp, "b", "<books><book year='2010'><title>Beta Gamma</title></book>"
        + "<book year='2001'><title>Delta</title><tag>z</tag></book></books>")
        + index(books, "year", "type='number' domain='book' key='@year'") + index(books, "tag", "type='string' domain='book' key='tag'")
        + index(books, "title", "type='string' domain='book' key='title'") + index(books, "words", "type='word'")
        + create(large, tmp, "n", numbers.append("</r>").toString()) + index(large, "v", "type='number' domain='e' key='@v'"),
        "<x/>");
  }

  /**
   * Writes content to name.xml in tmp and returns a px:insert-document element that loads that
   * file into the collection at dir under that name.
   */
  static String create(String dir, File tmp, String name, String content) throws Exception {
    File source = new File(tmp, name + ".xml");
    Files.writeString(source.toPath(), content);
    return "<px:insert-document collection-dir='" + dir + "' name='" + name + "' source='" + source + "'/>";
  }

  /**
   * Returns a px:create-index element; attributes is raw attribute text carrying type, domain and
   * key.
   */
  static String index(String dir, String name, String attributes) {
    return "<px:create-index collection-dir='" + dir + "' name='" + name + "' " + attributes + "/>";
  }

  /**
   * Emits one xsl:value-of per set expression, each printing ba:count over dir and then a |
   * separator, which is why expected strings end with |.
   */
  static String counts(String dir, String... sets) {
    StringBuilder body = new StringBuilder();
    for (String set : sets) body.append("<xsl:value-of select=\"ba:count('" + dir + "', " + set + ")\"/>|");
    return body.toString();
  }

  @Test
  public void selectAndCount() throws Exception {
    // Years are 1999, 2005, 2010 and 2001: =2005 gives 1, <2005 gives 2, <= with the string '2005'
    // gives 3, >=2005 gives 2, >2005 gives 1, between 2000 and 2006 gives 2, between with one
    // bound gives 0. The fuzzy word searches hit both Gamma titles, except with the '~x' form,
    // which hits none. Tags x and y together are on one book, x or y or q on two, and x and q on
    // none. Document b has 2 books; an unknown document gives 0.
    assertEquals("1|2|3|2|1|2|0|1|1|1|2|2|0|1|2|0|2|0|", run(counts(books, "ba:select('year', '=', 2005)",
        "ba:select('year', '&lt;', 2005)", "ba:select('year', '&lt;=', '2005')", "ba:select('year', 'greater-than-or-equals', 2005)",
        "ba:select('year', '&gt;', 2005)", "ba:select('year', 'between', 2000, 2006)", "ba:select('year', 'between', 2000)",
        "ba:select('title', 'starts-with', 'Al')", "ba:select('title', 'ends-with', 'Gamma')", "ba:select('title', 'like', 'G_m%s')",
        "ba:select('words', '~', 'Gamna')", "ba:select('words', '~2', 'Gamxx')", "ba:select('words', '~x', 'Gamma')",
        "ba:select-all('tag', '=', /v/t[position() &lt; 3])", "ba:select-some('tag', '=', /v/t)",
        "ba:select-all('tag', '=', /v/t[position() != 2])", "ba:select('year', '&gt;', 0), ba:document('b')",
        "ba:select('year', '&gt;', 0), ba:document('none')"), VALUES));
  }

  @Test
  public void query() throws Exception {
    // Results are book elements: years above 2000 in document b come out 2010 then 2001 in
    // document order, tag y matches the 1999 and 2005 books, and an unknown document yields
    // nothing.
    assertEquals("2010,2001,|1999,2005,|", run("<xsl:for-each select=\"ba:query('" + books
        + "', ba:select('year', '&gt;', 2000), ba:document('b'))\"><xsl:value-of select='@year'/>,</xsl:for-each>|"
        + "<xsl:for-each select=\"ba:query('" + books + "', ba:select('tag', '=', 'y'))\"><xsl:value-of select='@year'/>,"
        + "</xsl:for-each>|<xsl:for-each select=\"ba:query('" + books + "', ba:select('year', '&gt;', 0), ba:document('none'))\">"
        + "<xsl:value-of select='@year'/>,</xsl:for-each>", VALUES));
  }

  @Test
  public void errors() throws Exception {
    // An index name that does not exist counts as empty instead of failing.
    assertEquals("0|", run(counts(books, "ba:select('none', '=', 'x')")));
    // A missing collection directory does fail, and the underlying error text is carried into the
    // TransformerException message.
    TransformerException e = assertThrows(TransformerException.class, () -> run(counts(books + "/none", "ba:select('year', '=', 1)")));
    assertEquals("fun pc:count failed: com.britelin.ds.DataServerException: no collection at " + books + "/none", e.getMessage());
  }

  @Test
  public void algebra() throws Exception {
    // Union of <2000 (1999) and >2005 (2010) is 2; intersection of <2006 (1999, 2005, 2001) with
    // tag y (1999, 2005) is 2; their difference is 1 (2001); three single-year unions give 3;
    // subtracting tag y and 2010 from all leaves only 2001; mapping the word matches through ..
    // still counts 2; the difference of an empty set with itself is 0.
    assertEquals("2|2|1|3|1|2|0|", run(counts(books, "ba:union(ba:select('year', '&lt;', 2000), ba:select('year', '&gt;', 2005))",
        "ba:intersection(ba:select('year', '&lt;', 2006), ba:select('tag', '=', 'y'))",
        "ba:difference(ba:select('year', '&lt;', 2006), ba:select('tag', '=', 'y'))",
        "ba:union(ba:select('year', '=', 1999), ba:select('year', '=', 2005), ba:select('year', '=', 2010))",
        "ba:difference(ba:select('year', '&gt;', 0), ba:select('tag', '=', 'y'), ba:select('year', '=', 2010))",
        "ba:map(ba:select('words', '=', 'Gamma'), ..)",
        "ba:difference(ba:select('tag', '=', 'purple'), ba:select('tag', '=', 'purple'))")));
  }

  /** Sorted arrays are searched when one is much smaller, else merged; past 131072 ids index sets take over. */
  @Test
  public void largeSets() throws Exception {
    // Selects every one of the 140000 values.
    String all = "ba:select('v', '&gt;', 0)";
    // 1..1000 with 501..1500 overlap in 500 ids, so union 1500, intersection 500, difference 500.
    // 1..70000 with 60001..140000 unite to 140000. An empty =0 set leaves union at 1500. 1..5
    // against 3..1000 intersects in 3 and leaves 2. All against 1..10 intersects in 10; all minus
    // >10 is 10; <10 minus all is 0.
    assertEquals("1500|140000|1500|3|500|10|2|500|10|0|", run(counts(large,
        "ba:union(ba:select('v', 'between', 1, 1000), ba:select('v', 'between', 501, 1500))",
        "ba:union(ba:select('v', 'between', 1, 70000), ba:select('v', 'between', 60001, 140000))",
        "ba:union(ba:select('v', '=', 0), ba:select('v', 'between', 1, 1500))",
        "ba:intersection(ba:select('v', 'between', 1, 5), ba:select('v', 'between', 3, 1000))",
        "ba:intersection(ba:select('v', 'between', 1, 1000), ba:select('v', 'between', 501, 1500))",
        "ba:intersection(" + all + ", ba:select('v', 'between', 1, 10))",
        "ba:difference(ba:select('v', 'between', 1, 5), ba:select('v', 'between', 3, 1000))",
        "ba:difference(ba:select('v', 'between', 1, 1000), ba:select('v', 'between', 501, 1500))",
        "ba:difference(" + all + ", ba:select('v', '&gt;', 10))", "ba:difference(ba:select('v', '&lt;', 10), " + all + ")")));
  }
}
