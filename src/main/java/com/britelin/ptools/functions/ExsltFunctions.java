/*
 * Registers EXSLT regular-expression, set, dynamic, common and string functions in the root
 * XFunctionLibrary when an instance is built, several of them also under the Xalan namespace. Each
 * nested class extends XFunction, and its copy checks the argument count. Scalar results come from
 * call(node, args). Node-set results come from the visitor form of call, which hands each result
 * node to source.evalXVisitor and returns true as soon as that does. Set functions fill a
 * NodeSetFilter from one argument through ReflectiveVisitor, then filter the other. Evaluate, map
 * and the regexp classes cache their last compiled expression or pattern.
 */
package com.britelin.ptools.functions;

import com.britelin.jaxp.PrefixResolver;
import com.britelin.ptools.Util;
import com.britelin.util.RE;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Operator;
import com.britelin.xpath.ReflectiveVisitor;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ExsltFunctions {
  private static String regexpNamespace = "http://exslt.org/regular-expressions";
  
  /**
   * Registration happens only when this constructor runs. Where one object is added under two
   * namespaces, both names reach the same registered instance.
   */
  public ExsltFunctions() { 
    XFunctionLibrary library = XFunctionLibrary.getRoot();
    String namespace;
    
    /* Regular expressions */
    library.addFunctionExtensionNamespace("regexp", regexpNamespace);
    library.addFunction(regexpNamespace, "match", new RegexMatch());
    library.addFunction(regexpNamespace, "replace", new RegexReplace());
    library.addFunction(regexpNamespace, "test", new RegexTest());
    
    /* Sets */
    namespace = "http://exslt.org/sets";
    // Only the regexp and sets namespaces get a prefix bound here. Dynamic, common and strings are
    // registered by namespace alone.
    library.addFunctionExtensionNamespace("node-set", namespace);
    Difference difference;
    library.addFunction(namespace, "difference", difference = new Difference());
    library.addFunction("http://xml.apache.org/xalan", "difference", difference);
    Distinct distinct;
    library.addFunction(namespace, "distinct", distinct = new Distinct());
    library.addFunction("http://xml.apache.org/xalan", "distinct", distinct);
    library.addFunction(namespace, "has-same-node", new HasSameNode());
    Intersection intersection;
    library.addFunction(namespace, "intersection", intersection = new Intersection());
    library.addFunction("http://xml.apache.org/xalan", "intersection", intersection);
    
    /* Dynamics */
    namespace = "http://exslt.org/dynamic";
    Evaluate evaluate;
    library.addFunction(namespace, "evaluate", evaluate = new Evaluate());
    library.addFunction("http://xml.apache.org/xalan", "evaluate", evaluate);
    library.addFunction(namespace, "map", new MapFunction());

    /* Common */
    namespace = "http://exslt.org/common";
    library.addFunction(namespace, "object-type", new ObjectType());
    NodeSetFunction nodeSetFunction;
    library.addFunction(namespace, "node-set", nodeSetFunction = new NodeSetFunction());
    library.addFunction("http://xml.apache.org/xalan", "nodeset", nodeSetFunction);
    
    /* Strings */
    namespace = "http://exslt.org/strings";
    library.addFunction(namespace, "align", new Align());
    library.addFunction(namespace, "concat", new Concat());
    library.addFunction(namespace, "padding", new Padding());
    library.addFunction(namespace, "split", new Split());
    library.addFunction(namespace, "tokenize", new Tokenize());
  }
  
  /**
   * Names the type of its single argument's value: codes 1, 2, 3 and 5 give boolean, number,
   * string and node-set, and any other code gives external. Later result types in this class use
   * these same codes.
   */
  static class ObjectType extends XFunction {
    public int getResultType() {
      return 3;
    }
    
    /**
     * Returning this works because the class has no fields that a copy would need to hold apart.
     */
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(1, 1, args);
      return this;
    }
    
    protected synchronized XValue call(XNode node, Operator[] args) {
      XValue value = args[0].getValue(node);
      String type;
      switch (value.getValueType()) {
        case 1:		type = "boolean"; break;
        case 2:		type = "number"; break;
        case 3:		type = "string"; break;
        case 5:		type = "node-set"; break;
        default:			type = "external";
      }
      return XValue.get(type);
    }
  }

  /**
   * Streams its argument to source as a node set. A non-node-set value becomes a single text node
   * made by the dynamic context, e.g. the string "abc" gives one text node "abc".
   */
  static class NodeSetFunction extends XFunction {
    public int getResultType() {
      return 5;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(1, 1, args);
      return this;
    }
    
    protected final boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
      // The argument's static type 5 lets node-set expressions stream directly. The else branch
      // still checks the evaluated value, so values that turn out to be node sets at run time are
      // walked by evalNext.
      if (args[0].getResultType() == 5) {
        return args[0].evalXVisitor(node, XVisitor.getContinuation(source, visitor), true);
      } else {
        XValue value = args[0].getValue(node);
        if (value.getValueType() == 5) return evalNext(value.asNodeSet(), source, visitor);
        else return source.evalXVisitor(DynamicContext.get().createTextNode(value.asString()), visitor, true);
      }
    }
    
    /**
     * The order is derived from the first operand's order, passed through source.
     */
    protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
      return source.getEvalOrder(operands[0].getEvalOrder(evalOrder));
    }
	  
    public boolean requiresXContext() {
      return true;
    }
  }
  
  /**
   * Compiles its first argument's string as an XPath expression, resolving prefixes through the
   * calling query, and evaluates it with the current node as the context node. The compiled form
   * is cached with its source string, so evaluating "a/b" for every node of a loop compiles it
   * once.
   */
  static class Evaluate extends XFunction {
    String expressionSource;
    XPathExpression compiledExpression;
    
    public int getResultType() {
      return 0;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      // Up to 1000 arguments pass the check, but only args[0] is read.
      argcheck(1, 1000, args);
      return super.copy(parent, args);
    }
    
    public boolean requiresContext() {
      return true;
    }
    
    public boolean requiresXContext() {
      return true;
    }
    
    protected XValue call(XNode node, Operator[] args) {
      final String expression = args[0].getStringValue(node);
      // Held in a final local so the anonymous PrefixResolver resolves prefixes through the query
      // that contains this call.
      final XPathQuery thiz = super.query;
      if (!expression.equals(expressionSource)) {
        try {
          XPathFactory factory = thiz.getXPathFactory();
          compiledExpression = factory.createExpression(expression, new PrefixResolver() {
            public String getNamespaceForPrefix(String prefix) {
              return thiz.getNamespaceForPrefix(prefix);
            }
          });
          // The source string is stored only after compiling succeeds. After a failure the
          // previous expression stays cached, and the failing string is compiled again on the next
          // call.
          expressionSource = expression;
        } catch (Exception e) {
          // The exception is rethrown with only its string form as the message.
          throw new XPathRuntimeException(e + "");
        }
      }
      DynamicContext context = DynamicContext.get();
      // The shared context node is swapped for this evaluation and restored in finally, so the
      // caller's node comes back even if eval throws.
      XNode old = context.contextNode;
      context.contextNode = node;
      try {
        return compiledExpression.eval(context);
      } finally {
        context.contextNode = old;
      }
    }
    
    /**
     * Same compile-and-swap steps as the value form, but results go to a visitor. With no source
     * they go straight to visitor, otherwise to the continuation built from source and visitor.
     */
    protected final boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
      final String expression = args[0].getStringValue(node);
      final XPathQuery thiz = super.query;
      if (!expression.equals(expressionSource)) {
        try {
          XPathFactory factory = thiz.getXPathFactory();
          compiledExpression = factory.createExpression(expression, new PrefixResolver() {
            public String getNamespaceForPrefix(String prefix) {
              return thiz.getNamespaceForPrefix(prefix);
            }
          });
          expressionSource = expression;
        } catch (Exception e) {
          throw new XPathRuntimeException(e + "");
        }
      }
      DynamicContext context = DynamicContext.get();
      XNode old = context.contextNode;
      context.contextNode = node;
      try {
        return source == null ? 
          compiledExpression.evalVisitor(context, visitor, true) : 
          compiledExpression.evalVisitor(context, XVisitor.getContinuation(source, visitor), true);
			} finally {
			  context.contextNode = old;
			}
    }
  }
  
  /**
   * Evaluates the second argument, compiled as an expression, once for each node of the first
   * argument. Node-set results are forwarded node by node. Any other value is wrapped in a new
   * element named boolean, number or string in the common namespace, whose text is the value's
   * string form.
   */
  private static class MapFunction extends XFunction {
    String expressionSource;
    XPathExpression compiledExpression;
    
    public int getResultType() {
      return 5;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(2, 1000, args);
      return super.copy(parent, args);
    }
    
    public boolean requiresContext() {
      return true;
    }
    
    public boolean requiresXContext() {
      return true;
    }
    
    protected final boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
      // Both arguments are read against the outer node before the context is changed for the loop.
      String expression = args[1].getStringValue(node);
      NodeSet set = args[0].getNodeSetValue(node, true);
      final XPathQuery thiz = super.query;
      if (!expression.equals(expressionSource)) {
        try {
          XPathFactory factory = thiz.getXPathFactory();
          compiledExpression = factory.createExpression(expression, new PrefixResolver() {
            public String getNamespaceForPrefix(String prefix) {
              return thiz.getNamespaceForPrefix(prefix);
            }
          });
          expressionSource = expression;
        } catch (Exception e) {
          // A compile failure ends the call with false and produces no nodes, rather than throwing
          // as Evaluate does.
          return false;
        }
      }
	  int len = set.getLength();
	  // A static result type of 5 (node-set) sends every item through one continuation, and the
	  // per-item value branch below is never reached.
	  boolean streaming = compiledExpression.getResultType() == 5;
	  XVisitor continuation = streaming ? XVisitor.getContinuation(source, visitor) : null;
	  // The node factory is fetched only once a non-streaming value needs a result element.
	  Document builder = null;
	  DynamicContext context = DynamicContext.get();
	  // Position, size and node are saved for the finally block, which restores them even when the
	  // loop returns true early.
	  int pos = context.contextPosition;
	  int size = context.contextSize;
	  XNode old = context.contextNode;
	  try {
		// Size is the set's length and positions are 1-based: for a three-node set the expression
		// sees positions 1, 2 and 3.
		context.contextSize = len;
        for (int i = 0; i < len; i++) {
          context.contextPosition = i + 1;
          context.contextNode = set.xitem(i);
          if (streaming) {
            if (compiledExpression.evalVisitor(context, continuation, true)) return true;
            continue;
          }
          if (builder == null) builder = context.getNodeFactory();
          XValue value = compiledExpression.eval(context);
          Node resultNode;
          switch (value.getValueType()) {
            case 1:	resultNode = builder.createElementNS("http://exslt.org/common", "boolean"); break;
            case 2: 	resultNode = builder.createElementNS("http://exslt.org/common", "number"); break;
            // A node-set value is forwarded item by item through source, and continue skips the
            // element wrapping below.
            case 5: 	NodeSet list = value.asNodeSet();
            				for (int j = 0, lenj = list.getLength(); j < lenj; j++)
              					if (source.evalXVisitor(list.xitem(j), visitor, true)) return true;
            				continue;
            default: 		resultNode = builder.createElementNS("http://exslt.org/common", "string");
          }
          // A boolean value gives a boolean element whose only child is a text node with the
          // value's string form.
          resultNode.appendChild(builder.createTextNode(value.asString()));
          if (source.evalXVisitor(context.getXResult(resultNode), visitor, true)) return true;
        }
      } finally {
		context.contextPosition = pos;
		context.contextSize = size;
		context.contextNode = old;
      }
      return false;
    }
  }
  
  /**
   * Builds a string of a given length by repeating a pad string.
   */
  static class Padding extends XFunction {
    public int getResultType() {
	  return 3;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  argcheck(1, 2, args);
	  return this;
	}
	
	/**
	 * The length is cast to int, dropping the fraction, and zero, negative and NaN give an empty
	 * string. The pad is repeated and cut to that length, so 3 with "ab" gives "aba".
	 */
	protected XValue call(XNode node, Operator[] args) {
	  int count = (int) args[0].getDoubleValue(node);
	  // With one argument the pad is a single space, so a length of 3 gives three spaces.
	  String pad = args.length == 1 ? " " : args[1].getStringValue(node);
	  String result = "";
	  // The isEmpty test stops an empty pad from reaching i % 0 and makes the result an empty
	  // string.
	  for (int i = 0; i < count && !pad.isEmpty(); i++) result += pad.charAt(i % pad.length());
	  return XValue.get(result);
	}
  }
  
  /**
   * Cuts the first argument at each occurrence of the whole delimiter string, a single space by
   * default, and sends each piece to source as a token element with no namespace.
   */
  static class Split extends XFunction {
    public int getResultType() {
	  return 5;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  argcheck(1, 2, args);
	  return super.copy(parent, args);
	}
	
	protected final boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
	  String string = args[0].getStringValue(node);
	  String del = args.length == 1 ? " " : args[1].getStringValue(node);
	  // With an empty delimiter, indexOf would keep matching at pos without advancing and the loop
	  // would never end, so no tokens are produced.
	  if ("".equals(del)) return false;
	  DynamicContext context = DynamicContext.get();
      Document factory = context.getNodeFactory();
	  // pos becomes -1 after the last piece, which ends the loop. For "a,,b" with "," the tokens
	  // are "a", "" and "b", and an empty input gives one empty token.
	  for (int start, pos = 0; pos >= 0; ) {
	    start = pos;
	    String token;
	    if ((pos = string.indexOf(del, pos)) >= 0) {
		  token = string.substring(start, pos);
		  pos += del.length();
	    } else token = string.substring(start);
	    Node item = factory.createElementNS(null, "token");
	    item.appendChild(factory.createTextNode(token));
	    if (source.evalXVisitor(context.getXResult(item), visitor, false)) return true;
	  }
	  return false;
	}
	
	/**
	 * The operands are ignored, and source is given the fixed order 1, as in match and tokenize.
	 */
	protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
	  return source.getEvalOrder(1);
	}
	
  	public boolean requiresXContext() {
      return true;
    }
  }
  
  /**
   * Joins the string values of the nodes of its single argument, in visiting order. Util.append is
   * reached through ReflectiveVisitor for each node.
   */
  static class Concat extends XFunction {
    public int getResultType() {
	  return 3;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  argcheck(1, 1, args);
	  return this;
	}
	
	protected XValue call(XNode node, Operator[] args) {	  
	  StringBuffer buffer = new StringBuffer();
	  // Util.append returns false, so no node ends the walk early and the walk's own result is not
	  // needed.
	  args[0].evalXVisitor(node, new ReflectiveVisitor(Util.class, "append", buffer), true);
	  return XValue.get(buffer.toString());
	}
  }
  
  /**
   * Places the first string over the padding string and keeps the padding's length. Left is the
   * default, and any third argument other than center or right also acts as left.
   */
  static class Align extends XFunction {
    public int getResultType() {
	  return 3;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  argcheck(2, 3, args);
	  return this;
	}
	
	protected XValue call(XNode node, Operator[] args) {
	  String str = args[0].getStringValue(node);
	  String padstr = args[1].getStringValue(node);
	  // intern() makes the == tests below match the literals center and right.
	  String align = args.length == 3 ? args[2].getStringValue(node).intern() : "left";
	  int strlen = str.length();
	  int padlen = padstr.length();
	  // A string at least as long as the padding is cut to the padding's length, e.g. "abcdef" in
	  // "----" gives "abcd".
	  if (strlen >= padlen) return XValue.get(str.substring(0, padlen));
	  // For "abc" in "------" the left part is (6 - 3)/2 = 1 character, giving "-abc--". Right
	  // gives "---abc" and left gives "abc---".
	  if (align == "center") {
		return XValue.get(padstr.substring(0, (padlen - strlen)/2) + str + padstr.substring((padlen - strlen)/2 + strlen));
	  } else if (align == "right") {
	    return XValue.get(padstr.substring(0, padlen - strlen) + str);
	  }
	  return XValue.get(str + padstr.substring(strlen));
	}
  }

  /**
   * Returns whether getFirstMatch finds the pattern, compiled as a Perl-style RE, in the string.
   */
  static class RegexTest extends XFunction {
    RE regex;
    String pattern, flags = "";
	
	public int getResultType() {
	  return 1;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  argcheck(2, 3, args);
	  return super.copy(parent, args);
	}
	
	protected synchronized XValue call(XNode node, Operator[] args) {
	  final String string = args[0].getStringValue(node);
	  final String regexp = args[1].getStringValue(node);
	  final String flags = args.length == 3 ? args[2].getStringValue(node) : "";
	  // pattern starts null, so the first call always compiles. After that the RE is reused while
	  // pattern and flags are unchanged. Because call is synchronized, two calls on one instance
	  // can't interleave this check and update.
	  if (!regexp.equals(pattern) || !flags.equals(this.flags)) {
		// Only i reaches the compiled options: "gi" compiles with "i", and "g" alone compiles with
		// no options.
		String options = (flags.indexOf('i') >= 0) ? "i" : "";
		regex = RE.newPerlRE(regexp, options);
		this.flags = flags;
		pattern = regexp;
	  }
	  return XValue.get(regex.getFirstMatch(string) != null);
	}
  }
  
  static class RegexReplace extends XFunction {
    RE regex;
    String pattern, flags = "";
    boolean global;
	
	public int getResultType() {
	  return 3;
	}
	
	protected XFunction copy(XPathQuery parent, Operator[] args) {
	  // All four arguments are required: string, pattern, flags and replacement.
	  argcheck(4, 4, args);
	  return super.copy(parent, args);
	}
	
	protected synchronized XValue call(XNode node, Operator[] args) {
	  final String string = args[0].getStringValue(node);
	  final String regexp = args[1].getStringValue(node);
	  final String flags = args[2].getStringValue(node);
	  final String replace = args[3].getStringValue(node);
	  if (!regexp.equals(pattern) || !flags.equals(this.flags)) {
		String options = (flags.indexOf('i') >= 0) ? "i" : "";
		regex = RE.newPerlRE(regexp, options);
		this.flags = flags;
	    // global only needs recomputing together with the cache, since it depends only on flags,
	    // which are part of the cache key.
	    global = flags.indexOf('g') >= 0;
		pattern = regexp;
	  }
	  return XValue.get(regex.substitute(string, replace, global));
	}
  }
  
  /**
   * Sends each string from getGroupMatches to source, in order, as a match element with no
   * namespace. The i and g flags are handled as in replace.
   */
  static class RegexMatch extends XFunction {
  	RE regex;
  	String pattern, flags = "";
  	boolean global;
  	
  	public int getResultType() {
  		return 5;
  	}
  	
  	protected XFunction copy(XPathQuery parent, Operator[] args) {
  		argcheck(2, 3, args);
  		return super.copy(parent, args);
  	}
  	
  	protected synchronized boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
  		String string = args[0].getStringValue(node);
  		String regexp = args[1].getStringValue(node);
  		// The third argument is optional, and missing flags compare equal to the empty initial
  		// flags.
  		String flags = "";
  		if (args.length == 3)
  			flags = args[2].getStringValue(node);
  		if (!regexp.equals(pattern) || !flags.equals(this.flags)) {
  			String options = (flags.indexOf('i') >= 0) ? "i" : "";
  			regex = RE.newPerlRE(regexp, options);
  			this.flags = flags;
		    global = flags.indexOf('g') >= 0;
  			pattern = regexp;
  		}
		String[] matches = regex.getGroupMatches(string, global);
		DynamicContext context = DynamicContext.get();
		Document doc = context.getNodeFactory();
		// An empty match array produces no nodes and returns false.
		for (int i = 0; i < matches.length; i++) {
		  Node match = doc.createElementNS(null, "match");
		  match.appendChild(doc.createTextNode(matches[i]));
		  XNode item = context.getXResult(match);
		  if (source.evalXVisitor(item, visitor, false)) return true;
		}
		return false;
  	}
  	
	protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
	  return source.getEvalOrder(1);
	}
	
  	public boolean requiresXContext() {
      return true;
    }
  }
  
  /**
   * Splits with StringTokenizer. Each character of the second argument is a delimiter on its own,
   * and runs of delimiters give no empty tokens, so "a, b" with ", " yields "a" and "b". The
   * default delimiters are tab, newline, carriage return and space.
   */
  static class Tokenize extends XFunction {
  	public int getResultType() {
  		return 5;
  	}
  	
  	protected XFunction copy(XPathQuery parent, Operator[] args) {
  		argcheck(1, 2, args);
  		// The shared instance keeps the parent of the latest copy call and is returned itself
  		// instead of a new copy.
  		super.query = parent;
  		return this;
  	}
  	
  	protected final boolean call(XNode node, Operator[] args, Operator source, XVisitor visitor) {
  		String str = args[0].getStringValue(node);
  		String del = (args.length == 1) ? "\t\n\r " : args[1].getStringValue(node);
  		DynamicContext context = DynamicContext.get();
  		Document factory = context.getNodeFactory();
  		// An empty delimiter list makes a non-empty string one whole token, and an empty string
  		// gives no tokens, unlike split.
  		StringTokenizer tokens = new StringTokenizer(str, del);
  		while (tokens.hasMoreTokens()) {
  		  Node token = factory.createElementNS(null, "token");
  		  token.appendChild(factory.createTextNode(tokens.nextToken()));
  		  XNode item = context.getXResult(token);
  		  if (source.evalXVisitor(item, visitor, false)) return true;
  		}
  		return false;
  	}
  	
	protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
  		return source.getEvalOrder(1);
	}
	
  	public boolean requiresXContext() {
      return true;
    }
  }  
  
  /**
   * Fills a filter with the first argument's nodes, then forwards each node of the second argument
   * that is a key. Output follows the second argument's order, and a node visited twice there is
   * forwarded twice.
   */
  static class Intersection extends XFunction {
    public int getResultType() {
      return 5;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(2, 2, args);
      return this;
    }
    
    protected final boolean call(XNode node, Operator[] rawArgs, Operator source, XVisitor visitor) {
      NodeSetFilter filter = new NodeSetFilter(source, visitor);
      // insert returns false, so this pass covers every first-argument node, and its result is not
      // used.
      rawArgs[0].evalXVisitor(node, new ReflectiveVisitor(filter, insertMethod), false);
      return rawArgs[1].evalXVisitor(node, new ReflectiveVisitor(filter, "intersect"), true);
    }
    
    /**
     * The order comes from the second operand, whose nodes are the ones emitted.
     */
    protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
      return source.getEvalOrder(operands[1].getEvalOrder(evalOrder));
    }
  }
  
  private static class HasSameNode extends XFunction {
    public int getResultType() {
      return 1;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(2, 2, args);
      return this;
    }
    
    /**
     * contains returns true for a node of the second argument that is also in the first, and the
     * second walk's boolean becomes the result.
     */
    protected XValue call(XNode node, Operator[] rawArgs) {
      NodeSetFilter filter = new NodeSetFilter();
      rawArgs[0].evalXVisitor(node, new ReflectiveVisitor(filter, insertMethod), false);
      return XValue.get(rawArgs[1].evalXVisitor(node, new ReflectiveVisitor(filter, "contains"), false));
    }
  }
  
  /**
   * Forwards a node only the first time its string value is seen, so different nodes with equal
   * text count once: texts "x", "y", "x" give the first "x" and "y".
   */
  static class Distinct extends XFunction {
    public int getResultType() {
      return 5;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(1, 1, args);
      return this;
    }
    
    protected final boolean call(XNode node, Operator[] rawArgs, Operator source, XVisitor visitor) {
      NodeSetFilter filter = new NodeSetFilter(source, visitor);
      return rawArgs[0].evalXVisitor(node, new ReflectiveVisitor(filter, "distinct"), true);
    }
    
	protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
	  return source.getEvalOrder(operands[0].getEvalOrder(evalOrder));
	}
  }
   
  /**
   * Fills the filter with the second argument's nodes, then forwards, in the first argument's
   * order, each first-argument node that is not among them.
   */
  static class Difference extends XFunction {
    public int getResultType() {
      return 5;
    }
    
    protected XFunction copy(XPathQuery parent, Operator[] args) {
      argcheck(2, 2, args);
      return this;
    }
    
    protected final boolean call(XNode node, Operator[] rawArgs, Operator source, XVisitor visitor) {
      NodeSetFilter filter = new NodeSetFilter(source, visitor);
      rawArgs[1].evalXVisitor(node, new ReflectiveVisitor(filter, insertMethod), false);
      return rawArgs[0].evalXVisitor(node, new ReflectiveVisitor(filter, "difference"), true);
    }
    
    public boolean putNode(XNode node, HashMap map) {
      map.put(node, "");
      return false;
    }
    
	/**
	 * The order comes from the first operand, whose nodes are the ones emitted.
	 */
	protected int getEvalOrder(int evalOrder, Operator source, Operator[] operands) {
	  return source.getEvalOrder(operands[0].getEvalOrder(evalOrder));
	}
  }
  
  /* The visit methods are looked up by name through ReflectiveVisitor. */
  static class NodeSetFilter extends HashMap {
    Operator operator;
    XVisitor visitor;
    
    /**
     * This constructor is used where nothing is forwarded: has-same-node.
     */
    NodeSetFilter() {
    }
    
    NodeSetFilter(Operator operator, XVisitor visitor) {
      super();
      this.operator = operator;
      this.visitor = visitor;
    }
    
    public boolean contains(XNode node) {
      return containsKey(node);
    }
    
    public boolean insert(XNode node) {
      super.put(node, "");
      return false;
    }
    
    public boolean difference(XNode node) {
      // && skips operator for nodes that are keys, dropping them.
      if (!containsKey(node) && operator.evalXVisitor(node, visitor, true)) return true;
      return false;
    }
    
    public boolean distinct(XNode node) {
      // put returns null only for a new key, so one call both tests and records the string.
      if (put(node.xstring(), "") == null && operator.evalXVisitor(node, visitor, true)) return true;
    	return false;
    }
    
    public boolean intersect(XNode node) {
      // Only nodes already inserted from the other argument are forwarded.
      if (containsKey(node) && operator.evalXVisitor(node, visitor, true)) return true;
      return false;
    }
  } 
 
  /**
   * Looked up once at class initialization. Intersection, has-same-node and difference pass this
   * Method instead of the name insert.
   */
  final static Method insertMethod = ReflectiveVisitor.findMethod(NodeSetFilter.class, "insert");
}
