// Stand-in for the XPath engine's node-set: a node list whose items are XNodes.
package com.britelin.xpath;

import org.w3c.dom.NodeList;

public interface NodeSet extends NodeList {
  XNode xitem(int i);

  /** Where the i-th node was found; null where none is known. */
  XSource source(int i);
}
