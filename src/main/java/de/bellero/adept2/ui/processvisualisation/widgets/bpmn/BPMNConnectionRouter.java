package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.widgets.DataElementAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.MultiAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeAnchor;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * This router implementation provides route of process edges.<br>
 * <p>
 * Loop edges whose routing constraint is {@value #ROUTE_LOOP} are drawn at the loop location provided by the edit part attached
 * to their anchors.
 */
public class BPMNConnectionRouter extends AbstractRouter {

	/**
	 * The routing constraint marking a loop edge.
	 */
	public static final String ROUTE_LOOP = "LOOP_EDGE";

	private UISettings uiSettings;

	/**
	 * Creates a router and initializes it with the current UI Settings.
	 * 
	 * @param settings
	 *            The recent UI Settings.
	 */
	public BPMNConnectionRouter(UISettings settings) {
		super();
		uiSettings = settings;
	}

	/**
	 * Rebuilds the connection's point list as start, then any bend points, then end. Both anchors
	 * must be set.
	 */
	@Override
	public void route(Connection conn) {
		if (conn.getSourceAnchor() == null || conn.getTargetAnchor() == null) {
			throw new IllegalArgumentException("Can't route to null anchor!");
		}
		PointList points = conn.getPoints();
		// The connection's own list is reused, so the old route must be cleared before new points
		// are added.
		points.removeAllPoints();
		Point start = getStartPoint(conn);
		Point end = getEndPoint(conn);
		// Anchor points are absolute, while the point list is relative to the connection.
		conn.translateToRelative(start);
		conn.translateToRelative(end);

		// The bend offset is the spacing along the main flow axis, horizontal or vertical
		// depending on the layout.
		int bendDistance = hasHorizontalLayout() ? uiSettings.getHorizontalSpacing() : uiSettings.getVerticalSpacing();

		if (conn.getSourceAnchor() instanceof DataElementAnchor) {
			start = conn.getSourceAnchor().getLocation(null);
			// A data edge runs straight between the data element and the node's data location. The
			// other end must be a NodeAnchor.
			end = ((NodeAnchor) conn.getTargetAnchor()).getDataLocation();
			conn.translateToRelative(start);
			conn.translateToRelative(end);
		} else if (conn.getTargetAnchor() instanceof DataElementAnchor) {
			start = ((NodeAnchor) conn.getSourceAnchor()).getDataLocation();
			end = conn.getTargetAnchor().getLocation(null);
			conn.translateToRelative(start);
			conn.translateToRelative(end);
		} else
		// source and target are process nodes
		{
			/*-
			 * If there is a certain vertical or horizontal distance between source and target, control points are added:
			 * 
			 * 1) Source and target MultiAnchors belong to a loop: the edge is drawn at the loop location of the attached edit part.
			 * 
			 * 2) Source is a split and target a join: an arc is added if the split has more than one control successor.
			 * 
			 * 3) Otherwise a single bend point is added near the source or the target.
			 */
			if (conn instanceof ProcessConnection.SyncConnection) {
				// Each end of a sync edge is placed facing the other end's reference point. No
				// bend points are added.
				start = ((NodeAnchor) conn.getSourceAnchor()).getSyncLocation(conn.getTargetAnchor().getReferencePoint());
				end = ((NodeAnchor) conn.getTargetAnchor()).getSyncLocation(conn.getSourceAnchor().getReferencePoint());
				conn.translateToRelative(start);
				conn.translateToRelative(end);
			} else
			// do nothing if source node and target node are in the same column or the same line (distance < 10)
			if (hasHorizontalLayout() ? Math.abs(start.x - end.x) >= 10 : Math.abs(start.y - end.y) >= 10) {
				if (conn.getSourceAnchor() instanceof MultiAnchor && conn.getTargetAnchor() instanceof MultiAnchor) {
					MultiAnchor source = (MultiAnchor) conn.getSourceAnchor();
					MultiAnchor target = (MultiAnchor) conn.getTargetAnchor();
					// The part of the target is preferred, then that of the source. If neither
					// anchor has a part, routing fails.
					if (source.isLoop() && target.isLoop() && conn.getRoutingConstraint() == ROUTE_LOOP) {
						int loopLocation = 0; // depending on horizontal or
												// vertical graph orientation
												// this is y or x
						if (target.getPart() != null) {
							loopLocation = target.getPart().getLocationForLoop();
						} else if (source.getPart() != null) {
							loopLocation = source.getPart().getLocationForLoop();
						} else {
							throw new RuntimeException("Can't route loop connection: MultiAnchor has no attached EditPart!");
						}
						if (hasHorizontalLayout()) {
							points.addPoint(source.getLoopAnchor().x, loopLocation);
							points.addPoint(target.getLoopAnchor().x, loopLocation);
						} else {
							points.addPoint(loopLocation, source.getLoopAnchor().y);
							points.addPoint(loopLocation, target.getLoopAnchor().y);
						}
						// The ends move to the loop anchors, so the route is loop anchor, two
						// points on the loop line, loop anchor.
						start = source.getLoopAnchor();
						end = target.getLoopAnchor();

					}
					// create an arc if the split has more than one control successor
					else if (source.isStart() && target.isEnd()) {
						// Which line the arc runs on comes from the split's part for this
						// connection.
						int edgeLocation = source.getPart().getLocationForEdge(conn);
						if (source.getPart().getTemplate().getSuccByEdgeType(((Node) source.getPart().getModel()).getID(),
								new ProcessConstants.EdgeType[] { ProcessConstants.EdgeType.ET_CONTROL }).length != 1) {
							// The clamps keep arc points between the ends. For start.x 100, end.x
							// 400 and spacing 50, the points are at x 150 and 350 on the edge
							// line. If the spacing exceeds the gap, they collapse onto the ends.
							if (hasHorizontalLayout()) {
								// add one point of the arc
								points.addPoint(Math.min(start.x + bendDistance, end.x), edgeLocation);
								// add the other point of the arc
								points.addPoint(Math.max(end.x - bendDistance, start.x), edgeLocation);
							} else {
								// add one point of the arc
								points.addPoint(edgeLocation, Math.min(start.y + bendDistance, end.y));
								// add the other point of the arc
								points.addPoint(edgeLocation, Math.max(end.y - bendDistance, start.y));
							}
						}
					} else if (source.isEnd() && target.isEnd()) {
						// A bend is added only if the ends are more than 2 px apart across the
						// flow axis. Otherwise the edge is drawn straight.
						if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2) {
							if (hasHorizontalLayout()) {
								points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);
							} else {
								points.addPoint(start.x, Math.max(end.y - bendDistance, start.y));
							}
						}
					} else if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2) {
						if (hasHorizontalLayout()) {
							points.addPoint(Math.min(start.x + bendDistance, end.x), end.y);
						} else {
							points.addPoint(end.x, Math.min(start.y + bendDistance, end.y));
						}
					}
				} else if (conn.getSourceAnchor() instanceof MultiAnchor) {
					if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2) {
						if (hasHorizontalLayout()) {
							// This bend is not clamped, so it always sits one spacing past the
							// source, even when the target is nearer.
							points.addPoint(start.x + bendDistance, end.y);
						} else {
							points.addPoint(end.x, start.y + bendDistance);
						}
					}
				} else if (conn.getTargetAnchor() instanceof MultiAnchor) {
					if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2) {
						if (hasHorizontalLayout()) {
							points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);
						} else {
							points.addPoint(start.x, Math.max(end.y - bendDistance, start.y));
						}
					}
				}
			}
		}
		// The start goes in front and the end is appended, so the bend points added above lie
		// between them.
		points.insertPoint(start, 0);
		points.addPoint(end);
		conn.setPoints(points);
	}

	/**
	 * Returns whether the diagram has a horizontal layout.
	 * 
	 * @return whether the diagram has a horizontal layout.
	 */
	public boolean hasHorizontalLayout() {
		// Only "h" means horizontal. Every other value is routed as vertical.
		return uiSettings.getGraphOrientation().equals("h");
	}
}
