/*
 * Builds the point list of each connection between process nodes. It clears the old points, takes
 * start and end from the anchors and then picks a case. Data edges run to a node's top, sync edges
 * join top or bottom sides, and control edges between multi-anchors get horizontal runs spaced by
 * the configured horizontal spacing. Start and end are placed last around any bend points.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnection;
import de.bellero.adept2.ui.processvisualisation.widgets.DataElementAnchor;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * Router for connections.
 */
public class ProcessConnectionRouter extends AbstractRouter {
    /**
     * Routing constraint that marks a loop edge; it is compared with == below, so the connection
     * must carry this very constant.
     */
    public static final String ROUTE_LOOP = "LOOP_EDGE";
    private UISettings uiSettings;

    public ProcessConnectionRouter(UISettings settings) {
        this.uiSettings = settings;
    }

    public void route(Connection conn) {

        // Both anchors must be set, because every branch below reads them.
        if (conn.getSourceAnchor() == null || conn.getTargetAnchor() == null) {
            throw new IllegalArgumentException("Can't route to null anchor!");
        }

        // get and initialize the points
        PointList points = conn.getPoints();
        // The whole list is rebuilt on each call, so earlier points are dropped first.
        points.removeAllPoints();
        Point start = getStartPoint(conn);
        Point end = getEndPoint(conn);
        // Anchor locations come in absolute coordinates; translating makes them relative to the
        // connection before they become points.
        conn.translateToRelative(start);
        conn.translateToRelative(end);

        int bendDistance = uiSettings.getHorizontalSpacing();

        if (conn.getSourceAnchor() instanceof DataElementAnchor) {
            // The data element anchor is asked with a null reference point; the node end uses the
            // top centre of its node.
            start = conn.getSourceAnchor().getLocation(null);
            end = ((NodeAnchor) conn.getTargetAnchor()).getDataLocation();

            conn.translateToRelative(start);
            conn.translateToRelative(end);
        }
        else if (conn.getTargetAnchor() instanceof DataElementAnchor) {
            start = ((NodeAnchor) conn.getSourceAnchor()).getDataLocation();
            end = conn.getTargetAnchor().getLocation(null);

            conn.translateToRelative(start);
            conn.translateToRelative(end);
        }
        else if (conn instanceof ProcessConnection.SyncConnection) {
            // Each end takes the top or bottom of its own node, depending on whether the other
            // node's centre lies above it.
            start = ((NodeAnchor) conn.getSourceAnchor()).getSyncLocation(conn.getTargetAnchor()
                    .getReferencePoint());
            end = ((NodeAnchor) conn.getTargetAnchor()).getSyncLocation(conn.getSourceAnchor()
                    .getReferencePoint());

            conn.translateToRelative(start);
            conn.translateToRelative(end);
        }
        else {
            // just a small check for identical vertical position
            if (Math.abs(start.x - end.x) < 10) {
                // nearly vertical: no bendpoints needed
            }
            else if (conn.getSourceAnchor() instanceof MultiAnchor
                    && conn.getTargetAnchor() instanceof MultiAnchor) {
                MultiAnchor source = (MultiAnchor) conn.getSourceAnchor();
                MultiAnchor target = (MultiAnchor) conn.getTargetAnchor();

                // Loop edge: both anchors are loop anchors and the constraint is the loop
                // constant. The shared y comes from the target's edit part, or from the source's
                // when the target has none.
                if (source.isLoop() && target.isLoop() && conn.getRoutingConstraint() == ROUTE_LOOP) {
                    // Special: link Loop edges
                    int y = 0;
                    if (target.getPart() != null)
                        y = target.getPart().getLocationForLoop();
                    else if (source.getPart() != null)
                        y = source.getPart().getLocationForLoop();
                    else
                        throw new RuntimeException(
                                "Can't route loop connection: MultiAnchor has no attached EditPart!");

                    // Two bend points at the shared y, below each anchor's x. Start and end are
                    // then replaced by the bottoms of the owner figures, so the line runs from
                    // each node's bottom to that y and across.
                    points.addPoint(source.getLoopAnchor().x, y);
                    points.addPoint(target.getLoopAnchor().x, y);

                    start = source.getLoopAnchor();
                    end = target.getLoopAnchor();
                }
                else if (source.isStart() && target.isEnd()) {
                    // connection between two nodes with out-degree > 1 and in-degree > 1
                    int y = source.getPart().getLocationForEdge(conn);
                    // Bends only when the edge's y from the source part lies at least 15 from the
                    // start height. For start (100,40), end (300,90), spacing 20 and y 90 the
                    // bends are (120,90) and (280,90). The min and max keep a bend from passing
                    // the other end.
                    if (Math.abs(start.y - y) >= 15) {
                        points.addPoint(Math.min(start.x + bendDistance, end.x), y);
                        points.addPoint(Math.max(end.x - bendDistance, start.x), y);
                    }

                }
                else if (source.isEnd() && target.isEnd()) {
                    // connection between two nodes with in-degree > 1
                    if (Math.abs(start.y - end.y) > 2)
                        points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);

                }
                else {
                    // connection between two nodes with out-degree > 1
                    if (Math.abs(start.y - end.y) > 2)
                        points.addPoint(Math.min(start.x + bendDistance, end.x), end.y);
                }
            }
            else if (conn.getSourceAnchor() instanceof MultiAnchor) {
                // connection goes normally from left to right
                if (Math.abs(start.y - end.y) > 2)
                    points.addPoint(start.x + bendDistance, end.y);

            }
            else if (conn.getTargetAnchor() instanceof MultiAnchor) {
                // connection goes normally from left to right
                if (Math.abs(start.y - end.y) > 2)
                    points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);
            }
        }

        // Start goes in at index 0, ahead of any bend points, and end goes last, so the list reads
        // start, bends, end.
        points.insertPoint(start, 0);
        points.addPoint(end);

        conn.setPoints(points);
    }
}
