/*
 * Tests the px: extension elements that manage a persistent document collection: creating it,
 * inserting and deleting documents, creating and deleting indexes, selecting through an index,
 * visiting index keys and setting cache sizes. Before each test a fresh collection is built from
 * two small book files, with year and tag indexes. Each test then drives px: elements through
 * Transform.run and checks the output or the exception text.
 */
package com.britelin.ptools.xslt2;

import static com.britelin.ptools.Transform.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.xml.transform.TransformerException;

import org.junit.Before;
import org.junit.Test;

public class PDOMExtensionsTest {
  /**
   * The newlines and spaces between elements give document a whitespace-only text nodes.
   */
  static final String A = "<books>\n <book year='1999'><title>Gamma Rays</title><tag>x</tag><tag>y</tag></book>\n"
      + " <book year='2005'><title>Alpha Beta</title><tag>y</tag></book>\n</books>";
  /**
   * Document b puts its 2010 book in namespace urn:q, so domain *:book reaches it while book and
   * the tag index do not.
   */
  static final String B = "<books xmlns:q='urn:q'><q:book year='2010'><title>Beta Gamma</title></q:book>"
      + "<book year='2001'><title>Delta</title><tag>z</tag></book></books>";

  /**
   * Collection directory and the two source file paths, remade before each test.
   */
  String dir, a, b;

  @Before
  public void collection() throws Exception {
    File tmp = Files.createTempDirectory("collection").toFile();
    dir = new File(tmp, "c").getPath();
    a = write(tmp, "a.xml", A);
    b = write(tmp, "b.xml", B);
    // a goes in with skip-all-ws and compressed, and b with defaults; the year index's *:book
    // domain covers both plain and prefixed books.
    run("<px:create-collection collection-dir='" + dir + "'/>"
        + "<px:insert-document collection-dir='" + dir + "' name='a' source='" + a + "' ws-policy='skip-all-ws' compressed='yes'/>"
        + "<px:insert-document collection-dir='" + dir + "' name='b' source='" + b + "'/>"
        + index("year", "type='number' domain='*:book' key='@year'") + index("tag", "type='string' domain='book' key='tag'"), "<x/>");
  }

  /**
   * Writes content to a file named name in dir and returns that file's path.
   */
  static String write(File dir, String name, String content) throws Exception {
    File file = new File(dir, name);
    Files.writeString(file.toPath(), content);
    return file.getPath();
  }

  String index(String name, String attributes) {
    return "<px:create-index collection-dir='" + dir + "' name='" + name + "' " + attributes + "/>";
  }

  /**
   * Wraps body in px:select-from-index, which runs body once for each selected node, and adds | as
   * a separator.
   */
  String select(String index, String attributes, String body) {
    return "<px:select-from-index collection-dir='" + dir + "' index='" + index + "' " + attributes + ">" + body
        + "</px:select-from-index>|";
  }

  /** Document a lost its whitespace-only text, b kept its namespaces, c read without; b is gone once deleted. */
  @Test
  public void documents() throws Exception {
    // Key 2001 matches in both b and c: b reports urn:q for its first child, c reports empty. Key
    // 2010 finds only b's q:book, and nothing once b is deleted.
    assertEquals("urn:q,,|<books><book year=\"1999\"><title>Gamma Rays</title><tag>x</tag><tag>y</tag></book><book year=\"2005\">"
        + "<title>Alpha Beta</title><tag>y</tag></book></books>|<q:book xmlns:q=\"urn:q\" year=\"2010\"><title>Beta Gamma"
        + "</title></q:book>||", run("<px:insert-document collection-dir='" + dir + "' name='c' source='" + b
        + "' namespace-aware='no' structure-index='no'/>"
        + select("year", "operator='=' key='2001'", "<xsl:value-of select='namespace-uri(/*/*[1])'/>,")
        + select("year", "operator='=' key='1999'", "<xsl:copy-of select='/'/>")
        + select("year", "operator='=' key='2010'", "<xsl:copy-of select='.'/>")
        + "<px:delete-document collection-dir='" + dir + "' name='b'/>"
        + select("year", "operator='=' key='2010'", "<xsl:copy-of select='.'/>"), "<x/>"));
  }

