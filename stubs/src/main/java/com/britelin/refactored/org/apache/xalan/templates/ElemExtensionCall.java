// Stand-in for the XSLT processor's extension element: its attributes and a property cache.
package com.britelin.refactored.org.apache.xalan.templates;

import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;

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

  public String getAttribute(String name, TransformerImpl transformer) {
    return getAttribute(name);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }
}
