package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Base for actions on a single node of an instance. It takes the first element of either selection
 * type and lets subclasses decide on enablement. The fields are set only while the action is
 * enabled.
 */
public abstract class AbstractNodeInstanceAction implements IObjectActionDelegate {
	/**
	 * The logger of this class.
	 */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Node which was right-clicked to initialize this action.
	 */
	protected Node selectedNode;
	/**
	 * Instance of the node which was right-clicked to initialize this action.
	 */
	protected Instance instance;
	/**
	 * Internal state of the instance of the node which was right-clicked to initialize
	 * this action.
	 */
	protected InstanceStatus instanceStatus;
	/**
	 * The current part.
	 */
	protected IWorkbenchPart activePart;

	@Override
	public void setActivePart(IAction action, IWorkbenchPart targetPart) {
		this.activePart = targetPart;
	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
		boolean enable = false;
		if (activePart != null) {
			if (selection != null && !selection.isEmpty()
					&& (selection instanceof StructuredSelection || selection instanceof Selection.SelectionList)) {
				Object element = null;
				if (selection instanceof StructuredSelection) {
					element = ((StructuredSelection) selection).getFirstElement();
				} else {
					element = ((Selection.SelectionList) selection).getFirstElement();
				}
				// Data element parts never enable the action.
				if (element instanceof DefaultNodeEditPart && !(element instanceof DataElementEditPart)) {
					selectedNode = (Node) ((DefaultNodeEditPart) element).getModel();
					// Instance and status come from the part's adapters. If either is missing, the
					// action stays disabled without asking the subclass.
					instance = activePart.getAdapter(Instance.class);
					instanceStatus = activePart.getAdapter(InstanceStatus.class);

					if (instance != null && instanceStatus != null) {
						enable = enableForSelected();
					}
				}
			}
		}
		// activePart is cleared as well, so the action stays disabled until setActivePart supplies
		// a part again.
		if (!enable) {
			selectedNode = null;
			instance = null;
			instanceStatus = null;
			activePart = null;
		}
		action.setEnabled(enable);
	}

	/**
	 * Determines whether this action is to be enabled for the selected node.
	 *
	 * @return whether the action is to be enabled for the selected node.
	 */
	protected abstract boolean enableForSelected();
}