  @Test
  public void mandatoryAttributes() {
    // Each row gives the element name, the attributes supplied, and the one attribute whose
    // absence must be reported.
    for (String[] call : new String[][] {{"create-collection", "", "collection-dir"},
        {"insert-document", "collection-dir='" + dir + "' source='x'", "name"},
        {"insert-document", "collection-dir='" + dir + "' name='n'", "source"},
        {"create-index", "collection-dir='" + dir + "' name='n'", "type"},
        {"create-index", "collection-dir='" + dir + "' name='n' type='string' key='k'", "domain"},
        {"delete-index", "collection-dir='" + dir + "'", "name"},
        {"select-from-index", "collection-dir='" + dir + "' index='year' key='1999'", "operator"}}) {
      TransformerException e = assertThrows(TransformerException.class,
          () -> run("<px:" + call[0] + " " + call[1] + "/>", "<x/>"));
      assertEquals("Attribute '" + call[2] + "' is mandatory", e.getMessage());
    }
  }

  @Test
  public void invalidDocument() throws Exception {
    // The DTD declares r EMPTY, yet r has a child, so validating insertion must fail.
    String invalid = write(new File(a).getParentFile(), "v.xml", "<!DOCTYPE r [<!ELEMENT r EMPTY>]><r><s/></r>");
    TransformerException e = assertThrows(TransformerException.class, () -> run("<px:insert-document collection-dir='"
        + dir + "' name='v' source='" + invalid + "' validate='yes'/>", "<x/>"));
    // The expected message is the fixed prefix with nothing after it.
    assertEquals("insert-document error: ", e.getMessage());
  }

  /** Word, multi-valued, single-valued and prefixed indexes; one defined by the content; one deleted. */
  @Test
  public void indexes() throws Exception {
    // Word Gamma hits the two titles containing it. Tag y gives both books of a, but first-tag
    // keeps only each book's first tag, leaving Alpha Beta. q-year finds only b's q:book. The
    // title index defined inside create-dom-index finds Delta until it is deleted, after which the
    // same select yields nothing.
    assertEquals("Gamma Rays,Beta Gamma,|Gamma Rays,Alpha Beta,|Alpha Beta,|Beta Gamma,|Delta,||", run(
        index("words", "type='word'") + index("first-tag", "type='string' domain='book' key='tag' multi-valued='no'")
        + index("q-year", "type='number' domain='q:book' key='@year'")
        + "<px:create-dom-index collection-dir='" + dir + "'><index name='title' type='string' domain='book' key='title'/>"
        + "</px:create-dom-index>"
        + select("words", "operator='=' key='Gamma'", "<xsl:value-of select='.'/>,")
        + select("tag", "operator='=' key='y'", "<xsl:value-of select='title'/>,")
        + select("first-tag", "operator='=' key='y'", "<xsl:value-of select='title'/>,")
        + select("q-year", "operator='&gt;' key='0'", "<xsl:value-of select='title'/>,")
        + select("title", "operator='=' key='Delta'", "<xsl:value-of select='title'/>,")
        + "<px:delete-index collection-dir='" + dir + "' name='title'/>"
        + select("title", "operator='=' key='Delta'", "<xsl:value-of select='title'/>,"), "<x/>"));
    // Deleting an index that does not exist fails, again with only the prefix as message.
    TransformerException e = assertThrows(TransformerException.class,
        () -> run("<px:delete-index collection-dir='" + dir + "' name='nosuch'/>", "<x/>"));
    assertEquals("delete-index error: ", e.getMessage());
  }

