// Stand-in for the XPath engine's DOM: Xerces' DocumentImpl whose every node implements XNode.
package com.britelin.xpath;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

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
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XDocument extends DocumentImpl implements XNode {

  /** Parses in into this document, building it through its own create methods. */
  public XDocument read(XMLReader reader, InputSource in) throws IOException, SAXException {
    TransformerHandler builder;
    try {
      builder = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
    } catch (TransformerConfigurationException e) {
      throw new SAXException(e);
    }
    builder.setResult(new DOMResult(this));
    reader.setContentHandler(builder);
    try {
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", builder);
    } catch (SAXException e) {
      // comments are dropped where the reader reports none
    }
    reader.parse(in);
    return this;
  }

  public Element createElement(String name) {
    return new XElement(this, name);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName) {
    return new XElementNS(this, namespaceURI, qualifiedName);
  }

  public Element createElementNS(String namespaceURI, String qualifiedName, String localName) {
    return new XElementNS(this, namespaceURI, qualifiedName);
  }

  public Attr createAttribute(String name) {
    return new XAttr(this, name);
  }

  public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    return new XAttrNS(this, namespaceURI, qualifiedName);
  }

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
