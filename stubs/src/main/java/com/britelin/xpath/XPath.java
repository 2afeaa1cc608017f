// Stand-in for the XPath engine's global state: the xsl:for-each-group group and the word tokenizers.
package com.britelin.xpath;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPath {
  private static NodeSet currentGroup;
  private static XValue currentGroupKey;

  /** Null outside xsl:for-each-group. */
  public static NodeSet getCurrentGroupByGroup() {
    return currentGroup;
  }

  public static XValue getCurrentGroupByGroupKey() {
    return currentGroupKey;
  }

  /** Set by the XSLT processor around each group of xsl:for-each-group. */
  public static void setCurrentGroup(NodeSet group, XValue key) {
    currentGroup = group;
    currentGroupKey = key;
  }

  /** Runs of letters and digits. */
  public static WordTokenizer getDefaultWordTokenizer() {
    return new WordTokenizer("[\\p{L}\\p{N}]+");
  }

  /** "whitespace": runs of non-whitespace; null for an unknown name. */
  public static WordTokenizer getWordTokenizer(String name) {
    return "whitespace".equals(name) ? new WordTokenizer("\\S+") : null;
  }

  public static class WordTokenizer {
    private final Pattern word;
    private Matcher matcher;

    WordTokenizer(String word) {
      this.word = Pattern.compile(word);
    }

    public void reset(String text) {
      matcher = word.matcher(text);
    }

    /** The next word, null at the end. */
    public String next() {
      return matcher != null && matcher.find() ? matcher.group() : null;
    }
  }
}
