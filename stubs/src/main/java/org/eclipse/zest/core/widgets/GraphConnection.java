// Stand-in for Eclipse Zest (not served by Maven Central): a directed connection between two graph nodes, drawn as a Draw2d polyline.
package org.eclipse.zest.core.widgets;

import org.eclipse.draw2d.ChopboxAnchor;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.zest.layouts.LayoutEntity;
import org.eclipse.zest.layouts.LayoutRelationship;

/**
 * A straight line from the source node to the destination node, with its text in a label at the
 * middle. A highlighted or selected connection is drawn in blue and one pixel wider.
 */
public class GraphConnection extends GraphItem implements LayoutRelationship {

	private static final Color HIGHLIGHT = ColorConstants.blue;

	private final GraphNode source;
	private final GraphNode destination;
	private final PolylineConnection figure = new PolylineConnection();
	private final Label label = new Label();
	private Color lineColor = ColorConstants.black;
	private int lineWidth = 1;
	private double weight;
	private boolean highlighted;
	private boolean selected;

	public GraphConnection(Graph graph, int style, GraphNode source, GraphNode destination) {
		super(graph, style);
		this.source = source;
		this.destination = destination;
		figure.setSourceAnchor(new ChopboxAnchor(source.getNodeFigure()));
		figure.setTargetAnchor(new ChopboxAnchor(destination.getNodeFigure()));
		// The style is only handed on to Item, so no arrowhead is ever drawn here, whereas Zest
		// adds one at the target when the connection's or graph's style includes
		// ZestStyles.CONNECTIONS_DIRECTED.
		figure.setForegroundColor(lineColor);
		source.sourceConnections.add(this);
		destination.targetConnections.add(this);
		graph.addConnection(this);
	}

	public GraphNode getSource() {
		return source;
	}

	public GraphNode getDestination() {
		return destination;
	}

	public Connection getConnectionFigure() {
		return figure;
	}

	@Override
	public void setText(String text) {
		super.setText(text);
		label.setText(text);
		if (text.length() == 0 && label.getParent() != null)
			figure.remove(label);
		else if (text.length() > 0 && label.getParent() == null)
			figure.add(label, new MidpointLocator(figure, 0));
	}

	public void setTooltip(IFigure tooltip) {
		figure.setToolTip(tooltip);
	}

	public void setLineColor(Color color) {
		lineColor = color;
		updateLook();
	}

	public void setLineWidth(int width) {
		lineWidth = width;
		updateLook();
	}

	public int getLineWidth() {
		return lineWidth;
	}

	/**
	 * @param style an SWT line style such as SWT.LINE_DASH
	 */
	public void setLineStyle(int style) {
		figure.setLineStyle(style);
	}

	/**
	 * Sets how strongly the connection pulls its nodes together in a layout.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Resets the look to a plain black line before a label provider styles the connection again.
	 */
	public void resetStyle() {
		lineColor = ColorConstants.black;
		lineWidth = 1;
		figure.setLineStyle(SWT.LINE_SOLID);
		updateLook();
	}

	public void highlight() {
		highlighted = true;
		updateLook();
	}

	public void unhighlight() {
		highlighted = false;
		updateLook();
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	void setSelected(boolean selected) {
		this.selected = selected;
		updateLook();
	}

	private void updateLook() {
		boolean emphasised = highlighted || selected;
		figure.setForegroundColor(emphasised ? HIGHLIGHT : lineColor);
		figure.setLineWidth(emphasised ? lineWidth + 1 : lineWidth);
	}

	@Override
	public void dispose() {
		if (isDisposed())
			return;
		source.sourceConnections.remove(this);
		destination.targetConnections.remove(this);
		graph.removeItem(this, figure);
		super.dispose();
	}

	@Override
	public Object getGraphData() {
		return this;
	}

	@Override
	public LayoutEntity getSourceInLayout() {
		return source;
	}

	@Override
	public LayoutEntity getDestinationInLayout() {
		return destination;
	}

	@Override
	public double getWeightInLayout() {
		return weight;
	}
}