  /** Key order, then id; $p:more is true only when max-results cut the selection off. */
  @Test
  public void selectFromIndex() throws Exception {
    // Over years 1999, 2001, 2005, 2010: between includes both ends, and > with min-key 2000 still
    // returns 2010 despite max-key 2009. max-results 1 on <2000 returns the only match, so more is
    // false; on tag y it cuts 2005 off, so more is true. select-distinct .. visits each books root
    // once; on 1999, select-distinct tag yields x and cuts y.
    assertEquals("1999,2001,|1999,2001,2005,|2005,|2005,2010,|2010,|2001,2005,|2001,2005,2010,|1999,2005,|1999,|false|"
        + "1999,|true|books,books,|x,|true|", run(select("year", "operator='&lt;' key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='less-than-or-equals' key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='equals' key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='&gt;=' key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='greater-than' key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='between' min-key='2000' max-key='2005'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='&gt;' min-key='2000'", "<xsl:value-of select='@year'/>,").replace("2000'", "2000' max-key='2009'")
        + select("tag", "operator='=' key='y'", "<xsl:value-of select='@year'/>,")
        + select("year", "operator='&lt;' key='2000' max-results='1'", "<xsl:value-of select='@year'/>,")
        + "<xsl:value-of select='$p:more'/>|"
        + select("tag", "operator='=' key='y' max-results='1'", "<xsl:value-of select='@year'/>,")
        + "<xsl:value-of select='$p:more'/>|"
        + select("tag", "operator='&gt;=' key='a' select-distinct='..'", "<xsl:value-of select='name()'/>,")
        + select("year", "operator='=' key='1999' select-distinct='tag' max-results='1'", "<xsl:value-of select='.'/>,")
        + "<xsl:value-of select='$p:more'/>|", "<x/>"));
    // An error in the body must surface both with and without select-distinct.
    for (String distinct : new String[] {"", " select-distinct='.'"}) {
      TransformerException e = assertThrows(TransformerException.class,
          () -> run(select("year", "operator='&gt;' key='0'" + distinct, "<xsl:bogus/>"), "<x/>"));
      assertEquals("Unknown instruction xsl:bogus", e.getMessage());
    }
  }

  @Test
  public void visitIndexKeys() throws Exception {
    // min-key w and max-key y limit the tag keys to x and y, leaving out z. Year keys print as
    // doubles.
    assertEquals("x,y,|1999.0,2001.0,2005.0,2010.0,", run("<px:visit-index-keys collection-dir='" + dir
        + "' index='tag' min-key='w' max-key='y'><xsl:value-of select='.'/>,</px:visit-index-keys>|"
        + "<px:visit-index-keys collection-dir='" + dir + "' index='year'><xsl:value-of select='.'/>,</px:visit-index-keys>",
        "<x/>"));
    // An unknown instruction in the body stops the visit with its name.
    TransformerException e = assertThrows(TransformerException.class, () -> run("<px:visit-index-keys collection-dir='"
        + dir + "' index='year'><xsl:bogus/></px:visit-index-keys>", "<x/>"));
    assertEquals("Unknown instruction xsl:bogus", e.getMessage());
  }

  /** A value that is no integer leaves that cache as it was. */
  @Test
  public void setCacheSizes() throws Exception {
    // The second element gives node-pages a value that is not an integer and btree-pages 9.
    run("<px:set-cache-sizes node-pages='7' btree-pages='8'/><px:set-cache-sizes node-pages='many' btree-pages='9'/>", "<x/>");
    // node-pages keeps 7 from the first element, while btree-pages takes 9 from the second.
    assertEquals(7, size("com.britelin.pdom.SharedNodePageCache"));
    assertEquals(9, size("com.britelin.ds.index.btree.BTreeCache"));
  }

  /**
   * Reads the private static int field size of the named class by reflection, so that class must
   * be on the test classpath.
   */
  static int size(String cache) throws Exception {
    Field size = Class.forName(cache).getDeclaredField("size");
    size.setAccessible(true);
    return size.getInt(null);
  }
}
