// Stand-in for the maker's traversal callback interface.
package com.britelin.util.adt;

public interface Visitor {
  // Returns true to stop the traversal.
  boolean visit(Object value);
}
