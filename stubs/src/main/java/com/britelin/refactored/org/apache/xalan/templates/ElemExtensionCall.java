// Stand-in for the XSLT processor's extension element: its attributes and a property cache.
package com.britelin.refactored.org.apache.xalan.templates;

import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathRuntimeException;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

public class ElemExtensionCall extends ElemTemplateElement {
  private final Map<String, Object> properties = new HashMap<>();

  public ElemExtensionCall(Element element) {
    super(element);
  }

  /** The value, null if absent. */
  public String getAttribute(String name) {
    return getElement().hasAttribute(name) ? getElement().getAttribute(name) : null;
  }

  /** The value read as an attribute value template: each {expr} is evaluated at the current node, {{ and }} stand for { and }. */
  public String getAttribute(String name, TransformerImpl transformer) {
    String value = getAttribute(name);
    if (value == null) return null;
    StringBuilder result = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '{' && !value.startsWith("{", i + 1)) {
        int end = value.indexOf('}', i);
        if (end < 0) throw new XPathRuntimeException("Unclosed { in attribute " + name);
        result.append(new XPathFactory().createExpression(value.substring(i + 1, end), getElement()::lookupNamespaceURI)
            .eval(transformer.getXPathContext()).asString());
        i = end;
      } else {
        result.append(c);
        if ((c == '{' || c == '}') && value.startsWith(String.valueOf(c), i + 1)) i++;
      }
    }
    return result.toString();
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
