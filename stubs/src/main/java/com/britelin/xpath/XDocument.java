// Stand-in for the XPath engine's DOM: Xerces' DocumentImpl whose every node implements XNode.
package com.britelin.xpath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.xerces.dom.AttrImpl;
import org.apache.xerces.dom.AttrNSImpl;
import org.apache.xerces.dom.CDATASectionImpl;
import org.apache.xerces.dom.CommentImpl;
import org.apache.xerces.dom.CoreDocumentImpl;
import org.apache.xerces.dom.DocumentFragmentImpl;
import org.apache.xerces.dom.DocumentImpl;
import org.apache.xerces.dom.ElementImpl;
import org.apache.xerces.dom.ElementNSImpl;
import org.apache.xerces.dom.ProcessingInstructionImpl;
import org.apache.xerces.dom.TextImpl;
import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;

public class XDocument extends DocumentImpl implements XNode {

  /** Parses in into this document, building it through its own create methods. */
  public XDocument read(XMLReader reader, InputSource in) throws IOException, SAXException {
    Builder builder = new Builder(this, null);
    reader.setContentHandler(builder);
    try {
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
    } catch (SAXException e) {
      // comments are dropped where the reader reports none
    }
    reader.parse(in);
    return this;
  }

  /** A handler that adds each node at once under parent, before next (null: at the end). */
  public ContentHandler builder(Node parent, Node next) {
    return new Builder(parent, next);
  }

  /** Appends what a reader reports under the current node; a prefixed name without a namespace is a plain name. */
  private class Builder extends DefaultHandler2 {
    private final Node parent, next;
    private Node current;
    private Text text;
    private final List<String[]> declarations = new ArrayList<>();
    private boolean inDTD;

    Builder(Node parent, Node next) {
      this.parent = current = parent;
      this.next = next;
    }

    /** Adds n under the current node; text reported next is added to n's data where n is text. */
    private Node add(Node n) {
      text = n instanceof Text ? (Text) n : null;
      return current.insertBefore(n, current == parent ? next : null);
    }

    public void startPrefixMapping(String prefix, String uri) {
      declarations.add(new String[] {prefix.isEmpty() ? "xmlns" : "xmlns:" + prefix, uri});
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      Element e = uri.isEmpty() && qName.indexOf(':') > 0 ? createElement(qName) : createElementNS(uri, qName);
      for (String[] declaration : declarations)
        e.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, declaration[0], declaration[1]);
      declarations.clear();
      for (int i = 0; i < attributes.getLength(); i++) {
        if (attributes.getURI(i).isEmpty() && attributes.getQName(i).indexOf(':') > 0)
          e.setAttribute(attributes.getQName(i), attributes.getValue(i));
        else
          e.setAttributeNS(attributes.getURI(i), attributes.getQName(i), attributes.getValue(i));
      }
      current = add(e);
    }

    public void endElement(String uri, String localName, String qName) {
      current = current.getParentNode();
      text = null;
    }

    public void characters(char[] ch, int start, int length) {
      if (text != null) text.appendData(new String(ch, start, length));
      else add(createTextNode(new String(ch, start, length)));
    }

    public void processingInstruction(String target, String data) {
      add(createProcessingInstruction(target, data));
    }

    public void startDTD(String name, String publicId, String systemId) {
      inDTD = true;
    }

    public void endDTD() {
      inDTD = false;
    }

    public void comment(char[] ch, int start, int length) {
      if (!inDTD) add(createComment(new String(ch, start, length)));
    }
  }

  public Element createElement(String name) {
    return new XElement(this, name);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) {
    return new XElementNS(this, namespaceURI, qualifiedName);
  }

  /**
   * The localName argument is ignored here and the local name is taken from qualifiedName, unlike
   * Xerces' CoreDocumentImpl, whose three-argument form builds the element with the local part it
   * is given.
   */
  public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
    return new XElementNS(this, namespaceURI, qualifiedName);
  }

  public Attr createAttribute(String name) {
    return new XAttr(this, name);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    return new XAttrNS(this, namespaceURI, qualifiedName);
  }

  /**
   * The localName argument is ignored here and the local name is taken from qualifiedName, unlike
   * Xerces' CoreDocumentImpl, whose three-argument form builds the attribute with the local part
   * it is given.
   */
  public Attr createAttributeNS(String namespaceURI, String qualifiedName, String localName) {
    return new XAttrNS(this, namespaceURI, qualifiedName);
  }

  public Text createTextNode(String data) {
    return new XText(this, data);
  }

  public Comment createComment(String data) {
    return new XComment(this, data);
  }

  public CDATASection createCDATASection(String data) {
    return new XCDATASection(this, data);
  }

  public ProcessingInstruction createProcessingInstruction(String target, String data) {
    return new XProcessingInstruction(this, target, data);
  }

  public DocumentFragment createDocumentFragment() {
    return new XDocumentFragment(this);
  }

  static class XElement extends ElementImpl implements XNode {
    XElement(CoreDocumentImpl doc, String name) { super(doc, name); }
  }

  static class XElementNS extends ElementNSImpl implements XNode {
    XElementNS(CoreDocumentImpl doc, String ns, String qname) { super(doc, ns, qname); }
  }

  static class XAttr extends AttrImpl implements XNode {
    XAttr(CoreDocumentImpl doc, String name) { super(doc, name); }
  }

  static class XAttrNS extends AttrNSImpl implements XNode {
    XAttrNS(CoreDocumentImpl doc, String ns, String qname) { super(doc, ns, qname); }
  }

  static class XText extends TextImpl implements XNode {
    XText(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XComment extends CommentImpl implements XNode {
    XComment(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XCDATASection extends CDATASectionImpl implements XNode {
    XCDATASection(CoreDocumentImpl doc, String data) { super(doc, data); }
  }

  static class XProcessingInstruction extends ProcessingInstructionImpl implements XNode {
    XProcessingInstruction(CoreDocumentImpl doc, String target, String data) { super(doc, target, data); }
  }

  static class XDocumentFragment extends DocumentFragmentImpl implements XNode {
    XDocumentFragment(CoreDocumentImpl doc) { super(doc); }
  }
}
