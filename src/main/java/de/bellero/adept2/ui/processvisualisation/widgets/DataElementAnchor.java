package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * implementation of ConnectionAnchor for getting reference locations for data elements in process model diagram
 */
public class DataElementAnchor extends NodeAnchor {

    public DataElementAnchor(IFigure owner) {
        this(owner, false, false);
    }

    public DataElementAnchor(IFigure owner, boolean isStart) {
        this(owner, isStart, false);
    }

    public DataElementAnchor(IFigure owner, boolean isStart, boolean isLoop) {
        super(owner);
    }

    /**
     * Returns a point on this DataElementAnchor's owner Figure. The reference point is ignored; the
     * bottom centre of the Figure is returned for a horizontal layout, the right centre otherwise.
     *
     * @param reference Reference point (not used)
     * @return the anchor location in absolute coordinates
     * @see org.eclipse.draw2d.ConnectionAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
     */
    @Override
    public Point getLocation(Point reference)
    {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        // Copying the bounds keeps translateToAbsolute from changing the owner. Gives the bottom
        // centre in a horizontal layout, the right centre otherwise; the flag comes from
        // NodeAnchor and defaults to horizontal.
        return hasHorizontalLayout() ? r.getBottom() : r.getRight();
    }
}
