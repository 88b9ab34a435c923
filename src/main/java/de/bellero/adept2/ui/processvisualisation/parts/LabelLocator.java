/*
 * Places a connection's label next to one chosen point. For a two-point connection that point is
 * the midpoint; otherwise it is the second point, which is the first bend. The relative position
 * is north when the first point has the same y, south-west when the chosen point lies below the
 * first point, and north-west otherwise. The label width is capped at MAX_LABEL_WIDTH.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.ConnectionLocator;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * A Locator for connection's Labels.
 */
public class LabelLocator extends ConnectionLocator {

  private final static int MAX_LABEL_WIDTH = 50;

  /**
   * Default constructor
   * 
   * @param connection the connection to locate the label on
   */
  public LabelLocator(Connection connection) {
    super(connection);
  }

  /**
   * Determines on which position on the connection the label will be positioned.
   * 
   * @return position on the connection
   */
  protected Point getReferencePoint() {
    Connection conn = getConnection();
    PointList points = conn.getPoints();

    Point p;
    // The midpoint is computed in absolute coordinates; for example, (0,0) and (100,40) give
    // (50,20).
    if (points.size() == 2) {
      p = Point.SINGLETON;

      Point p1 = points.getPoint(0);
      Point p2 = points.getPoint(1);
      conn.translateToAbsolute(p1);
      conn.translateToAbsolute(p2);
      p.x = (p2.x - p1.x) / 2 + p1.x;
      p.y = (p2.y - p1.y) / 2 + p1.y;
    } else {
      // The second point is taken in absolute coordinates, matching the midpoint branch.
      p = points.getPoint(1);
      conn.translateToAbsolute(p);
    }

    if (points.getFirstPoint().y == p.y) {
      setRelativePosition(PositionConstants.NORTH);
    } else if (points.getFirstPoint().y < p.y) {
      if (Math.abs(points.getFirstPoint().x - p.x) < Math.abs(points.getLastPoint().x - p.x)) {
        setRelativePosition(PositionConstants.SOUTH_WEST);
      } else {
        setRelativePosition(PositionConstants.SOUTH_WEST);
      }
    } else {
      if (Math.abs(points.getFirstPoint().x - p.x) < Math.abs(points.getLastPoint().x - p.x)) {
        setRelativePosition(PositionConstants.NORTH_WEST);
      } else {
        setRelativePosition(PositionConstants.NORTH_WEST);
      }
    }

    return (p);
  }

  public void relocate(IFigure target) {
    Dimension fullSize = target.getPreferredSize();
    // The width is capped at 50 pixels while the height is kept: a preferred size of 80x15 becomes
    // 50x15, and 30x15 stays unchanged.
    Dimension prefSize = new Dimension(MAX_LABEL_WIDTH, fullSize.height);
    if (fullSize.width < prefSize.width)
      prefSize = fullSize;
    Point center = getReferencePoint();
    // The reference point is converted into the label's relative coordinates before getNewBounds
    // offsets the bounds by the chosen relative position.
    target.translateToRelative(center);
    target.setBounds(getNewBounds(prefSize, center));
  }
}
