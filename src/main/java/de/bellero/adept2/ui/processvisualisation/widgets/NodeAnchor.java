package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * implementation of ConnectionAnchor for getting reference locations for nodes in process model diagram
 */
public class NodeAnchor extends AbstractConnectionAnchor implements ConnectionAnchor
{

    /**
     * Starts horizontal; setLayoutOrientation switches it.
     */
    protected boolean isHorizontal;

    public NodeAnchor(IFigure owner)
    {
        super(owner);
        this.isHorizontal = true;
    }

    /**
     * Data edges attach at the top centre in a horizontal layout and at the left centre otherwise.
     */
    public org.eclipse.draw2d.geometry.Point getDataLocation() {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        return hasHorizontalLayout() ? r.getTop() : r.getLeft();
    }

    /**
     * Returns a point on this NodeAnchor's owner Figure for the given reference point. For a horizontal
     * layout this is the middle of the left or right side, whichever is closer to the reference point;
     * otherwise the middle of the top or bottom side, whichever is closer.
     *
     * @param reference Reference point used to determine which side of the Figure the Point is on
     * @return the anchor location in absolute coordinates
     * @see org.eclipse.draw2d.ConnectionAnchor#getLocation(org.eclipse.draw2d.geometry.Point)
     */
    @Override
    public Point getLocation(Point reference)
    {
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        Point p;

        if (hasHorizontalLayout())
        {
            // Picks the nearer vertical side; a tie goes to the right side. Example: x=10,
            // width=100, reference.x=40 gives distances 30 and 70, so the left middle. The right
            // side uses width-1, the last pixel inside.
            if (Math.abs(r.x - reference.x) < Math.abs(r.x + r.width - reference.x))
                p = new Point(r.x, r.y + r.height/2);
            else
                p = new Point(r.x + r.width-1, r.y + r.height/2);
        }
        else
        {
            if (Math.abs(r.y - reference.y) < Math.abs(r.y + r.height - reference.y))
                p = r.getTop();
            else
                p = r.getBottom();
        }
        return p;
    }

    public org.eclipse.draw2d.geometry.Point getSyncLocation(org.eclipse.draw2d.geometry.Point awayPoint)
    {

        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);

        // Sync edges leave across the flow direction. A point level with or below r.y gets the
        // bottom; a point level with or right of r.x gets the right side.
        if (hasHorizontalLayout())
        {
            if ( awayPoint.y < r.y )
                return r.getTop();
            else
                return r.getBottom();
        }
        else
        {
            if ( awayPoint.x < r.x )
                return r.getLeft();
            else
                return r.getRight();
        }
    }

    @Override
    public Point getReferencePoint()
    {
        // Working on a copy keeps translateToAbsolute from changing the owner's bounds.
        Rectangle r = getOwner().getBounds().getCopy();
        getOwner().translateToAbsolute(r);
        return r.getCenter();
    }

    public void setLayoutOrientation(boolean isHorizontal) {
        this.isHorizontal = isHorizontal;
    }

    protected boolean hasHorizontalLayout() {
        return this.isHorizontal;
    }
}
