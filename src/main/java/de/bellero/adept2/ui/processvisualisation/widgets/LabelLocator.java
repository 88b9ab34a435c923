/*
 * Positions a connection's text label. The anchor point is the midpoint of a straight two-point
 * connection, or else its second point. The label's side is chosen by comparing that point's y
 * with the first point's y. The label is capped at a fixed width before being placed around that
 * point.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Utility class for computing a good location for the display of flow labels in the graph figure
 */
public class LabelLocator extends ConnectionLocator
{

    /**
     * Labels wider than this are squeezed to 50 pixels; narrower ones keep their preferred width.
     */
    private static final int MAX_LABEL_WIDTH = 50;

    public LabelLocator(Connection connection)
    {
        super(connection);
    }

    @Override
    protected Point getReferencePoint()
    {
        Connection conn = getConnection();
        PointList points = conn.getPoints();
        Point p;
        // Example: points (0,0) and (100,40) give the midpoint (50,20).
        if (points.size() == 2)
        {
            // The result is the shared Point.SINGLETON, so it must be used before another call
            // overwrites it.
            p = Point.SINGLETON;
            Point p1 = points.getPoint(0);
            Point p2 = points.getPoint(1);
            conn.translateToAbsolute(p1);
            conn.translateToAbsolute(p2);
            p.x = (p2.x - p1.x) / 2 + p1.x;
            p.y = (p2.y - p1.y) / 2 + p1.y;
        }
        else
        {
            // With bends, the label sits at the first bend point.
            p = points.getPoint(1);
            conn.translateToAbsolute(p);
        }

        // Same height as the first point puts the label above; a point lower than the first uses
        // SOUTH_WEST, a higher one NORTH_WEST.
        if (points.getFirstPoint().y == p.y)
            setRelativePosition(PositionConstants.NORTH);
        else if (points.getFirstPoint().y < p.y)
        {
            if (Math.abs(points.getFirstPoint().x - p.x) < Math.abs(points.getLastPoint().x - p.x))
                setRelativePosition(PositionConstants.SOUTH_WEST);
            else
                setRelativePosition(PositionConstants.SOUTH_WEST);
        }
        else
        {
            if (Math.abs(points.getFirstPoint().x - p.x) < Math.abs(points.getLastPoint().x - p.x))
                setRelativePosition(PositionConstants.NORTH_WEST);
            else
                setRelativePosition(PositionConstants.NORTH_WEST);
        }
        return p;
    }

    @Override
    public void relocate(IFigure target)
    {
        // Example: a preferred width of 120 becomes 50, while 30 stays 30; the height is always
        // kept.
        Dimension fullSize = target.getPreferredSize();
        Dimension prefSize = new Dimension(MAX_LABEL_WIDTH, fullSize.height);
        if ( fullSize.width < prefSize.width )
            prefSize = fullSize;
        Point center = getReferencePoint();
        // The reference point is absolute, so it is converted into the label's coordinates before
        // the bounds are set.
        target.translateToRelative(center);
        target.setBounds(getNewBounds(prefSize, center));
    }
}
