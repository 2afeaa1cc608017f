// Stand-in for the XSLT processor: runs the root template's few instructions and dispatches extension elements.
package com.britelin.refactored.org.apache.xalan.transformer;

import com.britelin.refactored.org.apache.xalan.extensions.XSLProcessorContext;
import com.britelin.refactored.org.apache.xalan.templates.ElemExtensionCall;
import com.britelin.refactored.org.apache.xalan.templates.ElemTemplateElement;
import com.britelin.refactored.org.apache.xpath.XPathContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XDocument;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XValue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;

public class TransformerImpl {
  private static final String XSL = "http://www.w3.org/1999/XSL/Transform";
  private static final String EXTENSION = "xalan://";
  private static final Pattern HYPHEN = Pattern.compile("-(.)");

  private final Element stylesheet;
  private final List<String> extensionPrefixes;
  private final XPathContext xpathContext = new XPathContext();
  private final XPathFactory xpathFactory = new XPathFactory();
  private final Map<Attr, XPathExpression> expressions = new HashMap<>();
  private final Map<Element, ElemExtensionCall> extensionCalls = new HashMap<>();
  private final Map<Class<?>, Object> handlers = new HashMap<>();

  /** The current output, and the element whose start waits there for its attributes. */
  private ContentHandler out;
  private String[] pendingName;
  private AttributesImpl pendingAttributes;
  private final List<String[]> pendingPrefixes = new ArrayList<>();

  public TransformerImpl(Source stylesheet) throws TransformerException {
    DOMResult dom = new DOMResult();
    TransformerFactory.newInstance().newTransformer().transform(stylesheet, dom);
    this.stylesheet = ((Document) dom.getNode()).getDocumentElement();
    extensionPrefixes = Arrays.asList(this.stylesheet.getAttribute("extension-element-prefixes").trim().split("\\s+"));
  }

  /** Parses input into the XNode DOM and runs the children of the template matching "/" over it. */
  public void transform(Source input, Result output) throws TransformerException {
    XDocument document = new XDocument();
    TransformerFactory.newInstance().newTransformer().transform(input, new DOMResult(document));
    // Unlike Xalan, which picks template rules by their match patterns and falls back to built-in
    // rules, this stub runs only a template whose match attribute is exactly "/", and it throws
    // when there is none.
    for (Node n = stylesheet.getFirstChild(); n != null; n = n.getNextSibling())
      if (XSL.equals(n.getNamespaceURI()) && "template".equals(n.getLocalName())
          && "/".equals(((Element) n).getAttribute("match"))) {
        executeChildTemplates(new ElemTemplateElement((Element) n), document, null,
            createResultContentHandler(output, null));
        return;
      }
    throw new TransformerException("No template matches /");
  }

  public XPathContext getXPathContext() {
    return xpathContext;
  }

  /** Runs the children of elem with context as the context node into handler. */
  public void executeChildTemplates(ElemTemplateElement elem, Node context, QName mode, ContentHandler handler)
      throws TransformerException {
    // The mode argument is ignored here, so content always runs in the default mode, whereas Xalan
    // pushes a non-null mode before running the children.
    ContentHandler outer = out;
    try {
      flush();
      out = handler;
      handler.startDocument();
      children(elem.getElement(), (XNode) context);
      flush();
      handler.endDocument();
    } catch (SAXException e) {
      throw new TransformerException(e);
    } finally {
      out = outer;
    }
  }

  /** Runs the children of elem with context as the context node into the current output. */
  public void executeChildTemplates(ElemTemplateElement elem, QName mode, boolean b, XNode context)
      throws TransformerException {
    try {
      children(elem.getElement(), context);
    } catch (SAXException e) {
      throw new TransformerException(e);
    }
  }

  /** A handler that writes to result; into a DOMResult's node it builds through that node's own document. */
  public ContentHandler createResultContentHandler(Result result, Properties format) throws TransformerException {
    if (result instanceof DOMResult) {
      Node node = ((DOMResult) result).getNode();
      XDocument document = (XDocument) (node instanceof Document ? node : node.getOwnerDocument());
      return document.builder(node, ((DOMResult) result).getNextSibling());
    }
    TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
    // Xalan's XML output writes an XML declaration unless omit-xml-declaration is set; this stub
    // omits it by default, unless format sets that property otherwise.
    handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    if (format != null) handler.getTransformer().setOutputProperties(format);
    handler.setResult(result);
    return handler;
  }

