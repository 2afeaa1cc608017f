// Stand-in for the persistent DOM factory: the structure-index flag is kept, the stand-in answers everything by scanning.
package com.britelin.pdom;

public class PDOMFactory {
  boolean maintainStructureIndex = true;

  public void setMaintainStructureIndex(boolean maintainStructureIndex) {
    this.maintainStructureIndex = maintainStructureIndex;
  }
}
