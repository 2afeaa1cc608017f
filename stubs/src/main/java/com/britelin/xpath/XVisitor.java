// Stand-in for the XPath engine's result visitor: true from a visit stops the traversal.
package com.britelin.xpath;

import org.w3c.dom.Node;

public abstract class XVisitor {

  public boolean visit(XNode node) {
    return visit(null, node);
  }

  public boolean visit(XSource source, Node node) {
    return visit((XNode) node);
  }

  /** v itself when frame is the result, else a visitor that evaluates frame on each node into v. */
  public static XVisitor getContinuation(final Operator frame, final XVisitor v) {
    if (Operator.isResult(frame)) return v;
    return new XVisitor() {
      public boolean visit(XNode node) {
        return frame.evalXVisitor(node, v, true);
      }
    };
  }

  public abstract static class NodeHolder extends XVisitor {
    public XNode node;
  }

  /** Keeps the first node and stops. */
  public static class FirstNodeVisitor extends NodeHolder {
    public XNode firstNode;

    public boolean visit(XNode node) {
      this.node = firstNode = node;
      return true;
    }
  }

  /** Passes the nodes at 1-based positions start <= p < end through expr into result. */
  public static class RangeVisitor extends XVisitor {
    final int start, end;
    final Operator expr;
    final XVisitor result;
    int position;
    /** The result asked to stop. */
    public boolean stopped;

    public RangeVisitor(int start, int end, Operator expr, XVisitor result) {
      this.start = start;
      this.end = end;
      this.expr = expr;
      this.result = result;
    }

    public boolean visit(XNode node) {
      position++;
      if (position >= start && position < end && expr.evalXVisitor(node, result, true))
        return stopped = true;
      return position >= end - 1;
    }
  }
}
