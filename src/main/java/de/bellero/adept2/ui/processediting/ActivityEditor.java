/*
 * Default methods give activity editors their shared behaviour: finding the edited Activity
 * through the source process editor and node ID held in the ActivityEditorInput, deciding
 * editability, prompting on close and saving. Saving runs through updateActivity. It asks the
 * implementing editor's saveToActivity for the new Activity, then assigns it to the node inside a
 * start/end transaction on either the running instance or the template. Implementations register
 * with the source editor themselves; dispose and unregister remove that registration.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.ChangeOperationTools;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.editorinputs.ActivityEditorInput;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.util.CheckReport;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Base interface for activity editors.
 */
public interface ActivityEditor extends IEditorPart, ISaveablePart2
{
    default ActivityEditorInput getActivityEditorInput()
    {
        return (ActivityEditorInput) getEditorInput();
    }

    /**
     * Reads the node from the source editor's current template on every call. The cast assumes the
     * node holds an Activity, as AbstractActivityEditor.init checks.
     */
    default Activity getActivityFromInput()
    {
        ActivityEditorInput aei = getActivityEditorInput();

        Template templ = aei.getSourceProcessEditor().getTemplate();
        int srcNodeId = aei.getSourceNodeId();

        return (Activity) templ.getNode(srcNodeId).getExecutableBusinessProcess();
    }
    
    default boolean isEditable()
    {
        ProcessVisualiser editor = getActivityEditorInput().getSourceProcessEditor();

        // Either a changeable instance or a changeable template makes the editor writable; a null
        // instance never counts, since instanceof is false for null.
        if (editor.getInstance() instanceof ChangeableInstance || editor.getTemplate() instanceof ChangeableTemplate) {
            return true;
        }
        else {
            return false;
        }
    }

    // Shows a read-only notice instead of the usual save prompt if the activity editor has no (potentially writable)
    // access to the underlying template.
    @Override
    default int promptToSaveOnClose()
    {
        return defaultPromptToSaveOnClose();
    }

    /**
     * Returns DEFAULT for writable editors so the workbench shows its normal save prompt. For
     * read-only ones it shows a two-button dialog: button 0 (Don't Save) maps to NO, button 1
     * (Cancel) maps to CANCEL, and any other result, such as closing the dialog, also maps to
     * CANCEL.
     */
    default int defaultPromptToSaveOnClose()
    {
        int ret = ISaveablePart2.DEFAULT;

        if (!isEditable()) {
            String message = "The editor was opened in read only mode, saving in the process template is not possible. Either cancel and export the data for further usage or close the designer without saving.";

            MessageDialog dialog = new MessageDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
                    WorkbenchMessages.Save_Resource, null, message, MessageDialog.QUESTION, 0, new String[] {
                            WorkbenchMessages.SaveableHelper_Dont_Save, WorkbenchMessages.SaveableHelper_Cancel }) {
                // replaces the default shell style completely
                @Override
                protected int getShellStyle()
                {
                    return SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL | SWT.SHEET | getDefaultOrientation();
                }
            };

            switch (dialog.open()) {
                case 0:
                    ret = ISaveablePart2.NO;
                    break;
                case 1:
                    ret = ISaveablePart2.CANCEL;
                    break;
                default:
                    ret = ISaveablePart2.CANCEL;
            }
        }

