/*
 * Highlights the graph connections that relate to the current node selection in a Zest graph and
 * keeps track of which ones it turned on. A single selected node highlights all of its incoming
 * and outgoing connections. Several selected nodes highlight only the connections that each
 * selected pair shares. A selection containing anything other than nodes, or an empty selection,
 * clears the highlights. Every highlighted connection is moved to the end of its parent figure's
 * children so that it is painted on top.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

/**
 * Graph connection selection manager.
 */
final class HighlightManager extends SelectionAdapter {
	/**
	 * Holds the connections this manager highlighted, so that unhighlight() can undo exactly those
	 * and nothing else.
	 */
	private List<GraphConnection> highlightedConnections = new ArrayList<>();

	/**
	 * @see SelectionAdapter#widgetSelected(SelectionEvent)
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// Assumes the listener is registered on a Graph, since the event's widget is cast to it.
		final Graph graph = (Graph) e.widget;
		final List<?> selection = graph.getSelection();
		if (selection.size() == 1) {
			final Object obj = selection.get(0);
			if (obj instanceof GraphNode) {
				final GraphNode node = (GraphNode) obj;
				unhighlight();
				highlightedConnections.addAll(node.getSourceConnections());
				highlightedConnections.addAll(node.getTargetConnections());
				for (GraphConnection conn : highlightedConnections) {
					if (!conn.isDisposed() && !conn.isHighlighted()) {
						conn.highlight();
						bringToFront(conn);
					}
				}
			} else {
				// Removing the selected object from the list first means unhighlight() leaves it
				// alone, so a selected connection keeps its current highlight state.
				highlightedConnections.remove(obj);
				unhighlight();
			}
		} else if (selection.size() > 1) {
			Set<GraphConnection> toHighlight = new HashSet<>();
			//graph node selection?
			for (Object obj1 : selection) {
				// Every ordered pair of distinct selected objects is visited, so each pair is
				// handled twice. The HashSet then drops the duplicates.
				for (Object obj2 : selection) {
					if (obj1 == obj2)
						continue;

					if (obj1 instanceof GraphNode && obj2 instanceof GraphNode) {
						GraphNode node1 = (GraphNode) obj1;
						GraphNode node2 = (GraphNode) obj2;

						final List<?> l1 = new ArrayList<>();
						l1.addAll(node1.getSourceConnections());
						l1.addAll(node1.getTargetConnections());
						
						final List<?> l2 = new ArrayList<>();
						l2.addAll(node2.getSourceConnections());
						l2.addAll(node2.getTargetConnections());

						// Keeps only connections that appear in both nodes' lists. For example,
						// with nodes A, B and C selected and edges A-B and B-C present, A-B and
						// B-C are highlighted.
						l1.retainAll(l2);						
						toHighlight.addAll((Collection<? extends GraphConnection>) l1);
					} else {
						// A single non-node anywhere in a multi-selection cancels pairwise
						// highlighting and clears all highlights.
						highlightedConnections.removeAll(selection);
						unhighlight();
						return;
					}
				}
			}
			unhighlight();
			highlightedConnections.addAll(toHighlight);
			for (GraphConnection conn : highlightedConnections) {
				if (!conn.isDisposed() && !conn.isHighlighted()) {
					conn.highlight();
					bringToFront(conn);
				}
			}
		} else {
			highlightedConnections.removeAll(selection);
			unhighlight();
		}
	}

	/**
	 * Raise a highlighted connection over the graph.
	 * 
	 * @param conn highlighted graph connection.
	 */
	private void bringToFront(GraphConnection conn) {
		// Draw2d paints children in list order, so removing the figure and appending it again
		// makes it the last one painted and keeps it on top.
		IFigure child = conn.getConnectionFigure();
		IFigure parent = child.getParent();
		List<IFigure> children = parent.getChildren();
		children.remove(child);
		children.add(child);
		child.repaint();
	}

	/**
	 * Unhighlight graph connections.
	 */
	private void unhighlight() {
		// Disposed connections are skipped because calling into them would fail. The list is
		// cleared afterwards in every case.
		for (GraphConnection conn : highlightedConnections) {
			if (!conn.isDisposed() && conn.isHighlighted()) {
				conn.unhighlight();
			}
		}
		highlightedConnections.clear();
	}
}
