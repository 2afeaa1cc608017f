// Stand-in for the XPath engine's extension function: copied once per call site, then called per context node.
package com.britelin.xpath;

public abstract class XFunction implements Cloneable {
  protected XPathQuery query;

  public static void argcheck(int min, int max, Operator[] args) {
    if (args.length < min || args.length > max)
      throw new XPathRuntimeException("Invalid number of arguments in function call");
  }

  protected XFunction copy(XPathQuery query, Operator[] args) {
    try {
      XFunction copy = (XFunction) clone();
      copy.query = query;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new XPathRuntimeException(e.toString());
    }
  }

  /** The value form; by default the visitor form collected into a node-set. */
  protected XValue call(XNode context, Operator[] args) {
    XMutableNodeSet result = new XMutableNodeSet();
    call(context, args, Operator.RESULT, result);
    return XValue.of(result);
  }

  /** The visitor form; by default the value form: a node-set goes on through evalNext, any other value as one text node. */
  protected boolean call(XNode context, Operator[] args, Operator frame, XVisitor visitor) {
    XValue value = call(context, args);
    if (value.isNodeSet()) return evalNext(value.asNodeSet(), frame, visitor);
    return frame.evalXVisitor(DynamicContext.get().createTextNode(value.asString()), visitor, true);
  }

  protected boolean evalNext(NodeSet nodes, Operator frame, XVisitor visitor) {
    for (int i = 0; i < nodes.getLength(); i++)
      if (frame.evalXVisitor(nodes.xitem(i), visitor, true)) return true;
    return false;
  }

  protected void logError(String function, String message) {
    System.err.println(function + ": " + message);
  }

  public int getResultType() {
    return 0;
  }

  protected int getEvalOrder(int level, Operator frame, Operator[] args) {
    return frame.getEvalOrder(level);
  }

  public boolean requiresXContext() {
    return false;
  }

  public boolean requiresContext() {
    return false;
  }
}
