// Stand-in for the XPath engine's visitor that calls a method with (node, extra...) for each node.
package com.britelin.xpath;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveVisitor extends XVisitor {
  private final Object target;
  private final Method method;
  private final Object[] extra;

  /** A Class as target calls a static method; the method is found by name and parameter count. */
  public ReflectiveVisitor(Object targetOrClass, String name, Object... extra) {
    this(targetOrClass, findMethod(targetOrClass instanceof Class ? (Class<?>) targetOrClass : targetOrClass.getClass(),
        name, extra.length + 1), extra);
  }

  public ReflectiveVisitor(Object targetOrClass, Method method, Object... extra) {
    this.target = targetOrClass instanceof Class ? null : targetOrClass;
    this.method = method;
    this.extra = extra;
    method.setAccessible(true);
  }

  public static Method findMethod(Class<?> type, String name) {
    return findMethod(type, name, -1);
  }

  private static Method findMethod(Class<?> type, String name, int parameterCount) {
    for (Class<?> c = type; c != null; c = c.getSuperclass())
      for (Method m : c.getDeclaredMethods())
        if (m.getName().equals(name) && (parameterCount < 0 || m.getParameterCount() == parameterCount)) return m;
    throw new XPathRuntimeException("No method " + name + " in " + type.getName());
  }

  /** A boolean result is returned; a void method gives false. */
  public boolean visit(XNode node) {
    Object[] arguments = new Object[extra.length + 1];
    arguments[0] = node;
    System.arraycopy(extra, 0, arguments, 1, extra.length);
    try {
      return Boolean.TRUE.equals(method.invoke(target, arguments));
    } catch (IllegalAccessException e) {
      throw new XPathRuntimeException(e.toString());
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      throw new XPathRuntimeException(cause.toString());
    }
  }
}
