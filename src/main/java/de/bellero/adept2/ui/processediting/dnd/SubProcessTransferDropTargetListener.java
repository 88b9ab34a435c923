/*
 * Handles drops of process templates onto the process editor so they can be inserted as
 * sub-processes. The transfer type fixed at construction decides both which SWT transfer is
 * accepted and how handleDrop reads the event data. That data is either a template UUID from the
 * process repository or the process manager, cloned through the factory, or a workspace file
 * selection whose template file is parsed from XML. A referenced process is built from the
 * template and checked for the drop target. It is then passed, together with the target node, to
 * the plug-and-play wizard, which is opened before the superclass drop handling runs.
 * isNodeValidDropTarget refuses structure nodes and templates whose status forbids use as a
 * sub-process.
 */
package de.bellero.adept2.ui.processediting.dnd;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.processrepository.ProcessTemplateManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLImport;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnPWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnpWizardDialogue;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * A drop target listener to handle sub process drops.
 * Supported transfer types are {@link PrUuidTransfer}, {@link PmUuidTransfer} and {@link LocalSelectionTransfer}.
 *
 */
public class SubProcessTransferDropTargetListener extends AbstractEBPTransferDropTargetListener {

    /**
     * Logger for this listener, obtained once at construction.
     */
    protected final Logger logger;
    /**
     * Fixed at construction; handleDrop switches on it to decide how to cast and resolve the event
     * data, so it must match the transfer chosen in the constructor.
     */
    protected final TransferType type;


    /**
     * Creates a new {@link SubProcessTransferDropTargetListener}
     *
     * @param viewer
     *            the {@link EditPartViewer} controlling the drop action.
     * @param type
     *            The transfer type.
     */
    public SubProcessTransferDropTargetListener(EditPartViewer viewer, TransferType type) {
        super(viewer);
        // Null is refused up front because the switch below needs a type to pick the transfer.
        ArgChecks.notNull(type, "type");
        this.logger = LoggerTools.getLogger(this);
        this.type = type;
        // Each type maps to exactly one transfer: repository UUIDs, process manager UUIDs, or the
        // local selection used for workspace files. A constant added to TransferType without a
        // case here makes construction throw AssertionError.
        switch (type) {
            case TEMPLATE_PROXY_PR:
                setTransfer(PrUuidTransfer.getInstance());
                break;
            case TEMPLATE_REFERENCE_PM:
                setTransfer(PmUuidTransfer.getInstance());
                break;
            case TEMPLATE_RESOURCE:
                setTransfer(LocalSelectionTransfer.getTransfer());
                break;
            default:
                throw new AssertionError();
        }
    }


    @Override
    protected void handleDrop() {
        // The target edit part is resolved from the drop location before any data handling.
        EditPart editPart = getViewer().findObjectAt(getDropLocation());

        ModellingClientService mcService = Activator.getDefault().getModellingClientService();
        SessionToken session = mcService.getSessionToken();
        // This factory is used for cloning, XML import and the referenced process below; the
        // changeable flag set next is not reset by this method.
        ProcessModelFactory pmf = mcService.getProcessModelFactory();
        // let the factory create changeable objects
        pmf.setCreateChangeable(true);
        // Detail starts as DROP_NONE, so every early return below leaves the drop reported as
        // performing no operation.
        getCurrentEvent().detail = DND.DROP_NONE;

        Template template = null;
        TemplateStatus status = null;

        switch (this.type) {
            case TEMPLATE_PROXY_PR:
                // Repository case: the event data is cast to the UUID that PrUuidTransfer
                // delivers, and the same id is used to fetch the template and to read its status.
                ProcessTemplateManager ptm = Activator.getDefault().getFullService().getProcessRepository().getTemplateManager();
                UUID templId = (UUID) getCurrentEvent().data;
                template = ptm.getTemplate(session, templId);
                // clone the template before putting it in the referenced process as lightweight process
                template = ProcessModelTools.cloneTemplate(template, pmf);
                status = ptm.getTemplateStatus(session, templId);
                break;

            case TEMPLATE_REFERENCE_PM:
                // Process manager case: the same steps as the repository case, but through the
                // process manager's template manager and with UUIDs from PmUuidTransfer.
                TemplateManager templateManager = mcService.getProcessManager().getTemplateManager();
                templId = (UUID) getCurrentEvent().data;
                template = templateManager.getTemplate(session, templId);
                // clone the template before putting it in the referenced process as lightweight process
                template = ProcessModelTools.cloneTemplate(template, pmf);
                status = templateManager.getTemplateStatus(session, templId);
                break;

            case TEMPLATE_RESOURCE:
                // Only the first selected element is used, and it is cast to IFile; any further
                // elements of the selection are ignored.
                IStructuredSelection selection = (IStructuredSelection) getCurrentEvent().data;
                IFile file = (IFile) selection.getFirstElement();
                // The file extension picks the branch: instance files are refused with a message
                // box, template files are parsed, and any other extension is reported as an error
                // status.
                if (file.getFileExtension().equals("instance")) {
                    // open Dialog and show message
                    MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
                    mb.setMessage("Instances can't be used as sub-processes.");
                    mb.open();
                    getCurrentEvent().detail = DND.DROP_NONE;
                    return;
                } else if (file.getFileExtension().equals("template")) {
                    try {
                        ProcessModelXMLImport xmlImport = new ProcessModelXMLImport(pmf);
                        InputStream inputStream = null;
                        try {
                            // The template and its status come from two separate reads of the
                            // file; getContents is called again because the template import has
                            // already consumed the first stream.
                            inputStream = file.getContents();
                            template = xmlImport.getTemplateFromStream(inputStream);
                            // read template status
                            inputStream = file.getContents();
                            status = xmlImport.getTemplateStatusFromStream(inputStream);
                        } finally {
                            // Closes the stream held last, which is the status stream when both
                            // reads succeeded.
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }

                    } catch (VersionException ex) {
                        // Each read or import failure is reported through status handling with its
                        // own message and ends the drop with detail still DROP_NONE.
                        String msg = "The template has an outdated version.";
                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
                        return;
                    } catch (XMLFormatException ex) {
                        String msg = "The format of the xml file is not correct.";
                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
                        return;
                    } catch (IOException ex) {
                        String msg = "Error while trying to read the input stream.";
                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
                        return;
                    } catch (CoreException e1) {
                        String msg = "Error while trying to convert the selection into an input stream.";
                        StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, e1);
                        return;
                    }
                    // This case leaves the switch only after a successful parse; the other
                    // extension branches return, so it never falls through to default.
                    break;
                } else {
                    String msg = "This file type cannot be dropped on a node!";
                    StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, null);
                    return;
                }

