/*
 * Walks index hits for selectFromIndex when a select-distinct expression is given. For each
 * indexed node it evaluates the compiled XPath from that node and passes every result to a
 * DistinctNodeVisitor, which runs the child templates once per distinct node id. The fields are
 * package-visible so that visitor can update the shared seen-set, the counter and the more flag.
 */
package com.britelin.ptools.xslt2;

import com.britelin.pdom.collection.Index;
import com.britelin.pdom.collection.PDOMCollectionSource;
import com.britelin.refactored.org.apache.xalan.extensions.XSLProcessorContext;
import com.britelin.refactored.org.apache.xalan.templates.ElemExtensionCall;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.xpath.XPathExpression;

import java.util.Hashtable;

class FilteringNodeVisitor implements Index.NodeVisitor {
    
    /**
     * Used as a set of node ids already emitted, with placeholder values. It lives for the whole
     * traversal, so duplicates are dropped across different index hits, not just within one.
     */
    final Hashtable seenNodeIds;
    long resultCount;
    final long maxResults;
    final boolean[] more;
    final private XPathExpression xpe;
    final TransformerImpl transf;
    final ElemExtensionCall elem;
    final XSLProcessorContext context;
        
    FilteringNodeVisitor(long maxResults, boolean[] more, XPathExpression xpe, TransformerImpl transf, ElemExtensionCall elem, XSLProcessorContext context) {
        this.maxResults = maxResults;
        this.more = more;
        this.xpe = xpe;
        this.transf = transf;
        this.elem = elem;
        this.context = context;
        seenNodeIds = new Hashtable();
    }
    
    public void visit(
        PDOMCollectionSource source,
        long nodeId) {
        // Once the limit is reached, further hits skip XPath evaluation and only record that more
        // results exist.
        if (resultCount >= maxResults) {
            more[0] = true;
            return;
        }
        xpe.evalVisitor(source, source.getNode(nodeId), new DistinctNodeVisitor(this, source, nodeId), false);
    }
}
