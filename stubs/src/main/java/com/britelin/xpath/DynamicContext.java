// Stand-in for the XPath engine's evaluation context: context node, position, size, variables, attributes.
package com.britelin.xpath;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class DynamicContext {
  static final ThreadLocal<DynamicContext> CURRENT = new ThreadLocal<>();
  private static final DynamicContext DEFAULT = new DynamicContext();

  public XNode contextNode;
  public int contextPosition = 1;
  public int contextSize = 1;
  /** What $prefix:name reads, by "{namespace}name". */
  protected final Map<String, XValue> variables = new HashMap<>();
  private final Map<String, Object> attributes = new HashMap<>();
  private XDocument nodeFactory;

  /** The context of the evaluation running on this thread, else a default one. */
  public static DynamicContext get() {
    DynamicContext current = CURRENT.get();
    return current == null ? DEFAULT : current;
  }

  protected static String variableKey(String namespace, String localName) {
    return "{" + (namespace == null ? "" : namespace) + "}" + localName;
  }

  public Document getNodeFactory() {
    if (nodeFactory == null) nodeFactory = new XDocument();
    return nodeFactory;
  }

  public XNode createTextNode(String data) {
    return (XNode) getNodeFactory().createTextNode(data);
  }

  public XNode getXResult(Node node) {
    return (XNode) node;
  }

  public Object getAttribute(String name) {
    return attributes.get(name);
  }

  public void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
}
