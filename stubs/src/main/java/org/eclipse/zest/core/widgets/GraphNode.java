// Stand-in for Eclipse Zest (not served by Maven Central): a node of a graph, drawn as a Draw2d label.
package org.eclipse.zest.core.widgets;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.CompoundBorder;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.LineBorder;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.zest.layouts.LayoutEntity;

/**
 * A node: a bordered label on the graph's canvas, at the top left corner given by its location.
 */
public class GraphNode extends GraphItem implements LayoutEntity {

	private static final Color BACKGROUND = new Color(216, 228, 248);
	private static final Color SELECTED_BACKGROUND = new Color(255, 236, 128);

	private final Label figure = new Label();
	final List<GraphConnection> sourceConnections = new ArrayList<GraphConnection>();
	final List<GraphConnection> targetConnections = new ArrayList<GraphConnection>();

	public GraphNode(Graph graph, int style) {
		super(graph, style);
		figure.setBorder(new CompoundBorder(new LineBorder(ColorConstants.gray, 1), new MarginBorder(3, 6, 3, 6)));
		figure.setOpaque(true);
		figure.setBackgroundColor(BACKGROUND);
		graph.addNode(this);
	}

	public IFigure getNodeFigure() {
		return figure;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		figure.setText(text);
		figure.setSize(figure.getPreferredSize());
	}

	@Override
	public void setImage(Image image) {
		super.setImage(image);
		figure.setIcon(image);
		figure.setSize(figure.getPreferredSize());
	}

	public void setTooltip(IFigure tooltip) {
		figure.setToolTip(tooltip);
	}

	/**
	 * @return the top left corner of the node
	 */
	public Point getLocation() {
		return figure.getLocation();
	}

	public void setLocation(double x, double y) {
		Point location = new Point((int) Math.round(x), (int) Math.round(y));
		if (!location.equals(figure.getLocation())) {
			figure.setLocation(location);
			graph.getContents().revalidate();
		}
	}

	/**
	 * @return the connections that start at this node
	 */
	@SuppressWarnings("rawtypes")
	public List getSourceConnections() {
		return new ArrayList<GraphConnection>(sourceConnections);
	}

	/**
	 * @return the connections that end at this node
	 */
	@SuppressWarnings("rawtypes")
	public List getTargetConnections() {
		return new ArrayList<GraphConnection>(targetConnections);
	}

	@Override
	void setSelected(boolean selected) {
		figure.setBackgroundColor(selected ? SELECTED_BACKGROUND : BACKGROUND);
	}

	@Override
	public void dispose() {
		if (isDisposed())
			return;
		for (GraphConnection connection : new ArrayList<GraphConnection>(sourceConnections))
			connection.dispose();
		for (GraphConnection connection : new ArrayList<GraphConnection>(targetConnections))
			connection.dispose();
		graph.removeItem(this, figure);
		super.dispose();
	}

	@Override
	public Object getGraphData() {
		return this;
	}

	@Override
	public double getXInLayout() {
		return figure.getBounds().x;
	}

	@Override
	public double getYInLayout() {
		return figure.getBounds().y;
	}

	@Override
	public double getWidthInLayout() {
		return figure.getBounds().width;
	}

	@Override
	public double getHeightInLayout() {
		return figure.getBounds().height;
	}

	@Override
	public void setLocationInLayout(double x, double y) {
		setLocation(x, y);
	}
}
