// Stand-in for Eclipse Zest (not served by Maven Central): content provider that gives nodes and the relationships between two nodes.
package org.eclipse.zest.core.viewers;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * getElements gives the nodes; getRelationships gives the relationship elements from one node to
 * another, each drawn as a connection.
 */
public interface IGraphEntityRelationshipContentProvider extends IStructuredContentProvider {

	/**
	 * @return the relationships from source to dest, or null if there are none
	 */
	Object[] getRelationships(Object source, Object dest);

	/**
	 * @return the node at which a relationship starts
	 */
	Object getSource(Object rel);

	/**
	 * @return the node at which a relationship ends
	 */
	Object getDestination(Object rel);
}
