// Stand-in part of the XPath engine: a function call that goes to the function library, else to Jaxen's functions.
package com.britelin.xpath;

import java.util.ArrayList;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.JaxenException;
import org.jaxen.expr.Expr;
import org.jaxen.expr.FunctionCallExpr;

class LibraryCall implements FunctionCallExpr {
  private final XPathQuery query;
  private final ContextSupport support;
  private final String prefix, name;
  private final List<Expr> parameters = new ArrayList<>();
  private XFunction function;
  private Operator[] args;

  LibraryCall(XPathQuery query, ContextSupport support, String prefix, String name) {
    this.query = query;
    this.support = support;
    this.prefix = prefix;
    this.name = name;
  }

  public String getPrefix() {
    return prefix;
  }

  public String getFunctionName() {
    return name;
  }

  public void addParameter(Expr parameter) {
    parameters.add(parameter);
  }

  public List getParameters() {
    return parameters;
  }

  public String getText() {
    StringBuilder text = new StringBuilder(prefix == null || prefix.isEmpty() ? name : prefix + ":" + name).append('(');
    for (int i = 0; i < parameters.size(); i++)
      text.append(i == 0 ? "" : ", ").append(parameters.get(i).getText());
    return text.append(')').toString();
  }

  /** Once the parameters are final, a library function is copied for this call site with one Operator each. */
  public Expr simplify() {
    parameters.replaceAll(Expr::simplify);
    XFunction registered = prefix == null || prefix.isEmpty() ? null
        : XFunctionLibrary.getRoot().getFunction(query.getNamespaceForPrefix(prefix), name);
    if (registered != null && function == null) {
      args = new Operator[parameters.size()];
      for (int i = 0; i < args.length; i++) args[i] = new Operator(parameters.get(i), support);
      function = registered.copy(query, args);
    }
    return this;
  }

  int getResultType() {
    return function == null ? 0 : function.getResultType();
  }

  public Object evaluate(Context context) throws JaxenException {
    XFunction f = function;
    if (f == null) {
      List<Object> values = new ArrayList<>();
      for (Expr parameter : parameters) values.add(parameter.evaluate(context));
      String uri = prefix == null || prefix.isEmpty() ? null : context.translateNamespacePrefixToUri(prefix);
      return context.getFunction(uri, prefix, name).call(context, values);
    }
    XNode node = context.getNodeSet().isEmpty() ? null : (XNode) context.getNodeSet().get(0);
    if (f.getResultType() != 5) return f.call(node, args).toJaxen();
    XMutableNodeSet result = new XMutableNodeSet();
    f.call(node, args, Operator.RESULT, result);
    return result.nodes;
  }
}
