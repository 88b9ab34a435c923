/*
 * Draws a data element as a rectangle outlined only by its top and bottom edges. Line style and
 * width on the one container shape show its state: dotted at width 2 normally, dashed at width 1
 * when virtual, width 3 when selected, and solid at width 2 while highlighted. The setters cast
 * the container, so createContainer must keep returning a RectangleFigure.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.widgets.AbstractDataFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.RectangleFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Figure for a data element in ADEPT2.
 */
public class DataFigure extends AbstractDataFigure implements DataFigureInterface {

	public DataFigure(DataElementEditPart editpart) {
		this.editpart = editpart;

	}

	@Override  
    public void setVirtual(boolean virtual) {
		super.setVirtual(virtual);
		// Runs after super.setVirtual, so isVirtual already holds the new value.
		RectangleFigure fig = (RectangleFigure) container;
		fig.setLineStyle(isVirtual ? Graphics.LINE_DASH : Graphics.LINE_DOT);
		fig.setLineWidth(isVirtual ? 1 : 2);
	}

	@Override
	protected Figure createContainer() {
		RectangleFigure rectangle = new RectangleFigure() {
			@Override
			protected void outlineShape(Graphics graphics) {
	            Rectangle r = getBounds();
				// Half the line width is inset so thick strokes stay inside the bounds; for
				// example, x 0, width 50 and lineWidth 2 give x 1 and a line that ends at 49.
				int x = r.x + lineWidth / 2;
				int y = r.y + lineWidth / 2;
				int w = r.width - Math.max(1, lineWidth);
				int h = r.height - Math.max(1, lineWidth);

				graphics.drawLine(x, y, x + w, y);
				graphics.drawLine(x, y + h, x + w, y + h);
			}
		};
		rectangle.setLineWidth(2);
		rectangle.setLineStyle(Graphics.LINE_DOT);
		return rectangle;
	}

	@Override
	public void setSelected(boolean select) {
		// Only the width changes here, so a highlighted or dashed style survives selection.
		if (container instanceof RectangleFigure)
			((RectangleFigure) container).setLineWidth(select ? 3 : isVirtual ? 1 : 2);
	}

	@Override
	public void highlightLine() {
		Shape fig = (Shape) container;
		fig.setLineStyle(Graphics.LINE_SOLID);
		fig.setLineWidth(2);
	}
	
	@Override
	public void unHighlightLine() {
		Shape fig = (Shape) container;
		// Restores exactly the style and width that setVirtual applies.
		fig.setLineStyle(isVirtual ? Graphics.LINE_DASH : Graphics.LINE_DOT);
		fig.setLineWidth(isVirtual ? 1 : 2);
	}
}
