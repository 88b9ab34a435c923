/*
 * Routes constraint edges as short polylines that leave and enter their nodes vertically. Each
 * anchor point is moved up or down by half its owner's height, which puts it on the top or bottom
 * edge when the anchor sits at the vertical center, as ConstraintAnchor's does. The side for each
 * end comes from comparing vertical centers and branch nesting depths in determineDirection. When
 * the ends are more than EPSILON apart horizontally, up to two diagonal bend points are added
 * between them.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.swt.SWT;

public class ConstraintEdgeConnectionRouter extends AbstractRouter {

  /**
   * The horizontal and vertical offset of a bend point from the start or end point.
   */
  private static final int DELTA = 15;
  /**
   * The minimal horizontal distance between start and end point for which bend points are added.
   */
  private static final int EPSILON = 45;

  /**
   * Counts the BranchFigure ancestors of either widget family; a figure inside two nested branches
   * gives 2, and a figure with no parent gives 0.
   */
  public int getNestingDepth(IFigure figure) {
    IFigure parent = figure.getParent();
    int depth = 0;
    while (parent != null) {
      if (parent instanceof de.bellero.adept2.ui.processvisualisation.widgets.adept.BranchFigure || parent instanceof de.bellero.adept2.ui.processvisualisation.widgets.bpmn.BranchFigure) {
        depth++;
      }
      parent = parent.getParent();
    }
    return depth;
  }


  /**
   * Passes the rectangles swapped and the depth difference negated, so the same rule decides the
   * target's side from the target's point of view.
   */
  private int getEndDirection(Connection conn, Rectangle startRect, Rectangle endRect) {
    IFigure start = conn.getSourceAnchor().getOwner();
    IFigure end = conn.getTargetAnchor().getOwner();
    int startDepth = getNestingDepth(start);
    int endDepth = getNestingDepth(end);
    return determineDirection(endRect, startRect, endDepth - startDepth);
  }

  private int getStartDirection(Connection conn, Rectangle startRect, Rectangle endRect) {
    IFigure start = conn.getSourceAnchor().getOwner();
    IFigure end = conn.getTargetAnchor().getOwner();
    int startDepth = getNestingDepth(start);
    int endDepth = getNestingDepth(end);
    return determineDirection(startRect, endRect, startDepth - endDepth);
  }

  /**
   * Chooses SWT.TOP or SWT.BOTTOM for startRect. Example: y=100 and height 40 give center 120 and
   * bottom 140. If the other center is 170, then 140+40=180>=170, so a nesting difference >=0
   * gives TOP and a negative one gives BOTTOM. If the other center is 200, the result is BOTTOM.
   */
  private int determineDirection(Rectangle startRect, Rectangle endRect, int nestingDepth) {
    int myCenter = startRect.getCenter().y;
    int myTop = startRect.y;
    int myBottom = startRect.bottom();
    int otherCenter = endRect.getCenter().y;
    int myHeight = startRect.height;

    int startDirection;
    // Centers less than 5 pixels apart count as level, and both ends then use the bottom side.
    if (Math.abs(myCenter - otherCenter) < 5) {
      startDirection = SWT.BOTTOM;
    } else if (myCenter < otherCenter) {
      if (myBottom + myHeight >= otherCenter) {
        if (nestingDepth >= 0) {
          startDirection = SWT.TOP;
        } else {
          startDirection = SWT.BOTTOM;
        }
      } else {
        startDirection = SWT.BOTTOM;
      }
    } else {
      // This mirrors the case above: the other center lies no more than one own height above the
      // top, and the nesting difference decides the side.
      if (myTop - myHeight <= otherCenter) {
        if (nestingDepth >= 0) {
          startDirection = SWT.BOTTOM;
        } else {
          startDirection = SWT.TOP;
        }
      } else {
        startDirection = SWT.TOP;
      }
    }
    return startDirection;
  }

  @Override
  public void route(Connection conn) {
    // Without both anchors the connection's existing points are left untouched.
    if (conn.getSourceAnchor() == null || conn.getTargetAnchor() == null)
      return;

    Point startPoint = getStartPoint(conn);
    // The anchor points are absolute, so they are converted into the connection's own coordinates
    // before being shifted and stored.
    conn.translateToRelative(startPoint);

    Point endPoint = getEndPoint(conn);
    conn.translateToRelative(endPoint);

    Rectangle startRect = conn.getSourceAnchor().getOwner().getBounds();
    Rectangle endRect = conn.getTargetAnchor().getOwner().getBounds();

    int startNormal = getStartDirection(conn, startRect, endRect);
    int endNormal = getEndDirection(conn, startRect, endRect);
    
    int startHeight = startRect.height;
    // The point moves by half the owner's height: upward for TOP and downward for BOTTOM.
    if (startNormal == SWT.TOP) {
      startPoint.translate(0, - startHeight / 2);
    } else {
      startPoint.translate(0, startHeight / 2);
    }

    int endHeight = endRect.height;
    if (endNormal == SWT.TOP) {
      endPoint.translate(0, - endHeight / 2);
    } else {
      endPoint.translate(0, endHeight / 2);
    }

    // The points run in order from start, through the optional start bend and then the optional
    // end bend, to the end.
    PointList conPoints = new PointList();
    conPoints.addPoint(startPoint);
    
    determineBendPoints(startPoint, endPoint, startNormal, endNormal, conPoints);

    conPoints.addPoint(endPoint);
    conn.setPoints(conPoints);
  }


  /**
   * Each bend point lies DELTA away diagonally. Example: start (100,50) TOP and end (200,80)
   * BOTTOM give dx=100>45, so the start bend is (115,35) and the end bend is (185,95). When
   * |dx|<=45, no bends are added and the edge is a straight line.
   */
  private void determineBendPoints(Point startPoint, Point endPoint, int startNormal, int endNormal, PointList conPoints) {
    Point startDelta = null;
    Point endDelta = null;
    int startX = startPoint.x;
    int startY = startPoint.y;
    int endX = endPoint.x;
    int endY = endPoint.y;
    if (startNormal == SWT.TOP) {
      if (endX - startX < -EPSILON) {
        startDelta = new Point(startX - DELTA, startY - DELTA);
      } else if (endX - startX > EPSILON) {
        startDelta = new Point(startX + DELTA, startY - DELTA);
      }
    } else {
      if (endX - startX < -EPSILON) {
        startDelta = new Point(startX - DELTA, startY + DELTA);
      } else if (endX - startX > EPSILON) {
        startDelta = new Point(startX + DELTA, startY + DELTA);
      }
    }
    if (endNormal == SWT.TOP) {
      if (endX - startX < -EPSILON) {
        endDelta = new Point(endX + DELTA, endY - DELTA);
      } else if (endX - startX > EPSILON) {
        endDelta = new Point(endX - DELTA, endY - DELTA);
      }
    } else {
      if (endX - startX < -EPSILON) {
        endDelta = new Point(endX + DELTA, endY + DELTA);
      } else if (endX - startX > EPSILON) {
        endDelta = new Point(endX - DELTA, endY + DELTA);
      }
    }

    if (startDelta != null)
      conPoints.addPoint(startDelta);
    if (endDelta != null)
      conPoints.addPoint(endDelta);
  }
}
