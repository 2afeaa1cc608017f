/*
 * Adds string, regex and node-order functions to the root XPath function library, registering them
 * whenever an XPathFunctions object is constructed. Each nested class extends XFunction: copy
 * checks the argument count when a call is set up, and call evaluates the argument operators
 * against the context node. Most functions return one XValue, while tokenize and unordered push
 * nodes into the caller's frame and visitor. Compare caches its last collator, and the three regex
 * functions cache their last compiled pattern; node-before and node-after share compareNodeOrder.
 */
package com.britelin.ptools.functions;

import com.britelin.ptools.Util;
import com.britelin.util.RE;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.MethodCallVisitor;
import com.britelin.xpath.Operator;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.text.Collator;
import java.util.Locale;
import java.util.StringTokenizer;

public class XPathFunctions {
  private static String FN_NAMESPACE        = "http://www.w3.org/2003/05/xpath-functions";
  private static String OPERATORS_NAMESPACE = "http://www.w3.org/2003/05/xpath-operators";

  /**
   * Returns 1 when the first operand yields no node, so the second is never evaluated, and -1 when
   * the second yields none. Otherwise the two first nodes are compared in document order.
   */
  static int compareNodeOrder(XNode context, Operator[] args) {
    XVisitor.FirstNodeVisitor first = new XVisitor.FirstNodeVisitor();
    if (!args[0].evalXVisitor(context, first, true)) {
      return 1;
    }
    XVisitor.FirstNodeVisitor second = new XVisitor.FirstNodeVisitor();
    if (!args[1].evalXVisitor(context, second, true))
      return -1;
    return first.node.compareDocOrder(second.node);
  }
  /**
   * Each construction registers every function again in the shared root library. Only the fn
   * namespace gets a prefix here; the three operator functions are added under the operators
   * namespace without one.
   */
  public XPathFunctions() {
    XFunctionLibrary xFunctionLibrary = XFunctionLibrary.getRoot();
    xFunctionLibrary.addFunctionExtensionNamespace("fn", FN_NAMESPACE);
    xFunctionLibrary.addFunction(FN_NAMESPACE, "compare", new StringCompare());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "upper-case", new UpperCase());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "lower-case", new LowerCase());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "string-join", new StringJoin());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "matches", new Matches());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "replace", new StringReplace());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "tokenize", new Tokenize());
    xFunctionLibrary.addFunction(FN_NAMESPACE, "unordered", new Unordered());
    xFunctionLibrary.addFunction(OPERATORS_NAMESPACE, "node-equal", new NodeEqual());
    xFunctionLibrary.addFunction(OPERATORS_NAMESPACE, "node-before", new NodeBefore());
    xFunctionLibrary.addFunction(OPERATORS_NAMESPACE, "node-after", new NodeAfter());
  }
  /**
   * Returns -1, 0 or 1. With a third argument it compares using a Collator built from that
   * language string, and it keeps the last collator and its key so repeated calls with the same
   * string skip building a new one.
   */
  static class StringCompare extends XFunction {
    Collator collator;
    String collatorKey;
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 3, args);
      return super.copy(query, args);
    }
    protected XValue call(XNode context, Operator[] args) {
      String str0 = args[0].getStringValue(context);
      String str1 = args[1].getStringValue(context);
      double i = 0;
      // Two arguments compare by String.compareTo, so ordering follows UTF-16 code units, not
      // locale rules.
      if (args.length == 2) {
        i = str0.compareTo(str1);
        // The raw difference is clamped to its sign, e.g. "a" against "c" gives -2 and becomes -1.
        i = (i < 0) ? -1 : ((i > 0) ? 1 : 0);
      } else { // check for language parameter
        String language = args[2].getStringValue(context);
        // The cache is keyed on the raw argument text, so "en_US" and "en-US" build separate
        // collators even though they parse alike.
        if (language.equals(collatorKey)) {
          i = collator.compare(str0, str1);
          i = (i < 0) ? -1 : ((i > 0) ? 1 : 0);
        } else {
          String lang = "", country = "";
          int strength = Collator.IDENTICAL;
          // Hyphen and underscore both split, e.g. "en-US-2" yields lang "en", country "US" and
          // strength "2".
          StringTokenizer st = new StringTokenizer(language, "-_");
          switch (st.countTokens()) {
            case 1:
              lang = st.nextToken();
              break;
            case 2:
              lang = st.nextToken();
              country = st.nextToken();
              break;
            case 3:
              lang = st.nextToken();
              country = st.nextToken();
              try {
                // The third token counts from 1, so "1" maps to Collator.PRIMARY (0) and "4" to
                // IDENTICAL (3); a non-numeric token keeps IDENTICAL.
                strength = Integer.parseInt(st.nextToken()) - 1;
              } catch (Exception e) {
                // keep the default strength
              }
              break;
            // An empty language string (zero tokens) or four or more tokens falls back to
            // code-point comparison and leaves the cached collator untouched.
            default:
              i = str0.compareTo(str1);
              i = (i < 0) ? -1 : ((i > 0) ? 1 : 0);
              return XValue.get(i);
          }

          // "*" as the country means no country, so "de-*-1" builds a German collator at primary
          // strength.
          if ("*".equals(country))
            country = "";

          collator = Collator.getInstance(new Locale(lang, country));
          collator.setStrength(strength);
          collatorKey = language;
          i = collator.compare(str0, str1);
          i = (i < 0) ? -1 : ((i > 0) ? 1 : 0);
        }
      }
      return XValue.get(i);
    }
    public int getResultType() {
      return 2;
    }
  }
  static class UpperCase extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      // Returning this shares one instance wherever the function is used, which works because the
      // class keeps no fields; the classes with cache fields defer to super.copy.
      return this;
    }
    protected XValue call(XNode context, Operator[] args) {
      return XValue.get(args[0].getStringValue(context).toUpperCase());
    }
    public int getResultType() {
      return 3;
    }
  }
  static class LowerCase extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      return this;
    }
    protected XValue call(XNode context, Operator[] args) {
      return XValue.get(args[0].getStringValue(context).toLowerCase());
    }
    public int getResultType() {
      return 3;
    }
  }
  static class StringJoin extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 2, args);
      return this;
    }
    protected XValue call(XNode context, Operator[] args) {
      StringBuffer sb = new StringBuffer();
      MethodCallVisitor appender;
      // Each item of the first argument goes to a visitor that calls Util.append with the shared
      // buffer, plus the separator when a second argument is given.
      if (args.length == 1) {
        appender = new MethodCallVisitor(Util.class, "append", sb);
      } else {
        String separator = args[1].getStringValue(context);
        appender = new MethodCallVisitor(Util.class, "append", sb, separator);
      }
      args[0].evalXVisitor(context, appender, true);
      return XValue.get(sb.toString());
    }
    public int getResultType() {
      return 3;
    }
  }
  /**
   * The compiled pattern is cached in fields, so call is synchronized to keep lastPattern,
   * lastFlags and compiledRegex consistent between threads.
   */
  static class Matches extends XFunction {
    String lastPattern;
    String lastFlags = "";
    RE compiledRegex;
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(0, 3, args);
      return super.copy(query, args);
    }
    protected synchronized XValue call(XNode context, Operator[] args) {
      String pattern, flags;
      int n = args.length;
      // Missing arguments default to the empty string, since copy accepts zero to three arguments.
      String input = (n > 0) ? args[0].getStringValue(context) : "";
      pattern = (n > 1) ? args[1].getStringValue(context) : "";
      flags = (n > 2) ? args[2].getStringValue(context) : "";
      // lastPattern starts null, so the first call always compiles even for an empty pattern.
      if (!pattern.equals(lastPattern) || !flags.equals(lastFlags)) {
        lastPattern = pattern;
        lastFlags = flags;
        // The "u" flag is always prepended to the caller's flags before compiling.
        compiledRegex = RE.newXMLSchemaRE(pattern, "u" + flags);
      }
      // The result is true as soon as getFirstMatch finds any match in the input.
      return XValue.get((compiledRegex.getFirstMatch(input) != null));
    }

    public int getResultType() {
      return 1;
    }
  }
  static class StringReplace extends XFunction {
    String lastPattern;
    String lastFlags = "";
    RE compiledRegex;
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(0, 4, args);
      return super.copy(query, args);
    }
    /**
     * Missing arguments again default to empty strings; copy accepts up to four.
     */
    protected synchronized XValue call(XNode context, Operator[] args) {
      String input, replace, pattern, flags;
      int n = args.length;
      input = (n > 0) ? args[0].getStringValue(context) : "";
      pattern = (n > 1) ? args[1].getStringValue(context) : "";
      replace = (n > 2) ? args[2].getStringValue(context) : "";
      flags = (n > 3) ? args[3].getStringValue(context) : "";
      if (!pattern.equals(lastPattern) || !flags.equals(lastFlags)) {
        lastPattern = pattern;
        lastFlags = flags;
        compiledRegex = RE.newXMLSchemaRE(pattern, "u" + flags);
      }
      // The replacement is applied through substitute with its third argument set to true.
      return XValue.get(compiledRegex.substitute(input, replace, true));
    }
    public int getResultType() {
      return 3;
    }
  }
  static class Tokenize extends XFunction {
    String lastPattern, lastFlags = "";
    RE compiledRegex;
    boolean global;
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 3, args);
      return super.copy(query, args);
    }
    /**
     * Instead of returning a value, splits the input and hands each token to frame as a new text
     * node from the current DynamicContext.
     */
    protected synchronized boolean call(XNode context, Operator[] args, Operator frame, XVisitor visitor) {
      String flags = "";
      String input, pattern = "";

      input = args[0].getStringValue(context);
      pattern = args[1].getStringValue(context);
      if (args.length == 3)
        flags = args[2].getStringValue(context);
      if (!pattern.equals(lastPattern) || !flags.equals(lastFlags)) {
        global = (flags.indexOf('g') >= 0);
        lastPattern = pattern;
        lastFlags = flags;
        compiledRegex = RE.newXMLSchemaRE(pattern, "u" + flags);
      }
      String[] tokens = compiledRegex.split(input);
      DynamicContext dc = DynamicContext.get();
      for (int i = 0; i < tokens.length; i++) {
        XNode container = dc.createTextNode(tokens[i]);
        // A true result from the frame stops the loop and is passed back, so later tokens are not
        // created.
        if (frame.evalXVisitor(container, visitor, false))
          return true;
      }
      return false;
    }
    public int getResultType() {
      return 5;
    }
    /**
     * The evaluation order is taken from the surrounding frame at level 1 rather than from the
     * arguments.
     */
    protected int getEvalOrder(int level, Operator frame, Operator[] args) {
      return frame.getEvalOrder(1);
    }

    public boolean requiresXContext() {
      return true;
    }
  }
  static class Unordered extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(1, 1, args);
      return super.copy(query, args);
    }
    protected boolean call(XNode context, Operator[] args, Operator frame, final XVisitor visitor) {
      Operator op = args[0];
      // When the frame is the final result and the visitor is a mutable node set, nodes are
      // appended straight into that set. The inner visitor returns false so evaluation keeps
      // going.
      if (Operator.isResult(frame) && visitor instanceof XMutableNodeSet) {
        final XMutableNodeSet set = (XMutableNodeSet)visitor;
        return op.evalXVisitor(context, new XVisitor() {
          public final boolean visit(XNode node) {
            set.append(node);
            return false;
          }
        }, false);
      } else {
        // Otherwise nodes flow on to the frame through the continuation visitor.
        return op.evalXVisitor(context, XVisitor.getContinuation(frame, visitor), false);
      }
    }
    public int getResultType() {
      return 5;
    }
    protected int getEvalOrder(int level, Operator frame, Operator[] args) {
      return frame.getEvalOrder(1);
    }
  }
  static class NodeEqual extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 2, args);
      return this;
    }
    protected final XValue call(XNode context, Operator[] args) {
      XNode n1 = args[0].getFirstNode(context, true);
      XNode n2 = args[1].getFirstNode(context, true);
      // A missing node on either side yields false rather than comparing nulls.
      return (n1 == null || n2 == null) ? XValue.get(false) : XValue.get(n1.equals(n2));
    }
    public int getResultType() {
      return 1;
    }
  }
  static class NodeBefore extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 2, args);
      return this;
    }
    protected final XValue call(XNode context, Operator[] args) {
      // An empty second operand makes compareNodeOrder return -1, so this is then true.
      return XValue.get(compareNodeOrder(context, args) < 0);
    }
    public int getResultType() {
      return 1;
    }
  }
  static class NodeAfter extends XFunction {
    protected XFunction copy(XPathQuery query, Operator[] args) {
      XFunction.argcheck(2, 2, args);
      return this;
    }
    protected final XValue call(XNode context, Operator[] args) {
      // An empty first operand makes compareNodeOrder return 1 without evaluating the second, so
      // this is then true.
      return XValue.get(compareNodeOrder(context, args) > 0);
    }
    public int getResultType() {
      return 1;
    }
  }
}
