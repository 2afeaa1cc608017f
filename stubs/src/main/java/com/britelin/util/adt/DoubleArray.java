// Stand-in for the maker's growable sorted double array, on a plain double[].
package com.britelin.util.adt;

import java.util.Arrays;

public class DoubleArray {
  private double[] data;
  private int size;

  public DoubleArray(int capacity) {
    data = new double[Math.max(capacity, 1)];
  }

  public int bsearch(double d) {
    return Arrays.binarySearch(data, 0, size, d);
  }

  public void insertAt(int pos, double d) {
    if (pos < 0 || pos > size) {
      throw new IndexOutOfBoundsException("position " + pos + ", size " + size);
    }
    if (size == data.length) {
      data = Arrays.copyOf(data, data.length * 2);
    }
    System.arraycopy(data, pos, data, pos + 1, size - pos);
    data[pos] = d;
    size++;
  }
}
