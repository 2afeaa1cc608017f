// Stand-in for a persistent DOM collection as an XPath node source: node ids and document names resolved to nodes.
package com.britelin.pdom.collection;

import com.britelin.pdom.PDocument;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XSource;

import org.w3c.dom.Node;

public class PDOMCollectionSource implements XSource {
  private final PDOMCollection collection;

  public PDOMCollectionSource(PDOMCollection collection) throws PDOMCollectionException {
    if (collection == null) throw new PDOMCollectionException("no collection");
    this.collection = collection;
  }

  public PDOMCollection getCollection() {
    return collection;
  }

  /** The node of that id; null if there is none or it was deleted. */
  public Node getNode(long id) {
    PDocument doc = collection.document((int) (id >>> 32));
    return doc == null ? null : doc.getNode((int) id);
  }

  /** The node's id; nearId, an id found near it, is not needed here. */
  public long getNodeId(XNode node, long nearId) {
    return PDOMCollection.getNodeId(node);
  }

  /** The document of that name; null if there is none. */
  public PDocument getDocument(String name) {
    Integer key = PDOMCollection.keyOf(collection.catalog(), name);
    return key == null ? null : collection.document(key);
  }
}
