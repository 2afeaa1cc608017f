// Stand-in for the persistent DOM parser factory: SAX parser settings plus a whitespace policy.
package com.britelin.pdom;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Holds a namespace-aware SAXParserFactory and a whitespace policy; newXMLReader wraps each new
 * SAX reader in a filter that buffers character events until the next markup event. Under
 * skip-all, whitespace-only runs are dropped, and ignorable whitespace is kept only under
 * preserve-all. A lexical handler set on the filter is registered as the filter itself, so
 * comments and CDATA bounds flush the held text first.
 */
public class PDOMParserFactory {
  static final String PRESERVE_ALL = "preserve-all-ws", SKIP_ALL = "skip-all-ws", SKIP_IGNORABLE = "skip-ignoreable-ws";

  private final SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
  private String whitespacePolicy = PRESERVE_ALL;

  public PDOMParserFactory() {
    saxParserFactory.setNamespaceAware(true);
  }

  public SAXParserFactory getSAXParserFactory() {
    return saxParserFactory;
  }

  public void setWhitespacePolicy(String policy) {
    if (!PRESERVE_ALL.equals(policy) && !SKIP_ALL.equals(policy) && !SKIP_IGNORABLE.equals(policy))
      throw new IllegalArgumentException("unknown whitespace policy: " + policy);
    whitespacePolicy = policy;
  }

  /** A reader with these settings; when validating, validity errors are thrown. */
  public XMLReader newXMLReader() throws SAXException {
    XMLReader parser;
    try {
      parser = saxParserFactory.newSAXParser().getXMLReader();
    } catch (ParserConfigurationException e) {
      throw new SAXException(e);
    }
    WhitespaceFilter filter = new WhitespaceFilter(parser, whitespacePolicy);
    if (saxParserFactory.isValidating()) filter.setErrorHandler(STRICT);
    return filter;
  }

  private static final ErrorHandler STRICT = new ErrorHandler() {
    public void warning(SAXParseException e) {
    }

    public void error(SAXParseException e) throws SAXException {
      throw e;
    }

    public void fatalError(SAXParseException e) throws SAXException {
      throw e;
    }
  };

  /** Applies the whitespace policy; text is passed on in whole runs, so a run is judged as a whole. */
  private static class WhitespaceFilter extends XMLFilterImpl implements LexicalHandler {
    private static final String LEXICAL_HANDLER = "http://xml.org/sax/properties/lexical-handler";
    private final String policy;
    private final StringBuilder text = new StringBuilder();
    private LexicalHandler lexicalHandler;

    WhitespaceFilter(XMLReader parent, String policy) {
      super(parent);
      this.policy = policy;
    }

    // Lexical events come through this filter too, so comments stay in order with the held text.
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
      if (!LEXICAL_HANDLER.equals(name)) {
        super.setProperty(name, value);
        return;
      }
      super.setProperty(name, this);
      lexicalHandler = (LexicalHandler) value;
    }

    private void flush() throws SAXException {
      int n = text.length();
      if (n > 0 && !(SKIP_ALL.equals(policy) && isWhitespace(text))) {
        char[] ch = new char[n];
        text.getChars(0, n, ch, 0);
        super.characters(ch, 0, n);
      }
      text.setLength(0);
    }

    private static boolean isWhitespace(CharSequence s) {
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        // Only space, tab, LF and CR count, so a run holding any other character survives
        // skip-all.
        if (c != ' ' && c != '\t' && c != '\n' && c != '\r') return false;
      }
      return true;
    }

    public void characters(char[] ch, int start, int length) {
      text.append(ch, start, length);
    }

    // Kept as text when preserving: a DOM builder would drop it.
    public void ignorableWhitespace(char[] ch, int start, int length) {
      if (PRESERVE_ALL.equals(policy)) text.append(ch, start, length);
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
      flush();
      super.startPrefixMapping(prefix, uri);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      flush();
      super.startElement(uri, localName, qName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
      flush();
      super.endElement(uri, localName, qName);
    }

    public void processingInstruction(String target, String data) throws SAXException {
      flush();
      super.processingInstruction(target, data);
    }

    public void endDocument() throws SAXException {
      flush();
      super.endDocument();
    }

    public void startDTD(String name, String publicId, String systemId) throws SAXException {
      if (lexicalHandler != null) lexicalHandler.startDTD(name, publicId, systemId);
    }

    public void endDTD() throws SAXException {
      if (lexicalHandler != null) lexicalHandler.endDTD();
    }

    public void startEntity(String name) throws SAXException {
      if (lexicalHandler != null) lexicalHandler.startEntity(name);
    }

    public void endEntity(String name) throws SAXException {
      if (lexicalHandler != null) lexicalHandler.endEntity(name);
    }

    public void startCDATA() throws SAXException {
      flush();
      if (lexicalHandler != null) lexicalHandler.startCDATA();
    }

    public void endCDATA() throws SAXException {
      flush();
      if (lexicalHandler != null) lexicalHandler.endCDATA();
    }

    public void comment(char[] ch, int start, int length) throws SAXException {
      flush();
      if (lexicalHandler != null) lexicalHandler.comment(ch, start, length);
    }
  }
}
