// Stand-in for the maker's serializer failure exception.
package com.britelin.jaxp;

public class SerializerException extends Exception {
  public SerializerException(Throwable cause) {
    super(cause);
  }
}
