// Stand-in for the maker's collator-ordered string array, on java.text.Collator.
package com.britelin.util.adt;

import java.text.Collator;

public class CollatedStringArray extends StringArray implements VArray {
  public CollatedStringArray(Collator collator, int capacity) {
    super(capacity, collator);
  }

  @Override
  public int bsearch(Object value) {
    return bsearch((String) value);
  }

  @Override
  public boolean contains(Object value) {
    return bsearch((String) value) >= 0;
  }

  @Override
  public void append(Object value) {
    items.add((String) value);
  }

  // Shrinks, or grows by nulls.
  @Override
  public void setSize(int size) {
    while (items.size() > size) {
      items.remove(items.size() - 1);
    }
    while (items.size() < size) {
      items.add(null);
    }
  }
}
