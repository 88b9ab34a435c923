/*
 * Computes the bend points of process graph edges from their anchors and the layout orientation.
 * route starts from the anchor points in connection-relative coordinates and picks the first
 * matching case: data edges, sync edges, nearly straight edges, MultiAnchor pairs, then edges with
 * a MultiAnchor at one end only. A case may replace start and end and add bends, and start and end
 * are then placed at the two ends of the list. Bend offsets come from the UISettings spacing for
 * the current orientation.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.adept;

import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.widgets.DataElementAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.MultiAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeAnchor;

import org.eclipse.draw2d.AbstractRouter;
import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;

/**
 * This router takes care when and how process connections have to be rendered.
 *
 */
public class ProcessConnectionRouter extends AbstractRouter
{
	public static final String	ROUTE_LOOP	= "LOOP_EDGE";
	private UISettings			uiSettings;

	public ProcessConnectionRouter(UISettings settings)
	{
		this.uiSettings = settings;
	}

	@Override
	public void route(Connection conn)
	{
		// A missing anchor throws IllegalArgumentException before the point list is cleared.
		if (conn.getSourceAnchor() == null || conn.getTargetAnchor() == null)
			throw new IllegalArgumentException("Can't route to null anchor!");

		PointList points = conn.getPoints();
		points.removeAllPoints();
		Point start = getStartPoint(conn);
		Point end = getEndPoint(conn);
		conn.translateToRelative(start);
		conn.translateToRelative(end);
		
		int bendDistance = hasHorizontalLayout() ? uiSettings.getHorizontalSpacing() : uiSettings.getVerticalSpacing();
		
		// Data Edge Connections
		if (conn.getSourceAnchor() instanceof DataElementAnchor)
		{
			start = conn.getSourceAnchor().getLocation(null);
			// Data edges join a data element anchor to a node's data location. The other anchor
			// must be a NodeAnchor or the cast throws, and these edges get no bends.
			end = ((NodeAnchor)conn.getTargetAnchor()).getDataLocation();
			conn.translateToRelative(start);
			conn.translateToRelative(end);
		}
		else if (conn.getTargetAnchor() instanceof DataElementAnchor)
		{
			start = ((NodeAnchor)conn.getSourceAnchor()).getDataLocation();
			end = conn.getTargetAnchor().getLocation(null);
			conn.translateToRelative(start);
			conn.translateToRelative(end);
		}
		// Sync Edge Connection
		else if (conn instanceof ProcessConnection.SyncConnection)
		{
			start = ((NodeAnchor)conn.getSourceAnchor()).getSyncLocation(conn.getTargetAnchor().getReferencePoint());
			end = ((NodeAnchor)conn.getTargetAnchor()).getSyncLocation(conn.getSourceAnchor().getReferencePoint());
			conn.translateToRelative(start);
			conn.translateToRelative(end);
		}
		else if ((hasHorizontalLayout() ? Math.abs(start.x - end.x) >= 10 : Math.abs(start.y - end.y) >= 10) == false)
		{
			// do nothing as it is ok in this case
		}
		// Normal ProcessConnection and Loop Edges
		else if (conn.getSourceAnchor() instanceof MultiAnchor && conn.getTargetAnchor() instanceof MultiAnchor)
		{
			MultiAnchor source = (MultiAnchor)conn.getSourceAnchor();
			MultiAnchor target = (MultiAnchor)conn.getTargetAnchor();

			// Needs both loop anchors and the ROUTE_LOOP constraint that LoopConnection returns.
			// The check compares references, so the constraint must be this constant.
			if (source.isLoop() && target.isLoop() && conn.getRoutingConstraint() == ROUTE_LOOP)
			{
				int loopLocation = 0;
				// Get loopLocation from either target node or source node
				if (target.getPart() != null)
					loopLocation = target.getPart().getLocationForLoop();
				else if (source.getPart() != null)
					loopLocation = source.getPart().getLocationForLoop();
				else
					throw new RuntimeException("Can't route loop connection: MultiAnchor has no attached EditPart!");
				
				// Both bends lie on the loop line. In horizontal layout, source loop anchor x 200,
				// target x 50 and loopLocation 300 give (200,300) and (50,300); start and end then
				// become the loop anchors.
				if (hasHorizontalLayout())
				{
					points.addPoint(source.getLoopAnchor().x, loopLocation);
					points.addPoint(target.getLoopAnchor().x, loopLocation);
				}
				else
				{
					points.addPoint(loopLocation, source.getLoopAnchor().y);
					points.addPoint(loopLocation, target.getLoopAnchor().y);
				}
				
				start = source.getLoopAnchor();
				end = target.getLoopAnchor();

			}
			else if (source.isStart() && target.isEnd())
			{
				int edgeLocation = source.getPart().getLocationForEdge(conn);
				// Adds two bends at edgeLocation only when it is at least 15 pixels off the start,
				// clamped between start and end. Horizontal example: start (100,50), end (400,50),
				// edgeLocation 120 and bendDistance 40 give (140,120) and (360,120).
				if (hasHorizontalLayout() ? Math.abs(start.y - edgeLocation) >= 15 : Math.abs(start.x - edgeLocation) >= 15)
				{
					if (hasHorizontalLayout())
					{
						points.addPoint(Math.min(start.x + bendDistance, end.x), edgeLocation);
						points.addPoint(Math.max(end.x - bendDistance, start.x), edgeLocation);						
					}
					else
					{
						points.addPoint(edgeLocation, Math.min(start.y + bendDistance, end.y));
						points.addPoint(edgeLocation, Math.max(end.y - bendDistance, start.y));
					}
				}
			}
			else if (source.isEnd() && target.isEnd())
			{
				if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2)
				{
					// One bend bendDistance before the end at the start's level, never behind
					// start, so the edge turns just before the target.
					if (hasHorizontalLayout())
						points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);
					else
						points.addPoint(start.x, Math.max(end.y - bendDistance, start.y));
				}
			}
			else
			{
				// Normal edges get a bend only if source and target are not aligned across the layout direction.
				if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2)
				{
					// Here the bend is bendDistance after start, at the end's level, without
					// passing end.
					if (hasHorizontalLayout())
						points.addPoint(Math.min(start.x + bendDistance, end.x), end.y);
					else
						points.addPoint(end.x, Math.min(start.y + bendDistance, end.y));
				}
			}
		}

		else if (conn.getSourceAnchor() instanceof MultiAnchor)
		{
			if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2)
			{
				if (hasHorizontalLayout())
					points.addPoint(start.x + bendDistance, end.y);
				else
					points.addPoint(end.x, start.y + bendDistance);
			}
		}

		else if (conn.getTargetAnchor() instanceof MultiAnchor)
		{
			if (hasHorizontalLayout() ? Math.abs(start.y - end.y) > 2 : Math.abs(start.x - end.x) > 2)
			{
				if (hasHorizontalLayout())
					points.addPoint(Math.max(end.x - bendDistance, start.x), start.y);
				else
					points.addPoint(start.x, Math.max(end.y - bendDistance, start.y));
			}
		}

		// Start and end are added last because several cases above replace them after the bends
		// are computed.
		points.insertPoint(start, 0);
		points.addPoint(end);

		conn.setPoints(points);
	}

	public boolean hasHorizontalLayout()
	{
		// Only the orientation value "h" means horizontal; any other value is treated as vertical.
		return uiSettings.getGraphOrientation().equals("h");
	}
}
