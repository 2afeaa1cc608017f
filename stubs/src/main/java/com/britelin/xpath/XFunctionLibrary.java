// Stand-in for the XPath engine's function library: functions by namespace and name, and prefixes usable undeclared.
package com.britelin.xpath;

import java.util.HashMap;
import java.util.Map;

public class XFunctionLibrary {
  private static final XFunctionLibrary ROOT = new XFunctionLibrary();

  private final Map<String, String> namespaces = new HashMap<>();
  private final Map<String, XFunction> functions = new HashMap<>();

  public static XFunctionLibrary getRoot() {
    return ROOT;
  }

  public void addFunctionExtensionNamespace(String prefix, String uri) {
    namespaces.put(prefix, uri);
  }

  public void addFunction(String uri, String localName, XFunction function) {
    functions.put("{" + uri + "}" + localName, function);
  }

  String getNamespace(String prefix) {
    return namespaces.get(prefix);
  }

  XFunction getFunction(String uri, String localName) {
    return functions.get("{" + uri + "}" + localName);
  }
}
