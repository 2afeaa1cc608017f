// Stand-in for the B-tree page cache: its size is kept, the in-memory sets need no pages.
package com.britelin.ds.index.btree;

public class BTreeCache {
  static int size;

  public static void setSize(int pages) {
    size = pages;
  }
}
