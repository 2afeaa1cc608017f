// Stand-in for the XPath engine's visitor of string results.
package com.britelin.xpath;

public abstract class XStringVisitor extends XVisitor {
  public abstract boolean visit(String value);
}
