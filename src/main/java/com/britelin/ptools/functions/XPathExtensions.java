/*
 * Registers a set of extra XPath functions with the root XFunctionLibrary, under a custom
 * extension namespace bound to the prefix "xf", plus fn:current-group and fn:current-grouping-key
 * under the standard functions namespace. Registration happens as a side effect of constructing
 * XPathExtensions. Most functions are anonymous XFunction subclasses; several larger ones are
 * nested classes. Each function checks its argument count in copy. It then either returns one
 * XValue or streams nodes into an XVisitor continuation, where a visitor returning true stops the
 * walk and that true is passed back up. The sort functions share one static helper that builds a
 * sorted index permutation before emitting nodes.
 */
package com.britelin.ptools.functions;

import com.britelin.jaxp.Serializer;
import com.britelin.jaxp.SerializerException;
import com.britelin.jaxp.SerializerFactory;
import com.britelin.util.DateTime;
import com.britelin.util.adt.CollatedStringArray;
import com.britelin.util.adt.DoubleArray;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.StringArray;
import com.britelin.util.adt.VArray;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Operator;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XMutableNodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPath;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XStringVisitor;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.RuleBasedCollator;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no instance state; the constructor only exists to populate the shared root library, so each
 * construction re-registers the same names.
 */
public class XPathExtensions {

    /**
     * Namespace URI under which all the xf: functions are registered, and to which the "xf" prefix
     * is bound.
     */
    static final String EXTENSION_NAMESPACE = "http://britelin.com/xpath/extension-functions";
    
    /**
     * Sorts the node set from args[0] by the key that args[1] yields per node, then emits the
     * nodes in that order; returns true as soon as downstream evaluation asks to stop. The
     * collation argument selects plain string order, numeric order, or a locale collator parsed
     * from a "language[-country[-strength]]" spec.
     */
    static boolean sortNodes(XNode context, Operator[] args, Operator expr, XVisitor result, boolean ascending, String collation) {
      // The whole input is materialized up front, because sorting needs every key before the first
      // node can be emitted.
      NodeSet nodes = args[0].getNodeSetValue(context,false);
      // When args[1] is the bare result operator, the node's own string or number value is the key
      // and args[1] is not evaluated per node.
      boolean isResult = Operator.isResult(args[1]);
      int nodeCount = nodes.getLength();
      // ixs is kept parallel to the sorted key array: entry k holds the original index of the k-th
      // smallest key, so the nodes themselves are never moved.
      IntArray ixs = new IntArray(nodeCount);
      // Compared by identity, which matches the literal passed by the sort and sort-numeric
      // registrations and by the fallback recursions below.
      if (collation == "string") {
        StringArray sa = new StringArray(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
          XNode n = nodes.xitem(i);
          String s = isResult ? XValue.asString(n) : args[1].getStringValue(n);
          // A negative bsearch result is decoded as the insertion point -pos-1; a non-negative one
          // (equal key found) is used directly as the index. Example with keys b, a, c: after b,
          // ixs=[0]; a inserts at 0 giving [1,0]; c inserts at 2 giving [1,0,2].
          int pos = sa.bsearch(s);
          if (pos < 0) pos = -pos - 1;
          sa.insertAt(pos,s);
          // Inserting into ixs at the same position as the key keeps the two arrays aligned.
          ixs.insertAt(pos,i);
        }
      } else if (collation == "numeric") {
        DoubleArray da = new DoubleArray(nodeCount);
        for (int i = 0; i < nodeCount; i++) {
          XNode n = nodes.xitem(i);
          double d = isResult ? XValue.asNumber(n) : args[1].getDoubleValue(n);
          // NaN keys never enter da and are appended to the end of ixs. Because later numeric
          // inserts use positions no greater than da's length, every NaN node ends up after all
          // numeric ones, in input order (or first, in reverse input order, when descending).
          if (Double.isNaN(d)) {
            ixs.append(i);
          } else {
            int pos = da.bsearch(d);
            if (pos < 0) pos = -pos - 1;
            da.insertAt(pos,d);
            ixs.insertAt(pos,i);
          }
        }
      } else {
        RuleBasedCollator coll;
        String language = "";
        String country = "";
        // Default strength when the spec gives none or an unparsable third token: IDENTICAL, the
        // strictest comparison.
        int strength = Collator.IDENTICAL;
        // Both '-' and '_' separate tokens, so "de-AT" and "de_AT" parse the same.
        StringTokenizer st = new StringTokenizer(collation,"-_");

        switch (st.countTokens()) {
        case 1:
            language = st.nextToken();
          break;
        case 2:
            language = st.nextToken();
          country = st.nextToken();
          break;
        case 3:
            language = st.nextToken();
          country = st.nextToken();
          try {
              // The spec's strength is one-based: "en-US-1" gives 0 (Collator.PRIMARY), "en-US-3"
              // gives 2 (TERTIARY). A non-numeric token is swallowed and IDENTICAL stays.
              strength = Integer.parseInt(st.nextToken()) - 1;
          } catch(Exception e) {}
          break;
        // Zero tokens (empty spec) or more than three fall back to plain string ordering.
        default:
          return sortNodes(context,args,expr,result,ascending,"string");
        }

        // "*" as the country means language only, e.g. "fr-*-2" becomes locale fr with SECONDARY
        // strength.
        if ("*".equals(country)) country = "";
        try {
          // The cast fails if the locale's collator is not rule-based; that failure, like any
          // other here, drops back to plain string sorting with a message on stderr.
          coll = (RuleBasedCollator) Collator.getInstance(new Locale(language,country));
        } catch (Exception e) {
          System.err.println("No valid collator found, using 'String'");
          return sortNodes(context,args,expr,result,ascending,"string");
        }
        coll.setStrength(strength);
        CollatedStringArray csa = new CollatedStringArray(coll,nodeCount);
        for (int i = 0; i < nodeCount; i++) {
          XNode n = nodes.xitem(i);
          String s = isResult ? XValue.asString(n) : args[1].getStringValue(n);
          // The cast to VArray selects the bsearch that compares through the collator held by csa;
          // insertion then mirrors the string branch.
          int pos = ((VArray) csa).bsearch(s);
          if (pos < 0) pos = -pos - 1;
          csa.insertAt(pos,s);
          ixs.insertAt(pos,i);
        }
      }

      // Fast path: when nothing is applied to the sorted nodes and the consumer is a mutable node
      // set, nodes are appended with their source directly, bypassing visitor dispatch. This path
      // never stops early and always ends returning false.
      if (Operator.isResult(expr) && result instanceof XMutableNodeSet) {
        XMutableNodeSet mns = (XMutableNodeSet) result;
        // Ascending walks ixs forward; descending walks it backward, so ties and NaN placement are
        // reversed too.
        if (ascending) {
          for (int i = 0; i < nodeCount; i++) {
            int j = ixs.getInt(i);
            mns.append(nodes.source(j),nodes.item(j));
          }
        } else {
          for (int i = nodeCount-1; i >= 0; i--) {
            int j = ixs.getInt(i);
            mns.append(nodes.source(j),nodes.item(j));
          }
        }
      } else {
        // General path: apply expr to each node in sorted order, propagating the first stop
        // request.
        if (ascending) {
          for (int i = 0; i < nodeCount; i++)
            if (expr.evalXVisitor(nodes.xitem(ixs.getInt(i)),result,false))
              return true;
        } else {
          for (int i = nodeCount-1; i >= 0; i--)
            if (expr.evalXVisitor(nodes.xitem(ixs.getInt(i)),result,false))
              return true;
        }
      }

      return false;
    }


