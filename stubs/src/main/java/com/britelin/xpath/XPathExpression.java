// Stand-in for the XPath engine's compiled expression, evaluated in a DynamicContext.
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

import java.util.function.Supplier;

import org.w3c.dom.Node;

public class XPathExpression extends XPathQuery {
  Operator root;

  XPathExpression(XPathFactory factory, PrefixResolver resolver) {
    super(factory, resolver);
  }

  /** Runs the evaluation with context as the context of this thread. */
  private static <T> T in(DynamicContext context, Supplier<T> evaluation) {
    DynamicContext outer = DynamicContext.CURRENT.get();
    DynamicContext.CURRENT.set(context);
    try {
      return evaluation.get();
    } finally {
      DynamicContext.CURRENT.set(outer);
    }
  }

  public XValue eval(DynamicContext context) {
    return in(context, () -> root.eval(context.contextNode, context.contextPosition, context.contextSize));
  }

  public boolean evalVisitor(DynamicContext context, XVisitor visitor, boolean ordered) {
    return in(context, () -> root.evalXVisitor(context.contextNode, visitor, ordered));
  }

  public boolean evalVisitor(XSource source, Node node, XVisitor visitor, boolean ordered) {
    return root.evalXVisitor((XNode) node, visitor, ordered);
  }

  public NodeSet evalNodeSet(DynamicContext context, boolean ordered) {
    return eval(context).asNodeSet();
  }

  public int getResultType() {
    return root.getResultType();
  }
}
