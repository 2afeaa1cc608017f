// Stand-in for the XPath engine's growable node-set; visiting a node appends it.
package com.britelin.xpath;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class XMutableNodeSet extends XVisitor implements NodeSet {
  final List<Node> nodes;
  private final List<XSource> sources = new ArrayList<>();

  public XMutableNodeSet() {
    this(new ArrayList<>());
  }

  XMutableNodeSet(List<Node> nodes) {
    this.nodes = nodes;
  }

  public void append(XNode node) {
    append(null, node);
  }

  public void append(XSource source, Node node) {
    while (sources.size() < nodes.size()) sources.add(null);
    nodes.add(node);
    sources.add(source);
  }

  public boolean visit(XSource source, Node node) {
    append(source, node);
    return false;
  }

  public int getLength() {
    return nodes.size();
  }

  public Node item(int i) {
    return i < nodes.size() ? nodes.get(i) : null;
  }

  public XNode xitem(int i) {
    return (XNode) item(i);
  }

  public XSource source(int i) {
    return i < sources.size() ? sources.get(i) : null;
  }
}
