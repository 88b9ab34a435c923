// Stand-in for Eclipse Zest (not served by Maven Central): content provider for nodes that hold other nodes.
package org.eclipse.zest.core.viewers;

/**
 * Gives the nodes nested in a node.
 */
public interface INestedContentProvider {

	boolean hasChildren(Object element);

	Object[] getChildren(Object element);
}
