/*
 * Draws a data element as a rectangle with a folded top-right corner and keeps its outline in step
 * with the virtual, selection and highlight states. The state methods cast the inherited container
 * to a Shape or RectangleFigure, so they assume it holds a rectangle such as the one
 * createContainer returns. A width of 2 is the resting width and 3 marks selection or highlight,
 * while a dashed style marks a virtual element.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.widgets.AbstractDataFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Draw2D Anzeigewidget für BelleRoDataObjectNode Elemente.
 */
public class DataFigure extends AbstractDataFigure implements DataFigureInterface {

	/**
	 * Only stores the edit part in the inherited field; no drawing state is set here.
	 */
	public DataFigure(DataElementEditPart editpart) {
		this.editpart = editpart;
	}

	@Override
	public void setVirtual(boolean virtual) {
		// After the super call, the outline turns dashed when isVirtual and solid otherwise, and
		// the width goes back to 2, which drops any earlier selection or highlight width.
		super.setVirtual(virtual);
		((org.eclipse.draw2d.RectangleFigure) container).setLineStyle(isVirtual ? Graphics.LINE_DASH : Graphics.LINE_SOLID);
		((org.eclipse.draw2d.RectangleFigure) container).setLineWidth(2);
	}

	@Override
	protected Figure createContainer() {

		RectangleFigure rectangle = new RectangleFigure() {

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				// Keeps children 2 px inside each edge, plus whatever the border adds.
				Insets decoration = new Insets(2);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}

			/** {@inheritDoc} **/
			@Override
			public void fillShape(Graphics graphics) {
				// Traces the body with a 6 px corner cut off and then the fold. For bounds
				// (0,0,40,30), where getTopRight is (40,0), the points are
				// (34,0),(0,0),(0,30),(40,30),(40,6),(34,6),(34,0),(40,6).
				PointList points = new PointList(8);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y);
				points.addPoint(bounds.getTopLeft());
				points.addPoint(bounds.getBottomLeft());
				points.addPoint(bounds.getBottomRight());
				points.addPoint(bounds.getTopRight().x, bounds.getTopRight().y + 6);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y + 6);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y);
				points.addPoint(bounds.getTopRight().x, bounds.getTopRight().y + 6);
				graphics.fillPolygon(points);
			}

			/** {@inheritDoc} **/
			@Override
			protected void outlineShape(Graphics graphics) {
				// Uses the same eight points as fillShape, so outline and fill match; any change
				// to the corner must be made in both places.
				PointList points = new PointList(8);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y);
				points.addPoint(bounds.getTopLeft());
				points.addPoint(bounds.getBottomLeft());
				points.addPoint(bounds.getBottomRight());
				points.addPoint(bounds.getTopRight().x, bounds.getTopRight().y + 6);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y + 6);
				points.addPoint(bounds.getTopRight().x - 6, bounds.getTopRight().y);
				points.addPoint(bounds.getTopRight().x, bounds.getTopRight().y + 6);
				graphics.drawPolygon(points);
			}

		};

		return rectangle;
	}

	/**
	 * The width is 3 when selected and 2 otherwise, and is applied only when the container really
	 * is a RectangleFigure.
	 */
	@Override
	public void setSelected(boolean select) {
		// Change line width according to the selection state off the figure
		if (container instanceof RectangleFigure) {
			((Shape) container).setLineWidth(select ? 3 : 2);
		}
	}

	@Override
	public void highlightLine() {
		Shape fig = (Shape) container;
		fig.setLineWidth(3);
	}

	@Override
	public void unHighlightLine() {
		// Restores the virtual-dependent line style and the resting width 2.
		Shape fig = (Shape) container;
		fig.setLineStyle(isVirtual ? Graphics.LINE_DASH : Graphics.LINE_SOLID);
		fig.setLineWidth(2);
	}

}
