/*
 * Handles drops of activity templates onto the process editor. The dropped data is either a
 * template UUID, which is looked up in the activity repository, or an XML string, which is parsed
 * into a template. The template is converted into an executable business process and checked
 * against the node under the cursor. It is then handed, together with that node, to the
 * plug-and-play wizard. The node check refuses drops on structure nodes, allows only decision
 * activities on XOR-split and loop-end nodes, and shows an error box for each refusal.
 */
package de.bellero.adept2.ui.processediting.dnd;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.ConvertActivityTemplateToActivity;
import de.bellero.adept2.core.client.ActivityManagerService;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.xml.ActivityModelXMLImport;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnPWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnpWizardDialogue;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A drop target listener to handle activity transfer types.
 *
 */
public class ActivityTransferDropTargetListener extends AbstractEBPTransferDropTargetListener {

    /**
     * Creates a new {@link ActivityTransferDropTargetListener}
     *
     * @param viewer
     *            the {@link EditPartViewer} controlling the drop action.
     * @param xfer
     *            the {@link Transfer} type this {@link ActivityTransferDropTargetListener} should support.
     */
    public ActivityTransferDropTargetListener(EditPartViewer viewer, Transfer xfer) {
        // Accepts whatever transfer the caller passes; handleDrop can only resolve event data that
        // arrives as a UUID or a String.
        super(viewer, xfer);
    }

    /**
     * Creates a new {@link ActivityTransferDropTargetListener}
     *
     * @param viewer
     *            the {@link EditPartViewer} controlling the drop action.
     */
    public ActivityTransferDropTargetListener(EditPartViewer viewer) {
        // Defaults to plain text transfer, whose data arrives as a String, so drops go through the
        // XML import branch of handleDrop.
        super(viewer, TextTransfer.getInstance());
    }

    @Override
    protected void handleDrop() {
        // Services and the session come from the plug-in activator; the session is needed for the
        // repository lookup and for the conversion below.
        ActivityManagerService amService = Activator.getDefault().getActivityManagerService();
        SessionToken session = amService.getSessionToken();
        // The edit part under the drop point is resolved first, because both the validity check
        // and the wizard selection need it.
        EditPart editPart = getViewer().findObjectAt(getDropLocation());
        ActivityTemplate activityTemplate = null;
        try {
            // A UUID identifies a template already stored in the activity repository; it is
            // fetched with the current session.
            if (getCurrentEvent().data instanceof UUID) {
                UUID atID = ((UUID) getCurrentEvent().data);
                activityTemplate = amService.getActivityRepository().getActivityTemplate(session, atID);
            } else if (getCurrentEvent().data instanceof String) {
                // A String is treated as an activity model XML document and parsed into a template
                // with the service's activity model factory.
                ActivityModelXMLImport xmlImport = new ActivityModelXMLImport(amService.getActivityModelFactory());
                activityTemplate = xmlImport.getActivityTemplate((String) getCurrentEvent().data);
            } else {
                // Any other data type cannot be resolved; the drop is abandoned after the class
                // name is logged, and no dialog is shown.
                String msg = "Activity Template drag & drop could not be performed! The dropped data of type %s cannot be resolved to an Activity Template.";
                msg = String.format(msg, getCurrentEvent().data.getClass().getName());
                LoggerTools.getLogger(this).severe(msg);
                return;
            }
        } catch (Exception ex) {
            // Failures of the repository lookup or the XML import are reported through status
            // handling and end the drop before any conversion.
            String msg = "Drag & drop of the Activity Template could not be successfully completed!";
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
            return;
        }
        // The template is converted into an executable process under the fixed instance name
        // shown; that process is what the validity check receives.
        ExecutableBusinessProcess ebp = ConvertActivityTemplateToActivity.performConversion(amService.getProcessModelFactory(), session, activityTemplate,
                "instanceName");

        // Activities have no template status, so null is passed; on refusal the drop simply ends
        // without opening the wizard.
        if (!isValidDropTarget(editPart, ebp, null)) {
            return;
        }

        Node node = null;
        // A drop that lands outside node and block edit parts gets a placeholder node with id
        // Integer.MIN_VALUE and empty strings, so the wizard still receives a node.
        if (!(editPart instanceof DefaultNodeEditPart) && !(editPart instanceof BlockEditPart)) {
            // create a placeholder node
            node = amService.getProcessModelFactory().createNode(Integer.MIN_VALUE, "", "", "", null, false, null, null, null,
                    null, null, null, null, null);
        } else {
            // On a node or block, the model of that edit part is the target node.
            node = (Node) editPart.getModel();
        }

        // open PnP Wizard
        PnPWizard wizard = new PnPWizard(PlatformUI.getWorkbench(), new StructuredSelection(editPart), activityTemplate, node);
        Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        final PnpWizardDialogue dialog = new PnpWizardDialogue(parentShell, wizard);

        // asyncExec queues the dialog on the display thread, so it opens after this method and
        // super.handleDrop have returned instead of inside the drop handling.
        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                dialog.create();
                dialog.open();
            }
        });
        super.handleDrop();
    }

    @Override
    protected boolean isNodeValidDropTarget(ExecutableBusinessProcess ebp, Node node, Template template, TemplateStatus status) {
        boolean valid = true;

        // Only non-normal nodes are checked, and a normal node keeps valid true. For example, an
        // NT_XOR_SPLIT node with a DecisionActivity is accepted, while the same node with any
        // other process shows the decision error and returns false. Any other structure node type
        // is always refused.
        if (!template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_NORMAL)) {
            if (template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_XOR_SPLIT)
                    || template.getNodeType(node.getID()).equals(ProcessConstants.NodeType.NT_ENDLOOP)) {
                if (ebp instanceof DecisionActivity) {
                    valid = true;
                } else {
                    // open dialog to inform the user
                    MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
                    mb.setText("This node requires a decision activity!");
                    mb.setMessage("On OR-SPLIT/LOOP-END nodes only decision activities are valid.");
                    mb.open();
                    valid = false;
                }
            } else {
                // open dialog to inform the user
                MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
                mb.setText("It is not allowed to drop an activity here!");
                mb.setMessage("Dropping activities on structure-nodes (null-nodes) is not allowed.");
                mb.open();
                valid = false;
            }
        }

        return valid;
    }

}
