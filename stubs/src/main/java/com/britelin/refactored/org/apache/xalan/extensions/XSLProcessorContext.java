// Stand-in for the XSLT processor's context handed to extension elements.
package com.britelin.refactored.org.apache.xalan.extensions;

import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.xpath.XNode;

import javax.xml.namespace.QName;

public class XSLProcessorContext {
  private final TransformerImpl transformer;
  private final XNode contextNode;

  public XSLProcessorContext(TransformerImpl transformer, XNode contextNode) {
    this.transformer = transformer;
    this.contextNode = contextNode;
  }

  public TransformerImpl getTransformer() {
    return transformer;
  }

  public XNode getContextNode() {
    return contextNode;
  }

  /** The stand-in runs templates in the default mode only. */
  public QName getMode() {
    return null;
  }
}
