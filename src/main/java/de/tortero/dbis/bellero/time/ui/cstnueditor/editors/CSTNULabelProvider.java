/*
 * Styles the Zest nodes and connections of a CSTNU graph and builds their texts. The constructor
 * fetches system colors and reads two editor preferences once. selfStyleConnection first applies
 * the defaults in setUpConnection, which are an arrowhead, a gray line, a label locator and a
 * tooltip, and then overrides color, weight, width and dash by the kind of edge. getText joins an
 * edge's labeled values in one of two notations and formats each number through getValueString.
 * ExtendedMidpointLocator places an edge's label beside its middle segment instead of on the line.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.util.Collection;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MidpointLocator;
import org.eclipse.draw2d.PolygonDecoration;
import org.eclipse.draw2d.PolylineConnection;
import org.eclipse.draw2d.PolylineDecoration;
import org.eclipse.draw2d.RotatableDecoration;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.zest.core.viewers.ISelfStyleProvider;
import org.eclipse.zest.core.widgets.GraphConnection;
import org.eclipse.zest.core.widgets.GraphNode;

public class CSTNULabelProvider extends LabelProvider implements ISelfStyleProvider {

	/**
	 * Separates the values in an edge label, and also the two tuples that the Morris notation
	 * prints for a single contingent value.
	 */
	private static final String SEP = " ";
	protected Color controlEdgeColor;
	protected Color contingentEdgeColor;
	protected Color edgeColor;
	protected Color implicitEdgeColor;
	
	
	
	private CSTNUEditorPreferences editorPreferences;
	
	/**
	 * This and valueRepresentation are read only in the constructor, so a preference changed later
	 * does not affect an existing provider.
	 */
	private CSTNUEditorPreferences.MultiArrowLabel labelType;

	private CSTNUEditorPreferences.ValueRepresentation valueRepresentation;
	
	public CSTNULabelProvider(CSTNUEditorPreferences editorPreferences) {
		this.editorPreferences = editorPreferences;
		
		// Display.getCurrent returns null off the SWT UI thread, so the constructor must run on
		// that thread. System colors are owned by the display and are not disposed here.
		Display display = Display.getCurrent();
		edgeColor = display.getSystemColor(SWT.COLOR_DARK_GRAY);	
		controlEdgeColor = display.getSystemColor(SWT.COLOR_BLACK);
		contingentEdgeColor = display.getSystemColor(SWT.COLOR_DARK_GREEN);
		implicitEdgeColor = display.getSystemColor(SWT.COLOR_GRAY);
	
		this.labelType = editorPreferences.getMultiArrowLabel();	
		this.valueRepresentation = editorPreferences.getValueRepresentation();
	}

	@Override
	public void selfStyleConnection(Object element, GraphConnection connection) {
		// Defaults go first so that the checks below only override them; the arrowhead is sized
		// from the line width before it is widened to 2.
		setUpConnection(element, connection);
				
		if (element instanceof LabeledEdge) {
			LabeledEdge edge = (LabeledEdge) element;
			
			if (edge.isControlEdge()) {
				connection.setLineColor(controlEdgeColor);		
			}
			
			// Weights: backward gives -1, a forward control edge 1 with width 2, any other forward
			// edge 0.5, and every other direction 0.
			if (edge.getFlowDirection() == TCNEdge.FlowDirection.BACKWARD) {
				connection.setWeight(-1.0);				
			} else if (edge.getFlowDirection() == TCNEdge.FlowDirection.FORWARD && edge.isControlEdge()) {
				connection.setWeight(1.0);
				connection.setLineWidth(2);
			} else if (edge.getFlowDirection() == TCNEdge.FlowDirection.FORWARD) {
				connection.setWeight(0.5);
			} else {
				connection.setWeight(0.0);
			}
			
			// The color checks run in order (control black, implicit gray, contingent green), so a
			// contingent implicit edge ends up green but still dashed.
			if (edge.isImplicit()) {
				connection.setLineStyle(SWT.LINE_DASH);
				connection.setLineColor(implicitEdgeColor);
			}
			
			if (edge.isContingent()) {
				connection.setLineColor(contingentEdgeColor);				
			}
		}		
	}

	protected void setUpConnection(Object element, GraphConnection connection) {	
		// Passing true gives every connection a filled polygon arrowhead.
		createTargetDecoration(connection, true);
		connection.setLineColor(edgeColor);
		
		//Get the label of the connection in order to modify it
		Connection connectionFigure = connection.getConnectionFigure();
		
		// Each label on the connection gets the offset locator, which also trims extra labels when
		// it is asked for a position.
		for (Object x : connectionFigure.getChildren()) {
			if (x instanceof Label) {
				Label lbl = (Label)x;
				
				MidpointLocator locator = new ExtendedMidpointLocator(connectionFigure, 0, lbl);
				connectionFigure.setConstraint(lbl, locator);
			}
		}
		
		connection.setTooltip(new Label(getToolTip(element)));
	}
	
	@Override
	public void selfStyleNode(Object element, GraphNode node) {
		// Time points and edges get a tooltip from getToolTip; any other element falls back to its
		// getText result.
		String toolTip = getToolTip(element);
		if (toolTip == null) {
			toolTip = getText(element);
		}
		
		if (toolTip != null) {
			node.setTooltip(new Label(toolTip));
		}
	}
	
	public String getToolTip(Object element) {
		if (element instanceof LabeledTimePoint) {
			LabeledTimePoint node = (LabeledTimePoint) element;
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(node.toString());
			stringBuilder.append("\n(");
			stringBuilder.append(node.getLabel());
			stringBuilder.append(")");
			return stringBuilder.toString();
		}

		if (element instanceof LabeledEdge) {
			LabeledEdge edge = (LabeledEdge) element;
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(edge.getSourceNode());
			stringBuilder.append(" -> ");
			stringBuilder.append(edge.getTargetNode());
			
			stringBuilder.append("\nValues:");
			
			// Lists each labeled value on its own line after the source and target.
			for (LabeledValue value : edge.getValue().getLabeledValues()) {
				stringBuilder.append("\n");
				stringBuilder.append(value);
			}
			
			return stringBuilder.toString();
		}
		
		return null;
	}
	
	@Override
	public String getText(Object element) {
		if (element instanceof LabeledTimePoint) {
			LabeledTimePoint node = (LabeledTimePoint) element;
			return node.toString();
		}
		
		if (element instanceof LabeledEdge) {
			LabeledEdge edge = (LabeledEdge) element;
			
			//Build the text from all labeled values that are attached to the edge
			StringBuilder builder = new StringBuilder();
			// The separator is empty for the first value and SEP afterwards, so two plain values
			// print as "<l1, 5> <l2, 7>" with no leading space.
			String sep = "";
			Collection<LabeledValue> labeledValues = edge.getValue().getLabeledValues();
			for (LabeledValue b : labeledValues) {
				builder.append(sep);
				// Any label type other than MORRIS uses the default notation.
				switch (labelType) {
					case MORRIS:
						appendMorris(builder, b);
						break;
					default:
						appendDefault(builder, b);
		
				}
				sep = SEP;
			}
			return builder.toString();
		}
				
		// The JFace default returns the element's toString, or an empty string for null.
		return super.getText(element);
	}

	protected void appendDefault(StringBuilder builder, LabeledValue b) {
		if (b instanceof ContingentLabeledValue) {
			ContingentLabeledValue c = (ContingentLabeledValue) b;
			
			
			StringBuilder caseLabel = new StringBuilder();
			// A lowercase case puts the lowercased trigger between a backslash and a slash, so a
			// trigger printed "C" gives "\c/"; any other case gives "/C\".
			if(ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(c.getCase())) {
				caseLabel.append("\\").append(c.getTrigger().toString().toLowerCase()).append("/");
			} else {
				caseLabel.append("/").append(c.getTrigger().toString().toUpperCase()).append("\\");
			}
			
			// A contingent value prints as a single four-part tuple: label, STN value, case label,
			// contingent value.
			builder.append('<').append(c.getLabel().toString());
			builder.append(", ").append(getValueString(c.getSTNValue()));
			builder.append(", ").append(caseLabel);
			builder.append(", ").append(getValueString(c.getContingentValue()));
			builder.append('>');
			
		} else {
			builder.append('<').append(b.getLabel().toString());
			builder.append(", ").append(getValueString(b.getValue()));
			builder.append('>');
		}
	}
	
	protected void appendMorris(StringBuilder builder, LabeledValue b) {
		if (b instanceof ContingentLabeledValue) {
			ContingentLabeledValue c = (ContingentLabeledValue) b;
			
			String caseLabel = getCaseLabel(c.getCase(), c.getTrigger());
			
			// The Morris notation splits a contingent value into two tuples: one with a fixed
			// symbol and the STN value, then one with the case label and the contingent value.
			builder.append('<').append(getObservationBinding(c.getLabel()));
			builder.append(", ").append("\u25C7");
			builder.append(", ").append(getValueString(c.getSTNValue()));
			builder.append('>');
			
			builder.append(SEP);
			
			builder.append('<').append(getObservationBinding(c.getLabel()));
			builder.append(", ").append(caseLabel);
			builder.append(", ").append(getValueString(c.getContingentValue()));
			builder.append('>');
		} else {
			builder.append('<').append(b.getLabel().toString());
			builder.append(", ").append(getValueString(b.getValue()));
			builder.append('>');
		}
	}
	
	public String getValueString(TimeDistance value) {
		// Infinite values ignore the representation setting; a sign of zero or less prints with a
		// leading minus.
		if (value.isInfinity()) {
			return new StringBuilder(value.sign() > 0 ? "" : "-").append('\u221E').toString();
		}
		
		// TIMESTAMP and any other setting both use toString; only SECONDS converts.
		switch (valueRepresentation) {
			case TIMESTAMP:
				return value.toString();
			case SECONDS:
				return value.toSeconds() + "";
			default:
				return value.toString();
		}
	}

	/**
	 * Builds the same case label that appendDefault writes inline.
	 */
	protected String getCaseLabel(ContingentLabeledValue.ConstraintCase constraintCase, LabeledTimePoint trigger) {
		StringBuilder stringBuilder = new StringBuilder();
		
		if(ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(constraintCase)) {
			stringBuilder.append("\\").append(trigger.toString().toLowerCase()).append("/");
		} else {
			stringBuilder.append("/").append(trigger.toString().toUpperCase()).append("\\");
		}
		return stringBuilder.toString();
	}
	
	protected String getObservationBinding(de.bellero.adept2.model.timemodel.tcn.Label label) {
		return label.toString();
	}

	protected void createTargetDecoration(GraphConnection connection, boolean contingent) {
		Connection connectionFigure = connection.getConnectionFigure();
		
		// The cast assumes Zest drew the connection as a PolylineConnection; any other figure type
		// throws ClassCastException.
		PolylineConnection con = (PolylineConnection) connectionFigure;
		con.setTargetDecoration(createDecoration(connection, contingent));
		
	}	

	protected void createSourceDecoration(GraphConnection connection, boolean contingent) {
		Connection connectionFigure = connection.getConnectionFigure();
		
		PolylineConnection con = (PolylineConnection) connectionFigure;
		con.setSourceDecoration(createDecoration(connection, contingent));				
	}
	
	protected RotatableDecoration createDecoration(GraphConnection connection, boolean contingent) {	
		RotatableDecoration decoration;
		int lineWidth = connection.getLineWidth();
		
		// A contingent decoration is a filled polygon; otherwise an open polyline is used, since
		// setFill receives false.
		if(!contingent) {
			PolylineDecoration polyLine = new PolylineDecoration();
			// Widths below 3 get a fixed 14 by 6 head; otherwise the scale is 7 and 3 times half
			// the width, so width 4 gives 14 by 6 and width 6 gives 21 by 9.
			if (lineWidth < 3)
				polyLine.setScale(14, 6);
			else {
				double logLineWith = (lineWidth/2.0);
				polyLine.setScale(7*logLineWith,3*logLineWith);
			}
				
			polyLine.setFill(contingent);
			polyLine.setLineWidth(lineWidth);
			decoration = polyLine;
		} else {
			PolygonDecoration polyGone = new PolygonDecoration();
			if (lineWidth < 3)
				polyGone.setScale(14, 6);
			else {
				double logLineWith = (lineWidth/2.0);
				polyGone.setScale(7*logLineWith,3*logLineWith);
			}
			polyGone.setFill(contingent);
			polyGone.setLineWidth(lineWidth);
			decoration = polyGone;
		}
		
		return decoration;
	}
	
	
	/**
	 * Moves a connection label off the line so that it does not sit on the stroke or on the
	 * arrowhead of a reverse edge.
	 */
	protected final class ExtendedMidpointLocator extends MidpointLocator {
		
		private final Label lbl;

		public ExtendedMidpointLocator(Connection connection, int index, Label lbl) {
			super(connection, index);
			this.lbl = lbl;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Point getReferencePoint() {
			Connection conn = getConnection();
			List<IFigure> children = conn.getChildren();
			//Keep only one label besides this one on the connection
			if(children.size() > 2) {
				for(Object x : children) {
					if(x instanceof Label && x != lbl) {
						conn.remove((IFigure) x);
						break;
					}					
				}
			}
			
			Point p = Point.SINGLETON;
			Point p1;
			Point p2;
			PointList points = conn.getPoints();
			// An even count uses the two points around the middle, so 4 points give points 1 and
			// 2; an odd count uses the neighbours of the middle point, so 3 points give points 0
			// and 2.
			if (points.size() % 2 == 0) {
				int index = Math.max(points.size() / 2 - 1, 0);
				p1 = points.getPoint(index);
				p2 = points.getPoint(index + 1);
			} else {
				int index = Math.max(points.size() / 2, 0);
				p1 = points.getPoint(index - 1);
				p2 = points.getPoint(index + 1);
			}

			//Shift the midpoint orthogonally to the connection
			// (Draw2d 3.2 has no Vector: the direction (dx, dy) turned a quarter is (-dy, dx).)
			double dx = p2.x - p1.x, dy = p2.y - p1.y, length = Math.sqrt(dx * dx + dy * dy);
			// This scales the direction to unit length. Coincident points keep a zero vector
			// rather than dividing by zero, so no shift happens.
			// Bent connections shift by 10 pixels and straight ones by 20.
			double factor = (points.size() > 2 ? 10 : 20) / (length == 0 ? 1 : length);
			
			// The quarter-turned direction times the factor is the shift; from (0,0) to (100,0)
			// the factor is 0.2 and the shift is (0,20), so the label lands at (50,20).
			Point shift = new PrecisionPoint(-dy * factor, dx * factor);
			p1 = p1.getTranslated(shift);
			p2 = p2.getTranslated(shift);

			// Point.SINGLETON is a shared static instance, so the returned point stays valid only
			// until the next call that writes to it.
			p.x = (p2.x - p1.x) / 2 + p1.x;
			p.y = (p2.y - p1.y) / 2 + p1.y;
			// Converts the point from the connection's coordinates to absolute ones.
			conn.translateToAbsolute(p);
			return p;
		}
	}
	
}
