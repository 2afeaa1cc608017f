// Stand-in for the file data server factory; the persistent DOM stand-in reads its compress flag.
package com.britelin.ds.fds;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;

public class FileDataServerFactory {
  private boolean compressSegments;

  public DataServer create() throws DataServerException {
    return new DataServer();
  }

  public void setCompressSegments(boolean compressSegments) {
    this.compressSegments = compressSegments;
  }

  public boolean isCompressSegments() {
    return compressSegments;
  }
}
