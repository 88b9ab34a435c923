/*
 * Computes where connections attach to a node figure. Each method copies the owner's bounds,
 * translates the copy to absolute coordinates and picks a point on it. Plain connections attach at
 * the centre of the left or right edge, data edges at the top and constraint edges at the bottom.
 * Sync edges take the top or bottom depending on the reference point, and the centre serves as the
 * reference point.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Anchor Connector, compute middle anchor points for all connections
 */
public class NodeAnchor extends AbstractConnectionAnchor implements ConnectionAnchor {

    public NodeAnchor(IFigure owner) {
        super(owner);
    }

    public Point getDataLocation() {
        // The bounds are copied so that translating to absolute does not move the figure's own
        // rectangle.
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        return r.getTop();
    }

    public Point getConstraintLocation(Point reference) {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        return r.getBottom();
    }

    /**
     * @see org.eclipse.draw2d.ConnectionAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
     */
    @Override
    public Point getLocation(Point reference) {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);

        Point p;
        // Picks whichever vertical side is nearer in x to the reference. For x=100, width=50 and
        // reference x=120 the distances are 20 and 30, so the left edge at (100, mid-height) wins.
        // Ties go to the right edge, placed at x+width-1 so it stays inside the bounds.
        if (Math.abs(r.x - reference.x) < Math.abs(r.x + r.width - reference.x)) {
            p = new Point(r.x, r.y + r.height / 2);
        }
        else {
            p = new Point(r.x + r.width - 1, r.y + r.height / 2);
        }

        return p;
    }

    public Point getSyncLocation(Point reference) {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        if (reference.y < r.y)
            return r.getTop();
        else
            return r.getBottom();
    }

    /**
     * @see org.eclipse.draw2d.ConnectionAnchor#getReferencePoint()
     */
    @Override
    public Point getReferencePoint() {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        return r.getCenter();
    }

}
