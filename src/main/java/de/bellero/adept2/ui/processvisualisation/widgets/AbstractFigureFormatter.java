/*
 * Fills in draw2d figures for a process graph, giving nodes, control and sync edges, data edges
 * and data elements their text, tool tips, icons and colours. Node formatting first takes a
 * localised view of the node, then builds its label and a tool tip from the executable business
 * process and staff assignment rule. When an instance is given, it adds a state icon, a state
 * colour and, for nodes inside loops, the iteration count. Edge formatting shows edge codes or
 * decision labels and, when instance data is present, a state icon and colour. Subclasses decide
 * through isFixedIconPosition whether the placeholder icons for absent features are requested
 * compressed.
 */
package de.bellero.adept2.ui.processvisualisation.widgets;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ModelLocalisation;
import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.ui.images.Misc;
import de.bellero.adept2.ui.images.ProcessImages;
import de.bellero.adept2.ui.processvisualisation.Activator;
import de.bellero.adept2.ui.processvisualisation.Images;
import de.bellero.adept2.ui.processvisualisation.model.EdgeData;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StringTools;

import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Label;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public abstract class AbstractFigureFormatter implements GraphFigureFormatter
{

	/**
	 * Used to log at severe level for unsupported edge types and for states that have no image.
	 */
	protected final Logger										logger								= LoggerTools.getLogger(this);

	/**
	 * Static colours created without a device and shared by every formatter instance; getNodeColor
	 * returns them for running, skipped and suppressed states.
	 */
	private static final Color									veryLightGreen						= new Color(null, 150, 255, 150);

	private static final Color									veryLightGray						= new Color(null, 230, 230, 230);

	private static final Color									darkYellow							= new Color(null, 170, 170, 0);

	private static final Color									darkOrange							= new Color(null, 168, 128, 0);

	protected AbstractFigureFormatter()
	{
	}

	/**
	 * When this returns false, each placeholder icon (no description, no SAR, no EBP, no group) is
	 * requested with compress set to true; when true, every icon is requested uncompressed.
	 */
	protected abstract boolean isFixedIconPosition();

	@Override
	public void formatNodeFigure(NodeFigureInterface nodeFigure, Node nodeToLocalise, Instance instance, Locale locale)
	{
		// Everything below reads from this localised view, so the label, ID, description and SAR
		// all come from it rather than from nodeToLocalise.
		Node node = Activator.getDefault().getFullService().getLocalisationFactory()
				.createLocalisedView(Node.class, nodeToLocalise, locale);

		int nodeID = node.getID();

		ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
		String nodeSAR = node.getStaffAssignmentRule();
		String ecName;
		String opName = null;
		String sar;
		String labelNodeName;

		// An empty name falls back to the ID, so a node with ID 7 and no name is labelled "#7".
		if(node.getName().length() > 0)
			labelNodeName = node.getName();
		else
			labelNodeName = "#" + nodeID;

		nodeFigure.setText(labelNodeName, null);

		// Only an Activity yields an operation name; any other EBP is shown as "(subprocess)" and
		// a missing one as "(none)". opName staying null later switches the tool tip to the
		// combined "EC/Op" line.
		if(ebp != null)
		{
			if(ebp instanceof Activity)
			{
				ecName = ((Activity) ebp).getExecutableComponentName();
				opName = ((Activity) ebp).getOperationName();
			}
			else
			{
				ecName = "(subprocess)";
			}
		}
		else
		{
			ecName = "(none)";
		}

		// This text feeds only the tool tip; the SAR icon below is still chosen from nodeSAR.
		if(nodeSAR != null && nodeSAR.length() > 0)
			sar = String.format("SAR %s", nodeSAR);
		else
			sar = "SAR: (none)";

		// Draw node icon
		if(instance != null)
		{
			QualifiedAgent agent = instance.getPerformingAgent(nodeID);
			// A performing agent replaces the SAR line in the tool tip with who executed the node.
			if(agent != null)
				sar = String.format("Executed by: %s, OrgPosition: %s", agent.getAgentUserName(), agent.getOrgPositionName());

			ProcessConstants.NodeState state = instance.getNodeState(nodeID);

			int iteration = instance.getNodeIteration(nodeID);

			boolean loop = false;
			// The iteration is shown only for nodes in a loop: loop nodes themselves count
			// directly, and other nodes walk up through their split nodes until a start-loop node
			// is found, the start node is reached or no split node is returned. A node in a
			// parallel branch nested inside a loop therefore still finds the enclosing start loop.
			if(iteration > 0)
			{
				Template template = instance.getTemplate();
				int splitNodeID = nodeID;

				if(template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_STARTLOOP
						|| template.getNodeType(nodeID) == ProcessConstants.NodeType.NT_ENDLOOP)
					loop = true;
				else
				{
					while(!loop && splitNodeID != template.getStartNode().getID())
					{
						splitNodeID = template.getNodeSplitNodeID(splitNodeID);

						if(splitNodeID < 0) // split node could not be
											// determined
							break;

						loop = template.getNodeType(splitNodeID) == ProcessConstants.NodeType.NT_STARTLOOP;
					}
				}
			}

			// With loop false the top label gets no text even when the iteration is above zero.
			nodeFigure.setTopLabel(getNodeIcon(state), loop ? Integer.toString(iteration) : null);
			nodeFigure.setBackgroundColor(getNodeColor(state));
		}

		// For node "Check" with ID 4 and an Activity running component X with operation run, the
		// tool tip reads " Check [4] \n EC: X \n Operation: run \n " followed by the SAR text; for
		// a subprocess the second line becomes " EC/Op: (subprocess) ".
		StringBuilder sb = new StringBuilder(" ").append(labelNodeName).append(" [");
		sb.append(node.getID()).append("] \n EC");

		if(opName == null)
			sb.append("/Op");
		sb.append(": ").append(ecName).append(" \n ");
		if(opName != null)
			sb.append("Operation: ").append(opName).append(" \n ");
		sb.append(sar);

		nodeFigure.setToolTipText(sb.toString());

		// getDescIcon calls length() on the description, so the localised node must return a
		// non-null description.
		nodeFigure.setDescIcon(getDescIcon(node.getDescription()));
		nodeFigure.setSARIcon(getSARIcon(nodeSAR));
		nodeFigure.setEBPIcon(getEBPIcon(ebp));
		nodeFigure.setGroupingIcon(getGroupingIcon(node));
	}

	@Override
	public void formatEdgeFigure(ProcessConnectionInterface edgeFigure, Edge edge, EdgeData data, Locale locale)

	{
		switch(edge.getType())
		{
			case ET_CONTROL:
			case ET_LOOP:
				// Integer.MIN_VALUE marks an edge without a code. The numeric code is set first
				// and is replaced only when the source node's EBP is a DecisionActivity that
				// returns decision IDs for it.
				if(edge.getEdgeCode() != Integer.MIN_VALUE)
				{
					// value is a Long - can contain even more than 2^31= Integer.
					edgeFigure.setText(Long.valueOf(edge.getEdgeCode()).toString());
					// this is an edge leaving a decision activity => look up decision from source nodeState
					if(data != null)
					{
						Node node = data.template.getNode(data.sourceID);
						ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
						if(ebp != null && ebp instanceof DecisionActivity)
						{
							LocalisationFactory locFac = Activator.getDefault().getFullService().getLocalisationFactory();
							DecisionActivity da = (DecisionActivity) ebp;
							long[] decisionIDs = da.getDecisionID(edge.getEdgeCode());
							Map<Long, DecisionStatement> dsMap = da.getDecisionStatements();

							if(decisionIDs != null)
							{
								StringBuilder decisionLabel = new StringBuilder();
								// Several decision IDs are joined with " || ", so IDs mapped to
								// labels "a" and "b" give "a || b".
								for(int i = 0; i < decisionIDs.length; i++)
								{
									long decisionID = decisionIDs[i];
									DecisionStatement decStmt = dsMap.get(decisionID);
									// Each statement is localised before its label is read, so the
									// edge text follows the requested locale.
									decStmt = locFac.createLocalisedView(DecisionStatement.class, decStmt,
											locale);
									decisionLabel.append(decStmt.getDecisionLabel());
									if(i < decisionIDs.length - 1) // not the last one
									{
										decisionLabel.append(" || ");
									}
								}
								edgeFigure.setText(decisionLabel.toString());
							}
						}
					}
				}
				// The image is cleared first so that an edge formatted again without instance data
				// keeps no earlier state icon.
				edgeFigure.setImage(null);
				// State is looked up only when an instance and both endpoint IDs are known;
				// MIN_VALUE marks an unknown endpoint.
				if(data != null && data.instance != null && data.sourceID != Integer.MIN_VALUE
						&& data.destinationID != Integer.MIN_VALUE)
				{
					EdgeState state = data.instance.getEdgeState(data.sourceID, data.destinationID, edge.getType());
					edgeFigure.setImage(getEdgeIcon(state));
					edgeFigure.setForegroundColor(getEdgeColor(state));
				}
				break;
			// Sync edges get no text, only the state icon and colour under the same conditions as
			// control edges.
			case ET_SYNC:
				edgeFigure.setImage(null);
				if(data != null && data.instance != null && data.sourceID != Integer.MIN_VALUE
						&& data.destinationID != Integer.MIN_VALUE)
				{
					EdgeState state = data.instance.getEdgeState(data.sourceID, data.destinationID, edge.getType());
					edgeFigure.setImage(getEdgeIcon(state));
					edgeFigure.setForegroundColor(getEdgeColor(state));
				}
				break;
			default:
				// Other edge types are only logged; the figure is left unchanged.
				logger.severe("Edge type not supported");
		}
	}

	@Override
	public void formatDataEdgeFigure(ProcessConnectionInterface dataEdgeFigure, DataEdge dataEdge, EdgeData data, Locale locale)
	{
		// Every known access type clears text and image, so data edges are drawn bare; an unknown
		// type stops with an AssertionError.
		switch(dataEdge.getType())
		{
			case READ:
			case WRITE:
			case SYSTEM_READ:
			case SYSTEM_WRITE:
				dataEdgeFigure.setText(null);
				dataEdgeFigure.setImage(null);
				return;
			default:
				throw new AssertionError("An unknown access type was found!");
		}
	}

	@Override
	public void formatDataElementFigure(NodeFigureInterface dataElementFigure, DataElement dataElement, Instance instance,
			Locale locale)
	{
		// The string for key 0 is passed as the fallback text when the data type cannot be named.
		String notSet = ModelLocalisation.get(locale, 0);
		String secondTextLabel = CommonTools.getTypeAsString(dataElement.getDataType(), dataElement.getUDTName(), notSet);

		dataElementFigure.setText(dataElement.getName(), secondTextLabel);

		// Without an instance there are no runtime values, so a static tool tip shows name, ID
		// and, when not empty, the description.
		if(instance == null)
		{
			String desc = dataElement.getDescription();
			String text;
			if(desc != null && desc.length() > 0)
				text = String.format(" %s [%s] \n %s ", dataElement.getName(), dataElement.getID(), desc);
			else
				text = String.format(" %s [%s] ", dataElement.getName(), dataElement.getID());
			dataElementFigure.setToolTip(new Label(text));
		}
		else
		{
			// The tool tip is left to a SmartToolTip built from the instance, element and figure;
			// no reference to it is kept here.
			new SmartToolTip(instance, dataElement, dataElementFigure);
		}
	}

	@Override
	public Image getNodeIcon(NodeState state)
	{
		// Suppressed states share the image of their base state. A state with no case is logged
		// and then thrown as a RuntimeException, and a null state fails at the switch.
		switch(state)
		{
			case NS_NOT_ACTIVATED:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/empty.png");
			case NS_ACTIVATED:
			case NS_ACTIVATED_SUPPR:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/activated.png");
			case NS_SELECTED:
			case NS_SELECTED_SUPPR:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/selected.png");
			case NS_RUNNING:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/running.png");
			case NS_SUSPENDED:
			case NS_SUSPENDED_SUPPR:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/suspended.png");
			case NS_ENQUIRED:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/enquired.png");
			case NS_COMPLETED:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/completed.png");
			case NS_FAILED:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/failed.png");
			case NS_SKIPPED:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/skipped.png");
			default:
				String msg = String.format("No image defined for node state %s!", state);
				RuntimeException t = new RuntimeException(msg);
				logger.log(Level.SEVERE, msg, t);
				throw t;
		}
	}

	@Override
	public Color getNodeColor(NodeState state)
	{
		// Suppressed states get darker variants of their base colours, enquired shares green with
		// completed, and not-activated or unmapped states return null.
		switch(state)
		{
			case NS_ACTIVATED:
				return ColorConstants.yellow;
			case NS_SELECTED:
			case NS_SUSPENDED:
				return ColorConstants.orange;
			case NS_RUNNING:
				return veryLightGreen;
			case NS_ENQUIRED:
			case NS_COMPLETED:
				return ColorConstants.green;
			case NS_FAILED:
				return ColorConstants.red;
			case NS_SKIPPED:
				return veryLightGray;
			case NS_ACTIVATED_SUPPR:
				return darkYellow;
			case NS_SELECTED_SUPPR:
			case NS_SUSPENDED_SUPPR:
				return darkOrange;
			default:
				return null;
		}
	}

	@Override
	public Image getEdgeIcon(EdgeState state)
	{
		// ES_NS means no icon; any other unmapped state is logged and thrown.
		switch(state)
		{
			case ES_TRUE:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/true_signaled.png");
			case ES_FALSE:
				return Activator.getDefault().getImage(ProcessImages.class, "/images/process/false_signaled.png");
			case ES_NS:
				return null;
			default:
				String msg = String.format("No image defined for edge state %s!", state);
				RuntimeException t = new RuntimeException(msg);
				logger.log(Level.SEVERE, msg, t);
				throw t;
		}
	}

	@Override
	public Color getEdgeColor(EdgeState state)
	{
		// Only true and false edges are coloured; every other state yields null.
		switch(state)
		{
			case ES_TRUE:
				return ColorConstants.green;
			case ES_FALSE:
				return ColorConstants.gray;
			case ES_NS:
			default:
				return null;
		}
	}

	private Image getDescIcon(String nodeDescription)
	{
		boolean compress = false;
		String imageKey;

		// An empty description selects the placeholder, which is the only case where compress can
		// be true.
		if(nodeDescription.length() > 0)
			imageKey = "/images/misc/desc.gif";
		else
		{
			imageKey = "/images/misc/nodesc.png";
			compress = !isFixedIconPosition();
		}

		// The supplier gives Images the means to load the image data for the key when it is
		// needed.
		return Images.getNodeIcon(imageKey, () -> Misc.getImageData(imageKey, 100), compress);
	}

	private Image getSARIcon(String staffAssignmentRule)
	{
		boolean compress = false;
		String imageKey;

		if(staffAssignmentRule != null && staffAssignmentRule.length() > 0)
			imageKey = "/images/misc/person.png";
		else
		{
			imageKey = "/images/misc/nosar.png";
			compress = !isFixedIconPosition();
		}

		return Images.getNodeIcon(imageKey, () -> Misc.getImageData(imageKey, 100), compress);
	}

	private Image getEBPIcon(ExecutableBusinessProcess ebp)
	{
		boolean compress = false;
		String imageKey;

		if(ebp instanceof Activity)
		{
			// For event components the rest of the component name is dropped, so component
			// "de.bellero.events.timer" with operation "wait" gives the key
			// "de.bellero.events.wait".
			imageKey = ((Activity) ebp).getExecutableComponentName();
			// All event components share one icon key per operation, for example
			// "de.bellero.events.<operation>".
			if(imageKey.startsWith("de.bellero.events"))
			{
				imageKey = String.format("%s.%s", "de.bellero.events",
						((Activity) ebp).getOperationName());
			}
		}
		else if(ebp instanceof LightWeightProcess)
		{
			// Referenced processes are further split by fork(); embedded and other lightweight
			// processes get fixed keys.
			if(ebp instanceof ReferencedProcess)
			{
				if(((ReferencedProcess) ebp).fork())
					imageKey = "LWP.forked";
				else
					imageKey = "LWP.referenced";
			}
			else if(ebp instanceof EmbeddedProcess)
				imageKey = "LWP.embedded";
			else // template lightweight process
				imageKey = "LWP";
		}
		else if(ebp instanceof VariableParallelismEBP)
		{
			// The key is chosen from the wrapped lightweight process, mirroring the LWP keys with
			// a VarParLWP prefix.
			LightWeightProcess lwp = (((VariableParallelismEBP) ebp).getLightWeightProcess());
			if(lwp instanceof ReferencedProcess)
			{
				if(((ReferencedProcess) lwp).fork())
					imageKey = "VarParLWP.forked";
				else
					imageKey = "VarParLWP.referenced";
			}
			else if(lwp instanceof EmbeddedProcess)
				imageKey = "VarParLWP.embedded";
			else // template lightweight process
				imageKey = "VarParLWP";
		}
		else
		{
			// A null EBP also lands here, because instanceof is false for null.
			imageKey = "EMPTY";
			compress = !isFixedIconPosition();
		}

		return Images.getActivityTypeIcon(imageKey, compress);
	}

	private Image getGroupingIcon(Node node)
	{
		boolean compress = false;
		String imageKey;

		// Any node carrying a group name gets the group reference icon; otherwise the empty
		// placeholder is used.
		if(StringTools.hasValue(node.getGroupName()))
			imageKey = "de.bellero.ActivityGroupReference";
		else
		{
			imageKey = "EMPTY";
			compress = !isFixedIconPosition();
		}

		return Images.getActivityTypeIcon(imageKey, compress);
	}
}
