// Stand-in for the shared node page cache: its size is kept, the in-memory documents need no pages.
package com.britelin.pdom;

public class SharedNodePageCache {
  static int size;

  public static void setSize(int pages) {
    size = pages;
  }
}
