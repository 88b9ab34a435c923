/*
 * Adds BPMN-specific touches on top of the shared figure formatter. Edges first get the base
 * formatting; control edges then get a diamond or stripe at the source end, depending on the
 * source node's type. Node figures first get the base formatting, then a flag that marks whether
 * the node's process is a lightweight or variable-parallelism one.
 */
package de.bellero.adept2.ui.processvisualisation.widgets.bpmn;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.processvisualisation.model.EdgeData;
import de.bellero.adept2.ui.processvisualisation.widgets.AbstractFigureFormatter;
import de.bellero.adept2.ui.processvisualisation.widgets.NodeFigureInterface;
import de.bellero.adept2.ui.processvisualisation.widgets.ProcessConnectionInterface;
import de.bellero.adept2.util.LoggerTools;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * This class is responsible for formatting all figures for displaying an Adept2 process using symbols for BPMN notation.
 */
public class BPMNFigureFormatter extends AbstractFigureFormatter {
	/** The logger. */
	protected static final Logger logger = LoggerTools.getLogger(BPMNFigureFormatter.class);

	@Override
	public void formatEdgeFigure(ProcessConnectionInterface edgeFigure, Edge edge, EdgeData data, Locale locale) {
		super.formatEdgeFigure(edgeFigure, edge, data, locale);
		// With null edge data only the base formatting applies, because the source node type is
		// looked up through the data's template.
		if (edge.getType() == ProcessConstants.EdgeType.ET_CONTROL && data != null) {
			// decide on the decorations
			if (ProcessConstants.NodeType.NT_XOR_SPLIT == data.template.getNodeType(data.sourceID)
					|| ProcessConstants.NodeType.NT_DFRD_XOR_SPLIT == data.template.getNodeType(data.sourceID)) {
				// Control edges that leave an XOR split or a deferred XOR split get a diamond at
				// the source end.
				edgeFigure.setSourceDecoration(new ProcessConnection.DiamondDecoration());
			} else if (data.template.getNodeType(data.sourceID) == ProcessConstants.NodeType.NT_ENDLOOP) {
				// Control edges that leave an endloop node get a stripe at the source end.
				edgeFigure.setSourceDecoration(new ProcessConnection.StripeDecoration());
			}
		}
	}

	@Override
	protected boolean isFixedIconPosition() {
		// Tells the base formatter that icons have no fixed position in this notation.
		return false;
	}

	@Override
	public void formatNodeFigure(NodeFigureInterface nodeFigure, Node node, Instance instance, Locale locale) {
		super.formatNodeFigure(nodeFigure, node, instance, locale);
		// The node figure must be a NodeFigure, or the cast below throws ClassCastException. A
		// null process fails both instanceof checks, so the flag is set to false.
		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		((NodeFigure) nodeFigure)
				.setFigureType((ebp instanceof LightWeightProcess || ebp instanceof VariableParallelismEBP) ? true : false);
	}
}
