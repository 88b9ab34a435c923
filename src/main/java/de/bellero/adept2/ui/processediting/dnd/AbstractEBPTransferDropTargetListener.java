package de.bellero.adept2.ui.processediting.dnd;

import de.bellero.adept2.core.changeoperations.RemoveExecutableBusinessProcess;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.EdgeEditPart;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.Request;
import org.eclipse.gef.dnd.AbstractTransferDropTargetListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Abstract class for transfer handling in drag-and-drop operations.
 */
public abstract class AbstractEBPTransferDropTargetListener extends AbstractTransferDropTargetListener {

	/**
	 * Constructs a protected AbstractTransferDropTargetListener with the given viewer.
	 * 
	 * @param viewer
	 *            the EditPartViewer used
	 */
	protected AbstractEBPTransferDropTargetListener(EditPartViewer viewer) {
		super(viewer);
	}

	/**
	 * Constructs a protected AbstractTransferDropTargetListener with the given viewer and transfer.
	 * 
	 * @param viewer
	 *            the EditPartViewer to use
	 * @param xfer
	 *            the Transfer object
	 */
	protected AbstractEBPTransferDropTargetListener(EditPartViewer viewer, Transfer xfer) {
		super(viewer, xfer);
	}

	// called during dragOver event; the request is not updated here.
	protected void updateTargetRequest() {
	}

	/**
	 * Uses the target request created by the super class.
	 * 
	 * @return The request created by the super class.
	 */
	protected Request createTargetRequest() {
		return super.createTargetRequest();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.gef.dnd.AbstractTransferDropTargetListener#isEnabled(org.eclipse
	 * .swt.dnd.DropTargetEvent)
	 */
	public boolean isEnabled(DropTargetEvent event) {
		// Always accepts the event. Whether a location takes the drop is decided per edit part in
		// handleDragOver.
		return true;
	}

	/*
	 * (non-Javadoc) Sets the drop cursor depending on whether the edit part under the cursor is a valid target.
	 * 
	 * @see org.eclipse.gef.dnd.AbstractTransferDropTargetListener#handleDragOver()
	 */
	protected void handleDragOver() {
		// DROP_COPY shows the copy cursor and DROP_NONE refuses the drop at this location. It is
		// set before delegating to the base handler.
		EditPart editpart = getViewer().findObjectAt(getDropLocation());

		// set drop cursor
		getCurrentEvent().detail = isValidDragOverTarget(editpart) ? DND.DROP_COPY : DND.DROP_NONE;

		super.handleDragOver();
	}

