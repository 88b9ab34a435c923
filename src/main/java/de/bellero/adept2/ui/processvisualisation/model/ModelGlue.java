/*
 * ModelGlue maps process model types to the draw2d and GEF objects that draw them: node and branch
 * figures, anchors, edge connections and data element figures. The formatter and the connection
 * router are created on first request and cached, so later calls on the same instance return the
 * same object. Every other getter builds a new object on each call. Unsupported node or edge types
 * end in an IllegalArgumentException, and sortNodes orders node IDs by their branch ID in the
 * given template.
 */
package de.bellero.adept2.ui.processvisualisation.model;

import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.widgets.DataElementAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.DataFigureInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphFigureFormatter;
import de.bellero.adept2.ui.processvisualisation.widgets.GraphFigureProvider;
import de.bellero.adept2.ui.processvisualisation.widgets.MultiAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeAnchor;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnectionInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.AndJoinFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.AndSplitFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.BranchFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.DataFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.DefaultFigureFormatter;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.NodeFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.OrJoinFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.OrSplitFigure;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.ProcessConnection;
import de.bellero.adept2.ui.processvisualisation.widgets.adept.ProcessConnectionRouter;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;

/**
 * Class implementing the glue between the API and the gef world.
 *
 */
public class ModelGlue implements GraphFigureProvider {

	/**
	 * The logger for this class
	 */
	protected final static Logger logger = LoggerTools.getLogger(ModelGlue.class);

	protected GraphFigureFormatter formatter = null;
	/**
	 * Built with the UISettings of the first getConnectionRouter call; settings passed on later
	 * calls are not applied.
	 */
	protected ProcessConnectionRouter connectionRouter = null;

	/**
	 * Get the {@link GraphFigureFormatter} responsible for formatting
	 * the process graph figures.
	 *
	 * @return The formatter that visualises the process graph.
	 */
	@Override
	public GraphFigureFormatter getGraphFigureFormatter() {
		if (formatter == null) {
			formatter = new DefaultFigureFormatter();
		}
		return formatter;
	}

	@Override
	public NodeAnchor getNodeAnchor(ProcessConstants.NodeType type, IFigure nodeFigure) {
		// Only these node types have an anchor; NT_STARTLOOP and every split type fall to the
		// default branch and throw.
		switch (type) {
		case NT_NORMAL:
		case NT_STARTFLOW:
		case NT_ENDFLOW:
			return new NodeAnchor(nodeFigure);
		case NT_AND_JOIN:
		case NT_XOR_JOIN:
			// Both join types get the same anchor flags, while NT_ENDLOOP below differs only in
			// the second flag being true.
			return new MultiAnchor(nodeFigure, false, false);
		case NT_ENDLOOP:
			return new MultiAnchor(nodeFigure, false, true);
		default:
			throw new IllegalArgumentException("Can't find figure for: " + type);
		}
	}

	/**
	 * Get the {@link org.eclipse.draw2d.ConnectionAnchor} to link to a data element
	 * @param dataElementsFigure The figure of a data element.
	 * @return The respective anchor
	 */
	@Override
	public DataElementAnchor getDataElementAnchor(IFigure dataElementsFigure) {
		return new DataElementAnchor(dataElementsFigure);
	}

	@Override
	public ConnectionRouter getConnectionRouter(UISettings uiSettings) {
		// The null check means one router per ModelGlue instance, shared by every caller.
		if (connectionRouter == null) {
			connectionRouter = new ProcessConnectionRouter(uiSettings);
		}
		return connectionRouter;
	}

	@Override
	public NodeFigure getNodeFigure(ProcessConstants.NodeType type) {
		switch (type) {
		case NT_NORMAL:
		case NT_STARTFLOW:
		case NT_ENDFLOW:
		// The start of a loop is drawn as a plain node, as is NT_ENDLOOP further down.
		case NT_STARTLOOP:
			return new NodeFigure();
		case NT_AND_SPLIT:
			return new AndSplitFigure();
		case NT_AND_JOIN:
			return new AndJoinFigure();
		case NT_XOR_SPLIT:
			return new OrSplitFigure();
		case NT_XOR_JOIN:
			return new OrJoinFigure();
		case NT_ENDLOOP:
			return new NodeFigure();
		case NT_DFRD_XOR_SPLIT:
			// The deferred XOR split reuses the XOR split figure, with its constructor flag set to
			// true.
			return new OrSplitFigure(true);
		default:
			throw new IllegalArgumentException("Can't find figure for: " + type);
		}
	}

	@Override
	public IFigure getBranchFigure() {
		return new BranchFigure();
	}

	@Override
	public DataFigureInterface getDataElementFigure(DataElementEditPart editPart) {
		return new DataFigure(editPart);
	}

	@Override
	public ProcessConnectionInterface createFigureForEdge(ProcessConstants.EdgeType type) {
		// ET_CONTROL, ET_LOOP and ET_SYNC are the only edge types with a figure; any other type
		// throws.
		switch (type) {
		case ET_CONTROL:
			return new ProcessConnection();
		case ET_LOOP:
			return new ProcessConnection.LoopConnection();
		case ET_SYNC:
			return new ProcessConnection.SyncConnection();
		default:
			throw new IllegalArgumentException("Can't create figure for edge type " + type);
		}
	}

	@Override
	public ProcessConnectionInterface getDataEdgeFigure(ActivityConstants.AccessType type, boolean optional, boolean decision) {
		return new ProcessConnection.DataEdgeConnection(type, optional, decision);
	}

	@Override
	public void adaptDataEdgeFigure(ProcessConnectionInterface pci, ActivityConstants.AccessType type, boolean optional,
			boolean decision)
	{
		// Connections of any other class are left unchanged without an error.
		if (pci instanceof ProcessConnection.DataEdgeConnection) {
			((ProcessConnection.DataEdgeConnection) pci).formatDataEdgeConnection(type, optional, decision);
		}

	}

	// sort the nodes with respect to the branch id
	@Override
	public List<Integer> sortNodes(int[] nodes, Template template) {
		// The IDs are copied into a new list, so the caller's array keeps its order.
		List<Integer> nodeCopy = new ArrayList<Integer>();
		for (int nodeID : nodes) {
			nodeCopy.add(nodeID);
		}
		// Collections.sort is stable, so nodes with the same branch ID keep their input order.
		// Example: IDs [5, 3, 7] with branch IDs 2, 1, 1 come out as [3, 7, 5].
		Collections.sort(nodeCopy, new Comparator<Integer>() {

			@Override
			public int compare(Integer nodeID1, Integer nodeID2) {
				// Orders by the difference of the two branch IDs: negative puts nodeID1 first,
				// positive puts it after nodeID2, and zero keeps the pair in input order.
				return template.getNodeBranchID(nodeID1) - template.getNodeBranchID(nodeID2);
			}

		});
		return nodeCopy;
	}

}
