// Stand-in for the maker's interned namespace + local name pair.
package com.britelin.jaxp;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExpandedName {
  // Interned, so equal names are the same object.
  private static final Map<List<String>, ExpandedName> NAMES = new ConcurrentHashMap<>();

  private final String namespace;
  private final String localName;

  private ExpandedName(String namespace, String localName) {
    this.namespace = namespace;
    this.localName = localName;
  }

  public static ExpandedName get(String namespace, String localName) {
    return NAMES.computeIfAbsent(Arrays.asList(namespace, localName),
        k -> new ExpandedName(namespace, localName));
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocalName() {
    return localName;
  }
}
