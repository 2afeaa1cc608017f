// Stand-in for the persistent DOM document: an in-memory XDocument whose nodes are numbered in document order.
package com.britelin.pdom;

import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.xpath.XDocument;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PDocument extends XDocument {
  private final PDOMCollection collection;
  private final int key;
  /** Node number -> node; null where deleted. */
  private final List<Node> nodes = new ArrayList<>();
  private final Map<Node, Integer> numbers = new IdentityHashMap<>();

  /** Loads a stored document (whitespace kept) as document key of collection. */
  public PDocument(PDOMCollection collection, int key, InputSource in, boolean namespaceAware)
      throws IOException, SAXException {
    this.collection = collection;
    this.key = key;
    PDOMParserFactory parserFactory = new PDOMParserFactory();
    parserFactory.getSAXParserFactory().setNamespaceAware(namespaceAware);
    read(parserFactory.newXMLReader(), in);
    number(this);
  }

  public PDOMCollection getPDOMCollection() {
    return collection;
  }

  public int getPDOMCollectionId() {
    return key;
  }

  /** (key << 32) | the node's number; a node not numbered yet gets the next free number. */
  public long getNodeId(Node node) {
    if (node != this && node.getOwnerDocument() != this)
      throw new IllegalArgumentException("not a node of this document");
    Integer n = numbers.get(node);
    if (n == null) n = add(node);
    return ((long) key << 32) | n;
  }

  /** The node of number n; null if none or deleted. */
  public Node getNode(int n) {
    return n >= 0 && n < nodes.size() ? nodes.get(n) : null;
  }

  /** The ids of node and its descendants resolve no more. */
  public void deleteNode(Node node) {
    if (node == null) return;
    Integer n = numbers.remove(node);
    if (n != null) nodes.set(n, null);
    NamedNodeMap attrs = node.getNodeType() == ELEMENT_NODE ? node.getAttributes() : null;
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) deleteNode(attrs.item(i));
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) deleteNode(c);
  }

  private int add(Node node) {
    nodes.add(node);
    numbers.put(node, nodes.size() - 1);
    return nodes.size() - 1;
  }

  // A node, then (for an element) its attributes, then its children.
  private void number(Node node) {
    add(node);
    NamedNodeMap attrs = node.getNodeType() == ELEMENT_NODE ? node.getAttributes() : null;
    for (int i = 0; attrs != null && i < attrs.getLength(); i++) add(attrs.item(i));
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) number(c);
  }
}
