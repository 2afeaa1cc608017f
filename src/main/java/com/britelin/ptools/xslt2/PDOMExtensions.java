/*
 * Exposes PDOM collection operations as Xalan extension elements. Each public static method reads
 * its settings from the calling element's attributes, opens the collection directory, performs one
 * operation and releases the collection in a finally block. The query methods selectFromIndex and
 * visitIndexKeys run the element's child templates once per index hit or key, and selectFromIndex
 * sets the 'more' local variable when max-results cut the output short. Queries use the shared
 * read-only factory, while the management methods build fresh factories. Errors thrown by child
 * templates are wrapped in RuntimeException to cross the index callbacks, then unwrapped back into
 * TransformerException.
 */
package com.britelin.ptools.xslt2;

import com.britelin.ds.DataServerException;
import com.britelin.ds.index.btree.BTreeCache;
import com.britelin.jaxp.ExpandedName;
import com.britelin.jaxp.PrefixResolver;
import com.britelin.pdom.PDOMParserFactory;
import com.britelin.pdom.SharedNodePageCache;
import com.britelin.pdom.collection.Index;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionFactory;
import com.britelin.pdom.collection.PDOMCollectionSource;
import com.britelin.plugin.PluginRegistry;
import com.britelin.refactored.org.apache.xalan.extensions.XSLProcessorContext;
import com.britelin.refactored.org.apache.xalan.templates.ElemExtensionCall;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.refactored.org.apache.xpath.XPathContext;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XValue;

import java.io.File;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** XSLT extension elements for managing and querying PDOM collections.

    facade of the PDOM framework to the Xalan extension API */

public class PDOMExtensions {
    /**
     * Used by the query methods through openCollection; it is set to open collections read-only
     * once, when the class loads.
     */
    static PDOMCollectionFactory collectionFactory;
    
    static {
        collectionFactory = new PDOMCollectionFactory();
        collectionFactory.setOpenReadOnly(true);
    }
  private PDOMExtensions() {}

  /**
   * Expanded name of the 'more' variable that the query methods push onto the XPath context.
   */
  private static ExpandedName
        moreVariable = ExpandedName.get("com.britelin.ptools.collection.PXSLTExtensions", "more");
    
  /**
   * Maps an operator attribute, in symbol or word form, to the code passed to
   * acceptNodesFromIndex; e.g. "<=" or "less-than-or-equals" gives 1.
   */
  private static int toOperatorCode(String s) {
        // Interned so the == checks below match the literals; a string built at run time would
        // otherwise never compare equal.
        s = s.intern();
        if (s == "=" || s == "equals")
            return 2;
        else if (s == "<" || s == "less-than")
            return 0;
        else if (s == "<=" || s == "less-than-or-equals")
            return 1;
        else if (s == ">=" || s == "greater-than-or-equals")
            return 3;
        else if (s == ">" || s == "greater-than")
            return 4;
        else if (s == "between")
            return 5;
        // Any unrecognised operator gives -1, which makes selectFromIndex return without output.
        return -1;
    }
  
