// Stand-in for the XPath engine's compiled subexpression: a Jaxen expression and its context support.
package com.britelin.xpath;

import java.util.ArrayList;
import java.util.Collections;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.AdditiveExpr;
import org.jaxen.expr.EqualityExpr;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FilterExpr;
import org.jaxen.expr.LiteralExpr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.LogicalExpr;
import org.jaxen.expr.MultiplicativeExpr;
import org.jaxen.expr.NumberExpr;
import org.jaxen.expr.PathExpr;
import org.jaxen.expr.RelationalExpr;
import org.jaxen.expr.UnaryExpr;
import org.jaxen.expr.UnionExpr;
import org.w3c.dom.Node;

public class Operator {
  /** The identity that the engine passes as frame: each node is the result. */
  static final Operator RESULT = new Operator(null, null);

  private final Expr expr;
  private final ContextSupport support;

  Operator(Expr expr, ContextSupport support) {
    this.expr = expr;
    this.support = support;
  }

  public static boolean isResult(Operator op) {
    return op.expr == null;
  }

  XValue eval(XNode node, int position, int size) {
    if (expr == null) return XValue.of(new ArrayList<Node>(Collections.singletonList(node)));
    Context context = new Context(support);
    context.setNodeSet(Collections.singletonList(node));
    context.setPosition(position);
    context.setSize(size);
    try {
      return XValue.of(expr.evaluate(context));
    } catch (JaxenException e) {
      throw new XPathRuntimeException(e.getMessage());
    }
  }

  public XValue getValue(XNode node) {
    return eval(node, 1, 1);
  }

  /** A node-set result is visited node by node, any other value as one new text node. */
  public boolean evalXVisitor(XNode node, XVisitor visitor, boolean ordered) {
    XValue value = getValue(node);
    if (!value.isNodeSet())
      return visitor.visit(DynamicContext.get().createTextNode(value.asString()));
    NodeSet nodes = value.asNodeSet();
    for (int i = 0; i < nodes.getLength(); i++)
      if (visitor.visit(nodes.xitem(i))) return true;
    return false;
  }

  public String getStringValue(XNode node) {
    return getValue(node).asString();
  }

  public double getDoubleValue(XNode node) {
    return getValue(node).asNumber();
  }

  public boolean getBooleanValue(XNode node) {
    return getValue(node).asBoolean();
  }

  public NodeSet getNodeSetValue(XNode node, boolean ordered) {
    return getValue(node).asNodeSet();
  }

  /** The first node, null if none. */
  public XNode getFirstNode(XNode node, boolean ordered) {
    NodeSet nodes = getNodeSetValue(node, ordered);
    return nodes.getLength() == 0 ? null : nodes.xitem(0);
  }

  /** The type known before evaluation, 0 where it is known only after. */
  public int getResultType() {
    if (expr instanceof LiteralExpr) return 3;
    if (expr instanceof NumberExpr || expr instanceof AdditiveExpr || expr instanceof MultiplicativeExpr
        || expr instanceof UnaryExpr) return 2;
    if (expr instanceof EqualityExpr || expr instanceof RelationalExpr || expr instanceof LogicalExpr) return 1;
    if (expr == null || expr instanceof LocationPath || expr instanceof PathExpr || expr instanceof UnionExpr
        || expr instanceof FilterExpr) return 5;
    return expr instanceof LibraryCall ? ((LibraryCall) expr).getResultType() : 0;
  }

  /** A hint for the evaluation order. */
  public int getEvalOrder(int order) {
    return order;
  }

  /** A literal's value, else null. */
  public XValue getConstValue() {
    if (expr instanceof LiteralExpr) return XValue.get(((LiteralExpr) expr).getLiteral());
    if (expr instanceof NumberExpr) return XValue.get(((NumberExpr) expr).getNumber().doubleValue());
    return null;
  }
}
