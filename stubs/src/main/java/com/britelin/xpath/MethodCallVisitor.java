// Stand-in for the XPath engine's method-call visitor: a ReflectiveVisitor.
package com.britelin.xpath;

import java.lang.reflect.Method;

public class MethodCallVisitor extends ReflectiveVisitor {
  public MethodCallVisitor(Object targetOrClass, String name, Object... extra) {
    super(targetOrClass, name, extra);
  }

  public MethodCallVisitor(Object targetOrClass, Method method, Object... extra) {
    super(targetOrClass, method, extra);
  }
}
