// Stand-in for the maker's DOM serializer, on the JDK's identity Transformer.
package com.britelin.jaxp;

import java.io.IOException;
import java.io.OutputStream;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Node;

/**
 * Each writeNode makes a fresh Transformer, a null encoding keeps the Transformer's default, and
 * close closes the given stream.
 */
public class Serializer {
  private final OutputStream out;
  private final String method;
  private final String encoding;

  Serializer(OutputStream out, String method, String encoding) {
    this.out = out;
    this.method = method;
    this.encoding = encoding;
  }

  public void writeNode(Node node) throws SerializerException {
    try {
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.METHOD, method);
      if (encoding != null) {
        t.setOutputProperty(OutputKeys.ENCODING, encoding);
      }
      t.transform(new DOMSource(node), new StreamResult(out));
    } catch (TransformerException e) {
      throw new SerializerException(e);
    }
  }

  public void close() throws IOException {
    out.close();
  }
}
