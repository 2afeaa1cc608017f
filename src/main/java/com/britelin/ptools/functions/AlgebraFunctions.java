/*
 * Registers XPath extension functions that select nodes of a PDOM collection through its indexes
 * and combine the results as sets of 64-bit node ids. The count and query functions open a
 * collection from a file location and put a collection source and a document filter into the
 * dynamic context under "pc:xsource" and "pc:in-documents". They then evaluate their second
 * argument and blank both attributes in a finally block. The select, map, union, intersection and
 * difference functions read those attributes, so they find a collection only while that argument
 * is being evaluated, and otherwise return an empty set. Results pass between the functions as
 * NodeIdSet objects, which keep ids in a LongArray and move them into a disk-backed set past 128K
 * entries; the pairwise set algorithms choose between merging, per-id search and visiting based on
 * those forms and their sizes.
 */
package com.britelin.ptools.functions;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerException;
import com.britelin.ds.fds.FileDataServerFactory;
import com.britelin.pdom.PDocument;
import com.britelin.pdom.collection.Index;
import com.britelin.pdom.collection.PDOMCollection;
import com.britelin.pdom.collection.PDOMCollectionException;
import com.britelin.pdom.collection.PDOMCollectionFactory;
import com.britelin.pdom.collection.PDOMCollectionSource;
import com.britelin.util.adt.IntArray;
import com.britelin.util.adt.LongArray;
import com.britelin.util.adt.MutableVSet;
import com.britelin.util.adt.VSet;
import com.britelin.util.adt.VType;
import com.britelin.util.adt.Visitor;
import com.britelin.xpath.DynamicContext;
import com.britelin.xpath.MethodCallVisitor;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.Operator;
import com.britelin.xpath.XFunction;
import com.britelin.xpath.XFunctionLibrary;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathQuery;
import com.britelin.xpath.XPathRuntimeException;
import com.britelin.xpath.XValue;
import com.britelin.xpath.XVisitor;

