// Stand-in for the persistent DOM collection factory: creates and opens collection directories.
package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;

import java.io.File;
import java.util.Properties;

public class PDOMCollectionFactory {
  private boolean openReadOnly;

  public void setOpenReadOnly(boolean openReadOnly) {
    this.openReadOnly = openReadOnly;
  }

  public PDOMCollection create(File dir) throws DataServerException {
    if (new File(dir, PDOMCollection.CATALOG).exists())
      throw new DataServerException("a collection already exists at " + dir);
    if (!dir.isDirectory() && !dir.mkdirs()) throw new DataServerException("cannot create directory " + dir);
    Properties catalog = new Properties();
    catalog.setProperty(PDOMCollection.NEXT_KEY, "1");
    PDOMCollection.writeCatalog(dir, catalog);
    return open(dir);
  }

  public PDOMCollection open(File dir) throws DataServerException {
    return new PDOMCollection(dir, openReadOnly);
  }
}
