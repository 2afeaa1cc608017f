// Stand-in for the maker's growable value array interface.
package com.britelin.util.adt;

public interface VArray {
  // Index of an equal element, else -(insertion point) - 1.
  int bsearch(Object value);

  boolean contains(Object value);

  void append(Object value);

  void setSize(int size);
}
