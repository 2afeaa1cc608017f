// Stand-in for the maker's serializer factory, on the JDK's identity Transformer.
package com.britelin.jaxp;

import java.io.OutputStream;
import java.util.Locale;

public class SerializerFactory {
  private final String method;
  private String encoding;

  private SerializerFactory(String method) {
    this.method = method;
  }

  // Methods the JDK Transformer knows: XML, HTML, TEXT (any case).
  public static SerializerFactory newInstance(String method) throws SerializerException {
    String m = method == null ? "" : method.toLowerCase(Locale.ROOT);
    if (!m.equals("xml") && !m.equals("html") && !m.equals("text")) {
      throw new SerializerException(new IllegalArgumentException("unsupported output method: " + method));
    }
    return new SerializerFactory(m);
  }

  public void setMimeEncoding(String encoding) {
    this.encoding = encoding;
  }

  public Serializer newSerializer(OutputStream out) {
    return new Serializer(out, method, encoding);
  }
}
