// Stand-in for the XSLT processor's XPath context: a DynamicContext whose context node is the current node.
package com.britelin.refactored.org.apache.xpath;

import com.britelin.jaxp.ExpandedName;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.XValue;

public class XPathContext extends DynamicContext {
  public void pushLocalVariable(ExpandedName name, XValue value) {
    variables.put(variableKey(name.getNamespace(), name.getLocalName()), value);
  }
}
