// Stand-in for the maker's namespace + local name pair.
package com.britelin.jaxp;

/**
 * Instances compare by identity, as equals is not overridden.
 */
public final class ExpandedName {
  private final String namespace;
  private final String localName;

  private ExpandedName(String namespace, String localName) {
    this.namespace = namespace;
    this.localName = localName;
  }

  public static ExpandedName get(String namespace, String localName) {
    return new ExpandedName(namespace, localName);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getLocalName() {
    return localName;
  }
}