	/**
	 * Checks whether the given edit part may be used as drop target while dragging over it.
	 * 
	 * @param editpart
	 *            the calling edit part, that is the drop target
	 * @return <code>true</code> if we are allowed to drop at this edit part, or <code>false</code> otherwise.
	 */
	protected boolean isValidDragOverTarget(EditPart editpart) {
		// Only checks the target and never opens dialogs, so it can run on every drag-over event.
		boolean valid = false;

		if ((editpart instanceof DefaultNodeEditPart && !(editpart instanceof DataElementEditPart))
				|| editpart instanceof BlockEditPart) {
			Node node = null;
			Template template = ((DefaultNodeEditPart) editpart).getTemplate();

			// A node edit part without a Node model aborts the drag with a RuntimeException.
			if (editpart.getModel() != null && editpart.getModel() instanceof Node)
				node = (Node) editpart.getModel();
			else
				throw new RuntimeException(
						"Programming error: DefaultNodeEditPart/BlockEditPart does not have a (correct) model");

			Instance instance = ((DefaultNodeEditPart) editpart).getInstance();

			// no drop location, if instance is running
			if (instance != null) {
				// In an instance, only nodes that have not started yet accept drops: not
				// activated, activated, or activated-suppressed.
				NodeState state = instance.getNodeState(node.getID());
				if (!(state == NodeState.NS_NOT_ACTIVATED || state == NodeState.NS_ACTIVATED_SUPPR
						|| state == NodeState.NS_ACTIVATED)) {
					return false;
				}
			}

			// Of the node types, only normal nodes, XOR splits and loop ends can take a dropped
			// element.
			if (NodeType.NT_NORMAL == template.getNodeType(node.getID())
					|| NodeType.NT_XOR_SPLIT == template.getNodeType(node.getID())
					|| NodeType.NT_ENDLOOP == template.getNodeType(node.getID())) {
				valid = true;
			}
		} else if (editpart instanceof EdgeEditPart && !(editpart instanceof DataEdgeEditPart)) {
			EdgeEditPart edgePart = (EdgeEditPart) editpart;
			Edge edge = (Edge) edgePart.getModel();

			if (edge.getType() == EdgeType.ET_LOOP || edge.getType() == EdgeType.ET_SYNC) {
				valid = false;
			} else {
				DefaultNodeEditPart nodePart = (DefaultNodeEditPart) edgePart.getTarget();
				Node destNode = (Node) nodePart.getModel();
				Instance instance = nodePart.getInstance();

				// no drop location, if instance is running
				if (instance != null) {
					NodeState state = instance.getNodeState(destNode.getID());
					if (state == NodeState.NS_NOT_ACTIVATED || state == NodeState.NS_ACTIVATED_SUPPR
							|| state == NodeState.NS_ACTIVATED) {
						valid = true;
					} else {
						valid = false;
					}
				} else {
					valid = true;
				}
			}
		}

		return valid;
	}

