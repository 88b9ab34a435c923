// Stand-in for Eclipse Zest (not served by Maven Central): a JFace viewer that shows its input in a Graph widget.
package org.eclipse.zest.core.viewers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.zest.core.widgets.Graph;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.LayoutAlgorithm;

/**
 * Builds a node for each element of the content provider that the filters keep, and a connection
 * for each relationship between two shown nodes (ends from getSource/getDestination of an
 * {@link IGraphEntityRelationshipContentProvider}). Nodes keep their place across refreshes;
 * after each refresh the layout algorithm runs. The label provider gives the texts; an
 * {@link ISelfStyleProvider} then styles each item.
 */
public class GraphViewer extends AbstractZoomableViewer {

	private final Graph graph;
	private final Map<Object, GraphNode> nodes = new LinkedHashMap<Object, GraphNode>();
	private final Map<Object, GraphConnection> connections = new LinkedHashMap<Object, GraphConnection>();

	public GraphViewer(Composite parent, int style) {
		graph = new Graph(parent, style);
		hookControl(graph);
	}

	@Override
	protected void hookControl(Control control) {
		control.addDisposeListener(this::handleDispose);
		control.addListener(SWT.Selection, e -> {
			handleSelect(new SelectionEvent(e));
			firePostSelectionChanged(new SelectionChangedEvent(this, getSelection()));
		});
		control.addListener(SWT.DefaultSelection, e -> handleDoubleSelect(new SelectionEvent(e)));
	}

	public Graph getGraphControl() {
		return graph;
	}

	@Override
	public Control getControl() {
		return graph;
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm) {
		setLayoutAlgorithm(algorithm, false);
	}

	/**
	 * @param run true to lay the graph out with the new algorithm now
	 */
	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean run) {
		graph.setLayoutAlgorithm(algorithm, run);
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		refresh();
	}

	@Override
	protected void internalRefresh(Object element) {
		Map<Object, GraphNode> oldNodes = new HashMap<Object, GraphNode>(nodes);
		nodes.clear();
		// Only the root's filtered children become nodes, all at one level: an
		// INestedContentProvider is never asked here, unlike Zest, which draws nested nodes inside
		// container nodes.
		Object[] elements = getContentProvider() == null ? new Object[0] : getFilteredChildren(getRoot());
		for (Object e : elements) {
			GraphNode node = oldNodes.remove(e);
			if (node == null || node.isDisposed()) {
				node = new GraphNode(graph, SWT.NONE);
				node.setData(e);
			}
			nodes.put(e, node);
			style(e, node);
		}
		for (GraphNode node : oldNodes.values())
			node.dispose();

		Map<Object, GraphConnection> oldConnections = new HashMap<Object, GraphConnection>(connections);
		connections.clear();
		// Connections come only from a relationship content provider: an IGraphContentProvider or
		// IGraphEntityContentProvider yields nodes alone in this stub, unlike Zest, which also
		// draws connections for those providers.
		if (getContentProvider() instanceof IGraphEntityRelationshipContentProvider) {
			IGraphEntityRelationshipContentProvider provider = (IGraphEntityRelationshipContentProvider) getContentProvider();
			List<Object> shown = new ArrayList<Object>(nodes.keySet());
			for (Object from : shown) {
				for (Object to : shown) {
					Object[] rels = from == to ? null : provider.getRelationships(from, to);
					if (rels == null)
						continue;
					for (Object rel : rels) {
						if (rel == null || connections.containsKey(rel) || !isShown(rel))
							continue;
						GraphNode source = nodes.get(provider.getSource(rel));
						GraphNode destination = nodes.get(provider.getDestination(rel));
						if (source == null || destination == null)
							continue;
						GraphConnection connection = oldConnections.remove(rel);
						if (connection != null && (connection.isDisposed() || connection.getSource() != source
								|| connection.getDestination() != destination)) {
							connection.dispose();
							connection = null;
						}
						if (connection == null) {
							connection = new GraphConnection(graph, SWT.NONE, source, destination);
							connection.setData(rel);
						}
						connections.put(rel, connection);
						style(rel, connection);
					}
				}
			}
		}
		for (GraphConnection connection : oldConnections.values())
			connection.dispose();
		graph.applyLayout();
	}

	private boolean isShown(Object rel) {
		for (ViewerFilter filter : getFilters())
			if (!filter.select(this, getRoot(), rel))
				return false;
		return true;
	}

	private void style(Object element, GraphItem item) {
		IBaseLabelProvider provider = getLabelProvider();
		String text = provider instanceof ILabelProvider ? ((ILabelProvider) provider).getText(element) : String.valueOf(element);
		if (item instanceof GraphNode) {
			GraphNode node = (GraphNode) item;
			node.setText(text == null ? "" : text);
			if (provider instanceof ILabelProvider)
				node.setImage(((ILabelProvider) provider).getImage(element));
			if (provider instanceof ISelfStyleProvider)
				((ISelfStyleProvider) provider).selfStyleNode(element, node);
		} else {
			GraphConnection connection = (GraphConnection) item;
			connection.setText(text == null ? "" : text);
			connection.resetStyle();
			if (provider instanceof ISelfStyleProvider)
				((ISelfStyleProvider) provider).selfStyleConnection(element, connection);
		}
	}

	@Override
	protected Widget doFindInputItem(Object element) {
		return equals(element, getRoot()) ? graph : null;
	}

	@Override
	protected Widget doFindItem(Object element) {
		GraphNode node = nodes.get(element);
		return node != null ? node : connections.get(element);
	}

	@Override
	protected void doUpdateItem(Widget item, Object element, boolean fullMap) {
		if (item instanceof GraphItem && !item.isDisposed())
			style(element, (GraphItem) item);
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected List getSelectionFromWidget() {
		List<Object> result = new ArrayList<Object>();
		for (GraphItem item : graph.getSelection())
			result.add(item.getData());
		return result;
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected void setSelectionToWidget(List elements, boolean reveal) {
		List<GraphItem> items = new ArrayList<GraphItem>();
		if (elements != null) {
			for (Object element : elements) {
				Widget item = doFindItem(element);
				if (item != null)
					items.add((GraphItem) item);
			}
		}
		graph.setSelection(items.toArray(new GraphItem[0]));
		if (reveal && !items.isEmpty())
			reveal(items.get(0).getData());
	}

	@Override
	public void reveal(Object element) {
		GraphNode node = nodes.get(element);
		if (node == null && connections.get(element) != null)
			node = connections.get(element).getSource();
		if (node != null)
			graph.scrollSmoothTo(node.getLocation().x, node.getLocation().y);
	}
}
