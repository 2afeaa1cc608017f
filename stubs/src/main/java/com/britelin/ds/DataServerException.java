// Stand-in for the data server's checked exception.
package com.britelin.ds;

public class DataServerException extends Exception {
  public DataServerException(String message) {
    super(message);
  }

  public DataServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
