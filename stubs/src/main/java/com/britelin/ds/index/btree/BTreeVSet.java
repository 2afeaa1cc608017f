// Stand-in for the disk B-tree set: kept sorted in memory, its segment unused.
package com.britelin.ds.index.btree;

import com.britelin.ds.SegmentArray;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;

import java.util.NavigableSet;
import java.util.TreeSet;

/**
 * All four constructor arguments are ignored here, and the TreeSet keeps one copy of equal values
 * even when allowDuplicates is true.
 */
public class BTreeVSet implements MutableVSet {
  private final TreeSet<Object> values = new TreeSet<>();

  public BTreeVSet(SegmentArray io, VType valueType, short blockSize, boolean allowDuplicates) {
  }

  public long size() {
    return values.size();
  }

  public boolean contains(Object value) {
    return values.contains(value);
  }

  public boolean accept(Object from, Object to, Visitor visitor) {
    NavigableSet<Object> range = values;
    if (from != null) range = range.tailSet(from, true);
    if (to != null) range = range.headSet(to, true);
    for (Object value : range)
      if (visitor.visit(value)) return true;
    return false;
  }

  public void insert(Object value) {
    values.add(value);
  }

  public void insertAll(VSet set) {
    set.accept(null, null, value -> {
      values.add(value);
      return false;
    });
  }

  protected void finalize() {
    values.clear();
  }
}
