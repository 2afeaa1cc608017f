// Stand-in for the maker's ordered value set interface.
package com.britelin.util.adt;

public interface VSet {
  long size();

  boolean contains(Object value);

  // Visits the values from..to inclusive in ascending order (a null bound is open);
  // returns true if the visitor stopped the traversal.
  boolean accept(Object from, Object to, Visitor visitor);
}
