// Stand-in for the persistent DOM collection's checked exception.
package com.britelin.pdom.collection;

public class PDOMCollectionException extends Exception {
  public PDOMCollectionException(String message) {
    super(message);
  }
}
