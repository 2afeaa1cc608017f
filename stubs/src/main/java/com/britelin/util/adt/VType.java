// Stand-in for the maker's value type descriptor class.
package com.britelin.util.adt;

public final class VType {
  public static final VType UNSIGNED_LONG = new VType();

  private VType() {
  }
}
