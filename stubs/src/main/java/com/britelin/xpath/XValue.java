// Stand-in for the XPath engine's value: types 1 boolean, 2 number, 3 string, 4 object, 5 node-set.
package com.britelin.xpath;

import java.util.Date;
import java.util.List;

import org.jaxen.dom.DocumentNavigator;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.w3c.dom.Node;

public class XValue {
  private static final DocumentNavigator NAVIGATOR = (DocumentNavigator) DocumentNavigator.getInstance();

  private final int type;
  /** Boolean, Double, String, any object, or a List of nodes: the form Jaxen works with. */
  private final Object value;

  private XValue(int type, Object value) {
    this.type = type;
    this.value = value;
  }

  public static XValue get(boolean b) {
    return new XValue(1, b);
  }

  public static XValue get(double d) {
    return new XValue(2, d);
  }

  public static XValue get(String s) {
    return new XValue(3, s);
  }

  public static XValue getObject(Object o) {
    return new XValue(4, o);
  }

  /** The value of a result that Jaxen computed; null is Jaxen's empty string. */
  static XValue of(Object o) {
    if (o == null) return get("");
    if (o instanceof Boolean) return get((Boolean) o);
    if (o instanceof Double) return get((Double) o);
    if (o instanceof String) return get((String) o);
    if (o instanceof XMutableNodeSet) o = ((XMutableNodeSet) o).nodes;
    return new XValue(o instanceof List ? 5 : 4, o);
  }

  /** The value as Jaxen works with it. */
  Object toJaxen() {
    return value;
  }

  public static String asString(XNode node) {
    return node.xstring();
  }

  public static double asNumber(XNode node) {
    return NumberFunction.evaluate(node.xstring(), NAVIGATOR);
  }

  public int getValueType() {
    return type;
  }

  public boolean isNodeSet() {
    return type == 5;
  }

  public boolean asBoolean() {
    return type == 4 ? value != null : BooleanFunction.evaluate(value, NAVIGATOR);
  }

  /** An object that is a number or a date gives that number (a date its milliseconds). */
  public double asNumber() {
    if (type != 4) return NumberFunction.evaluate(value, NAVIGATOR);
    if (value instanceof Number) return ((Number) value).doubleValue();
    return value instanceof Date ? ((Date) value).getTime() : Double.NaN;
  }

  public String asString() {
    if (type != 4) return StringFunction.evaluate(value, NAVIGATOR);
    if (value instanceof XNode) return ((XNode) value).xstring();
    return value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
  }

  public Object asObject() {
    return type == 5 ? asNodeSet() : value;
  }

  @SuppressWarnings("unchecked")
  public NodeSet asNodeSet() {
    if (type != 5) throw new XPathRuntimeException("Not a node-set: " + asString());
    return new XMutableNodeSet((List<Node>) value);
  }
}
