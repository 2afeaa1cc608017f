// Stand-in for a data server's storage segment; the in-memory B-tree stand-in keeps nothing in it.
package com.britelin.ds;

public class SegmentArray {
  final String name;

  SegmentArray(String name) {
    this.name = name;
  }
}
