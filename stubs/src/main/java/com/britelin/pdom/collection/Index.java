// Stand-in for a persistent DOM index: a definition kept in the catalog, answered by scanning the documents.
package com.britelin.pdom.collection;

import com.britelin.pdom.PDocument;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Index {
  public interface NodeVisitor {
    void visit(PDOMCollectionSource source, long nodeId);
  }

  public interface KeyVisitor {
    void visit(Object key);
  }

  /** A value of the index (a Double on a number index, else a String) and the id of its node. */
  record Entry(Object value, long id) {
  }

  static final String MULTI = "multi-valued", SINGLE = "single-valued", FULL_TEXT = "full-text";

  final String kind, type, domain, domainNs, key, keyNs;

  Index(String kind, String type, String domain, String domainNs, String key, String keyNs) {
    this.kind = kind;
    this.type = type == null ? "string" : type;
    this.domain = domain == null ? "" : domain;
    this.domainNs = domainNs == null ? "" : domainNs;
    this.key = key == null ? "" : key;
    this.keyNs = keyNs == null ? "" : keyNs;
  }

  /** From its catalog form: kind, type, domain, domain namespace, key, key namespace, tab-separated. */
  static Index parse(String definition) {
    String[] f = definition.split("\t", -1);
    return new Index(f[0], f[1], f[2], f[3], f[4], f[5]);
  }

  String format() {
    return String.join("\t", kind, type, domain, domainNs, key, keyNs);
  }

  boolean isNumber() {
    return "number".equals(type) && !FULL_TEXT.equals(kind);
  }

  /** The entries of these documents, ordered by value then id, without repeats. */
  List<Entry> scan(List<PDocument> docs) {
    List<Entry> entries = new ArrayList<>();
    XPath.WordTokenizer words = FULL_TEXT.equals(kind) ? XPath.getDefaultWordTokenizer() : null;
    for (PDocument doc : docs) collect(doc, doc, words, entries);
    entries.sort((a, b) -> {
      int c = compare(a.value(), b.value());
      return c != 0 ? c : Long.compare(a.id(), b.id());
    });
    List<Entry> result = new ArrayList<>();
    for (Entry e : entries)
      if (result.isEmpty() || !result.get(result.size() - 1).equals(e)) result.add(e);
    return result;
  }

  private void collect(PDocument doc, Node node, XPath.WordTokenizer words, List<Entry> out) {
    short t = node.getNodeType();
    if (words != null && (t == Node.TEXT_NODE || t == Node.CDATA_SECTION_NODE)) {
      words.reset(node.getNodeValue());
      for (String w = words.next(); w != null; w = words.next()) out.add(new Entry(w, doc.getNodeId(node)));
    }
    if (words == null && t == Node.ELEMENT_NODE && matches(node, domain, domainNs)) {
      for (String s : keyValues((Element) node)) {
        Object v = value(s);
        if (v != null) out.add(new Entry(v, doc.getNodeId(node)));
        if (SINGLE.equals(kind)) break;
      }
    }
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) collect(doc, c, words, out);
  }

  // "@a": the attributes named a; "a": the string values of the child elements named a.
  private List<String> keyValues(Element e) {
    List<String> values = new ArrayList<>();
    if (key.startsWith("@")) {
      NamedNodeMap attrs = e.getAttributes();
      for (int i = 0; i < attrs.getLength(); i++)
        if (matches(attrs.item(i), key.substring(1), keyNs)) values.add(attrs.item(i).getNodeValue());
    } else {
      for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
        if (c.getNodeType() == Node.ELEMENT_NODE && matches(c, key, keyNs)) values.add(((XNode) c).xstring());
    }
    return values;
  }

  // ns "" is no namespace, "*" any.
  private static boolean matches(Node n, String local, String ns) {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    String uri = n.getNamespaceURI() == null ? "" : n.getNamespaceURI();
    return name.equals(local) && ("*".equals(ns) || ns.equals(uri));
  }

  /** k as a value of this index; null on a number index where k is no number. */
  Object value(Object k) {
    if (!isNumber()) return text(k);
    double d = k instanceof Number ? ((Number) k).doubleValue()
        : k instanceof Boolean ? ((Boolean) k ? 1 : 0) : XValue.get(String.valueOf(k)).asNumber();
    return Double.isNaN(d) ? null : d;
  }

  static String text(Object k) {
    return k instanceof Double ? XValue.get((Double) k).asString() : String.valueOf(k);
  }

  static int compare(Object a, Object b) {
    if (a instanceof Double x && b instanceof Double y) return x < y ? -1 : x > y ? 1 : 0;
    return ((String) a).compareTo((String) b);
  }

  /** Which values compare with key (and key2) by cmp: 0 <, 1 <=, 2 =, 3 >=, 4 >, 5 between, 6 starts-with, 7 ends-with, 8 like, 9 similar. */
  Predicate<Object> test(int cmp, Object key, Object key2) {
    if (cmp >= 6 && cmp <= 9) {
      // Pattern comparisons work on strings, number values formatted as XPath does.
      if (key == null) return v -> false;
      String k = text(key);
      if (cmp == 6) return v -> text(v).startsWith(k);
      if (cmp == 7) return v -> text(v).endsWith(k);
      if (cmp == 8) {
        Pattern p = like(k);
        return v -> p.matcher(text(v)).matches();
      }
      int limit = key2 instanceof Number ? ((Number) key2).intValue() : 0;
      return v -> distance(text(v), k) <= limit;
    }
    if (cmp == 5) {
      Object low = key == null ? null : value(key), high = key2 == null ? null : value(key2);
      if (key != null && low == null || key2 != null && high == null) return v -> false;
      return v -> (low == null || compare(v, low) >= 0) && (high == null || compare(v, high) <= 0);
    }
    if (cmp < 0 || cmp > 4) throw new IllegalArgumentException("unknown comparison: " + cmp);
    Object k = key == null ? null : value(key);
    if (k == null) return v -> false;
    return v -> {
      int c = compare(v, k);
      return switch (cmp) {
        case 0 -> c < 0;
        case 1 -> c <= 0;
        case 2 -> c == 0;
        case 3 -> c >= 0;
        default -> c > 0;
      };
    };
  }

  // % any run, _ one character, everything else literal.
  private static Pattern like(String pattern) {
    StringBuilder re = new StringBuilder();
    pattern.codePoints().forEach(c -> re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(Character.toString(c))));
    return Pattern.compile(re.toString(), Pattern.DOTALL);
  }

  /** Levenshtein edit distance. */
  private static int distance(String a, String b) {
    int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
    for (int j = 0; j <= b.length(); j++) prev[j] = j;
    for (int i = 1; i <= a.length(); i++) {
      cur[0] = i;
      for (int j = 1; j <= b.length(); j++) {
        int change = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
        cur[j] = Math.min(change, Math.min(prev[j], cur[j - 1]) + 1);
      }
      int[] t = prev;
      prev = cur;
      cur = t;
    }
    return prev[b.length()];
  }
}
