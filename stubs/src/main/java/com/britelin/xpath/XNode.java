// Stand-in for the XPath engine's node interface; every node the engine hands out is an XNode.
package com.britelin.xpath;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface XNode extends Node {

  /** The XPath string-value. */
  default String xstring() {
    if (getNodeType() == DOCUMENT_NODE) {
      Node root = ((Document) this).getDocumentElement();
      return root == null ? "" : root.getTextContent();
    }
    String s = getTextContent();
    return s == null ? "" : s;
  }

  /** The parent; an attribute's owner element. */
  default XNode xparent() {
    return (XNode) (getNodeType() == ATTRIBUTE_NODE ? ((Attr) this).getOwnerElement() : getParentNode());
  }

  default boolean xIsElement() {
    return getNodeType() == ELEMENT_NODE;
  }

  /** Negative when this node comes before other in document order, 0 when they are the same. */
  default int compareDocOrder(XNode other) {
    if (this == other) return 0;
    return (compareDocumentPosition(other) & DOCUMENT_POSITION_FOLLOWING) != 0 ? -1 : 1;
  }
}