            default:
                // Reached only for a TransferType value without a case here, which the constructor
                // already refuses.
                throw new IllegalArgumentException("Transfer type is not supported");
        }
        // Every path reaching this point has assigned template from a lookup, clone or parse; the
        // assertion checks it only when assertions are enabled.
        assert template != null;

        // create referenced process from template
        ExecutionControlProperties ecp = new ExecutionControlProperties(true, false, false);
        // The referenced process is built with fork false and the template's id, READ and WRITE
        // parameters, user attributes and the template itself.
        boolean fork = false;
        ExecutableBusinessProcess ebp = pmf.createReferencedProcess(template.getID(), fork, null, null, ecp,
                template.getParameters(ActivityConstants.AccessType.READ), template.getParameters(ActivityConstants.AccessType.WRITE),
                template, template.getUserAttributes());

        // The template status is passed along for checking; on refusal detail is set to DROP_NONE
        // again before returning.
        if (!isValidDropTarget(editPart, ebp, status)) {
            getCurrentEvent().detail = DND.DROP_NONE;
            return;
        }

        Node node = null;
        // A drop outside node and block edit parts gets a placeholder node with id
        // Integer.MIN_VALUE and empty fields, so the wizard still receives a node.
        if (!(editPart instanceof DefaultNodeEditPart) && !(editPart instanceof BlockEditPart)) {
            // create a placeholder node
            node = pmf.createNode(Integer.MIN_VALUE, "", "", "", null, false, null, null, null, null, null, null, null, null);
        } else {
            node = (Node) editPart.getModel();
        }

        // open PnP Wizard
        PnPWizard wizard = new PnPWizard(PlatformUI.getWorkbench(), new StructuredSelection(editPart), template, status, node);
        Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        final PnpWizardDialogue dialog = new PnpWizardDialogue(parentShell, wizard);

        // The dialog is created and opened directly here rather than queued on the display thread,
        // and super.handleDrop runs only after open returns.
        dialog.create();
        dialog.open();
        super.handleDrop();

    }

    @Override
    protected boolean isNodeValidDropTarget(ExecutableBusinessProcess ebp, Node n, Template template, TemplateStatus status) {
        boolean valid = true;

        // The node-type check runs only when both a template and a node are present; a node whose
        // type is not NT_NORMAL counts as a structure node and is refused with an error box.
        if (template != null) {
            if (n != null && !template.getNodeType(n.getID()).equals(ProcessConstants.NodeType.NT_NORMAL)) {
                // open dialog to inform the user
                MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
                mb.setText("Dropping not allowed!");
                mb.setMessage("Dropping lightweight-processes on structure-nodes (null-nodes) is not allowed!");
                mb.open();
                valid = false;
            }
        }
        // This status check is independent of the node check, so one drop can show both boxes. A
        // template is refused only when its usage is NO_SUBPROCESS and it is also not top-level
        // usable; NO_SUBPROCESS with isTopLevelUsable true still passes.
        if (status != null) {
            if (status.getUsageAsSubprocess().equals(ProcessConstants.TemplateUsage.NO_SUBPROCESS) && !status.isTopLevelUsable()) {
                // open dialog to inform the user
                MessageBox mb = new MessageBox(new Shell(), SWT.ICON_ERROR);
                mb.setText("Dropping not allowed!");
                mb.setMessage(
                        "This template is not allowed to be used as sub process!\nThe sub process usage could be changed in the template status.");
                mb.open();
                valid = false;
            }
        }
        // Returns true when neither check fired, which includes the case where template and status
        // are both null.
        return valid;
    }

    /**
     * Types of the transferred data
     *
     */
    public enum TransferType {

        /**
         * The Transfer data is a UUID of a template inside the PR.
         */
        TEMPLATE_PROXY_PR,

        /**
         * The Transfer data is a UUID of a template inside the process manager.
         */
        TEMPLATE_REFERENCE_PM,

        /**
         * The Transfer data is a selection of {@link IFile}s pointing to template files.
         */
        TEMPLATE_RESOURCE;
    }

}
