// Stand-in for Eclipse Zest (not served by Maven Central): an SWT canvas that draws nodes and connections with Draw2d.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.InputEvent;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.MouseMotionListener;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

/**
 * A graph widget. Nodes can be selected with the mouse (Ctrl toggles) and dragged; a click on a
 * connection selects it, a click on the background clears the selection. Each change of the
 * selection sends an SWT.Selection event, a double click an SWT.DefaultSelection event, both with
 * the item in event.item. The layout algorithm places the nodes within the visible area.
 */
public class Graph extends FigureCanvas {

	private static final int MARGIN = 20;

	private final List<GraphNode> nodes = new ArrayList<GraphNode>();
	private final List<GraphConnection> connections = new ArrayList<GraphConnection>();
	private final List<GraphItem> selection = new ArrayList<GraphItem>();
	private final IFigure contents;
	private LayoutAlgorithm layoutAlgorithm;
	private boolean layoutPending;

	public Graph(Composite parent, int style) {
		super(parent, style);
		contents = new Figure() {
			@Override
			public Dimension getPreferredSize(int wHint, int hHint) {
				// large enough for all children, so the canvas scrolls to every node
				Rectangle area = new Rectangle(0, 0, 0, 0);
				for (Object child : getChildren())
					area.union(((IFigure) child).getBounds());
				return new Dimension(area.right() + MARGIN, area.bottom() + MARGIN);
			}
		};
		contents.setOpaque(true);
		contents.setBackgroundColor(ColorConstants.white);
		contents.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.button == 1 && (me.getState() & InputEvent.CONTROL) == 0)
					setSelection(new GraphItem[0], null);
			}
		});
		setContents(contents);
		addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				if (layoutPending)
					applyLayout();
			}
		});
	}

	public IFigure getContents() {
		return contents;
	}

	/**
	 * @return the nodes of this graph
	 */
	public List<GraphNode> getNodes() {
		return nodes;
	}

	/**
	 * @return the connections of this graph
	 */
	public List<GraphConnection> getConnections() {
		return connections;
	}

	/**
	 * @return the selected nodes and connections
	 */
	public List<GraphItem> getSelection() {
		return new ArrayList<GraphItem>(selection);
	}

	/**
	 * Selects the given items (without sending an event).
	 */
	public void setSelection(GraphItem[] items) {
		for (GraphItem item : selection)
			if (!item.isDisposed())
				item.setSelected(false);
		selection.clear();
		for (GraphItem item : items) {
			if (item != null && !item.isDisposed() && !selection.contains(item)) {
				selection.add(item);
				item.setSelected(true);
			}
		}
	}

	private void setSelection(GraphItem[] items, GraphItem item) {
		List<GraphItem> before = new ArrayList<GraphItem>(selection);
		setSelection(items);
		if (!before.equals(selection)) {
			Event event = new Event();
			event.item = item;
			notifyListeners(SWT.Selection, event);
		}
	}

	public void addSelectionListener(final SelectionListener listener) {
		addListener(SWT.Selection, e -> listener.widgetSelected(new SelectionEvent(e)));
		addListener(SWT.DefaultSelection, e -> listener.widgetDefaultSelected(new SelectionEvent(e)));
	}

	public void setLayoutAlgorithm(LayoutAlgorithm algorithm, boolean applyLayout) {
		this.layoutAlgorithm = algorithm;
		if (applyLayout)
			applyLayout();
	}

	public LayoutAlgorithm getLayoutAlgorithm() {
		return layoutAlgorithm;
	}

	/**
	 * Places the nodes with the layout algorithm within the visible area. While the canvas has no
	 * size yet, the layout waits until it gets one.
	 */
	public void applyLayout() {
		if (layoutAlgorithm == null || isDisposed())
			return;
		org.eclipse.swt.graphics.Rectangle area = getClientArea();
		if (area.width <= 2 * MARGIN || area.height <= 2 * MARGIN) {
			layoutPending = true;
			return;
		}
		layoutPending = false;
		layoutAlgorithm.applyLayout(nodes.toArray(new LayoutEntity[0]), connections.toArray(new LayoutRelationship[0]),
				MARGIN, MARGIN, area.width - 2 * MARGIN, area.height - 2 * MARGIN);
		contents.revalidate();
	}

	void addNode(final GraphNode node) {
		nodes.add(node);
		final IFigure figure = node.getNodeFigure();
		contents.add(figure);
		final Point last = new Point();
		final boolean[] moved = new boolean[1];
		figure.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.button != 1)
					return;
				pressed(node, me);
				last.setLocation(me.x, me.y);
				moved[0] = false;
			}

			@Override
			public void mouseReleased(MouseEvent me) {
				if (moved[0])
					// write back the new positions before the canvas' own mouse listeners run
					getLightweightSystem().getUpdateManager().performUpdate();
				moved[0] = false;
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				doubleClicked(node);
			}
		});
		figure.addMouseMotionListener(new MouseMotionListener.Stub() {
			@Override
			public void mouseDragged(MouseEvent me) {
				if (!selection.contains(node))
					return;
				int dx = me.x - last.x;
				int dy = me.y - last.y;
				last.setLocation(me.x, me.y);
				for (GraphItem item : selection) {
					if (item instanceof GraphNode) {
						GraphNode n = (GraphNode) item;
						n.setLocation(Math.max(0, n.getLocation().x + dx), Math.max(0, n.getLocation().y + dy));
						n.getNodeFigure().revalidate();
						moved[0] = true;
					}
				}
			}
		});
	}

	void addConnection(final GraphConnection connection) {
		connections.add(connection);
		IFigure figure = connection.getConnectionFigure();
		// connections are drawn below the nodes
		contents.add(figure, 0);
		figure.addMouseListener(new MouseListener.Stub() {
			@Override
			public void mousePressed(MouseEvent me) {
				if (me.button == 1)
					pressed(connection, me);
			}

			@Override
			public void mouseDoubleClicked(MouseEvent me) {
				doubleClicked(connection);
			}
		});
	}

	void removeItem(GraphItem item, IFigure figure) {
		nodes.remove(item);
		connections.remove(item);
		selection.remove(item);
		if (figure.getParent() == contents)
			contents.remove(figure);
	}

	private void pressed(GraphItem item, MouseEvent me) {
		// consuming the event lets the item keep the mouse while it is dragged
		me.consume();
		List<GraphItem> items = new ArrayList<GraphItem>(selection);
		if ((me.getState() & InputEvent.CONTROL) != 0) {
			if (!items.remove(item))
				items.add(item);
		} else if (!items.contains(item)) {
			items.clear();
			items.add(item);
		}
		setSelection(items.toArray(new GraphItem[0]), item);
	}

	private void doubleClicked(GraphItem item) {
		Event event = new Event();
		event.item = item;
		notifyListeners(SWT.DefaultSelection, event);
	}
}
