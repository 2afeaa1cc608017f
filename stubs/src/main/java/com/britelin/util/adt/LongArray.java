// Stand-in for the maker's growable long array, on a plain long[].
package com.britelin.util.adt;

import java.util.Arrays;

public class LongArray implements MutableVSet, VArray {
  private long[] data;
  private int size;

  public LongArray() {
    this(16);
  }

  public LongArray(long capacity) {
    data = new long[(int) Math.max(capacity, 1)];
  }

  private void ensureCapacity(int n) {
    if (n > data.length) {
      data = Arrays.copyOf(data, Math.max(n, data.length * 2));
    }
  }

  public long getLong(int i) {
    if (i < 0 || i >= size) {
      throw new IndexOutOfBoundsException("index " + i + ", size " + size);
    }
    return data[i];
  }

  // Writes past the size grow the capacity only; callers then call setSize.
  public void set(int i, long v) {
    ensureCapacity(i + 1);
    data[i] = v;
  }

  public void set(int i, Object v) {
    set(i, ((Number) v).longValue());
  }

  @Override
  public void setSize(int n) {
    ensureCapacity(n);
    size = n;
  }

  public void append(long v) {
    ensureCapacity(size + 1);
    data[size++] = v;
  }

  @Override
  public void append(Object v) {
    append(((Number) v).longValue());
  }

  public void binsert(long v) {
    int r = Arrays.binarySearch(data, 0, size, v);
    if (r >= 0) {
      return;
    }
    int pos = -r - 1;
    ensureCapacity(size + 1);
    System.arraycopy(data, pos, data, pos + 1, size - pos);
    data[pos] = v;
    size++;
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public int bsearch(Object v) {
    return Arrays.binarySearch(data, 0, size, ((Number) v).longValue());
  }

  @Override
  public boolean contains(Object v) {
    return bsearch(v) >= 0;
  }

  @Override
  public void insert(Object v) {
    binsert(((Number) v).longValue());
  }

  @Override
  public void insertAll(VSet set) {
    set.accept(null, null, v -> {
      insert(v);
      return false;
    });
  }

  @Override
  public boolean accept(Object from, Object to, Visitor visitor) {
    // Start at the first element >= from (a lower bound, safe with duplicates).
    int lo = 0;
    if (from != null) {
      long f = ((Number) from).longValue();
      int hi = size;
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (data[mid] < f) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
    }
    for (int i = lo; i < size; i++) {
      if (to != null && data[i] > ((Number) to).longValue()) {
        break;
      }
      if (visitor.visit(Long.valueOf(data[i]))) {
        return true;
      }
    }
    return false;
  }
}
