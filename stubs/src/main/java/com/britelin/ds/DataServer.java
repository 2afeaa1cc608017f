// Stand-in for the data server: hands out segments until it is closed.
package com.britelin.ds;

public class DataServer {
  private boolean closed;

  public SegmentArray allocate(String name) {
    if (closed) throw new IllegalDataServerAccessException("data server is closed");
    return new SegmentArray(name);
  }

  public void close() throws DataServerException {
    if (closed) throw new IllegalDataServerAccessException("data server is closed");
    closed = true;
  }
}