    /**
     * Registers every function into the process-wide root library; nothing is kept on the
     * instance.
     */
    public XPathExtensions() {
        XFunctionLibrary lib = XFunctionLibrary.getRoot();
        // Binds the "xf" prefix so expressions can call these functions without declaring the
        // namespace themselves.
        lib.addFunctionExtensionNamespace("xf",EXTENSION_NAMESPACE);

        // xf:node-to-object(nodes): takes the first node of its single argument and wraps it with
        // XValue.getObject.
        lib.addFunction(EXTENSION_NAMESPACE,"node-to-object",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
              argcheck(1,1,args);
              return this;
          }

          protected XValue call(XNode context, Operator[] args) {
              return XValue.getObject(args[0].getFirstNode(context,true));
          }

          public int getResultType() {
              return 4;
          }
        });

        // xf:if(cond, then, else): evaluates only the chosen branch, so the other branch's side
        // effects and errors never happen.
        lib.addFunction(EXTENSION_NAMESPACE,"if",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(3,3,args);
            return this;
          }

          // Streaming form: the chosen branch feeds the continuation built from expr and result,
          // so a path applied to xf:if(...) sees the branch's nodes directly.
          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
              Operator chosen;
              if (args[0].getBooleanValue(context)) {
                  chosen = args[1];
              } else {
                  chosen = args[2];
              }
              return chosen.evalXVisitor(context,
                      XVisitor.getContinuation(expr, result), true);
          }

          // Value form, used when a single value is needed; same branch choice as the streaming
          // form.
          protected XValue call(XNode context, Operator[] args) {
              Operator chosen;
              if (args[0].getBooleanValue(context)) {
                  chosen = args[1];
              } else {
                  chosen = args[2];
              }
              return chosen.getValue(context);
          }

          public int getResultType() {
              return 0;
          }
        });

        // xf:choose(c1, v1, c2, v2, ...): returns the value paired with the first true condition.
        // Example: choose(false(), 'a', true(), 'b') gives 'b'.
        lib.addFunction(EXTENSION_NAMESPACE,"choose",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            // Arguments must come in condition/value pairs, so an odd count or fewer than two is
            // rejected when the call is compiled.
            if (args.length < 2 || args.length % 2 != 0)
              throw new XPathRuntimeException("Invalid number of arguments in function call");
            return this;
          }

          // Conditions are tested in order and only the winning value is evaluated; if none holds,
          // nothing is emitted and the walk is not stopped.
          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
            XVisitor continuation = XVisitor.getContinuation(expr, result);
            for (int i = 0; i < args.length; i += 2)
              if (args[i].getBooleanValue(context)) {
                return (args[i+1].evalXVisitor(context, continuation, true));
              }
            return false;
          }

          protected XValue call(XNode context, Operator[] args) {
            for (int i = 0; i < args.length; i += 2)
              if (args[i].getBooleanValue(context))
                return args[i+1].getValue(context);
            // With no matching condition the value form yields boolean false.
            return XValue.get(false);
          }

          public final int getResultType() {
              return 0;
          }
        });

        // xf:serialize(node, filename[, encoding]): writes the first node of args[0] as XML to a
        // file and returns true on success, false otherwise.
        lib.addFunction(EXTENSION_NAMESPACE,"serialize",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,3,args);
            return this;
          }

          protected XValue call(XNode context, Operator[] args) {
            // An empty first argument returns false before any file is opened.
            XNode n = args[0].getFirstNode(context,true);
            if (n == null)
              return XValue.get(false);
            String filename = args[1].getStringValue(context);
            // The encoding defaults to UTF-8 when only two arguments are given.
            String encoding = (args.length == 2) ? "UTF-8" : args[2].getStringValue(context);
            // The stream is opened before serialization starts, so a serializer failure can still
            // leave a created or truncated file behind. try-with-resources closes the stream on
            // every path.
            try (FileOutputStream out = new FileOutputStream(filename)) {
              SerializerFactory sf = SerializerFactory.newInstance("XML");
              sf.setMimeEncoding(encoding);
              Serializer s = sf.newSerializer(out);
              s.writeNode(n);
              s.close();
            } catch (SerializerException e) {
              return XValue.get(false);
            } catch (IOException e) {
              return XValue.get(false);
            }
            return XValue.get(true);
          }

          public final int getResultType() {
              return 1;
          }
        });

        // xf:distinct(nodes[, key]): passes on each node whose key was not seen before in this
        // call, keyed by args[1] evaluated on the node or by the node's string value.
        lib.addFunction(EXTENSION_NAMESPACE,"distinct",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(1,2,args);
            return this;
          }

          // A fresh visitor, and so a fresh seen-map, is built for each call, so distinctness
          // never spans calls.
          protected boolean call(XNode context, final Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            final boolean twoArgs = args.length == 2;
            XVisitor visitor = new XVisitor() {
              final java.util.HashMap seen = new java.util.HashMap();
              public boolean visit(XNode n) {
                String value = twoArgs ? args[1].getStringValue(n) : XValue.asString(n);
                // put returns null only for a new key; the && short-circuit skips expr for
                // duplicates and returns false so the walk continues. Example: values a, b, a pass
                // the first two and drop the third.
                return seen.put(value,"") == null && expr.evalXVisitor(n,result,true);
              }
            };
            return args[0].evalXVisitor(context,visitor, true);
          }

          public final int getResultType() {
              return 5;
          }

          // The eval order follows the key expression when one is given, otherwise the caller's
          // level.
          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(args.length == 2 ? args[1].getEvalOrder(level) : level);
          }
        });

        // xf:sort(nodes, key[, ascending]): string sort via sortNodes; the optional third argument
        // is read as a boolean, and ascending is the default.
        lib.addFunction(EXTENSION_NAMESPACE,"sort",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,3,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
            // Direction is evaluated once against the call's context, not per node.
            return sortNodes(context, args, expr, result, (args.length < 3) ? true : args[2].getBooleanValue(context),"string");
          }

          public final int getResultType() {
              return 5;
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(3);
          }
        });

        // xf:sort-numeric(nodes, key[, ascending]): numeric sort via sortNodes, with NaN keys
        // grouped at the end when ascending.
        lib.addFunction(EXTENSION_NAMESPACE,"sort-numeric",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,3,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
            return sortNodes(context, args, expr, result, (args.length < 3) ? true : args[2].getBooleanValue(context),"numeric");
          }

          public final int getResultType() {
              return 5;
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(3);
          }
        });

        // xf:sort-collated(nodes, key, collation[, ascending]): the third argument is the
        // collation spec string handed to sortNodes.
        lib.addFunction(EXTENSION_NAMESPACE,"sort-collated",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(3,4,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
            // The spec string is evaluated once per call against the outer context.
            return sortNodes(context, args, expr, result, (args.length < 4) ? true : args[3].getBooleanValue(context),
                             args[2].getStringValue(context));
          }

          public final int getResultType() {
              return 5;
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(3);
          }
        });

        // xf:before(nodes, ref): emits the nodes of args[0] that precede, in document order, the
        // first node of args[1].
        lib.addFunction(EXTENSION_NAMESPACE,"before",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // Only the first node of args[1] is captured as the reference point.
            final XVisitor.FirstNodeVisitor firstNodeVisitor = new XVisitor.FirstNodeVisitor();
            // If the reference evaluation does not report a stop, no reference node was captured
            // and nothing is emitted.
            if (!args[1].evalXVisitor(context,firstNodeVisitor,true)) return false;
            XVisitor visitor = new XVisitor() {
              final XNode srcNode = firstNodeVisitor.firstNode;
              public boolean visit(XNode n) {
                // Nodes before the reference go to expr; the first node at or past it returns
                // true, which ends the walk over args[0]. That true is then returned from call.
                return n.compareDocOrder(srcNode) < 0 ? expr.evalXVisitor(n,result,true) : true;
              }
            };
            return (args[0].evalXVisitor(context,visitor, true));
          }

          public final int getResultType() {
              return 5;
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(args[0].getEvalOrder(level));
          }
        });

        // xf:after(nodes, ref): emits the nodes of args[0] that follow, in document order, the
        // first node of args[1].
        lib.addFunction(EXTENSION_NAMESPACE,"after",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            final XVisitor.FirstNodeVisitor firstNodeVisitor = new XVisitor.FirstNodeVisitor();
            if (!args[1].evalXVisitor(context,firstNodeVisitor,true)) return false;
            XVisitor visitor = new XVisitor() {
              final XNode srcNode = firstNodeVisitor.firstNode;
              public boolean visit(XNode n) {
                // Unlike before, nodes at or preceding the reference return false, so they are
                // skipped while the walk continues.
                return n.compareDocOrder(srcNode) > 0 ? expr.evalXVisitor(n,result,true) : false;
              }
            };
            return (args[0].evalXVisitor(context,visitor, true));
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(args[0].getEvalOrder(level));
          }

          public final int getResultType() {
              return 5;
          }
        });

        // xf:subrange(nodes, start, length): hands args[0]'s nodes to a RangeVisitor bounded by
        // start and start+length, which forwards the selected ones to expr.
        lib.addFunction(EXTENSION_NAMESPACE,"subrange",
          new XFunction() {

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(3,3,args);
            return this;
          }

          protected boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // Both numbers are truncated toward zero by the int casts, e.g. 2.9 becomes 2; start 2
            // with length 3 gives bounds 2 and 5.
            int start = (int) args[1].getDoubleValue(context);
            int length = (int) args[2].getDoubleValue(context);
            XVisitor.RangeVisitor rangeVisitor = new XVisitor.RangeVisitor(start,start+length,expr,result);
            args[0].evalXVisitor(context,rangeVisitor, true);
            // The result comes from the range visitor's own stopped flag rather than from the
            // walk's return value.
            return rangeVisitor.stopped;
          }

          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
              return parent.getEvalOrder(args[0].getEvalOrder(level));
          }

          public final int getResultType() {
              return 5;
          }
        });

        // xf:dateTime(string, pattern): parses the string with a SimpleDateFormat pattern and
        // reformats it through DateTime.serializeDateTime.
        lib.addFunction(EXTENSION_NAMESPACE,"dateTime",
          new XFunction() {

          // Set by copy when the pattern argument is a compile-time constant; null means the
          // pattern is read again on every call.
          SimpleDateFormat dateFormat;

          protected XValue call(XNode context, Operator[] args) {
            // A non-constant pattern builds a new SimpleDateFormat on each call.
            DateFormat df = (dateFormat == null) ? new SimpleDateFormat(args[1].getStringValue(context)) : dateFormat;
            String d = args[0].getStringValue(context);
            try {
              d = DateTime.serializeDateTime(df.parse(d));
            } catch (ParseException e) {
              // Unparsable input is returned unchanged as a string rather than raising an error.
              return XValue.get(d);
            }
            return XValue.get(d);
          }

          // Precompiles the format when the pattern is constant, then defers to the base copy.
          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            XValue v = args[1].getConstValue();
            dateFormat = (v != null) ? new SimpleDateFormat(v.asString()) : null;
            return super.copy(query, args);
          }

          public int getResultType() {
              return 3;
          }
        });

        // xf:dateTimeAsLong(string, pattern): same parsing as xf:dateTime, but returns the parsed
        // java.util.Date wrapped as an object value.
        lib.addFunction(EXTENSION_NAMESPACE,"dateTimeAsLong",
          new XFunction() {

          SimpleDateFormat dateFormat;

          protected XValue call(XNode context, Operator[] args) {
            DateFormat df = (dateFormat == null) ? new SimpleDateFormat(args[1].getStringValue(context)) : dateFormat;
            String d = args[0].getStringValue(context);
            try {
              // On a parse failure the original string is returned instead of an object.
              return XValue.getObject(df.parse(d));
            } catch (ParseException e) {
              return XValue.get(d);
            }
          }

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            XValue v = args[1].getConstValue();
            dateFormat = (v != null) ? new SimpleDateFormat(v.asString()) : null;
            return super.copy(query, args);
          }

          public int getResultType() {
              return 4;
          }
        });

        // xf:number(string, pattern): parses a string with a DecimalFormat pattern into a double.
        lib.addFunction(EXTENSION_NAMESPACE,"number",
          new XFunction() {

          DecimalFormat decimalFormat;

          protected XValue call(XNode context, Operator[] args) {
            // A constant pattern was compiled in copy; otherwise a new DecimalFormat is built per
            // call.
            NumberFormat nf = (decimalFormat == null) ? new DecimalFormat(args[1].getStringValue(context)) : decimalFormat;
            String n = args[0].getStringValue(context);
            try {
              // NumberFormat.parse reads only a leading number and ignores trailing text, so
              // "12abc" yields 12.
              return XValue.get(nf.parse(n).doubleValue());
            } catch (ParseException e) {
              // Input with no leading number yields NaN.
              return XValue.get(Double.NaN);
            }
          }

          protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            XValue v = args[1].getConstValue();
            decimalFormat = (v != null) ? new DecimalFormat(v.asString()) : null;
            return super.copy(query, args);
          }

          public int getResultType() {
              return 2;
          }
        });


        // fn:current-group() : nodeset
        lib.addFunction("http://www.w3.org/2005/xpath-functions","current-group",
          new XFunction() {

          // Emits the nodes of the group currently being processed by a for-each-group construct,
          // as held by XPath.
          protected boolean call(XNode context, Operator[] args, Operator expr, XVisitor result) throws XPathRuntimeException {
            NodeSet ns = XPath.getCurrentGroupByGroup();
            if (ns == null) throw new XPathRuntimeException("No xsl:for-each-group context defined!");
            int count = ns.getLength();
            // When no path is applied, nodes are handed straight to the result visitor; otherwise
            // expr is evaluated on each one. Either way a true return stops iteration.
            if (Operator.isResult(expr)) {
              for (int i =0; i < count; i++) {
                if (result.visit(ns.xitem(i))) return true;
              }
            } else {
              for (int i =0; i < count; i++)
                if (expr.evalXVisitor(ns.xitem(i),result,true)) return true;
            }
            return false;
          }

          // At the top level the eval order comes from the parent; nested uses get a fixed order.
          protected int getEvalOrder(int level, Operator parent, Operator[] args) {
            return (level == 0) ? parent.getEvalOrder(3) : 6;
          }

          public int getResultType() {
              return 5;
          }
        });

        // fn:current-grouping-key()
        lib.addFunction("http://www.w3.org/2005/xpath-functions","current-grouping-key",
          new XFunction() {

          // Returns the key of the current for-each-group group and fails with a runtime error
          // outside such a context.
          protected XValue call(XNode context, Operator[] args) {
            XValue k = XPath.getCurrentGroupByGroupKey();
            if (k == null) throw new XPathRuntimeException("No xsl:for-each-group context defined!");
            return k;
          }

          public int getResultType() {
              return 0;
          }
        });

        // The remaining functions are nested classes so their state and helpers are not tied to
        // the constructor.
        lib.addFunction(EXTENSION_NAMESPACE,"map", new MapFunction());
        lib.addFunction(EXTENSION_NAMESPACE,"map-sequence", new MapSequenceFunction());

        lib.addFunction(EXTENSION_NAMESPACE,"element", new ElementFunction());
        lib.addFunction(EXTENSION_NAMESPACE,"attribute", new AttributeFunction());

        lib.addFunction(EXTENSION_NAMESPACE,"tokenize", new TokenizeFunction());
        
        // "pseudo" functions

        // pseudo function xf:text(string) creates a new text node on each evaluation
        lib.addFunction(EXTENSION_NAMESPACE,"text", new TextFunction());
    }


    /**
     * xf:tokenize(input[, tokenizerName]): splits each string or node's string value into tokens
     * with an XPath.WordTokenizer, emitting them as strings or as new text nodes.
     */
    static class TokenizeFunction extends XFunction {
        /**
         * Resolved in copy when possible; it stays null when a second argument is present but not
         * constant, so call resolves it then.
         */
        XPath.WordTokenizer tokenizer;
        /**
         * True when args[0]'s result type code matches the one this function reports itself,
         * selecting the streaming branch in call.
         */
        boolean nodeSetInput;
        /**
         * Latches to true the first time a call sees the bare result operator as expr, and stays
         * true for later calls on this instance.
         */
        boolean resultRequested;

        /**
         * With one argument the default tokenizer is used.
         */
        protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(1,2,args);
            tokenizer = null;
            if (args.length == 1) {
                tokenizer = XPath.getDefaultWordTokenizer();
            } else {
                // A constant tokenizer name is looked up now; an unknown name falls back to the
                // default tokenizer.
                XValue v = args[1].getConstValue();
                if (v != null) {
                    tokenizer = XPath.getWordTokenizer(v.asString());
                }
                if (v != null && tokenizer == null) {
                    tokenizer = XPath.getDefaultWordTokenizer();
                }
            }
            // Checked against the argument's static result type, so the branch choice is fixed
            // when the call is compiled.
            nodeSetInput = args[0].getResultType() == 5;
            return super.copy(query, args);
        }

        /**
         * Synchronized on the instance because the tokenizer is reset and stepped through within
         * each visit, and calls on one instance share the stored tokenizer.
         */
        protected synchronized boolean call(XNode context, final Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // tokenizer not fixed at copy time: resolve it from the second argument
            final XPath.WordTokenizer activeTokenizer;
            if (tokenizer == null) {
                XPath.WordTokenizer wordTokenizer = XPath.getWordTokenizer(args[1].getStringValue(context));
                if (wordTokenizer == null)
                    wordTokenizer = XPath.getDefaultWordTokenizer();
                activeTokenizer = wordTokenizer;
            } else {
                activeTokenizer = tokenizer;
            }
            
          // Even when resultRequested is already set, tokens are still fed straight to result.
          if (!resultRequested) resultRequested = Operator.isResult(expr);

          // A string-capable consumer gets tokens as plain strings, avoiding one text node per
          // token.
          final XStringVisitor stringResult = (result instanceof XStringVisitor) ? (XStringVisitor) result : null;

          // Streaming branch: each node from args[0] is tokenized as it arrives, so tokens never
          // span two nodes.
          if (nodeSetInput) {
              XVisitor visitor;
              // Without a path to apply, tokens go straight to the consumer, as strings where
              // possible or else as fresh text nodes.
              if (resultRequested) {
                  if (stringResult != null) {
                      visitor = new XVisitor() {
                          public boolean visit(XNode n) {
                              activeTokenizer.reset(n.xstring());
                              for ( ;; ) {
                                  String next = activeTokenizer.next();
                                  if (next == null) break;
                                  if (stringResult.visit(next)) return true;
                              }
                              return false;
                          }
                      };
                  } else {
                      visitor = new XVisitor() {
                          final DynamicContext dynamicContext = DynamicContext.get();
                          public boolean visit(XNode n) {
                              activeTokenizer.reset(n.xstring());
                              for ( ;; ) {
                                  String next = activeTokenizer.next();
                                  if (next == null) break;
                                  if (result.visit(dynamicContext.createTextNode(next))) return true;
                              }
                              return false;
                          }
                      };
                  } 
              } else {
                  visitor = new XVisitor() {
                      final DynamicContext dynamicContext = DynamicContext.get();
                      public boolean visit(XNode n) {
                          activeTokenizer.reset(n.xstring());
                          for ( ;; ) {
                              String next = activeTokenizer.next();
                              if (next == null) break;
                              if (expr.evalXVisitor(dynamicContext.createTextNode(next),result,true)) return true;
                          }
                          return false;
                      }
                  };
              }
              // The walk over args[0] reports a stop as soon as any visitor returns true.
              return args[0].evalXVisitor(context,visitor, false);
          } else {
              // Non-streaming branch: the whole value is computed first, then tokenized node by
              // node if it is a node set, or as one string otherwise.
              XValue v = args[0].getValue(context);
              if (stringResult != null) {
                  if (v.isNodeSet()) {
                      NodeSet ns = v.asNodeSet();
                      for (int i = 0; i < ns.getLength(); i++) {
                          activeTokenizer.reset(ns.xitem(i).xstring());
                          for ( ;; ) {
                              String next = activeTokenizer.next();
                              if (next == null) break;
                              if (stringResult.visit(next)) return true;
                          }
                      }
                  } else {
                      activeTokenizer.reset(v.asString());
                      for ( ;; ) {
                          String next = activeTokenizer.next();
                          if (next == null) break;
                          if (stringResult.visit(next)) return true;
                      }
                  }
              } else {
                  // Tokens become text nodes from the dynamic context's factory and are passed
                  // through expr.
                  DynamicContext dynamicContext = DynamicContext.get();
                  if (v.isNodeSet()) {
                      NodeSet ns = v.asNodeSet();
                      for (int i = 0; i < ns.getLength(); i++) {
                          activeTokenizer.reset(ns.xitem(i).xstring());
                          for ( ;; ) {
                              String next = activeTokenizer.next();
                              if (next == null) break;
                              if (expr.evalXVisitor(dynamicContext.createTextNode(next),result,true)) return true;
                          }
                      }
                  } else {
                      activeTokenizer.reset(v.asString());
                      for ( ;; ) {
                          String next = activeTokenizer.next();
                          if (next == null) break;
                          if (expr.evalXVisitor(dynamicContext.createTextNode(next),result,true)) return true;
                      }
                  }                  
              } 
          }
          return false;  
        }

        protected int getEvalOrder(int level, Operator parent, Operator[] args) {
            return parent.getEvalOrder(1);
        }

        public int getResultType() {
            return 5;
        }

        public boolean requiresXContext() {
            return true;
        }
    }
    

    /**
     * xf:element(name, nodes, content...): for each node of args[1], builds a new element and
     * fills it with content evaluated against that node.
     */
    static class ElementFunction extends XFunction {

        public int getResultType() {
            return 5;
        }

        protected XFunction copy(XPathQuery query, Operator[] args) {
            // At least three arguments are required: a name, a driving node set and one content
            // expression.
            argcheck(3,100000,args);
            return super.copy(query, args);
        }

        protected final boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // Interning lets the empty check below compare by identity.
            String qname = args[0].getStringValue(context).intern();
            String nsURI;
            String name;
            // An empty name defers naming to each driving node.
            if (qname == "") {
                nsURI = name = null; // creates node of undefined name
            } else  if (qname.indexOf('{') == 0) {
                int pos = qname.lastIndexOf('}');
                if (pos < 0)
                    return false;
                nsURI = qname.substring(1,pos);
                name = qname.substring(pos+1);
            } else {
                nsURI = null;
                name = qname;
            }

            final String fName = name;
            final String fnsURI = nsURI;
            // Taken once per call, so all elements built in this call share one dynamic context
            // and node factory.
            final DynamicContext dynamicContext = DynamicContext.get();
            final Document nodeFactory = dynamicContext.getNodeFactory();

            XVisitor visitor = new XVisitor() {

                // A fixed name wins; otherwise an element driving node lends its namespace and
                // name, and any other node kind gives a no-namespace element called "element".
                final Element resolveElement(XNode srcNode) {
                    if (fName != null)
                        return nodeFactory.createElementNS(fnsURI, fName);

                    if (srcNode.xIsElement())
                        return nodeFactory.createElementNS(
                                srcNode.getNamespaceURI(), 
                                srcNode.getNodeName());

                    // undef element name
                    return nodeFactory.createElementNS(null,"element");
                }

                public boolean visit(XNode n) {
                    Element e = resolveElement(n);
                    // r stays null until some content is added; it only marks that case.
                    Element r = null;

                    // Children
                    for (int i = 2; i < args.length; i++) {
                        XValue v = args[i].getValue(n);
                        // Value types 1 through 4 are written as a text child; value type 5 is
                        // read as a node set.
                        switch (v.getValueType()) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            String s = v.asString();
                            // Empty strings add no text node and do not count as content.
                            if (! "".equals(s)) {
                                r = e;
                                e.appendChild(nodeFactory.createTextNode(s));
                            }
                            break;
                        // Attribute nodes in the set become attributes of the new element; every
                        // other node is deep-imported as a child, so the source tree is not moved.
                        case 5:
                            NodeList nodeList = v.asNodeSet();
                            for (int index = 0; index < nodeList.getLength(); index++) {
                                r = e;
                                Node node = nodeList.item(index);
                                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                                    e.setAttributeNS(node.getNamespaceURI(),node.getNodeName(),node.getNodeValue());
                                } else
                                    e.appendChild(nodeFactory.importNode(node, true));
                            }
                            break;
                        }
                    }

                    // apply path expression to element only if content was added
                    return (r == null) ? false : expr.evalXVisitor(
                          dynamicContext.getXResult(e), result, true);
                }
            };

            // Content expressions see each driving node as context, not the function's outer
            // context.
            return args[1].evalXVisitor(context, visitor, true);
        }

        protected int getEvalOrder(int level, Operator parent, Operator[] args) {
          return parent.getEvalOrder(0);
        }

        public boolean requiresXContext() {
            return true;
        }

    }

    /**
     * xf:attribute(name, value): creates one attribute node, named as in xf:element, and applies
     * expr to it once.
     */
    static class AttributeFunction extends XFunction {

        public int getResultType() {
            return 5;
        }

        protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            return super.copy(query, args);
        }

        protected final boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // Unlike xf:element, an empty name gets no special handling and is passed to
            // createAttributeNS as is.
            String qname = args[0].getStringValue(context).intern();
            String value = args[1].getStringValue(context);
            String nsURI, name;
            if (qname.indexOf('{') == 0) {
                int pos = qname.lastIndexOf('}');
                if (pos < 0)
                    return false;
                nsURI = qname.substring(1,pos);
                name = qname.substring(pos+1);
            } else {
                nsURI = null;
                name = qname;
            }

            DynamicContext dynamicContext = DynamicContext.get();
            // The attribute is created unattached by the dynamic context's node factory.
            Node a = dynamicContext.getNodeFactory().createAttributeNS(nsURI, name);
            a.setNodeValue(value);

            // The new node is wrapped with getXResult before expr is applied to it.
            return expr.evalXVisitor(dynamicContext.getXResult(a), result, true);
        }

        protected int getEvalOrder(int level, Operator parent, Operator[] args) {
          return parent.getEvalOrder(0);
        }

        public boolean requiresXContext() {
            return true;
        }

    }

    /**
     * xf:text(string): creates a new text node holding the argument's string value on every
     * evaluation and applies expr to it.
     */
    static class TextFunction extends XFunction {

        public int getResultType() {
            return 5;
        }

        protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(1,1,args);
            return super.copy(query, args);
        }

        protected final boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            String data = args[0].getStringValue(context);
            // A new node is created per call, so two calls with equal text never yield the same
            // node.
            return expr.evalXVisitor(DynamicContext.get().createTextNode(data), result, true);
        }

        protected int getEvalOrder(int level, Operator parent, Operator[] args) {
          return parent.getEvalOrder(0);
        }

        public boolean requiresXContext() {
            return true;
        }

    }

    /**
     * xf:map(nodes, expr): evaluates args[1] once for each node of args[0] and emits the results
     * in input order.
     */
    private static class MapFunction extends XFunction {

        public int getResultType() {
            return 5;
        }

        protected XFunction copy(XPathQuery query, Operator[] args) {
            argcheck(2,2,args);
            return super.copy(query, args);
        }

        protected final boolean call(XNode context, Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            // The input set is materialized first so it can be indexed.
            NodeSet nodeSet = args[0].getNodeSetValue(context, true);
            int size = nodeSet.getLength();
            Operator mapExpr = args[1];

            // When the mapping expression's static result type matches this function's own code,
            // its nodes stream straight into the continuation.
            boolean directResult = mapExpr.getResultType() == 5;
            XVisitor mapVisitor = null;
            if (directResult) {
                mapVisitor = XVisitor.getContinuation(expr, result);
            }

            DynamicContext dynamicContext = DynamicContext.get();
            Document document = null;
            
            // In the value path, non-node results are wrapped in a new element so they can travel
            // as nodes.
            for (int i = 0; i < size; i++) {
                if (directResult) {
                    if (mapExpr.evalXVisitor(nodeSet.xitem(i),mapVisitor,true))
                        return true;
                } else {
                    // The node factory is fetched lazily, only once a wrapper is first needed.
                    if (document == null) {
                        document = dynamicContext.getNodeFactory();
                    }
                    XValue r = mapExpr.getValue(nodeSet.xitem(i));
                    Element n = null;
                    // Value type 1 is wrapped as a "boolean" element and 2 as a "number" element
                    // in the EXSLT common namespace; other non-node types become "string" elements
                    // holding asString().
                    switch (r.getValueType()) {
                        case 1: 
                            n = document.createElementNS("http://exslt.org/common",
                                    "boolean"); break;
                        case 2: 
                            n = document.createElementNS("http://exslt.org/common",
                                    "number"); break;
                        // A node-set value is emitted node by node; continue skips the wrapping
                        // below.
                        case 5: {
                            // nodeset gets returned directly without being wrapped
                            // in a container element
                            NodeSet ns = r.asNodeSet();
                            for (int j=0; j < ns.getLength(); j++)
                                if (expr.evalXVisitor(ns.xitem(j),result,true))
                                    return true;
                            continue;
                        }
                        // other types are wrapped as string, result datatype is not preserved
                        default:
                            n = document.createElementNS("http://exslt.org/common",
                                    "string"); break;
                    }
                    // The wrapper's only child is the value's string form, so the original data
                    // type survives only in the element name.
                    n.appendChild(document.createTextNode(r.asString()));
                    if (expr.evalXVisitor(dynamicContext.getXResult(n), result, true))
                        return true;
                }
            }
            return false;
        }

        protected int getEvalOrder(int level, Operator parent, Operator[] args) {
            return parent.getEvalOrder(5);
        }

        public boolean requiresXContext() {
            return true;
        }        
    }
    
    /**
     * xf:map-sequence(nodes, expr1, expr2, ...): for each node of args[0], evaluates every later
     * argument in order and emits their results.
     */
    static class MapSequenceFunction extends XFunction {

        /**
         * The private constructor confines instantiation to XPathExtensions.
         */
        private MapSequenceFunction() {}

        protected final boolean call(XNode context, final Operator[] args, final Operator expr, final XVisitor result) throws XPathRuntimeException {
            final XVisitor visitor;
            // With no path to apply, results go to the plain continuation.
            if (Operator.isResult(expr)) {
                visitor = XVisitor.getContinuation(expr, result);
            } else {
                // A mutable node-set consumer gets each result node through expr directly into
                // that set.
                if (result instanceof XMutableNodeSet) {
                    final XMutableNodeSet mns = (XMutableNodeSet) result;
                    visitor = new XVisitor() {
                        public boolean visit(XNode n) {
                            return expr.evalXVisitor(n, mns, true);
                        }
                    };
                } else visitor = XVisitor.getContinuation(expr, result);
            }
            // Per driving node, the expressions run in argument order; the first stop request ends
            // both the inner loop and the outer walk.
            XVisitor sequenceVisitor = new XVisitor() {
                public boolean visit(XNode n) {
                    for (int i = 1; i < args.length;)
                        if (args[i++].evalXVisitor(n,visitor,true))
                            return true;
                    return false;
                }
            };
            // args[0] supplies the driving nodes, each becoming the context for args[1] onward.
            return args[0].evalXVisitor(context,sequenceVisitor,true);
        }        
    }

}
