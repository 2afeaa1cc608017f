// Stand-in for the XPath engine's runtime exception.
package com.britelin.xpath;

public class XPathRuntimeException extends RuntimeException {
  public XPathRuntimeException(String message) {
    super(message);
  }
}
