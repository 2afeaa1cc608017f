// Stand-in for the XPath engine's compiler: Jaxen parses, library function calls get their own expression.
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

import org.jaxen.ContextSupport;
import org.jaxen.JaxenHandler;
import org.jaxen.UnresolvableException;
import org.jaxen.VariableContext;
import org.jaxen.XPathFunctionContext;
import org.jaxen.dom.DocumentNavigator;
import org.jaxen.expr.DefaultXPathFactory;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.base.XPathReader;

public class XPathFactory {
  /** Variables are those of the context of the running evaluation. */
  private static final VariableContext VARIABLES = (namespace, prefix, localName) -> {
    XValue value = DynamicContext.get().variables.get(DynamicContext.variableKey(namespace, localName));
    if (value == null) throw new UnresolvableException("Variable $" + localName + " is not defined");
    return value.toJaxen();
  };

  /** Syntax errors are XPathRuntimeExceptions. */
  public XPathExpression createExpression(String expression, PrefixResolver resolver) {
    final XPathExpression query = new XPathExpression(this, resolver);
    final ContextSupport support = new ContextSupport(query::getNamespaceForPrefix, XPathFunctionContext.getInstance(),
        VARIABLES, DocumentNavigator.getInstance());
    JaxenHandler handler = new JaxenHandler();
    handler.setXPathFactory(new DefaultXPathFactory() {
      public FunctionCallExpr createFunctionCallExpr(String prefix, String name) {
        return new LibraryCall(query, support, prefix, name);
      }
    });
    XPathReader reader = new XPathReader();
    reader.setXPathHandler(handler);
    try {
      reader.parse(expression);
    } catch (SAXPathException e) {
      throw new XPathRuntimeException(e.getMessage());
    }
    query.root = new Operator(handler.getXPathExpr(true).getRootExpr(), support);
    return query;
  }
}
