/*
 * Builds a one-template stylesheet and an input file in a fresh temporary directory, runs Main on
 * them with standard output redirected into a buffer, and returns what Main printed, trimmed. The
 * test classes here call run for every case, so each one takes the full path a user takes: Main
 * registers the function libraries and then transforms.
 */
package com.britelin.ptools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Runs Main, as a user does, on a stylesheet whose root template holds body, over input. */
public class Transform {
  /**
   * Declared on the stylesheet element so a body can use any of these prefixes; upd and px are
   * also listed in extension-element-prefixes, which makes their elements extension instructions
   * rather than literal result elements.
   */
  static final String NAMESPACES = "xmlns:xsl='http://www.w3.org/1999/XSL/Transform'"
      + " xmlns:fn='http://www.w3.org/2003/05/xpath-functions'"
      + " xmlns:op='http://www.w3.org/2003/05/xpath-operators'"
      + " xmlns:fn2='http://www.w3.org/2005/xpath-functions'"
      + " xmlns:xf='http://britelin.com/xpath/extension-functions'"
      + " xmlns:ba='http://britelin.com/xpath/extension-functions/pdom-collection/algebra'"
      + " xmlns:regexp='http://exslt.org/regular-expressions' xmlns:set='http://exslt.org/sets'"
      + " xmlns:dyn='http://exslt.org/dynamic' xmlns:exsl='http://exslt.org/common'"
      + " xmlns:str='http://exslt.org/strings' xmlns:xalan='http://xml.apache.org/xalan'"
      + " xmlns:upd='xalan://com.britelin.ptools.xslt.DomUpdates'"
      + " xmlns:px='xalan://com.britelin.ptools.xslt2.PDOMExtensions'"
      + " xmlns:p='com.britelin.ptools.collection.PXSLTExtensions' xmlns:q='urn:q'";

  /**
   * Default input: four items whose n values are 3, 1, 2 and the non-number x, with keys b and a
   * alternating, so sorting, grouping and set tests get mixed cases.
   */
  public static final String ITEMS = "<list><item n='3' k='b'>Banana split</item><item n='1' k='a'>apple pie</item>"
      + "<item n='2' k='b'>Cherry tart</item><item n='x' k='a'>date</item></list>";

  /** What Main writes to standard output. */
  public static String run(String body, String input) throws Exception {
    // A new directory per call keeps the files of one run from clashing with another's.
    File dir = Files.createTempDirectory("ptools").toFile();
    File stylesheet = new File(dir, "s.xsl"), source = new File(dir, "in.xml");
    Files.writeString(stylesheet.toPath(), "<xsl:stylesheet version='1.0' " + NAMESPACES
        + " extension-element-prefixes='upd px'><xsl:template match='/'>" + body + "</xsl:template></xsl:stylesheet>");
    Files.writeString(source.toPath(), input);
    // Saved before redirecting so the finally block can restore it even when the transform throws;
    // otherwise later output would go into this buffer.
    PrintStream out = System.out;
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    // Autoflush is on, and the charset matches the UTF-8 decoding used when the buffer is read
    // back.
    System.setOut(new PrintStream(result, true, "UTF-8"));
    try {
      Main.main(new String[] {stylesheet.getPath(), source.getPath()});
    } finally {
      System.setOut(out);
    }
    // Trimming drops the newline Main prints after the result, along with any other surrounding
    // whitespace.
    return result.toString(StandardCharsets.UTF_8).trim();
  }

  /**
   * Shorthand that runs body over ITEMS.
   */
  public static String run(String body) throws Exception {
    return run(body, ITEMS);
  }
}
