/*
 * Extension-element handlers that change a DOM tree in place while an XSLT transform runs. Each
 * public method first picks a target node: the current context node when the 'node' attribute is
 * absent or ".", otherwise the first node selected by that XPath, with prefixes resolved as in the
 * stylesheet. It then inserts template output, sets an attribute or a value, or removes the node.
 * insert and replace share placeNodes, which renders the element's children into a DOMResult and
 * attaches them relative to the target. Whenever the owner document is a PDocument, detached nodes
 * are also passed to deleteNode.
 */
package com.britelin.ptools.xslt;

import com.britelin.jaxp.PrefixResolver;
import com.britelin.pdom.PDocument;
import com.britelin.refactored.org.apache.xalan.extensions.XSLProcessorContext;
import com.britelin.refactored.org.apache.xalan.templates.ElemExtensionCall;
import com.britelin.refactored.org.apache.xalan.transformer.TransformerImpl;
import com.britelin.xpath.NodeSet;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XPathExpression;
import com.britelin.xpath.XPathFactory;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DomUpdates {

    /**
     * One factory, shared by all instances, compiles every 'node' expression.
     */
    static XPathFactory xpathFactory = new XPathFactory();

    public DomUpdates() {
        System.out.println("An Updates Object was created");
    }

    /**
     * Resolves prefixes in the 'node' XPath through the extension element's in-scope namespace
     * bindings, so they mean what they mean in the stylesheet.
     */
    private static PrefixResolver namespaceResolver(final ElemExtensionCall elem) {
        return new PrefixResolver() {
            public String getNamespaceForPrefix(String prefix) {
                return elem.getNamespaceForPrefix(prefix);
            }
        };
    }

    static NodeSet evalNodeSet(XPathExpression xpath, TransformerImpl transformer) throws TransformerException {
        return xpath.evalNodeSet(transformer.getXPathContext(), true);
    }

    /**
     * location is compared with == against string literals, so callers must pass interned values:
     * insert interns its value, and replace passes a literal.
     */
    private void placeNodes(XSLProcessorContext processorContext, ElemExtensionCall ec,
                            String location
    ) throws TransformerException {

        TransformerImpl transformer = processorContext.getTransformer();
        XNode contextNode = processorContext.getContextNode();
        String nodeAttribute = ec.getAttribute("node", transformer);
        if (".".equals(nodeAttribute)) nodeAttribute = null;  // "." means "this node"
        try {
            XNode node;
            if (nodeAttribute == null) {
                node = contextNode; // the context node
            } else {
                XPathExpression xpath = xpathFactory.createExpression(nodeAttribute, namespaceResolver(ec));
                // Only the first node of the selection becomes the target; any further matches are
                // ignored.
                node = evalNodeSet(xpath, transformer).xitem(0);
            }
            if (node != null) {
                /* Instantiate the template as a document fragment */
                DocumentFragment fragment = null;
                Document doc = node.getOwnerDocument();
                // A document node has no owner document, so it serves as its own.
                if (doc == null) doc = (Document) node; // node _was_ the document!
                DOMResult result;
                // For "as-last" the output is written straight under the target as its last
                // children, so no fragment is made and nothing needs attaching afterwards.
                if (location == "as-last") // node wants to be the parent of the result
                    result = new DOMResult(node);
                else {
                    result = new DOMResult(fragment = doc.createDocumentFragment());
                }
                // The child templates run with the original context node, not the target, so XPath
                // inside the element's body stays relative to where it was called.
                transformer.executeChildTemplates(ec, contextNode, processorContext.getMode(),
                        transformer.createResultContentHandler(result, null));
                /* Now (optionally) attach the result to the tree */
                if (location == "as-first") { // insert the fragment before the first child
                    // If the target has no children, getFirstChild is null and insertBefore
                    // appends instead.
                    node.insertBefore(fragment, node.getFirstChild());
                } else {
                    Node parent = node.xparent();
                    // "before", "after" and "replace" need a parent, so a parentless target such
                    // as the document node receives nothing.
                    if (parent != null) {
                        /* Insert as previous sibling */
                        if (location == "before")
                            parent.insertBefore(fragment, node);
                            /* Insert as next sibling */
                        else if (location == "after")
                            parent.insertBefore(fragment, node.getNextSibling());
                            /* Insert in place of the node : */
                        else if (location == "replace") {
                            // The sibling is captured before removal, because a detached node no
                            // longer links to its old siblings.
                            Node nextsibling = node.getNextSibling();
                            parent.removeChild(node); // actually delete it!
                            parent.insertBefore(fragment, nextsibling);
                            if (doc instanceof PDocument) {
                                // also delete the removed node from the PDocument
                                ((PDocument) doc).deleteNode(node);
                            }
                        }
                        /* Nettoyage : */
                        if (doc instanceof PDocument) {
                            ((PDocument) doc).deleteNode(fragment);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The failure is only printed and the method returns normally, so the transform goes
            // on with whatever changes were already made.
            e.printStackTrace();
        }
    }


    public void insert(XSLProcessorContext processorContext, ElemExtensionCall ec
    ) throws TransformerException {
        // Lowercasing and interning make the == checks here and in placeNodes work; for example
        // "Before" becomes the same object as the literal "before".
        String location = ec.getAttribute("location", processorContext.getTransformer());
        if (location == null)
            location = "as-last";
        else
            location = location.toLowerCase().intern();
        // "replace" is refused here; only the replace method reaches placeNodes with it.
        if (location != "as-last" &&
                location != "as-first" &&
                location != "before" &&
                location != "after") {
            // An unknown location prints a message and returns without running the element's
            // children or throwing.
            System.err.println("Illegal location value:" + location);
            return;
        }
        this.placeNodes(processorContext, ec, location);
    }

    public void replace(XSLProcessorContext processorContext, ElemExtensionCall ec
    ) throws TransformerException {
        this.placeNodes(processorContext, ec, "replace");
    }

    public void setAttribute(XSLProcessorContext processorContext, ElemExtensionCall ec
    ) throws TransformerException {
        TransformerImpl transformer = processorContext.getTransformer();
        XNode contextNode = processorContext.getContextNode();
        String nodeAttribute = ec.getAttribute("node", transformer);
        String attrName = ec.getAttribute("name", transformer);
        // Both name and value are required; if either is missing the call does nothing.
        if (attrName == null) return;
        String attrValue = ec.getAttribute("value", transformer);
        if (attrValue == null) return;
        if (".".equals(nodeAttribute))
            // "." means "this node"  - the default if 'node' attribute is omitted
            nodeAttribute = null;

        try {
            XNode node;
            if (nodeAttribute == null) {
                node = contextNode;
            } else {
                XPathExpression xpath = xpathFactory.createExpression(nodeAttribute, namespaceResolver(ec));
                node = evalNodeSet(xpath, transformer).xitem(0);
            }
            // Only element targets can carry attributes; any other node kind is silently skipped.
            if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) node;
                // A prefixed name gets the namespace bound to its prefix in the stylesheet
                int icolon = attrName.indexOf(':');
                // For example, "x:id" with x bound in the stylesheet becomes
                // setAttributeNS(namespace of x, "x:id", value); a name without a colon gets no
                // namespace.
                if (icolon >= 0) {
                    elem.setAttributeNS(ec.getNamespaceForPrefix(attrName.substring(0, icolon)),
                            attrName, attrValue);
                } else elem.setAttribute(attrName, attrValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setValue(XSLProcessorContext processorContext, ElemExtensionCall ec
    ) throws TransformerException {
        TransformerImpl transformer = processorContext.getTransformer();
        // A plain Node is enough here, because only setNodeValue is needed.
        Node contextNode = processorContext.getContextNode();
        String nodeAttribute = ec.getAttribute("node", transformer);
        String value = ec.getAttribute("value", transformer);
        if (value == null) return;
        if (".".equals(nodeAttribute))
            // "." means "this node"  - the default if 'node' attribute is omitted
            nodeAttribute = null;

        try {
            Node node;
            if (nodeAttribute == null) {
                node = contextNode;
            } else {
                XPathExpression xpath = xpathFactory.createExpression(nodeAttribute, namespaceResolver(ec));
                node = evalNodeSet(xpath, transformer).xitem(0);
            }
            if (node != null) {
                // Under DOM rules this changes attribute, text and similar nodes; on an element,
                // whose node value is null, it has no effect.
                node.setNodeValue(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void remove(XSLProcessorContext processorContext, ElemExtensionCall ec
    ) throws TransformerException {
        TransformerImpl transformer = processorContext.getTransformer();
        XNode contextNode = processorContext.getContextNode();
        String nodeAttribute = ec.getAttribute("node", transformer);
        if (".".equals(nodeAttribute))
            // "." means "this node"  - the default if 'node' attribute is omitted
            nodeAttribute = null;

        try {
            XNode node;
            if (nodeAttribute == null) {
                node = contextNode;
            } else {
                XPathExpression xpath = xpathFactory.createExpression(nodeAttribute, namespaceResolver(ec));
                node = evalNodeSet(xpath, transformer).xitem(0);
            }
            if (node != null) {
                // An attribute is not a child of its owner element, so it has to be detached
                // through that element rather than through a parent.
                if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                    Element e = ((Attr) node).getOwnerElement();
                    if (e != null) {
                        // A non-null return confirms the attribute was removed, and only then is
                        // it deleted from the PDocument.
                        Node nd = e.removeAttributeNode((Attr) node); // returns node if success
                        if (nd != null && nd.getOwnerDocument() instanceof PDocument)
                            ((PDocument) nd.getOwnerDocument()).deleteNode(nd);
                    }
                } else {
                    // A node with no parent, such as the document itself, is left where it is.
                    Node parent = node.xparent();
                    if (parent != null) {
                        parent.removeChild(node);
                        // also delete the removed node from its PDocument
                        if (node != null &&
                                node.getOwnerDocument() instanceof PDocument)
                            ((PDocument) node.getOwnerDocument()).deleteNode(node);
                    }
                }
            }
        } catch (Exception e) {
            // As in the other handlers, errors are printed and swallowed, so a failed removal
            // leaves the tree unchanged and lets the transform continue.
            e.printStackTrace();
        }
    }
}
