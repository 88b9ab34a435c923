/*
 * Places a data figure along the process layout by averaging the positions of the nodes linked to
 * its edit part, and marks virtual data elements with an icon. getPreferredLocation reads the
 * source and target connections of editpart, so editpart must be non-null before it is called. It
 * keeps the last result and revalidates the figure only when that result changes.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.ui.processvisualisation.Images;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;

import java.util.ArrayList;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Image;

/**
 * Common base class for all data-related Figures.
 * 
 *
 */
public abstract class AbstractDataFigure extends AbstractNodeFigure implements DataFigureInterface {

	protected boolean isVirtual = false;

	/**
	 * Starts at 0, the same value returned when there are no neighbours, so an unconnected figure
	 * never triggers revalidation.
	 */
	protected int lastLocation = 0;

	protected DataElementEditPart editpart;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPreferredLocation() {
		ArrayList<Point> points = new ArrayList<Point>(0);
		// collect the positions of all nodes connected to this data element

		for (ConnectionEditPart c : (java.util.List<ConnectionEditPart>) editpart.getSourceConnections()) {
			AbstractGraphicalEditPart target = (AbstractGraphicalEditPart) c.getTarget();
			// A connection without an end node is skipped and does not count towards the average.
			if (target == null)
				continue;
			Rectangle bounds = target.getFigure().getBounds();
			points.add(new Point(bounds.x, bounds.y));
		}

		for (ConnectionEditPart c : (java.util.List<ConnectionEditPart>) editpart.getTargetConnections()) {
			AbstractGraphicalEditPart target = (AbstractGraphicalEditPart) c.getSource();
			if (target == null)
				continue;
			Rectangle bounds = target.getFigure().getBounds();
			points.add(new Point(bounds.x, bounds.y));
		}
		int location = 0;

		// average the coordinate along the layout direction
		if (points.size() > 0) {
			for (Point p : points) {
				if (hasHorizontalLayout()) {
					location += p.x;
				} else {
					location += p.y;
				}
			}

			// Integer division truncates: neighbours at x 100 and 301 give 401 / 2 = 200.
			location = location / points.size();

		}

		// here we revalidate this figure if location changed

		if (location != lastLocation) {
			lastLocation = location;
			// Revalidation queues a new layout pass so that the figure's new position is applied.
			this.revalidate();
		}
		return location;
	}

	@Override
	public void setVirtual(boolean virtual) {
		Image image = null;

		if (virtual) {
			image = Images.getImage("/images/virt.png");
		}
		// A null icon removes any earlier virtual marker when virtual is false.
		this.setIcon(image);
		isVirtual = virtual;
	}

	public DataElementEditPart getEditPart() {
		return editpart;
	}

}