  private void children(Element parent, XNode context) throws TransformerException, SAXException {
    XNode outer = xpathContext.contextNode;
    xpathContext.contextNode = context;
    try {
      for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        instruction(n);
    } finally {
      xpathContext.contextNode = outer;
    }
  }

  private void instruction(Node n) throws TransformerException, SAXException {
    if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
      if (!n.getNodeValue().trim().isEmpty()) text(n.getNodeValue());
    } else if (n.getNodeType() == Node.ELEMENT_NODE) {
      Element e = (Element) n;
      String namespace = e.getNamespaceURI();
      if (XSL.equals(namespace))
        xsl(e);
      else if (namespace != null && namespace.startsWith(EXTENSION)
          && extensionPrefixes.contains(e.getPrefix() == null ? "#default" : e.getPrefix()))
        extension(e);
      else {
        start(e);
        for (Node child = e.getFirstChild(); child != null; child = child.getNextSibling())
          instruction(child);
        end(e);
      }
    }
  }

  private void xsl(Element e) throws TransformerException, SAXException {
    switch (e.getLocalName()) {
      case "text":
        text(e.getTextContent());
        break;
      case "value-of":
        text(eval(e, "select", xpathContext.contextNode).asString());
        break;
      case "copy-of": {
        XValue value = eval(e, "select", xpathContext.contextNode);
        NodeSet nodes = value.isNodeSet() ? value.asNodeSet() : null;
        if (nodes == null) text(value.asString());
        else for (int i = 0; i < nodes.getLength(); i++) copy(nodes.item(i));
        break;
      }
      case "for-each": {
        NodeSet nodes = eval(e, "select", xpathContext.contextNode).asNodeSet();
        int position = xpathContext.contextPosition, size = xpathContext.contextSize;
        try {
          xpathContext.contextSize = nodes.getLength();
          for (int i = 0; i < nodes.getLength(); i++) {
            xpathContext.contextPosition = i + 1;
            children(e, nodes.xitem(i));
          }
        } finally {
          xpathContext.contextPosition = position;
          xpathContext.contextSize = size;
        }
        break;
      }
      case "for-each-group": {
        NodeSet nodes = eval(e, "select", xpathContext.contextNode).asNodeSet();
        Map<String, XMutableNodeSet> groups = new LinkedHashMap<>();
        for (int i = 0; i < nodes.getLength(); i++)
          groups.computeIfAbsent(eval(e, "group-by", nodes.xitem(i)).asString(), key -> new XMutableNodeSet())
              .append(nodes.xitem(i));
        NodeSet outerGroup = XPath.getCurrentGroupByGroup();
        XValue outerKey = XPath.getCurrentGroupByGroupKey();
        try {
          for (Map.Entry<String, XMutableNodeSet> group : groups.entrySet()) {
            XPath.setCurrentGroup(group.getValue(), XValue.get(group.getKey()));
            children(e, group.getValue().xitem(0));
          }
        } finally {
          XPath.setCurrentGroup(outerGroup, outerKey);
        }
        break;
      }
      // Only text, value-of, copy-of, for-each and for-each-group run in this stub; other XSLT
      // instructions that Xalan runs, such as if, choose, apply-templates or variable, throw here
      // instead.
      default:
        throw new TransformerException("Unknown instruction " + e.getNodeName(), new ElemTemplateElement(e));
    }
  }

  private XValue eval(Element e, String attribute, XNode context) throws TransformerException {
    Attr source = e.getAttributeNode(attribute);
    if (source == null)
      throw new TransformerException(e.getNodeName() + " needs " + attribute, new ElemTemplateElement(e));
    XNode outer = xpathContext.contextNode;
    try {
      XPathExpression expression = expressions.get(source);
      if (expression == null)
        expressions.put(source, expression = xpathFactory.createExpression(source.getValue(), e::lookupNamespaceURI));
      xpathContext.contextNode = context;
      return expression.eval(xpathContext);
    } catch (XPathRuntimeException x) {
      throw new TransformerException(x.getMessage(), new ElemTemplateElement(e), x);
    } finally {
      xpathContext.contextNode = outer;
    }
  }

  /** Local name set-attribute calls setAttribute(XSLProcessorContext, ElemExtensionCall) of the namespace's class. */
  private void extension(Element e) throws TransformerException, SAXException {
    ElemExtensionCall call = extensionCalls.computeIfAbsent(e, ElemExtensionCall::new);
    String name = HYPHEN.matcher(e.getLocalName()).replaceAll(m -> m.group(1).toUpperCase());
    try {
      Class<?> type = Class.forName(e.getNamespaceURI().substring(EXTENSION.length()));
      Method method = type.getMethod(name, XSLProcessorContext.class, ElemExtensionCall.class);
      Object handler = null;
      if (!Modifier.isStatic(method.getModifiers()) && (handler = handlers.get(type)) == null)
        handlers.put(type, handler = type.getConstructor().newInstance());
      flush();
      method.invoke(handler, new XSLProcessorContext(this, xpathContext.contextNode), call);
    } catch (ClassNotFoundException | NoSuchMethodException x) {
      throw new TransformerException("Unknown extension element " + e.getNodeName(), call);
    } catch (InvocationTargetException x) {
      if (x.getCause() instanceof TransformerException) throw (TransformerException) x.getCause();
      throw new TransformerException(x.getCause().toString(), call, x.getCause());
    } catch (ReflectiveOperationException x) {
      throw new TransformerException(x.toString(), call, x);
    }
  }

  private void copy(Node n) throws SAXException {
    switch (n.getNodeType()) {
      case Node.ELEMENT_NODE:
        start((Element) n);
        // fall through: the children
      case Node.DOCUMENT_NODE:
      case Node.DOCUMENT_FRAGMENT_NODE:
        for (Node child = n.getFirstChild(); child != null; child = child.getNextSibling())
          copy(child);
        if (n.getNodeType() == Node.ELEMENT_NODE) end((Element) n);
        break;
      case Node.ATTRIBUTE_NODE:
        attribute((Attr) n);
        break;
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        text(n.getNodeValue());
        break;
      case Node.COMMENT_NODE:
        flush();
        if (out instanceof LexicalHandler) ((LexicalHandler) out).comment(n.getNodeValue().toCharArray(), 0, n.getNodeValue().length());
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        flush();
        out.processingInstruction(n.getNodeName(), n.getNodeValue());
        break;
    }
  }

  /** Starts an element with its attributes as written; more attributes may follow until its content starts. */
  private void start(Element e) throws SAXException {
    flush();
    pendingName = name(e);
    pendingAttributes = new AttributesImpl();
    if (e.getNamespaceURI() != null) declare(e.getPrefix() == null ? "" : e.getPrefix(), e.getNamespaceURI());
    // Attribute values of a literal result element are copied exactly as written: no attribute
    // value templates are evaluated, as XSLT requires, so a {expr} reaches the output unchanged.
    NamedNodeMap attributes = e.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++)
      attribute((Attr) attributes.item(i));
  }

  /** An attribute outside an element start is dropped; a namespace declaration becomes a prefix mapping. */
  private void attribute(Attr a) {
    if (pendingName == null) return;
    if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(a.getNamespaceURI()))
      declare(a.getPrefix() == null ? "" : a.getLocalName(), a.getValue());
    else {
      if (a.getNamespaceURI() != null && a.getPrefix() != null) declare(a.getPrefix(), a.getNamespaceURI());
      String[] name = name(a);
      pendingAttributes.addAttribute(name[0], name[1], name[2], "CDATA", a.getValue());
    }
  }

  private void declare(String prefix, String namespace) {
    for (String[] declared : pendingPrefixes)
      if (declared[0].equals(prefix)) return;
    pendingPrefixes.add(new String[] {prefix, namespace});
  }

  private void flush() throws SAXException {
    if (pendingName == null) return;
    for (String[] prefix : pendingPrefixes) out.startPrefixMapping(prefix[0], prefix[1]);
    pendingPrefixes.clear();
    out.startElement(pendingName[0], pendingName[1], pendingName[2], pendingAttributes);
    pendingName = null;
  }

  private void end(Element e) throws SAXException {
    flush();
    String[] name = name(e);
    out.endElement(name[0], name[1], name[2]);
  }

  private void text(String s) throws SAXException {
    flush();
    out.characters(s.toCharArray(), 0, s.length());
  }

  private static String[] name(Node n) {
    return new String[] {n.getNamespaceURI() == null ? "" : n.getNamespaceURI(),
        n.getLocalName() == null ? n.getNodeName() : n.getLocalName(), n.getNodeName()};
  }
}
