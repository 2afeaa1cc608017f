package com.britelin.ptools.xslt2;

import com.britelin.pdom.collection.PDOMCollectionSource;
import com.britelin.xpath.XNode;
import com.britelin.xpath.XVisitor;

class DistinctNodeVisitor
  extends XVisitor
{
  private final PDOMCollectionSource source;

  private final long nodeId;

  private final FilteringNodeVisitor filter;

  DistinctNodeVisitor( final FilteringNodeVisitor filter,
                       final PDOMCollectionSource source,
                       final long nodeId )
  {
    this.filter = filter;
    this.source = source;
    this.nodeId = nodeId;

  }

  /**
   * Hashtable.put returns null only the first time an id is added, so a node reached from several
   * indexed nodes is emitted once.
   */
  public boolean visit( final XNode node )
  {
    // skip nodes that were already emitted
    if( filter.seenNodeIds.put(new Long( source.getNodeId( node, nodeId ) ),"") == null )
    {
      // Also checked here because one evaluation can yield several nodes; one past the limit
      // marks that more results exist. Duplicates are not counted.
      if( filter.resultCount++ < filter.maxResults )
      {
        try
        {
          filter.transf.executeChildTemplates( filter.elem,
                                               filter.context.getMode(),
                                               true,
                                               node );
        }
        catch( javax.xml.transform.TransformerException e )
        {
          throw new RuntimeException( e );
        }
      }
      else
      {
        filter.more[0] = true;
      }
    }
    return false;
  }
}
