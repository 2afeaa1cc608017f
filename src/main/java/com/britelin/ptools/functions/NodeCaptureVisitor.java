/*
 * Keeps the source and DOM node from the latest visit in fields, and returns true from every
 * visit.
 */
package com.britelin.ptools.functions;

import com.britelin.xpath.XSource;
import com.britelin.xpath.XVisitor;

import org.w3c.dom.Node;

class NodeCaptureVisitor extends XVisitor {
  XSource source;
  Node node;
  
  public boolean visit(XSource source, Node node) {
    this.source = source;
    this.node = node;
    return true;
  }
}
