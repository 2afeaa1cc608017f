/*
 * Visitor callbacks that add a node's string value to a buffer, one of them adding a prefix first
 * once the buffer is non-empty.
 */
package com.britelin.ptools;

import com.britelin.xpath.XNode;

public class Util {
  /**
   * Nodes with an empty string value are skipped. Returning false lets the walk go on to the next
   * node, so every node is collected.
   */
  public static boolean append(XNode node, StringBuffer sb) {
    final String str = node.xstring();
    if (str.length() > 0)
      sb.append(str);
    return false;
  }
	
  public static boolean append(XNode node, StringBuffer sb, String prefix) {
    if (sb.length() > 0)
      sb.append(prefix);
	sb.append(node.xstring());
	return false;
  } 
}
