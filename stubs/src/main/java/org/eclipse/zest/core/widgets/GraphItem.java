// Stand-in for Eclipse Zest (not served by Maven Central): common base of graph nodes and connections.
package org.eclipse.zest.core.widgets;

import org.eclipse.swt.widgets.Item;

/**
 * An item of a {@link Graph}; its data is the model element it shows.
 */
public abstract class GraphItem extends Item {

	protected final Graph graph;

	protected GraphItem(Graph graph, int style) {
		super(graph, style);
		this.graph = graph;
	}

	@Override
	protected void checkSubclass() {
		// graph items are meant to be subclasses of Item
	}

	/**
	 * Shows the item as selected or not.
	 */
	abstract void setSelected(boolean selected);
}
