// Stand-in for the maker's namespace prefix resolver interface.
package com.britelin.jaxp;

public interface PrefixResolver {
  String getNamespaceForPrefix(String prefix);
}
