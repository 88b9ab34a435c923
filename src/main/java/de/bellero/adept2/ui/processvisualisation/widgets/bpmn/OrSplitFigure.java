/*
 * Draws a split node as a diamond: a deferred split gets an eight-armed star, and a normal split
 * gets a narrower X. deferred is fixed in the constructor and read on every outline paint. As in
 * the join figure, a white background is filled yellow. Error icons go into the inherited bottom
 * container through one reused ImageFigure.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.Shape;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;

/**
 * Draw2d Anzeigewidget für Split-Knoten, sowohl normales Splitten, als auch deferred Splitten.
 */
public class OrSplitFigure extends NodeFigure {
	int tipSize = 10;
	/**
	 * A single instance that is reused, so repeated error icons replace the image instead of
	 * stacking.
	 */
	private final ImageFigure markerIcon = new ImageFigure();
	protected final boolean deferred;

	/**
	 * Konstruktor für eine nicht verzögerte Verzweigung.
	 */
	public OrSplitFigure() {
		this(false);
	}

	/**
	 * Konstruktor, der je nachdem zurückgestellte oder nicht zurückgestellte Verzweigung anlegt.
	 * 
	 * @param deferred
	 *            Wahrheitswert; entscheidet über die Art Verzweigung
	 */
	public OrSplitFigure(boolean deferred) {
		// Final, so the marker style cannot change after construction.
		this.deferred = deferred;
	}

	/** {@inheritDoc} **/
	@Override
	protected Figure createContainer() {

		Shape figure = new Shape() {

			/** {@inheritDoc} **/
			@Override
			public Insets getInsets() {
				Insets decoration = new Insets(12);
				if (getBorder() != null) {
					decoration.add(getBorder().getInsets(this));
				}
				return decoration;
			}

			@Override
			protected void fillShape(Graphics graphics) {

				PointList points = new PointList(4);
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				if (this.getBackgroundColor() == ColorConstants.white) {
					graphics.setBackgroundColor(ColorConstants.yellow);
				}
				graphics.fillPolygon(points);
			}

			@Override
			protected void outlineShape(Graphics graphics) {
				PointList points = new PointList(4);
				points.addPoint(bounds.getTop());
				points.addPoint(bounds.getRight());
				points.addPoint(bounds.getBottom());
				points.addPoint(bounds.getLeft());
				graphics.drawPolygon(points);

				// draw * or x depending on deferring

				if (deferred) {
					// Set after drawPolygon, so only the marker lines are 3 px wide. For bounds
					// (0,0,40,40) the star is (7,20)-(33,20), (20,7)-(20,33), (9,9)-(31,31) and
					// (9,31)-(31,9).
					graphics.setLineWidth(3);
					graphics.drawLine(bounds.x + 7, bounds.y + bounds.height / 2, bounds.right() - 7, bounds.y + bounds.height / 2);
					graphics.drawLine(bounds.x + bounds.width / 2, bounds.y + 7, bounds.x + bounds.width / 2, bounds.bottom() - 7);

					graphics.drawLine(bounds.x + 9, bounds.y + 9, bounds.right() - 9, bounds.bottom() - 9);
					graphics.drawLine(bounds.x + 9, bounds.bottom() - 9, bounds.right() - 9, bounds.y + 9);
				} else {
					graphics.setLineCap(SWT.CAP_ROUND);
					graphics.setLineWidth(3);
					// For bounds (0,0,40,40) the X runs from (11,7) to (29,33) and from (29,7) to
					// (11,33), with round caps.
					graphics.drawLine(bounds.x + 11, bounds.y + 7, bounds.right() - 11, bounds.bottom() - 7);
					graphics.drawLine(bounds.right() - 11, bounds.y + 7, bounds.x + 11, bounds.bottom() - 7);
				}
			}
		};

		return figure;
	}

	@Override
	public void setErrorIcon(Image icon) {
		// The image is set in both branches; the figure is inserted at index 0 of the bottom
		// container only the first time, so it stays first and appears once.
		if (bottomContainer.getChildren().contains(markerIcon)) {
			markerIcon.setImage(icon);
		} else {
			markerIcon.setImage(icon);
			bottomContainer.add(markerIcon, 0);
		}
	}

	@Override
	public void setText(String primary, Image primaryIcon, String secondary, Image secondaryIcon) {
		// do not set text on SplitNode
	}
}
