/*
 * Base figure for process nodes: a rounded rectangle with a gradient fill for white backgrounds,
 * plus an optional plus-icon box. initializeFigure builds the plus figure once, and setFigureType
 * adds or removes it from the container as the isLWP flag changes. The same flag also picks the
 * gradient colour and the insets. Mouse hits on the plus box are reported by name, through
 * getNameOfClickedFigureElement.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import de.bellero.adept2.ui.processvisualisation.widgets.AbstractNodeFigure;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.RoundedRectangle;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Draw2D Anzeigewidget für Knoten.
 */
public class NodeFigure extends AbstractNodeFigure {

	/**
	 * Drives three things: whether the plus box is in the container, a blue rather than orange
	 * gradient, and tighter insets.
	 */
	protected boolean isLWP = false;

	protected IFigure plusFigure;

	/**
	 * Gradient start colours, created on the display current at construction time.
	 */
	protected Color ORANGE = new Color(Display.getCurrent(), 255, 165, 97);

	protected Color BLUE = new Color(Display.getCurrent(), 194, 190, 248);

	/** {@inheritDoc} **/
	@Override
	protected void initializeFigure() {
		super.initializeFigure();
		// Casts to ToolbarLayout, which assumes the super call installed one; any other layout
		// throws ClassCastException.
		ToolbarLayout manager = (ToolbarLayout) container.getLayoutManager();
		manager.setMinorAlignment(0);

		// Built here but not added; setFigureType decides whether it appears.
		plusFigure = createPlusContainer();
	}

	/**
	 * Plus-Icon (Erweiterungsknoten) zeichnen
	 * 
	 * @return Plus-Icon für den Erweiterungsknoten
	 */
	protected IFigure createPlusContainer() {
		IFigure plusContainer = new Figure();
		XYLayout plusLayout = new XYLayout();
		plusContainer.setLayoutManager(plusLayout);

		IFigure plusFigure = new Shape() {

			/** {@inheritDoc} **/
			@Override
			public void outlineShape(Graphics graphics) {
				// Example for bounds (0,0,11,11): bottom is (5,11), so the box is at (0,1) with
				// size 10x10, the horizontal bar runs from (2,6) to (8,6) and the vertical bar
				// from (5,3) to (5,9).
				Point bottom = getBounds().getBottom();
				graphics.drawRectangle(bottom.x - 5, bottom.y - 10, 10, 10);
				graphics.setBackgroundColor(ColorConstants.white);
				graphics.drawLine(bottom.x - 3, bottom.y - 5, bottom.x + 3, bottom.y - 5);
				graphics.drawLine(bottom.x, bottom.y - 8, bottom.x, bottom.y - 2);
			}

			/** {@inheritDoc} **/
			@Override
			protected void fillShape(Graphics graphics) {
				Point bottom = getBounds().getBottom();
				// A 9x9 fill that starts one pixel right of the box edge, so the outline drawn
				// from x-5 stays visible.
				graphics.fillRectangle(bottom.x - 4, bottom.y - 10, 9, 9);
			}

		};

		plusContainer.add(plusFigure, new Rectangle(0, 0, 11, 11));

		return plusContainer;
	}

	protected void setFigureType(boolean isLWP) {
		// Acts only on a real change, so the plus box is never added twice or removed while
		// absent.
		if (this.isLWP != isLWP) {
			container.repaint();
			if (isLWP) {
				container.add(plusFigure);
			} else {
				container.remove(plusFigure);
			}
		}
		this.isLWP = isLWP;
	}

	/** {@inheritDoc} **/
	@Override
	protected Figure createContainer() {
		RoundedRectangle figure = new RoundedRectangle() {

			/** {@inheritDoc} **/
			@Override
			public void fillShape(Graphics graphics) {

				// The identity check against white decides the branch: other colours get a plain
				// fill, while white gets a vertical gradient from BLUE or ORANGE to the background
				// colour. The foreground is saved and restored around the gradient.
				if (this.getBackgroundColor() != ColorConstants.white) {
					graphics.setForegroundColor(ColorConstants.black);
					super.fillShape(graphics);
				} else {
					Color tempColor = getForegroundColor();
					if (NodeFigure.this.isLWP) {
						graphics.setForegroundColor(BLUE);
					} else {
						graphics.setForegroundColor(ORANGE);
					}
					NodeFigure.this.setTextColor(ColorConstants.black);
					graphics.fillGradient(this.getBounds(), true);
					graphics.setForegroundColor(tempColor);
				}
			}

			/** {@inheritDoc} **/
			@Override
			public void outlineShape(Graphics graphics) {
				super.outlineShape(graphics);

			}

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				// Insets order is top, left, bottom, right; the LWP variant has a smaller top and
				// a bottom of -1.
				Insets decoration = (isLWP) ? new Insets(5, 10, -1, 10) : new Insets(9, 10, 10, 10);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}

		};

		figure.setCornerDimensions(new Dimension(5, 5));
		return figure;

	}

	/** {@inheritDoc} **/
	@Override
	public String getNameOfClickedFigureElement(MouseEvent e) {
		String result = super.getNameOfClickedFigureElement(e);
		if (result == null) {
			// Works on a copy, so translating to absolute coordinates leaves the plus figure's own
			// bounds unchanged.
			Rectangle r = plusFigure.getBounds().getCopy();
			plusFigure.translateToAbsolute(r);
			result = r.contains(e.x, e.y) ? "plusIcon" : null;
		}
		return result;
	}
}
