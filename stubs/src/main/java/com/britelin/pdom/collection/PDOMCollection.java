// Stand-in for the persistent DOM collection: a directory with a catalog and one file per document, indexes answered by scanning.
package com.britelin.pdom.collection;

import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.pdom.PDOMFactory;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.PDocument;
import com.britelin.xpath.XDocument;
import com.britelin.xpath.XNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Keeps a collection as a directory whose catalog.properties maps document keys to file names and
 * document names, and index names to tab-separated definitions. Each change rereads the catalog
 * from disk, edits it, writes it back and only then replaces the cached copy; next-key starts at 1
 * and grows by one per added document. Documents are parsed into PDocuments lazily and cached per
 * key until release or removal. Index queries load every document and rescan it on each call.
 */
public class PDOMCollection {
  static final String CATALOG = "catalog.properties", NEXT_KEY = "next-key", DOCUMENT = "document.", INDEX = "index.";
  /** Marks a document parsed without namespaces, so that it is read back the same way. */
  static final String NO_NAMESPACES = "no-namespaces.";

  private final File dir;
  private final boolean readOnly;
  private final PDOMParserFactory parserFactory = new PDOMParserFactory();
  private final PDOMFactory pdomFactory = new PDOMFactory();
  private final FileDataServerFactory fileDataServerFactory = new FileDataServerFactory();
  private Properties catalog;
  private final Map<Integer, PDocument> documents = new HashMap<>();

  PDOMCollection(File dir, boolean readOnly) throws DataServerException {
    try {
      this.dir = dir.getCanonicalFile();
    } catch (IOException e) {
      throw new DataServerException("cannot resolve " + dir, e);
    }
    this.readOnly = readOnly;
    catalog = readCatalog(this.dir);
  }

  /** The collection of the node's PDocument, else null. */
  public static PDOMCollection getPDOMCollection(Node node) {
    Node doc = node == null || node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument();
    return doc instanceof PDocument ? ((PDocument) doc).getPDOMCollection() : null;
  }

  public static long getNodeId(XNode node) {
    Node doc = node.getNodeType() == Node.DOCUMENT_NODE ? node : node.getOwnerDocument();
    if (!(doc instanceof PDocument)) throw new IllegalArgumentException("not a node of a persistent DOM collection");
    return ((PDocument) doc).getNodeId(node);
  }

  public PDOMParserFactory getPDOMParserFactory() {
    return parserFactory;
  }

  public PDOMFactory getPDOMFactory() {
    return pdomFactory;
  }

  public FileDataServerFactory getFileDataServerFactory() {
    return fileDataServerFactory;
  }

  public void addDocument(String name, InputSource in) throws DataServerException {
    if (name == null) throw new DataServerException("a document needs a name");
    Properties p = writableCatalog();
    if (keyOf(p, name) != null) throw new DataServerException("document already in the collection: " + name);
    XDocument doc;
    try {
      doc = new XDocument().read(parserFactory.newXMLReader(), in);
    } catch (IOException | SAXException | RuntimeException e) {
      throw new DataServerException("cannot parse document " + name, e);
    }
    int key = Integer.parseInt(p.getProperty(NEXT_KEY, "1"));
    boolean compress = fileDataServerFactory.isCompressSegments();
    String fileName = key + (compress ? ".xml.gz" : ".xml");
    File file = new File(dir, fileName);
    try (OutputStream out = compress ? new GZIPOutputStream(new FileOutputStream(file)) : new FileOutputStream(file)) {
      // Documents are stored as serialized XML, gzipped when the factory's compress flag is set;
      // the .gz suffix of the file name is what later tells document() to unzip it.
      TransformerFactory.newDefaultInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
    } catch (IOException | TransformerException e) {
      file.delete();
      throw new DataServerException("cannot store document " + name, e);
    }
    p.setProperty(DOCUMENT + key, fileName + "\t" + name);
    if (!parserFactory.getSAXParserFactory().isNamespaceAware()) p.setProperty(NO_NAMESPACES + key, "");
    p.setProperty(NEXT_KEY, String.valueOf(key + 1));
    save(p);
  }

