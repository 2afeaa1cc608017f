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

  /** method: an output method of the JDK's Transformer, e.g. "XML". */
  public static SerializerFactory newInstance(String method) {
    return new SerializerFactory(method.toLowerCase(Locale.ROOT));
  }

  public void setMimeEncoding(String encoding) {
    this.encoding = encoding;
  }

  public Serializer newSerializer(OutputStream out) {
    return new Serializer(out, method, encoding);
  }
}