        return ret;
    }

    @Override
    default void doSave(IProgressMonitor monitor)
    {
        this.updateActivity(monitor);
    }
    
    @SuppressWarnings("deprecation")
    default void updateActivity(IProgressMonitor monitor)
    {
        // Everything the change needs is gathered first: the target instance or template, the
        // edited node, and the session and update manager from the administration service.
        ProcessVisualiser processEditor = getActivityEditorInput().getSourceProcessEditor();
        ChangeableInstance instance = (ChangeableInstance) processEditor.getInstance();
        Template template = processEditor.getTemplate();

        int srcNodeId = getActivityEditorInput().getSourceNodeId();
        Node node = template.getNode(srcNodeId);

        AdministrationService service = Activator.getDefault().getAdministrationService() ;
        SessionToken session = service.getSessionToken();
        
        UpdateManager updateManager = service.getUpdateManager();

        // Both maps are keyed by access type and computed from the node's currently assigned
        // executable business process. One maps parameters to a DataMappingType, the other to
        // integers. The same maps go unchanged to saveToActivity, the feasibility check and the
        // operation itself.
        Map<ActivityConstants.AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWoExDe = ChangeOperationTools
                .getParameterSystemValueMappingForAlreadyAssignedEBP(template, srcNodeId);
        Map<ActivityConstants.AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe = ChangeOperationTools
                .getParameterDataElementMappingForAlreadyAssignedEBP(template, srcNodeId);

        Activity activity = saveToActivity(paramsWoExDe, paramsWExDe);
        
        // A non-null instance takes precedence, so the change goes to the running instance even if
        // the template is also changeable.
        if (instance != null) { // instance is present, so the change is applied to the instance
            CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance));

            // isPossibleId fills checkReport when the assignment is not allowed; the transaction
            // starts only after this check passes.
            if (AssignExecutableBusinessProcess.isPossibleId(instance, node, activity, paramsWoExDe, paramsWExDe,
                    checkReport)) {
                StartTransaction.performOperation(instance, updateManager);
                // EndTransaction sits in finally so the transaction is closed even if the
                // assignment throws.
                try {
                    AssignExecutableBusinessProcess.performOperation(session, instance, node, activity, paramsWoExDe, paramsWExDe,
                            updateManager);
                }
                finally {
                    EndTransaction.performOperation(instance, updateManager);
                }
            }
            else {
                // On failure the report is shown and the method returns early, skipping
                // setDirty(false), so the editor stays dirty.
                new CheckReportDialogue(getEditorSite().getShell(), checkReport,
                        "Internal Error: Unable to save activity", 1, CheckReport.ResultType.WARNING).open();
                return;
            }
        }
        else { // instance is null, so the change is applied to the template
            // With no instance, isEditable is true only for a changeable template, so this cast
            // matches the writable case.
            ChangeableTemplate changeableTemplate = (ChangeableTemplate) template;
            CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(changeableTemplate, "localhost"));

            if (AssignExecutableBusinessProcess.isPossibleId(changeableTemplate, node, activity, paramsWoExDe,
                    paramsWExDe, checkReport)) {
                StartTransaction.performOperation(changeableTemplate, updateManager);
                try {
                    AssignExecutableBusinessProcess.performOperation(session, changeableTemplate, node, activity, paramsWoExDe,
                            paramsWExDe, updateManager);
                }
                finally {
                    EndTransaction.performOperation(changeableTemplate, updateManager);
                }
            }
            else {
                new CheckReportDialogue(getEditorSite().getShell(), checkReport,
                        "Internal Error: Unable to save activity", 1, CheckReport.ResultType.WARNING).open();
                return;
            }
        }
        
        // Reached only after a successful save.
        setDirty(false);
    }

    /**
     * Implementations build the new Activity from their own contents; the two maps passed in are
     * the node's current parameter mappings.
     */
    Activity saveToActivity(Map<ActivityConstants.AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWoExDe, Map<ActivityConstants.AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe);

    /**
     * No-op by default; AbstractActivityEditor overrides it to store the flag and announce
     * PROP_DIRTY.
     */
    default void setDirty(boolean dirty) { }
    
    @Override
    default void dispose()
    {
        this.unregister();
    }

    default void unregister()
    {
        // The null check covers editors whose input was never set, for example when init threw
        // before setInput.
        ActivityEditorInput input = this.getActivityEditorInput();
        if (input != null) {
            input.getSourceProcessEditor().unregisterChildEditor(this);
        }
    }
}
