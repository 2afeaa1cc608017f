// Stand-in for the maker's modifiable ordered value set interface.
package com.britelin.util.adt;

public interface MutableVSet extends VSet {
  void insert(Object value);

  void insertAll(VSet set);
}
