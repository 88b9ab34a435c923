/*
 * Factory for the BPMN notation: it hands out the node figures, anchors, edge figures, data
 * figures, router and formatter. Most methods pick a class by node or edge type and throw
 * IllegalArgumentException for any type they do not handle. The formatter and the router are
 * created on first use and kept per instance. sortNodes orders node IDs by their branch ID in the
 * given template.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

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
import de.bellero.adept2.ui.processvisualisation.widgets.adept.ProcessConnection;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.draw2d.ConnectionRouter;
import org.eclipse.draw2d.IFigure;

/**
 * This class provides the symbols for drawing an Adept2 process using the BPMN notation.
 */
public class BPMNSymbols implements GraphFigureProvider {
	/** The logger. */
	protected static final Logger logger = LoggerTools.getLogger(BPMNSymbols.class);

	/** The formatter, created lazily. */
	protected GraphFigureFormatter formatter = null;

	/** For the routing of connections. */
	protected BPMNConnectionRouter connectionRouter = null;

	@Override
	public GraphFigureFormatter getGraphFigureFormatter() {
		// Created on the first call; later calls return the same formatter.
		if (formatter == null) {
			formatter = new BPMNFigureFormatter();
		}
		return formatter;
	}

	@Override
	public ProcessConnectionInterface createFigureForEdge(ProcessConstants.EdgeType type) {
		// Control, loop and sync edges each get their own connection class; any other edge type
		// throws.
		switch (type) {
		case ET_CONTROL:
			return new ProcessConnection();
		case ET_LOOP:
			return new ProcessConnection.LoopConnection();
		case ET_SYNC:
			return new ProcessConnection.SyncConnection();
		default:
			throw new IllegalArgumentException("Can't create figure for " + type);
		}
	}

	@Override
	public ConnectionRouter getConnectionRouter(UISettings uiSettings) {
		// The router is built with the settings from the first call only; later calls return it
		// and ignore the settings argument, so it keeps reading that first settings object.
		if (connectionRouter == null) {
			connectionRouter = new BPMNConnectionRouter(uiSettings);
		}
		return connectionRouter;
	}

	@Override
	public NodeAnchor getNodeAnchor(ProcessConstants.NodeType type, IFigure figure) {
		// Only normal, start, end, AND-join, XOR-join and endloop nodes get anchors here; splits,
		// startloop and the rest throw.
		switch (type) {
		// create single anchors for normal, start and end nodes
		case NT_NORMAL:
		case NT_STARTFLOW:
		case NT_ENDFLOW:
			return new NodeAnchor(figure);
		// create multi anchors for join nodes
		case NT_AND_JOIN:
		case NT_XOR_JOIN:
			// The join anchors and the endloop anchor differ only in the last constructor flag.
			return new MultiAnchor(figure, false, false);
		case NT_ENDLOOP:
			return new MultiAnchor(figure, false, true);
		default:
			throw new IllegalArgumentException("Can't find figure for: " + type);
		}
	}

	@Override
	public DataElementAnchor getDataElementAnchor(IFigure figure) {
		return new DataElementAnchor(figure);
	}

	@Override
	public NodeFigure getNodeFigure(ProcessConstants.NodeType type) {
		// XOR split and endloop share the split shape, and XOR join and startloop share the join
		// shape; a deferred XOR split uses the split shape built with true.
		switch (type) {
		case NT_NORMAL:
			return new NodeFigure();
		case NT_STARTFLOW:
			return new StartFigure();
		case NT_ENDFLOW:
			return new EndFigure();
		case NT_AND_SPLIT:
			return new AndSplitFigure();
		case NT_AND_JOIN:
			return new AndJoinFigure();
		case NT_XOR_SPLIT:
		case NT_ENDLOOP:
			return new OrSplitFigure();
		case NT_XOR_JOIN:
		case NT_STARTLOOP:
			return new OrJoinFigure();
		case NT_DFRD_XOR_SPLIT:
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
	public ProcessConnectionInterface getDataEdgeFigure(ActivityConstants.AccessType type, boolean optional, boolean decision) {
		return new ProcessConnection.DataEdgeConnection(type, optional, decision);
	}

	@Override
	public void adaptDataEdgeFigure(ProcessConnectionInterface pci, ActivityConstants.AccessType type, boolean optional,
			boolean decision) {
		// Other connection types are left unchanged.
		if (pci instanceof ProcessConnection.DataEdgeConnection) {
			((ProcessConnection.DataEdgeConnection) pci).formatDataEdgeConnection(type, optional, decision);
		}
	}

	@Override
	public List<Integer> sortNodes(int[] nodes, final Template t) {
		// The IDs are copied into a new list, so the caller's array keeps its order.
		List<Integer> nodeCopy = new ArrayList<Integer>();

		for (int nodeID : nodes) {
			nodeCopy.add(nodeID);
		}

		// Collections.sort is stable, so nodes with equal branch IDs keep their input order.
		Collections.sort(nodeCopy, new Comparator<Integer>() {

			@Override
			public int compare(Integer nodeID1, Integer nodeID2) {
				// A negative difference puts the first node earlier; for branch IDs 1 and 3 this
				// returns -2, so the node in branch 1 comes first.
				return t.getNodeBranchID(nodeID1) - t.getNodeBranchID(nodeID2);
			}
		});

		return nodeCopy;
	}
}