  public void removeDocument(String name) throws DataServerException {
    Properties p = writableCatalog();
    Integer key = keyOf(p, name);
    if (key == null) throw new DataServerException("no document " + name + " in the collection");
    String fileName = p.getProperty(DOCUMENT + key).split("\t", 2)[0];
    p.remove(DOCUMENT + key);
    p.remove(NO_NAMESPACES + key);
    save(p);
    // The file is deleted only after the catalog is saved, so a failed save leaves the document in
    // place.
    new File(dir, fileName).delete();
    documents.remove(key);
  }

  /** Drops the loaded documents. */
  public void release() {
    documents.clear();
  }

  public void addMVDataIndex(String name, String type, short keyPageSize, short idPageSize, String domain,
      String domainNs, String key, String keyNs) throws DataServerException {
    addIndex(name, new Index(Index.MULTI, type, domain, domainNs, key, keyNs));
  }

  public void addSVDataIndex(String name, String type, short pageSize, String domain, String domainNs, String key,
      String keyNs) throws DataServerException {
    addIndex(name, new Index(Index.SINGLE, type, domain, domainNs, key, keyNs));
  }

  /**
   * Both page sizes and all five strings are ignored; a full-text index here indexes the words of
   * every text and CDATA node.
   */
  public void addFulltextIndex(String name, short keyPageSize, short idPageSize, String s1, String s2, String s3,
      String s4, String s5) throws DataServerException {
    addIndex(name, new Index(Index.FULL_TEXT, "word", "", "", "", ""));
  }

  /** From a DOM holding an element <index name type domain key multi-valued/>; type "word" makes a full-text index. */
  public void addIndex(Source source) throws DataServerException {
    Element e = source instanceof DOMSource ? findIndexElement(((DOMSource) source).getNode()) : null;
    if (e == null) throw new DataServerException("no <index> element in the index definition");
    String name = attribute(e, "name"), type = attribute(e, "type");
    if (name == null || type == null) throw new DataServerException("an index needs a name and a type");
    if ("word".equals(type)) {
      addIndex(name, new Index(Index.FULL_TEXT, "word", "", "", "", ""));
      return;
    }
    String domain = attribute(e, "domain"), key = attribute(e, "key");
    if (domain == null || key == null) throw new DataServerException("index " + name + " needs a domain and a key");
    String[] d = resolve(domain, e), k = resolve(key, e);
    String kind = "no".equals(attribute(e, "multi-valued")) ? Index.SINGLE : Index.MULTI;
    addIndex(name, new Index(kind, type, d[0], d[1], k[0], k[1]));
  }

  public void removeIndex(String name) throws DataServerException {
    Properties p = writableCatalog();
    if (p.remove(INDEX + name) == null) throw new DataServerException("no index " + name);
    save(p);
  }

  /** Visits the nodes whose index value compares with key (and key2) by cmp, in value order, then id. */
  public void acceptNodesFromIndex(String index, int cmp, Object key, Object key2, Index.NodeVisitor v) {
    Index def = index(index);
    Predicate<Object> test = def.test(cmp, key, key2);
    PDOMCollectionSource source;
    try {
      source = new PDOMCollectionSource(this);
    } catch (PDOMCollectionException e) {
      throw new IllegalStateException(e);
    }
    for (Index.Entry e : def.scan(loadDocuments()))
      if (test.test(e.value())) v.visit(source, e.id());
  }

  /** Visits each distinct value within [min, max] (null: open), ascending. */
  public void acceptKeysFromIndex(String index, String min, String max, Index.KeyVisitor v) {
    Index def = index(index);
    Predicate<Object> test = def.test(5, min, max);
    Object last = null;
    for (Index.Entry e : def.scan(loadDocuments()))
      if (test.test(e.value()) && (last == null || Index.compare(last, e.value()) != 0)) v.visit(last = e.value());
  }

  public boolean equals(Object o) {
    return o instanceof PDOMCollection && ((PDOMCollection) o).dir.equals(dir);
  }

  public int hashCode() {
    return dir.hashCode();
  }

  Properties catalog() {
    return catalog;
  }

