// Stand-in for the XSLT processor's stylesheet element.
package com.britelin.refactored.org.apache.xalan.templates;

import javax.xml.transform.SourceLocator;

import org.w3c.dom.Element;

public class ElemTemplateElement implements SourceLocator {
  private final Element element;

  public ElemTemplateElement(Element element) {
    this.element = element;
  }

  /** The element in the stylesheet's DOM. */
  public Element getElement() {
    return element;
  }

  /** The namespace bound to prefix where this element stands in the stylesheet. */
  public String getNamespaceForPrefix(String prefix) {
    return element.lookupNamespaceURI(prefix);
  }

  public String getPublicId() {
    return null;
  }

  public String getSystemId() {
    return element.getOwnerDocument().getDocumentURI();
  }

  public int getLineNumber() {
    return -1;
  }

  public int getColumnNumber() {
    return -1;
  }
}