	/**
	 * Checks whether the given executable business process may be dropped on the given edit part. This is done by two
	 * checks: <b>(1)</b> is the selected node activated, suppressed-activated or not activated yet, <b>(2)</b> and can
	 * this model be dropped at this node.
	 * <p>
	 * This method checks via the method <code>isNodeValidDropTarget()</code>, if this node can be a target of that
	 * model. If the node already has an executable business process, the user is asked whether to replace it.
	 * 
	 * @param editpart
	 *            The target edit part.
	 * @param ebp
	 *            The model that is valid for the editor and is used as selection.
	 * @param status
	 *            The status to check for draggable parts. If no status is available, set to <code>null</code>.
	 * @return <code>true</code> if the model can be dropped at (1) the node and (2) is valid to be a successor
	 *         node, <code>false</code> otherwise.
	 */
	protected boolean isValidDropTarget(EditPart editpart, ExecutableBusinessProcess ebp, TemplateStatus status) {
		// May open confirmation and error dialogs, so it is meant for the actual drop, not for
		// drag-over.
		boolean valid = false;

		if ((editpart instanceof DefaultNodeEditPart && !(editpart instanceof DataElementEditPart))
				|| editpart instanceof BlockEditPart) {
			Template template = ((DefaultNodeEditPart) editpart).getTemplate();
			Instance instance = ((DefaultNodeEditPart) editpart).getInstance();
			Node node = null;

			// A drop on a node needs a changeable template or a changeable instance. Read-only
			// models are rejected at once.
			if (!(template instanceof ChangeableTemplate) && !(instance instanceof ChangeableInstance))
				return false;

			if (editpart.getModel() != null && editpart.getModel() instanceof Node)
				node = (Node) editpart.getModel();
			else
				throw new RuntimeException(
						"Programming error: DefaultNodeEditPart/BlockEditPart does not have a (correct) model");

			// no drop location, if instance is running
			if (instance != null) {
				if (instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED
						&& instance.getNodeState(node.getID()) != NodeState.NS_ACTIVATED_SUPPR
						&& instance.getNodeState(node.getID()) != NodeState.NS_NOT_ACTIVATED)
					return false;
			}

			// The subclass decides whether the EBP fits this node. The replace prompt only appears
			// when it does.
			valid = isNodeValidDropTarget(ebp, node, template, status);

			// Replacing is allowed only if the existing EBP can be removed. Answering "No" or
			// failing the removal check leaves valid false. Removal is only checked here and not
			// performed.
			if (valid && node.getExecutableBusinessProcess() != null) {
				MessageBox mb = new MessageBox(new Shell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				mb.setMessage("The node already has an activity/sub-process of type (\""
						+ node.getExecutableBusinessProcess().getType() + "\"). Do you want to replace it?");
				mb.setText("Confirm activity/sub-process replacement");

				if (mb.open() != SWT.YES)
					valid = false;
				else {
					// A changeable instance is checked first. Otherwise only a changeable template
					// without an instance qualifies, and every other combination shows the failure
					// dialog.
					if (instance != null && instance instanceof ChangeableInstance) {
						if (RemoveExecutableBusinessProcess.isPossible((ChangeableInstance) instance, node))
							valid = true;
						else {
							mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
							mb.setMessage("Replacement of activity/EBP failed.");
							mb.open();

							valid = false;
						}
					} else if (instance == null && template instanceof ChangeableTemplate) {
						if (RemoveExecutableBusinessProcess.isPossible(template, node))
							valid = true;
						else {
							mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
							mb.setMessage("Replacement of activity/EBP failed.");
							mb.open();

							valid = false;
						}
					} else {
						mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
						mb.setMessage("Replacement of activity/EBP failed.");
						mb.open();

						valid = false;
					}
				}
			}
		} else {
			// For a control edge, valid becomes true unless it is a loop or sync edge or its
			// destination node has already started. Other edit parts leave valid false.
			if (editpart instanceof EdgeEditPart && !(editpart instanceof DataEdgeEditPart)) {
				Edge edge = (Edge) ((EdgeEditPart) editpart).getModel();

				if (edge.getType() == EdgeType.ET_LOOP || edge.getType() == EdgeType.ET_SYNC)
					return false;

				Instance instance = ((EdgeEditPart) editpart).getInstance();
				valid = true;

				// In an instance, the state of the edge's destination node decides, using the same
				// three not-started states as for nodes.
				int succ = ((EdgeEditPart) editpart).getDestNodeID();

				if (instance != null && instance.getNodeState(succ) != NodeState.NS_ACTIVATED
						&& instance.getNodeState(succ) != NodeState.NS_ACTIVATED_SUPPR
						&& instance.getNodeState(succ) != NodeState.NS_NOT_ACTIVATED)
					return false;
			}

			// Decision activities are refused on this path with an error dialog.
			if (ebp instanceof DecisionActivity) {
				MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
				mb.setText("It is not allowed to drop a decision activity here!");
				mb.setMessage("Dropping decision activities on edges is not allowed.");
				mb.open();

				valid = false;
			}
			// For a lightweight process, the subclass result replaces valid from the checks above.
			// Node and template are passed as null.
			if (ebp instanceof LightWeightProcess) {
				valid = isNodeValidDropTarget(ebp, null, null, status);
			}
		}

		return valid;
	}

	/**
	 * Contains a check if the model can be dropped at a certain place. This method is used at the
	 * <code>isValidDropTarget()</code> to check if in general this place is possible. After that, another check is done
	 * to check if the node already has an executable business process.
	 * 
	 * @param ebp
	 *            : the transfered ebp model, to be valid for the process editor. Some places in processes might not be
	 *            permitted for certain ebps.
	 * @param status
	 *            : the status to check for draggable parts. If you only want parts to be draggable, if you have a
	 *            running instance then set <code>status == TemplateStatus.TS_LOCKED</code> in the implementation of
	 *            this method. If no status is available, set to <code>null</code>.
	 * 
	 * @return <code>true</code>, if the model can be dropped at the given node.
	 */
	protected abstract boolean isNodeValidDropTarget(ExecutableBusinessProcess ebp, Node node, Template template,
			TemplateStatus status);
}