  /**
   * Any exception is discarded and null returned; callers treat null as "do nothing" and return
   * quietly.
   */
  static PDOMCollection openCollection(String dirPath) {
    try {
      return collectionFactory.open(new File(dirPath));
    }
    catch (Exception ex) {
      return null;
    }
  }
  /**
   * Pushes a new local variable binding on each call rather than updating an existing one.
   */
  private static void setMoreVariable(
    TransformerImpl transformer,
    boolean more) throws TransformerException {
    XPathContext xctxt = transformer.getXPathContext();
    xctxt.pushLocalVariable(moreVariable, XValue.get(more));
  }
  /**
   * The node-pages and btree-pages attributes each resize one static cache; a missing or
   * non-numeric value leaves that cache unchanged without any error.
   */
  public static void setCacheSizes(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    TransformerImpl transformer = context.getTransformer();
    String numPagesStr = elem.getAttribute("node-pages", transformer);
    try {
      if (numPagesStr != null)
        SharedNodePageCache.setSize(Integer.parseInt(numPagesStr));
    }
    catch (NumberFormatException ex) {
    }
    numPagesStr = elem.getAttribute("btree-pages", transformer);
    try {
      if (numPagesStr != null)
        BTreeCache.setSize(Integer.parseInt(numPagesStr));
    }
    catch (NumberFormatException ex) {
    }
  }

  
  /**
   * Runs the child templates once per node the index returns for a key or key range, at most
   * max-results times. If select-distinct is set, each hit is replaced by the distinct nodes that
   * expression finds from it.
   */
  public static void selectFromIndex(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException 
    {
    TransformerImpl transformer = context.getTransformer();
    // Pushed first, so 'more' is bound to false on every exit path, including the early returns
    // below.
    setMoreVariable(transformer, false);
    String collectionDir =
      elem.getAttribute("collection-dir", transformer);
    String index =
      elem.getAttribute("index", transformer);
    String operatorKey =
      elem.getAttribute("operator", transformer);
    if (operatorKey == null)
      throw new TransformerException(
        "Attribute 'operator' is mandatory",
        elem);
    int operator = toOperatorCode(operatorKey);
    if (operator < 0)
      return;
    final Object distinctSelect;
    {
      // The compiled select-distinct expression is cached on the element, so it is parsed only on
      // the first execution. "" is cached when the attribute is absent, empty or fails to compile,
      // and the identity test further down checks for that exact literal.
      Object cachedSelect = elem.getProperty("select-distinct"); 
      if (cachedSelect == null) {
        String selectDistinct =
          elem.getAttribute("select-distinct");
        cachedSelect = "";
        if (selectDistinct == null || "".equals(selectDistinct))
          cachedSelect = "";
        else {
          try {
            // Prefixes in the expression resolve through the namespace bindings in scope on the
            // extension element.
            PrefixResolver pr = new PrefixResolver() {
                public String getNamespaceForPrefix(String prefix) {
                    return elem.getNamespaceForPrefix(prefix);
                }
            };
            cachedSelect = new XPathFactory().createExpression(selectDistinct, pr);
          }
          catch (Exception ex) {
            ex.printStackTrace();
          }
        }
        elem.setProperty("select-distinct", cachedSelect);
      }
      distinctSelect = cachedSelect;
    }
    
    
    String endKeyStr = null;
    String keyStr =
      elem.getAttribute("key", transformer);
    // Without 'key', the range bounds min-key and max-key are used; with 'key', endKeyStr stays
    // null.
    if (keyStr == null) {
      keyStr =
        elem.getAttribute("min-key", transformer);
      endKeyStr =
        elem.getAttribute("max-key", transformer);
    }
    // The default means no limit, and an unparsable value keeps the default. With
    // max-results="10", ten hits run templates and an eleventh sets more.
    long maxResults = Long.MAX_VALUE;
    String maxResultsStr =
        elem.getAttribute("max-results", transformer);
    if (maxResultsStr != null && !"".equals(maxResultsStr)) {
        try {
            maxResults = Long.parseLong(maxResultsStr);
        }
        catch (Exception x) {}
    }
    // Final copy so the anonymous visitor can capture it.
    final long _maxResults = maxResults;
    
    
    
    
    PDOMCollection collection = openCollection(collectionDir);
    if (collection == null)
      return;
    try {
      // One-element array so the visitor callbacks can set the flag; it is read once the traversal
      // has finished.
      final boolean[] more = new boolean[1];
      Index.NodeVisitor visitor;
      // An identity test against the cached literal; no compiled expression means every hit is
      // emitted, with no distinct filtering.
      if (distinctSelect == "") {
        visitor = new Index.NodeVisitor() {
            // Counts every hit, including those past the limit, and traversal is not stopped
            // early.
            long count;
            public void visit(
              PDOMCollectionSource source,
              long nodeId) {
              // The value before the increment is compared, so with a limit of 2 the first two
              // hits run templates and the third sets more.
              if (count++ < _maxResults) {
                try {
                    transformer.executeChildTemplates(
                      elem,
                      context.getMode(),
                      true,
                      (XNode)source.getNode(nodeId));
                } catch (javax.xml.transform.TransformerException e) {
                    // Wrapped so it can leave visit, which declares no checked exceptions; the
                    // catch after the traversal unwraps it.
                    throw new RuntimeException(e);
                }
              }
              else
                more[0] = true;
            }
          };
        
      }
      else {
        final XPathExpression xpe = (XPathExpression)distinctSelect;
        // Distinct filtering and the limit are then handled by FilteringNodeVisitor and
        // DistinctNodeVisitor, which write to this same more array.
        visitor = new FilteringNodeVisitor(_maxResults, more, xpe, transformer, elem, context);
      }
      // The visitor is called for each match during this call, so the child templates run before
      // it returns.
      collection.acceptNodesFromIndex(
        index,
        operator,
        keyStr,
        endKeyStr,
        visitor);
      // Only when at least one hit was cut off by the limit.
      if (more[0])
        setMoreVariable(transformer, true);
    }
    catch (Exception e) {
      // A child's error was wrapped to pass through the index traversal.
      if (e.getCause() instanceof TransformerException) throw (TransformerException) e.getCause();
      // Other failures are printed and swallowed, and the instruction then ends normally.
      e.printStackTrace();
    }
    finally {
      // Released on every path once the collection is open, including after an unwrapped child
      // error.
      collection.release();
    }
  }
  /**
   * Runs the child templates once per index key from min-key to max-key, using a text node that
   * holds the key's string form as the context node. A missing bound attribute is passed on as
   * null.
   */
  public static void visitIndexKeys(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException 
    {
    final XPathContext xctxt =
      context.getTransformer().getXPathContext();
    TransformerImpl transformer = context.getTransformer();
    // Only false is ever pushed here, since no result limit applies to key visits.
    setMoreVariable(transformer, false);
    String collectionDir =
      elem.getAttribute("collection-dir", transformer);
    String index =
      elem.getAttribute("index", transformer);
    String keyStr =
      elem.getAttribute("min-key", transformer);
    String endKeyStr =
      elem.getAttribute("max-key", transformer);
    PDOMCollection collection = openCollection(collectionDir);
    if (collection == null)
      return;
    try {
      collection.acceptKeysFromIndex(
        index,
        keyStr,
        endKeyStr,
        new Index.KeyVisitor() {
          public void visit(Object key) {
            try {
              transformer.executeChildTemplates(
                elem,
                context.getMode(),
                true,
                xctxt
                  .createTextNode(key.toString()));
            }
            catch (TransformerException e) {
              // Wrapped so it can leave visit, which declares no checked exceptions; the catch
              // below unwraps it.
              throw new RuntimeException(e);
            }
          }
        });
    }
    catch (Exception e) {
      if (e.getCause() instanceof TransformerException) throw (TransformerException) e.getCause();
      e.printStackTrace();
    }
    finally {
      collection.release();
    }
  }
  
  /**
   * Throws on a missing attribute, so the management methods fail with a clear message instead of
   * returning quietly.
   */
  static String getCollectionDir(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    TransformerImpl transformer = context.getTransformer();
    String collectionDir =
      elem.getAttribute("collection-dir", transformer);
    if (collectionDir == null)
      throw new TransformerException(
        "Attribute 'collection-dir' is mandatory",
        elem);
    return collectionDir;
  }
  static String getName(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    TransformerImpl transformer = context.getTransformer();
    String name = elem.getAttribute("name", transformer);
    if (name == null)
      throw new TransformerException(
        "Attribute 'name' is mandatory",
        elem);
    return name;
  }
  /**
   * Uses a fresh factory rather than the shared read-only one; storage errors become
   * TransformerException.
   */
  public static void createCollection(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    String collectionDir = getCollectionDir(context, elem);
    try {
      PDOMCollectionFactory collectionFactory =
        new PDOMCollectionFactory();
      collectionFactory.create(new File(collectionDir));
    }
    catch (DataServerException ex) {
      throw new TransformerException(
        "create-collection error",
        elem,
        ex);
    }
  }
  /**
   * Parses the file named by 'source' and stores it under 'name'. Validation runs only when
   * validate is "yes", namespace awareness and the structure index stay on unless set to "no", and
   * compression applies only when "yes". A missing or unknown ws-policy leaves the parser
   * factory's policy unchanged.
   */
  public static void insertDocument(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    try {
      String collectionDir = getCollectionDir(context, elem);
      String name = getName(context, elem);
      TransformerImpl transformer = context.getTransformer();
      String sourcePath =
        elem.getAttribute("source", transformer);
      if (sourcePath == null)
        throw new TransformerException(
          "Attribute 'source' is mandatory",
          elem);
      String validateStr =
        elem.getAttribute("validate", transformer);
      String namespaceAwareStr =
        elem.getAttribute("namespace-aware", transformer);
      String structureIndexStr =
          elem.getAttribute("structure-index", transformer);
      String compressedStr =
        elem.getAttribute("compressed", transformer);
      String whitespacePolicy = elem.getAttribute("ws-policy", transformer);
      PDOMCollectionFactory collectionFactory =
        new PDOMCollectionFactory();
      // Opened read-write, since a document is added.
      collectionFactory.setOpenReadOnly(false);
      try {
        PDOMCollection collection = collectionFactory.open(new File(collectionDir));
        PDOMParserFactory parserFactory = collection.getPDOMParserFactory();
        // Holds the factory's lock while the options are set and the document is added, so other
        // code locking the same factory cannot change the options between the two steps.
        synchronized (parserFactory) {
            if ("preserve-all-ws".equals(whitespacePolicy))
                parserFactory.setWhitespacePolicy("preserve-all-ws");
            else if ("skip-all-ws".equals(whitespacePolicy))
                parserFactory.setWhitespacePolicy("skip-all-ws");
            else if ("skip-ignoreable-ws".equals(whitespacePolicy))
                parserFactory.setWhitespacePolicy("skip-ignoreable-ws");
            
            parserFactory.getSAXParserFactory().setValidating("yes".equals(validateStr));
            parserFactory.getSAXParserFactory().setNamespaceAware(
                    !"no".equals(namespaceAwareStr));
            collection.getPDOMFactory().setMaintainStructureIndex(!"no".equals(structureIndexStr));
            collection.getFileDataServerFactory().setCompressSegments("yes".equals(compressedStr));
            try {
              collection.addDocument(name, new InputSource(sourcePath));
            }
            finally {
              // Released inside the lock once the add has finished, whether or not it failed.
              collection.release();
            }
        }
      }
      catch (DataServerException ex) {
        throw new TransformerException(
          "insert-document error: ",
          elem,
          ex);
      }
    }
    catch (RuntimeException ex) {
      // Unlike deleteDocument and the index methods, runtime failures here are rethrown as
      // TransformerException instead of printed.
      throw new TransformerException(
        "insert-document error: ",
        elem,
        ex);
    }
  }
  /**
   * Removes the document named 'name'. Storage errors are rethrown as TransformerException, while
   * runtime errors are printed and the instruction ends normally.
   */
  public static void deleteDocument(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    String collectionDir = getCollectionDir(context, elem);
    String name = getName(context, elem);
    try {
      PDOMCollectionFactory collectionFactory =
        new PDOMCollectionFactory();
      PDOMCollection collection =
        collectionFactory.open(new File(collectionDir));
      try {
        collection.removeDocument(name);
      }
      finally {
        collection.release();
      }
    }
    catch (DataServerException ex) {
      throw new TransformerException(
        "delete-document error: ",
        elem,
        ex);
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }


    static String[] resolveQualifiedName(String name, ElemExtensionCall elem)
            throws TransformerException {
        int colon = name.indexOf(':');
        // A name with no colon comes back unchanged, any '@' included, with an empty namespace; ""
        // gives {"", ""}.
        if (colon < 0)
            return new String[] {name, ""};

        String atStr = name.charAt(0) == '@' ? "@" : "";
        // An identity test, which works because atStr is always one of two string literals.
        if (atStr != "") {
            name = name.substring(1);
            colon--;
        }

        String prefix = name.substring(0, colon);
        String localName = name.substring(colon + 1);
        String namespace;
        if ("*".equals(prefix))
            namespace = "*";
        else
            namespace = elem
                    .getNamespaceForPrefix(prefix);
        // An unbound prefix fails the instruction.
        if (namespace == null)
            throw new TransformerException(
                    "Missing namespace for prefix: " + prefix,
                    elem);
        return new String[] {atStr + localName, namespace};
    }
  
  /**
   * Creates an index over the collection.<br>
   * <table>
   * <tr><td>Attribute</td><td>Description</td></tr>
   * <tr><td>type</td><td>The index type; "word" creates a full-text index</td></tr>
   * <tr><td>multi-valued</td><td>"no" creates a single-valued index</td></tr>
   * <tr><td>collection-dir</td><td>The collection to index</td></tr>
   * <tr><td>name</td><td>Name of the index</td></tr>
   * <tr><td>domain</td><td>The domain is resolved to an expanded name using the context's namespace bindings</td></tr>
   * <tr><td>key</td><td>The value is resolved to an expanded name using the context's namespace bindings</td></tr>
   * </table>
   * @param context The XSLT processor context
   * @param elem The element calling this extension
   * @throws TransformerException
   */
  public static void createIndex(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    // Mandatory-attribute failures are TransformerException, which the catch clauses below do not
    // handle, so they reach the caller.
    try {
      String collectionDir = getCollectionDir(context, elem);
      String name = getName(context, elem);
      TransformerImpl transformer = context.getTransformer();
      String typeStr =
        elem.getAttribute("type", transformer);
      if (typeStr == null)
        throw new TransformerException(
          "Attribute 'type' is mandatory",
          elem);
      // Interned so the == tests against "word" below match.
      typeStr = typeStr.intern();
      String multiValuedStr = 
        elem.getAttribute("multi-valued", transformer);
      String domainStr =
        elem.getAttribute("domain", transformer);
      // Full-text indexes need neither domain nor key; every other type needs both.
      if (typeStr != "word" && domainStr == null)
        throw new TransformerException(
          "Attribute 'domain' is mandatory",
          elem);
      String keyStr =
        elem.getAttribute("key", transformer);
      if (typeStr != "word" && keyStr == null)
        throw new TransformerException(
          "Attribute 'key' is mandatory",
          elem);
      // Defaults so resolveQualifiedName never receives null.
      if (domainStr == null)
          domainStr = "";
      if (keyStr == null)
          keyStr = "";

String[] domainParts = resolveQualifiedName(domainStr, elem);
domainStr = domainParts[0];
String domainNamespace = domainParts[1];

String[] keyParts = resolveQualifiedName(keyStr, elem);
keyStr = keyParts[0];
String keyNamespace = keyParts[1];

PDOMCollectionFactory collectionFactory =
        new PDOMCollectionFactory();
PDOMCollection collection;
collection = collectionFactory.open(new File(collectionDir));
try {
// A full-text index passes empty strings in place of domain and key.
if (typeStr == "word") {
    collection.addFulltextIndex(
            name,
            (short) 0x100,
            (short) 0x200,
        "",
        "",
        "",
        "",
        "");
}
else {
    // Multi-valued unless multi-valued is "no"; the type string is passed on unchanged.
    if (!("no".equals(multiValuedStr))) {
        collection.addMVDataIndex(
                name,
                typeStr,
                (short) 0x100,
                (short) 0x200,
            domainStr,
            domainNamespace,
            keyStr,
            keyNamespace);
    }
    else {
        collection.addSVDataIndex(
                name,
                typeStr,
                (short) 0x100,
            domainStr,
            domainNamespace,
            keyStr,
            keyNamespace);
    }
}
}
finally {
    collection.release();
}
    }
    catch (DataServerException ex) {
      throw new TransformerException(
        "create-index error: ",
        elem,
        ex);
    }
    catch (RuntimeException ex) {
      // Runtime errors are printed and the instruction ends normally.
      ex.printStackTrace();
    }
  }
  /**
   * Creates an index over the collection, which retrieves its key values from
   * a DOM constructed from this instruction's element content (XSLT instructions).
   */
  public static void createDomIndex(
    XSLProcessorContext context,
    ElemExtensionCall elem)
    throws TransformerException {
    try {
      String collectionDir = getCollectionDir(context, elem);
      TransformerImpl transformer = context.getTransformer();
      // The child templates run against the current context node, and their output is built into a
      // fresh Document instead of the transformation's result.
      XNode contextNode = context.getContextNode();
      // The DOM Document implementation comes from the plugin registry.
      Document doc = (Document) PluginRegistry
                               .getDefaultComponent(Document.class).getInstance();
      DOMResult domResult = new DOMResult(doc);
      transformer.executeChildTemplates(
        elem,
        contextNode,
        context.getMode(),
        transformer.createResultContentHandler(domResult, null));
      PDOMCollection collection =
        new PDOMCollectionFactory().open(new File(collectionDir));
      try {
        // The collection reads the index definition from the DOM just built.
        collection.addIndex(new DOMSource(doc));
      }
      finally {
        collection.release();
      }
    }
    catch (DataServerException ex) {
      throw new TransformerException(
          "create-index error: ",
          elem,
          ex);
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }
  
  /**
   * Removes the index named 'name', with the same error handling as deleteDocument.
   */
  public static void deleteIndex(
    XSLProcessorContext context,
    ElemExtensionCall elem)
        throws TransformerException {
    String collectionDir = getCollectionDir(context, elem);
    String name = getName(context, elem);
    try {
      PDOMCollectionFactory collectionFactory =
        new PDOMCollectionFactory();
      PDOMCollection collection =
        collectionFactory.open(new File(collectionDir));
      try {
        collection.removeIndex(name);
      }
      finally {
        collection.release();
      }
    }
    catch (DataServerException ex) {
      throw new TransformerException(
        "delete-index error: ",
        elem,
        ex);
    }
    catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }
}
