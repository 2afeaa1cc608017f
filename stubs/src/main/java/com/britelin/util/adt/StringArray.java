// Stand-in for the maker's growable sorted string array, on java.util.ArrayList.
package com.britelin.util.adt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StringArray {
  protected final List<String> items;
  protected final Comparator<? super String> order;

  public StringArray(int capacity) {
    this(capacity, Comparator.naturalOrder());
  }

  protected StringArray(int capacity, Comparator<? super String> order) {
    this.items = new ArrayList<>(Math.max(capacity, 1));
    this.order = order;
  }

  public int bsearch(String s) {
    return Collections.binarySearch(items, s, order);
  }

  public void insertAt(int pos, String s) {
    items.add(pos, s);
  }
}