import java.io.File;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AlgebraFunctions {
	/**
	 * Bound to the prefix "ba" by the constructor; every function is registered in the root
	 * library under this namespace.
	 */
	static final String ALGEBRA_NAMESPACE = "http://britelin.com/xpath/extension-functions/pdom-collection/algebra";

	/* index comparison codes used by the algebra functions */
	static final int STARTS_WITH = 6;
	static final int ENDS_WITH = 7;

	/**
	 * Shared by count and query for every collection they open, so the read-only setting below
	 * applies to all of them.
	 */
	static PDOMCollectionFactory collectionFactory = new PDOMCollectionFactory();
	static {
		collectionFactory.setOpenReadOnly(true);
	}

	static final double LOG_2 = Math.log(2.0);
	/* true if binary searching each element of the first set beats a merge */
	static final boolean isSearchCheaper(int size1, int size2) {
		// Weighs size1 binary searches of log2(size2) steps each against one linear pass over
		// size2. Example: 10 and 1,000,000 gives about 199, below 1,000,000, so search; 100,000
		// and 200,000 gives about 1,760,000, not below 200,000, so merge. When size2 is 0 and
		// size1 is positive, the log is negative infinity and the test is true.
		return size1*(Math.log(size2)/LOG_2) < size2;
	}


	/**
	 * Maps a relationship name or symbol, ignoring case, to the code passed to
	 * acceptNodesFromIndex: < 0, <= 1, = 2, >= 3, > 4, between 5, starts-with 6, ends-with 7, like
	 * 8. Any other text yields -1, which the select functions pass on as is.
	 */
	private static int comparisonCode(String relationship) {
		switch (relationship.toLowerCase()) {
			case "=": case "equals":
				return 2;
			case "<": case "less-than":
				return 0;
			case "<=": case "less-than-or-equals":
				return 1;
			case ">=": case "greater-than-or-equals":
				return 3;
			case ">": case "greater-than":
				return 4;
			case "between":
				return 5;
			case "starts-with":
				return STARTS_WITH;
			case "ends-with":
				return ENDS_WITH;
			case "like":
				return 8;
			default:
				return -1;
		}
	}

	/**
	 * Arguments of the set functions must evaluate to an object wrapping a NodeIdSet, as the
	 * functions extending AbstractCollectionFunction return; any other object fails the cast.
	 */
	static NodeIdSet evalSet(XNode src, Operator op) {
		return (NodeIdSet)(op.getValue(src)).asObject();
	}
	/**
	 * Reduces an operator's result to one Java key for an index lookup. Result type 0 means the
	 * type is known only after evaluation, so the value is computed and its own type decides;
	 * booleans become Boolean, numbers Double, and a node-set becomes its string value.
	 */
	static Object evalObject(XNode src, Operator operator) {
		switch (operator.getResultType()) {
			case 0: // result type only known after evaluation
				XValue value = operator.getValue(src);
				switch (value.getValueType()) {
					case 1: // boolean
						return value.asBoolean() ? Boolean.TRUE : Boolean.FALSE;
					case 2: // number
						return new Double(value.asNumber());
					case 3: // string
						return value.asString();
					case 4: // object
						return value.asObject();
					case 5: // node-set
						return value.asString();
				}
				return null;
			case 1:
				return (operator.getBooleanValue(src)) ? Boolean.TRUE : Boolean.FALSE;
			case 2:
				return new Double(operator.getDoubleValue(src));
			case 3:
				return operator.getStringValue(src);
			case 4:
				return operator.getValue(src).asObject();
			case 5:
				return operator.getStringValue(src); // first member in document order
			default:
				return null;
		}
	}
	static Object[] singletonArray(Object obj) {
		return new Object[]{ obj };
	}

	/**
	 * Like evalObject, but returns every key to look up: a node-set yields one string per member,
	 * and every other type a one-element array. Example: a node-set of three elements with string
	 * values a, b and c gives {"a","b","c"}, so select-some runs three index lookups and unions
	 * them.
	 */
	static Object[] evalArgs(XNode src, Operator operator) {
		switch (operator.getResultType()) {
			case 0: // result type only known after evaluation
				XValue value = operator.getValue(src);
				switch (value.getValueType()) {
					case 1: // boolean
						return singletonArray((value.asBoolean()) ? Boolean.TRUE : Boolean.FALSE);
					case 2: // number
						return singletonArray(new Double(value.asNumber()));
					case 3: // string
						return singletonArray(value.asString());
					case 4: // object
						return singletonArray(value.asObject());
					case 5: { // node-set
						NodeSet nset = value.asNodeSet();
						Object[] args = new Object[nset.getLength()];
						for (int i = 0; i < args.length; i++)
							args[i] = XValue.asString(nset.xitem(i));
						return args;
					}
				}
				return null;
			case 1:
				return singletonArray((operator.getBooleanValue(src)) ? Boolean.TRUE : Boolean.FALSE);
			case 2:
				return singletonArray(new Double(operator.getDoubleValue(src)));
			case 3:
				return singletonArray(operator.getStringValue(src));
			case 4:
				return singletonArray(operator.getValue(src).asObject());
			case 5: {
				NodeSet nset = operator.getNodeSetValue(src, false);
				Object[] args = new Object[nset.getLength()];
				for (int i = 0; i < args.length; i++)
					args[i] = XValue.asString(nset.xitem(i));
				return args;
			}
			default:
				return null;
		}
	}

	/**
	 * Builds a disk-backed B-tree set of unsigned longs on a fresh file data server, block size
	 * 1024, no duplicates; the data server is handed to the set, which closes it when finalized.
	 */
	static MutableVSet newIndexSet() {
		try {
			DataServer ds = new FileDataServerFactory().create();
			return new DataServerIndexSet(ds.allocate("ix"), VType.UNSIGNED_LONG, (short)1024, false, ds);
		}
		catch (DataServerException ds) {
			// Without a data server the caller still gets a MutableVSet, only an in-memory one.
			return new LongArray();
		}
	}
	/**
	 * Copies any set into a new LongArray in the order its visitor delivers the elements; used
	 * when a NodeIdSet has no array form.
	 */
	static LongArray toLongArray(VSet set) {
		final LongArray result = new LongArray(set.size());
		set.accept(null, null, new Visitor() {
			int index;
			public boolean visit(Object node) {
				// Size is raised after each store so it counts the filled slots; returning false
				// lets the traversal continue.
				result.set(index++, node);
				result.setSize(index);
				return false;
			}
		});
		return result;
	}

	/**
	 * Unions any number of sets by repeatedly merging the two smallest, which sit at the end after
	 * sortBySize, so intermediate results stay small. Example with sizes 5, 3, 1: 3 and 1 merge
	 * into at most 4, which stays behind 5; then 5 and that result merge into sets[0]. The
	 * caller's array is reordered and nulled out.
	 */
	static final NodeIdSet unionAll(NodeIdSet[] sets) {
		int setn = sets.length;
		sortBySize(sets, setn);
		for (int i = setn-2; i >= 0; i--) { // sets[i] = unionPair(sets[i], sets[i+1])
			sets[i] = unionPair(sets[i], sets[i+1]);
			sets[i+1] = null;
			int j = i;
			// Moves the merged set left until the array is again ordered largest first.
			for (; j > 0; j--) { // resort
				if (sets[j].size() <= sets[j-1].size()) break;
				NodeIdSet t = sets[j-1]; sets[j-1] = sets[j]; sets[j] = t;
			}
		}
		return sets[0];
	}

	/**
	 * Intersects starting from the smallest set, carrying the running result in sets[i+1] and
	 * meeting it with the next larger set. Example with sizes 100, 10, 2: the 2-id set meets the
	 * 10-id one, then that result of at most 2 ids meets the 100-id one. The running result is
	 * intersectPair's first argument, whose ids its search path probes in the larger set.
	 */
	static final NodeIdSet intersectAll(NodeIdSet[] sets) {
		int setn = sets.length;
		sortBySize(sets, setn);
		int i = setn-2;
		for (; i >= 0; i--) {
			NodeIdSet a = sets[i+1], b = sets[i]; sets[i+1] = null;
			if (a.size() == 0) return a; // short-circuit: Any chained intersection with empty set is empty
			sets[i] = intersectPair(a, b);
		}
		return sets[0];
	}

	/* insertion sort of the first setn sets, largest first */
	static final void sortBySize(NodeIdSet[] sets, int setn) {
		for (int i = 1; i < setn; i++) {
			int j = i;
			// Equal sizes stop the inner loop, so sets of equal size keep their relative order.
			for (; j > 0; j--)
				if (sets[j].size() <= sets[j-1].size()) break;
				else {
					NodeIdSet t = sets[j-1]; sets[j-1] = sets[j]; sets[j] = t;
				}
		}
	}

	/**
	 * When either side is empty the other input object itself is returned, not a copy.
	 */
	static final NodeIdSet unionPair(NodeIdSet set1, NodeIdSet set2) {
		int size1 = set1.size(), size2 = set2.size();
		if (size1 == 0) return set2; // identity
		if (size2 == 0) return set1; // identity
		int size = size1+size2;
		// Above 131,072 combined ids both sets are streamed into a set from newIndexSet instead of
		// merged; addId uses the same threshold to leave the array form.
		if (size > 128*1024) {
			final MutableVSet result = newIndexSet();
			Visitor visitor = new Visitor() {
				public boolean visit(Object node) {
					result.insert(node);
					return false;
				}
			};
			set1.set.accept(null, null, visitor);
			set2.set.accept(null, null, visitor);
			return new NodeIdSet(result);
		}
		// Capacity size1+size2 covers the case of no shared ids; shared ids are written once, so
		// resultn can end lower.
		LongArray result = new LongArray(size);
		LongArray array1 = set1.toLongArray();
		LongArray array2 = set2.toLongArray();
		int index1 = 0, index2 = 0, resultn = 0;
		// Merge of two ascending arrays; the checks above make both non-empty, which matters
		// because each pass reads both heads before testing bounds. Example: [1,3,5] and [3,4]
		// give 1, 3, 4, then the cleanup copies 5.
		for (;;) {
			long key1 = array1.getLong(index1), key2 = array2.getLong(index2);
			if (key1 < key2) {
				result.set(resultn++, key1);
				index1++;
			}
			else
			if (key1 > key2) {
				result.set(resultn++, key2);
				index2++;
			}
			else { // key1 == key2
				result.set(resultn++, key1);
				index1++; index2++;
			}
			if (index1 >= size1 || index2 >= size2) break;
		}
		// cleanup: copy rest of unfinished set
		while (index1 < size1) result.set(resultn++, array1.getLong(index1++));
		while (index2 < size2) result.set(resultn++, array2.getLong(index2++));
		result.setSize(resultn);
		return new NodeIdSet(result);
	}

	/**
	 * A null array field marks a disk-backed set, which can only be walked and probed through the
	 * MutableVSet interface.
	 */
	static final NodeIdSet intersectPair(NodeIdSet nodeSet1, NodeIdSet nodeSet2) {
		LongArray a = nodeSet1.array, b = nodeSet2.array;
		int n = nodeSet1.size(), m = nodeSet2.size();

		// Example: n = 200,000 gives an initial capacity of 100,001; small sets still start at
		// 65,536.
		LongArray result = new LongArray(Math.max(1+n/2, 65536));

		if (a == null || b == null) {
			final MutableVSet set2 = nodeSet2.set;
			nodeSet1.set.accept(null, null, new Visitor() {
				public boolean visit(Object node) {
					if (set2.contains(node)) result.append(node);
					return false;
				}
			});
		}
		else if (isSearchCheaper(n, m)) {
			for (int i = 0; i < n; i++) {
				long t = a.getLong(i);
				if (b.contains(t)) result.append(t);
			}
		}
		else { // merge-based
			// Advances whichever head is smaller and keeps ids present in both; stops once either
			// array is exhausted, since no later id can match.
			for (int i = 0, j = 0; ;) {
				long x = a.getLong(i), y = b.getLong(j);
				if (x < y) i++;
				else if (x > y) j++;
				else {
					result.append(x);
					i++; j++;
				}
				if (i >= n || j >= m) break;
			}
		}

		return new NodeIdSet(result);
	}

	/**
	 * Removes from the first set every id found in the second. The visitor path picks its
	 * container by the first set's size, because the difference can never be larger.
	 */
	static final NodeIdSet differencePair(NodeIdSet nodeSet1, NodeIdSet nodeSet2) {
		LongArray a = nodeSet1.array, b = nodeSet2.array;
		int n = nodeSet1.size(), m = nodeSet2.size();

		if (a != null && b != null) {
			LongArray result = new LongArray(n >> 1);
			// n == 0 sends an empty first array to the search loop, which does nothing, keeping it
			// out of the merge loop that reads element 0 before checking bounds; an empty second
			// array also lands here because isSearchCheaper is then true.
			if (n == 0 || isSearchCheaper(n, m)) {
				for (int i = 0; i < n; i++) {
					long t = a.getLong(i);
					if (!b.contains(t)) result.append(t);
				}
			}
			else { // merge-based
				// Example: [1,2,5,7] minus [2,6]: 1 is kept, 2 matches and is dropped, 5 is kept,
				// 7 passes 6 and exhausts the second array, then the cleanup copies 7, giving
				// [1,5,7].
				int i = 0, j = 0;
				for (;;) {
					long x = a.getLong(i), y = b.getLong(j);
					if (x < y) {
						result.append(x);
						i++;
					}
					else if (x > y) j++;
					else {
						i++; j++;
					}
					if (i >= n || j >= m) break;
				}
				// cleanup: rest of set1 not in set2
				while (i < n) {
					result.append(a.getLong(i++));
				}
			}
			return new NodeIdSet(result);
		}

		MutableVSet result1 = null; LongArray result2 = null;
		if (n > 128*1024) result1 = newIndexSet();
		else result2 = new LongArray(n >> 1);

		final MutableVSet largeResult = result1;
		final LongArray arrayResult = result2;

		final MutableVSet set2 = nodeSet2.set;
		nodeSet1.set.accept(null, null, new Visitor() {
			public boolean visit(Object node) {
				if (!set2.contains(node)) {
					if (arrayResult != null) arrayResult.append(node);
					else largeResult.insert(node);
				}
				return false;
			}
		});

		// The NodeIdSet constructor detects which container was filled and sets its array field to
		// match.
		return new NodeIdSet(largeResult != null ? largeResult : arrayResult);
	}

	/**
	 * Turns the third argument of count or query into a filter on document keys. Each node is
	 * mapped to its owner document, documents of other collections are ignored, and the rest
	 * contribute their collection ids through binsert. Returns null when no document belongs to
	 * the collection, which callers treat as an empty result; one key gives an equality test,
	 * several a lookup in the array.
	 */
	static DocumentFilter buildDocumentFilter(PDOMCollection coll, XNode src, Operator inDocsFun) {
		try {
			IntArray documentKeys = new IntArray();

			NodeList inDocs = inDocsFun.getNodeSetValue(src, false);
			for (int i = 0; i < inDocs.getLength(); i++) {
				Node node = inDocs.item(i);
				if (node.getNodeType() != Node.DOCUMENT_NODE) node = node.getOwnerDocument();
				if (coll.equals(PDOMCollection.getPDOMCollection(node))) {
					int key = ((PDocument)node).getPDOMCollectionId();
					documentKeys.binsert(key);
				}
			}
			if (documentKeys.size() == 0) return null; // happily bail out
			if (documentKeys.size() == 1) {
				final int filterKey = documentKeys.getInt(0);
				return new DocumentFilter() { boolean accepts(int docKey) { return filterKey == docKey; } };
			}
			return new DocumentFilter() { boolean accepts(int docKey) { return documentKeys.contains(docKey); } };
		}
		catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Constructing an instance only registers the ten functions and the "ba" prefix in the root
	 * library from XFunctionLibrary.getRoot(); the instance holds no state.
	 */
	public AlgebraFunctions() {
		XFunctionLibrary root = XFunctionLibrary.getRoot();
		root.addFunctionExtensionNamespace("ba", ALGEBRA_NAMESPACE);
		root.addFunction(ALGEBRA_NAMESPACE, "count", new CountFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "query", new QueryFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "select", new SelectFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "select-all", new SelectAllFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "select-some", new SelectSomeFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "map", new MapFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "union", new UnionFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "intersection", new IntersectionFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "difference", new DifferenceFunction());
		root.addFunction(ALGEBRA_NAMESPACE, "document", new DocumentFunction());
	}

	/**
	 * ba:document(path) fetches one document of the current collection by path and streams it to
	 * the gate and visitor, acting as a node-set of at most one node. No active collection, an
	 * unknown path or any exception produce nothing and return false; otherwise the gate's return
	 * value is passed back.
	 */
	static class DocumentFunction extends XFunction {

		@Override
		protected XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(1, 1, args);
			return super.copy(query, args);
		}

		@Override
		public int getResultType() {
			return 5;
		}

		@Override
		protected boolean call(XNode src, Operator[] args, Operator gate, XVisitor visitor) {
			DynamicContext context = DynamicContext.get();
			Object xsource = context.getAttribute("pc:xsource");
			if (xsource == null || xsource == "") {
				System.err.println("Collection Context Missing");
				return false;
			}
			PDOMCollectionSource collectionSource = (PDOMCollectionSource)xsource;
			String path = args[0].getStringValue(src);

			try {
				XNode doc = (XNode)collectionSource.getDocument(path);
				if (doc == null) return false;
				return gate.evalXVisitor(doc, visitor, true);
			}
			catch (Exception ex) {
				return false;
			}
		}

		@Override public boolean requiresXContext() { return true; }
	}

	/**
	 * Left fold over the arguments: difference(A, B, C) is (A minus B) minus C, each step through
	 * differencePair.
	 */
	static class DifferenceFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 10000, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			if (getCollectionSource(context) == null) { System.err.println("No collection"); return XValue.getObject(new NodeIdSet()); } // happily bail out
			NodeIdSet set1 = evalSet(src, args[0]);
			for (int i = 1; i < args.length; i++) {
				NodeIdSet set2 = evalSet(src, args[i]);
				set1 = differencePair(set1, set2);
			}
			return XValue.getObject(set1);
		}

	}

	/**
	 * All sets are evaluated first so intersectAll can order them by size before combining.
	 */
	static class IntersectionFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 10000, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			if (getCollectionSource(context) == null) { System.err.println("No collection"); return XValue.getObject(new NodeIdSet()); } // happily bail out
			NodeIdSet[] sets = new NodeIdSet[args.length];
			for (int i = 0; i < args.length; i++) {
				sets[i] = evalSet(src, args[i]);
			}
			return XValue.getObject(intersectAll(sets));
		}

	}

	static class UnionFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 10000, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			if (getCollectionSource(context) == null) { System.err.println("No collection"); return XValue.getObject(new NodeIdSet()); } // happily bail out
			NodeIdSet[] sets = new NodeIdSet[args.length];
			for (int i = 0; i < args.length; i++) sets[i] = evalSet(src, args[i]);
			return XValue.getObject(unionAll(sets));
		}

	}

	/**
	 * ba:map(set, expr) evaluates expr once per node of the set, with that node as context, and
	 * gathers every node it yields into one new NodeIdSet.
	 */
	static class MapFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 2, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			PDOMCollectionSource collectionSource = getCollectionSource(context);
			if (collectionSource == null) { System.err.println("No collection"); return XValue.getObject(new NodeIdSet()); } // happily bail out
			LongArray nodes = evalSet(src, args[0]).toLongArray();
			final NodeIdSet result = new NodeIdSet();
			Operator f = args[1];
			// MethodCallVisitor calls NodeIdSet.addNode by name, so renaming that method breaks
			// map.
			MethodCallVisitor insert = new MethodCallVisitor(result, "addNode");
			for (int i = 0; i < nodes.size(); i++) {
				XNode argument = (XNode)collectionSource.getNode(nodes.getLong(i));
				f.evalXVisitor(argument, insert, false);
			}
			return XValue.getObject(result);
		}
	}

	/**
	 * ba:select-some(index, relationship, values) selects ids matching the relationship for any of
	 * the values. The first value fills the result directly; the rest are looked up in batches of
	 * 15, each unioned with the running result in slot 0, so at most 16 sets merge at once. Each
	 * lookup fills a FilteredNodeIdSet, dropping ids from documents the current filter rejects.
	 */
	static class SelectSomeFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(3, 4, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			try {
				PDOMCollectionSource collectionSource = getCollectionSource(context);
				if (collectionSource == null) return XValue.getObject(new NodeIdSet());
				DocumentFilter inDocuments = getInDocuments(context);
				NodeIdSet result = new FilteredNodeIdSet(inDocuments);
				PDOMCollection c = collectionSource.getCollection();

				String index = args[0].getStringValue(src);
				String sType = args[1].getStringValue(src);
				int comparison = comparisonCode(sType);
				Object[] argv = evalArgs(src, args[2]);
				int argn = argv.length;
				if (argn == 0) return XValue.getObject(result);
				c.acceptNodesFromIndex(index, comparison, argv[0], null, result);
				// union the remaining arguments' matches in batches of 15
				for (int i = 1; i < argn; i+=15) {
					// Example with 40 values: after the first, batches start at 1, 16 and 31 and
					// hold 15, 15 and 9 values.
					int setn = Math.min(15, argn-i);
					NodeIdSet[] setv = new NodeIdSet[setn+1];
					setv[0] = result;
					for (int j = 0; j < setn; j++) {
						NodeIdSet set = new FilteredNodeIdSet(inDocuments);
						c.acceptNodesFromIndex(index, comparison, argv[i+j], null, set);
						setv[j+1] = set;
					}
					result = unionAll(setv);
				}
				return XValue.getObject(result);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * ba:select-all runs the same batched lookups as select-some but intersects the matches, so a
	 * node must match every value.
	 */
	static class SelectAllFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(3, 4, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			try {
				PDOMCollectionSource collectionSource = getCollectionSource(context);
				if (collectionSource == null) return XValue.getObject(new NodeIdSet());
				DocumentFilter inDocuments = getInDocuments(context);
				NodeIdSet result = new FilteredNodeIdSet(inDocuments);
				PDOMCollection c = collectionSource.getCollection();

				String index = args[0].getStringValue(src);
				String sType = args[1].getStringValue(src);
				int comparison = comparisonCode(sType);
				Object[] argv = evalArgs(src, args[2]);
				int argn = argv.length;
				if (argn == 0) return XValue.getObject(result);

				c.acceptNodesFromIndex(index, comparison, argv[0], null, result);
			// An empty match for any value makes the whole intersection empty, so the remaining
			// lookups are skipped.
			if (result.size() == 0) return XValue.getObject(result);
				// intersect the remaining arguments' matches in batches of 15
				for (int i = 1; i < argn; i+=15) {
					int setn = Math.min(15, argn-i);
					NodeIdSet[] setv = new NodeIdSet[setn+1];
					setv[0] = result;
					for (int j = 0; j < setn; j++) {
						NodeIdSet set = new FilteredNodeIdSet(inDocuments);
						c.acceptNodesFromIndex(index, comparison, argv[i+j], null, set);
						if (set.size() == 0) return XValue.getObject(set);
						setv[j+1] = set;
					}
					result = intersectAll(setv);
					if (result.size() == 0) return XValue.getObject(result);
				}
				return XValue.getObject(result);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * ba:select(index, relationship, value[, upper]) does one index lookup. A relationship
	 * starting with "~" uses code 9 with an integer limit in the upper-bound slot: "~" alone means
	 * 1, "~3" means 3, and a non-number after "~" logs an error and returns the empty set.
	 * "between" takes its upper bound from the fourth argument and returns an empty set without
	 * one.
	 */
	static class SelectFunction extends AbstractCollectionFunction {

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(3, 4, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			try {
				PDOMCollectionSource collectionSource = getCollectionSource(context);
				if (collectionSource == null) return XValue.getObject(new NodeIdSet());
				DocumentFilter inDocuments = getInDocuments(context);
				FilteredNodeIdSet result = new FilteredNodeIdSet(inDocuments);
				PDOMCollection c = collectionSource.getCollection();

				String index = args[0].getStringValue(src);
				String sType = args[1].getStringValue(src);
				if (sType.startsWith("~")) { // "~" or "~<int>": comparison 9 with a numeric limit
					int comparison = 9;
					Integer limit = null;
					if (sType.length() == 1) limit = new Integer(1); // default limit
					else
						try {
							limit = Integer.valueOf(sType.substring(1));
						}
						catch (NumberFormatException ex) {
							logError("ba:select()", "illegal syntax: ~<int> required");
							return XValue.getObject(result);
						}
					// In the "~" form the value is passed as its string value, not through
					// evalObject.
					String arg1 = args[2].getStringValue(src);
					c.acceptNodesFromIndex(index, comparison, arg1, limit, result);
					return XValue.getObject(result);
				}
				int comparison = comparisonCode(sType);
				Object arg1 = evalObject(src, args[2]);
				Object arg2 = null;
				if (comparison == 5) { // between needs an upper bound
					if (args.length < 4) return XValue.getObject(result);
					arg2 = evalObject(src, args[3]);
				}
				// A failing lookup is printed and swallowed; the result then holds whatever ids
				// were delivered before the failure.
				try {
					c.acceptNodesFromIndex(index, comparison, arg1, arg2, result);
				}
				catch (Exception ex) { ex.printStackTrace(); }
				return XValue.getObject(result);
			}
			catch (RuntimeException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Base of the functions returning a NodeIdSet as an XPath object (result type 4), reading the
	 * collection and document filter that count or query placed in the context.
	 */
	static class AbstractCollectionFunction extends XFunction {

		@Override public final int getResultType() { return 4; }

		final PDOMCollectionSource getCollectionSource(DynamicContext context) {
			Object collectionSource = context.getAttribute("pc:xsource");
			// A missing attribute and the "" placeholder written by count and query on exit both
			// mean no collection is active.
			if (collectionSource == null || collectionSource == "") {
				System.err.println("Collection Context Missing");
				return null;
			}
			return (PDOMCollectionSource)collectionSource;
		}
		final DocumentFilter getInDocuments(DynamicContext context) {
			return (DocumentFilter)context.getAttribute("pc:in-documents");
		}
		@Override public final boolean requiresXContext() { return true; }
	}

	/**
	 * ba:count(location, set[, documents]) opens the collection at location, evaluates the set
	 * expression against it and returns the number of ids. A documents argument naming no document
	 * of the collection gives 0 without evaluating the set.
	 */
	static class CountFunction extends XFunction {

		@Override public final int getResultType() { return 2; }

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 3, args);
			return super.copy(query, args);
		}

		@Override
		protected final XValue call(XNode src, Operator[] args) {
			DynamicContext context = DynamicContext.get();
			try {
				String location = (args[0]).getStringValue(src);
				PDOMCollection collection = collectionFactory.open(new File(location));
				PDOMCollectionSource collectionSource = new PDOMCollectionSource(collection);
				context.setAttribute("pc:xsource", collectionSource);
				DocumentFilter inDocumentsFilter;
				// Without a documents argument the base DocumentFilter accepts every document.
				if (args.length == 2) inDocumentsFilter = new DocumentFilter();
				else {
					inDocumentsFilter = buildDocumentFilter(collection, src, args[2]);
					if (inDocumentsFilter == null) return XValue.get(0.0); // happily bail out
				}
				context.setAttribute("pc:in-documents", inDocumentsFilter);

				return XValue.get((evalSet(src, args[1])).size());
			}
			catch (DataServerException ex) {
				throw new XPathRuntimeException("fun pc:count failed: "+ex);
			}
			catch (PDOMCollectionException ex) {
				throw new XPathRuntimeException("fun pc:count failed: "+ex);
			}
			finally {
				// Both attributes are blanked on every exit, including exceptions, and not
				// restored to earlier values, so a count or query nested in another one's set
				// argument leaves the outer one without a collection once it finishes.
				context.setAttribute("pc:xsource", "");
				context.setAttribute("pc:in-documents", "");
			}
		}
		@Override public boolean requiresXContext() { return true; }
	}

	/**
	 * ba:query takes the same arguments and setup as count, but streams each selected node,
	 * fetched from the collection by id, to the next step and visitor, stopping as soon as one
	 * returns true.
	 */
	static class QueryFunction extends XFunction {

		@Override public final int getResultType() { return 5; }

		@Override
		protected final XFunction copy(XPathQuery query, Operator[] args) {
			XFunction.argcheck(2, 3, args);
			return super.copy(query, args);
		}

		@Override
		protected final boolean call(XNode src, Operator[] args, Operator next, XVisitor visitor) {
			DynamicContext context = DynamicContext.get();
			try {
				String location = (args[0]).getStringValue(src);
				PDOMCollection collection = collectionFactory.open(new File(location));
				PDOMCollectionSource collectionSource = new PDOMCollectionSource(collection);
				context.setAttribute("pc:xsource", collectionSource);
				DocumentFilter inDocumentsFilter;

				if (args.length == 2) inDocumentsFilter = new DocumentFilter();
				else {
					inDocumentsFilter = buildDocumentFilter(collection, src, args[2]);
					if (inDocumentsFilter == null) return false; // Happily bail out
				}
				context.setAttribute("pc:in-documents", inDocumentsFilter);

				return evalSet(src, args[1]).evaluate(context, collectionSource, next, visitor);
			}
			catch (DataServerException ex) {
				throw new XPathRuntimeException("fun pc:query failed: "+ex);
			}
			catch (PDOMCollectionException ex) {
				throw new XPathRuntimeException("fun pc:query failed: "+ex);
			}
			finally {
				context.setAttribute("pc:xsource", "");
				context.setAttribute("pc:in-documents", "");
			}
		}

		protected int getEvalOrder(int index, Operator gate, Operator[] args) {
			return (index == 0) ? gate.getEvalOrder(5) : 6;
		}

		@Override public boolean requiresXContext() { return true; }
	}

	/**
	 * NodeIdSet keeping only ids whose document passes the filter; index lookups feed it single
	 * ids or whole result sets.
	 */
	static class FilteredNodeIdSet extends NodeIdSet {
		DocumentFilter filter;
		FilteredNodeIdSet(DocumentFilter filter) {
			this.filter = filter;
		}
		/**
		 * A Long is one id and goes through the filtered add. A LongArray is adopted as the
		 * backing array and compacted in place, keeping accepted ids in order; any other set is
		 * walked with this object as visitor, so each element returns here as a Long. Anything
		 * else throws.
		 */
		public boolean visit(Object setValue) {
			if (setValue instanceof Long) {
				visit(null, ((Long)setValue).longValue());
				return false;
			}
			if (setValue instanceof MutableVSet) {
				MutableVSet result = (MutableVSet)setValue;
				if (result instanceof LongArray) {
					super.set = result;
					super.array = (LongArray)super.set;
					/* cull by document filter; the document key is the upper half of the node id */
					int n = 0;
					for (int i = 0; i < super.array.size(); i++) {
						long nodeId = super.array.getLong(i);
						// Example: node id (5 << 32) | 17 has document key 5, so it is kept only
						// if the filter accepts 5.
						if (filter.accepts((int)(nodeId >> 32))) super.array.set(n++, nodeId);
					}
					super.array.setSize(n);
				}
				else result.accept(null, null, this);
				return true;
			}
			throw new RuntimeException();
		}
		public void visit(PDOMCollectionSource collectionSource, long nodeId) {
			if (filter.accepts((int)(nodeId >> 32))) super.addId(nodeId);
		}
	}

	/**
	 * Either array is the LongArray held in set, or array is null and set is disk-backed. prev is
	 * the largest id appended so far, letting ascending input be appended without searching.
	 */
	static class NodeIdSet implements Index.NodeVisitor, Visitor {
		MutableVSet set;
		LongArray array; // same as set if it is a LongArray
		long prev = Long.MIN_VALUE;
		NodeIdSet() {
			this.set = array = new LongArray(16);
		}
		NodeIdSet(MutableVSet set) {
			visit(set);
		}
		final int size() { return (int)set.size(); }
		final LongArray toLongArray() {
			// A disk-backed set is copied into a new array on each call; an in-memory set returns
			// its own array.
			if (array == null) return AlgebraFunctions.toLongArray(set);
			return array;
		}
		/* Accepts a complete result set (from Visitor callback) */
		public boolean visit(Object setValue) {
			if (setValue instanceof MutableVSet) {
				set = (MutableVSet)setValue;
				if (set instanceof LongArray) array = (LongArray)set;
				else array = null;
				return true;
			}
			throw new RuntimeException();
		}
		public void visit(PDOMCollectionSource collectionSource, long nodeId) {
			addId(nodeId);
		}
		final public void addNode(XNode tn) { addId(PDOMCollection.getNodeId(tn));}

		/**
		 * Ids larger than every earlier one are appended; any other id goes to binsert instead.
		 * Example: adding 3, 7, 5 appends 3 and 7, then 5 goes to binsert while prev stays 7.
		 */
		final void addId(long id) {
			if (array != null) {
				if (id > prev) {
					array.append(prev = id);
				}
				else {
					array.binsert(id);
				}
				// Past 131,072 ids the contents move into a set from newIndexSet and the array is
				// dropped, so later ids are inserted one by one as boxed Longs.
				if (array.size() > 128*1024) { // expand set and destroy array
					set = newIndexSet();
					set.insertAll(array);
					array = null;
				}
			}
			else {
				set.insert(new Long(id));
			}
		}

		/**
		 * Fetches each id's node from the collection source and passes it to next and the visitor;
		 * returns true as soon as one evaluation does, ending the walk, and false after the last
		 * id or when there is no set.
		 */
		final boolean evaluate(final DynamicContext context, final PDOMCollectionSource collectionSource, final Operator next, final XVisitor visitor) {
			if (set == null) return false;
			if (array != null) {
				LongArray a = array;
				for (int i = 0; i < a.size(); i++) {
					XNode node = (XNode)collectionSource.getNode(a.getLong(i));
					if (next.evalXVisitor(node, visitor, true)) return true;
				}
				return false;
			}
			else {
				return set.accept(null, null, new Visitor() {
					public boolean visit(Object pn) {
						XNode node = (XNode)collectionSource.getNode((Long)pn);
						return next.evalXVisitor(node, visitor, true);
					}
				});
			}
		}
	}

	/**
	 * Default filter accepting every document key; buildDocumentFilter returns subclasses narrowed
	 * to chosen keys.
	 */
	static class DocumentFilter {
		boolean accepts(int key) { return true; }
	}
}
