// Stand-in for the XPath engine's node source: where a node was found (e.g. a persistent DOM collection).
package com.britelin.xpath;

public interface XSource {
}