  /** The document of that key, loaded once per collection object; null if there is none. */
  PDocument document(int key) {
    PDocument doc = documents.get(key);
    if (doc != null) return doc;
    String entry = catalog.getProperty(DOCUMENT + key);
    if (entry == null) return null;
    File file = new File(dir, entry.split("\t", 2)[0]);
    try (InputStream in = file.getName().endsWith(".gz")
        ? new GZIPInputStream(new FileInputStream(file)) : new FileInputStream(file)) {
      InputSource src = new InputSource(in);
      src.setSystemId(file.toURI().toString());
      // A document that was added while the parser factory was not namespace-aware is read back
      // without namespaces.
      doc = new PDocument(this, key, src, !catalog.containsKey(NO_NAMESPACES + key));
    } catch (IOException | SAXException e) {
      throw new IllegalStateException("cannot load " + file, e);
    }
    documents.put(key, doc);
    return doc;
  }

  static Integer keyOf(Properties p, String name) {
    for (String k : p.stringPropertyNames())
      if (k.startsWith(DOCUMENT) && p.getProperty(k).split("\t", 2)[1].equals(name))
        return Integer.valueOf(k.substring(DOCUMENT.length()));
    return null;
  }

  static Properties readCatalog(File dir) throws DataServerException {
    File file = new File(dir, CATALOG);
    if (!file.isFile()) throw new DataServerException("no collection at " + dir);
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (IOException e) {
      throw new DataServerException("cannot read " + file, e);
    }
    return p;
  }

  static void writeCatalog(File dir, Properties p) throws DataServerException {
    try (OutputStream out = new FileOutputStream(new File(dir, CATALOG))) {
      p.store(out, "persistent DOM collection");
    } catch (IOException e) {
      throw new DataServerException("cannot write the catalog of " + dir, e);
    }
  }

  /** The catalog as it is on disk now, to be changed; refused on a read-only collection. */
  private Properties writableCatalog() throws DataServerException {
    if (readOnly) throw new DataServerException("collection is read-only: " + dir);
    return readCatalog(dir);
  }

  private void save(Properties p) throws DataServerException {
    writeCatalog(dir, p);
    catalog = p;
  }

  private void addIndex(String name, Index index) throws DataServerException {
    if (name == null) throw new DataServerException("an index needs a name");
    if (!Index.FULL_TEXT.equals(index.kind) && (index.domain.isEmpty() || index.key.isEmpty()))
      throw new DataServerException("index " + name + " needs a domain and a key");
    Properties p = writableCatalog();
    if (p.containsKey(INDEX + name)) throw new DataServerException("index " + name + " already exists");
    p.setProperty(INDEX + name, index.format());
    save(p);
  }

  private Index index(String name) {
    String definition = catalog().getProperty(INDEX + name);
    if (definition == null) throw new IllegalArgumentException("unknown index: " + name);
    return Index.parse(definition);
  }

  /** Every document, in key order. */
  private List<PDocument> loadDocuments() {
    SortedMap<Integer, PDocument> sorted = new TreeMap<>();
    for (String k : catalog().stringPropertyNames())
      if (k.startsWith(DOCUMENT)) {
        int key = Integer.parseInt(k.substring(DOCUMENT.length()));
        sorted.put(key, document(key));
      }
    return new ArrayList<>(sorted.values());
  }

  private static Element findIndexElement(Node node) {
    if (node == null) return null;
    String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
    if (node.getNodeType() == Node.ELEMENT_NODE && "index".equals(name)) return (Element) node;
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
      Element e = findIndexElement(c);
      if (e != null) return e;
    }
    return null;
  }

  private static String attribute(Element e, String name) {
    return e.hasAttribute(name) ? e.getAttribute(name) : null;
  }

  // "p:x" -> (x, ns of p), "@p:a" -> ("@a", ns of p), "*:x" -> (x, "*"), no prefix -> (name, "").
  private static String[] resolve(String name, Element e) throws DataServerException {
    int colon = name.indexOf(':');
    if (colon < 0) return new String[] {name, ""};
    String at = name.startsWith("@") ? "@" : "";
    String prefix = name.substring(at.length(), colon);
    String ns = "*".equals(prefix) ? "*" : "xml".equals(prefix) ? XMLConstants.XML_NS_URI : e.lookupNamespaceURI(prefix);
    if (ns == null) throw new DataServerException("Missing namespace for prefix: " + prefix);
    return new String[] {at + name.substring(colon + 1), ns};
  }
}
