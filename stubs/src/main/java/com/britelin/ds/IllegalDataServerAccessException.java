// Stand-in for the data server's unchecked exception: use of a closed server.
package com.britelin.ds;

public class IllegalDataServerAccessException extends RuntimeException {
  public IllegalDataServerAccessException(String message) {
    super(message);
  }
}
