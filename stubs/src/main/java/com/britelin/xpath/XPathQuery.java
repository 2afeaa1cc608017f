// Stand-in for the XPath engine's compiled query: its factory and namespace bindings.
package com.britelin.xpath;

import com.britelin.jaxp.PrefixResolver;

public abstract class XPathQuery {
  private final XPathFactory factory;
  private final PrefixResolver resolver;

  XPathQuery(XPathFactory factory, PrefixResolver resolver) {
    this.factory = factory;
    this.resolver = resolver;
  }

  public XPathFactory getXPathFactory() {
    return factory;
  }

  /** The expression's own binding, else the function library's extension prefix. */
  public String getNamespaceForPrefix(String prefix) {
    String uri = resolver == null ? null : resolver.getNamespaceForPrefix(prefix);
    return uri != null ? uri : XFunctionLibrary.getRoot().getNamespace(prefix);
  }
}
