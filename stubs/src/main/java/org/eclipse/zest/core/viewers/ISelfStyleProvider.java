// Stand-in for Eclipse Zest (not served by Maven Central): label provider that styles the graph items itself.
package org.eclipse.zest.core.viewers;

import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

/**
 * Called by the graph viewer after it has created or updated the item of an element.
 */
public interface ISelfStyleProvider {

	void selfStyleConnection(Object element, GraphConnection connection);

	void selfStyleNode(Object element, GraphNode node);
}
