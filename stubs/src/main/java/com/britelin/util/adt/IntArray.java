// Stand-in for the maker's growable int array, on a plain int[].
package com.britelin.util.adt;

import java.util.Arrays;

public class IntArray {
  private int[] data;
  private int size;

  public IntArray() {
    this(16);
  }

  public IntArray(int capacity) {
    data = new int[Math.max(capacity, 1)];
  }

  public int getInt(int i) {
    if (i < 0 || i >= size) {
      throw new IndexOutOfBoundsException("index " + i + ", size " + size);
    }
    return data[i];
  }

  public void append(int v) {
    insertAt(size, v);
  }

  public void insertAt(int pos, int v) {
    if (pos < 0 || pos > size) {
      throw new IndexOutOfBoundsException("position " + pos + ", size " + size);
    }
    if (size == data.length) {
      data = Arrays.copyOf(data, data.length * 2);
    }
    System.arraycopy(data, pos, data, pos + 1, size - pos);
    data[pos] = v;
    size++;
  }

  public void binsert(int v) {
    int r = Arrays.binarySearch(data, 0, size, v);
    if (r < 0) {
      insertAt(-r - 1, v);
    }
  }

  public boolean contains(int v) {
    return Arrays.binarySearch(data, 0, size, v) >= 0;
  }

  public int size() {
    return size;
  }
}
