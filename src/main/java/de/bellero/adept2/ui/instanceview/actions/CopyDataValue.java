/*
 * Copies the display string of one selected data element's latest value in a process instance to
 * the system clipboard. The workbench calls setActivePart, then selectionChanged. selectionChanged
 * stores the data element behind a selected DataElementEditPart and the Instance adapted from the
 * active part, and enables the action only when both exist. run looks up the instance's data
 * manager. It then takes one of two paths for the text. User defined values that are not null go
 * through the overridable handleUdt hook. Every other value goes through DataManagerTools. A
 * non-null result is copied as plain text. Failures are logged and reported through StatusTools
 * with localized messages.
 */
package de.bellero.adept2.ui.instanceview.actions;

import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.datamanager.DataManager;
import de.bellero.adept2.core.datamanager.ProcessUnawareAccess;
import de.bellero.adept2.core.datamanager.tools.DataManagerTools;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.InstanceViewMessagesLoader;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action for copying the value of a selected data element.
 *
 *
 */
public class CopyDataValue implements IObjectActionDelegate {

    /**
     * Logger obtained through LoggerTools for this delegate.
     */
    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Model of the selected data element edit part; read by run and handleUdt, and by subclasses.
     */
    protected DataElement selectedDe;
    protected IWorkbenchPart activePart;
    /**
     * Instance adapted from the active part. Whenever the action is enabled, both this field and
     * selectedDe are non-null.
     */
    protected Instance instance;

    /**
     * Localized message bundle for the agent's locale, chosen once at construction.
     */
    final Messages messages;

    /**
     * Creates a new {@link CopyDataValue}.
     */
    public CopyDataValue() {
        super();
        // The locale comes from the administration service's active agent, so that service must be
        // available when the workbench creates the delegate.
        Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
        this.messages = InstanceViewMessagesLoader.forLocale(locale);
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IObjectActionDelegate#setActivePart(org.eclipse.jface.action.IAction, org.eclipse.ui.IWorkbenchPart)
     */
    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart) {
        this.activePart = targetPart;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    @Override
    public void run(IAction action) {
        AdministrationService cs = Activator.getDefault().getAdministrationService();
        SessionToken session = cs.getSessionToken();
        UUID instanceId = instance.getID();
        // These reads rely on selectionChanged having enabled the action, which requires both
        // instance and selectedDe.
        int dataElementId = selectedDe.getID();
        ProcessConstants.AdeptDataType dataType = selectedDe.getDataType();
        // Kept outside the try so both catch blocks can name the URIs; it stays null if
        // getDataManager throws, and Arrays.toString then prints "null".
        URI[] dmUris = null;
        try {
            dmUris = cs.getExecutionManager().getDataManager(session, instanceId);
            // The cast to ADEPT2ClientService gives access to getService, which resolves the
            // DataManager at these URIs.
            ProcessUnawareAccess pua = ((ADEPT2ClientService) cs).getService(session, dmUris, DataManager.class)
                    .getProcessUnawareAccess();
            String content;
            // Only a user defined element whose latest value is not null reaches handleUdt. A user
            // defined element with a null value takes the generic path together with all other
            // types. Subclasses can override handleUdt, and a null return copies nothing.
            if (ProcessConstants.AdeptDataType.USERDEFINED == dataType && !pua.isLatestValueNull(session, instanceId, dataElementId)) {
                content = handleUdt(session, pua, instanceId, dataElementId);
            } else {
                // The generic path formats the value for the element's declared type, capped at
                // MAX_DISPLAYSTRING_LENGTH.
                content = DataManagerTools.getDisplayStringFor(session, pua, instanceId, dataElementId, dataType,
                        DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
            }
            // A null result from either path leaves the clipboard as it was.
            if (content != null) {
                copyToClipboard(content);
            }
        } catch (ServiceNotKnownException snke) {
            // The isLoggable guard skips the formatting work when WARNING is disabled.
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "Failed to retrieve data manager '%s' for execution manager of instance '%s'.";
                msg = String.format(msg, Arrays.toString(dmUris), instanceId);
                logger.log(Level.WARNING, msg, snke);
            }
            // The localized text takes the URI list and then the instance ID.
            String msg = messages.getString("CDVSnkeMsg");
            msg = String.format(msg, Arrays.toString(dmUris), instanceId);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, snke);
        } catch (InvalidDataTypeException idte) {
            if (logger.isLoggable(Level.SEVERE)) {
                String msg = "Failed to retrieve data value for data element '%s' of instance '%s' with data type '%s'. "
                        + "The actual data type is '%s'. This is a serious problem. Please inform the vendor of the system.";
                msg = String.format(msg, dataElementId, instanceId, idte.getExpectedDataType(), idte.getActualDataType());
                logger.log(Level.SEVERE, msg, idte);
            }
            // The localized format takes the element ID, instance ID, expected type and actual
            // type, in that order.
            String msg = messages.getString("CDVIdteMsg");
            msg = String.format(msg, dataElementId, instanceId, idte.getExpectedDataType(), idte.getActualDataType());
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, idte);
        }
    }

    /**
     * Handle data values of type user defined type.
     *
     * @param session the session token required by ADEPT2 to access various services
     * @param pua a non-null {@link ProcessUnawareAccess}
     * @param instanceId the Id of the instance whose data value should be retrieved
     * @param dataElementId the data element whose data value should be retrieved
     * @return the udt value as a string
     * @throws InvalidDataTypeException in case of resolving problems
     */
    protected String handleUdt(SessionToken session, ProcessUnawareAccess pua, UUID instanceId, int dataElementId)
            throws InvalidDataTypeException {
        // By default a user defined value gets the same capped display string as other types, with
        // the type fixed to USERDEFINED.
        return DataManagerTools.getDisplayStringFor(session, pua, instanceId, dataElementId, ProcessConstants.AdeptDataType.USERDEFINED,
                DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
    }

    /**
     * Copies the given string to the clipboard.
     *
     * @param text the text to copy
     */
    protected void copyToClipboard(String text) {
        // The clipboard uses the display of the active part's shell; dispose in finally releases
        // its native resources even when setContents throws.
        Clipboard cp = new Clipboard(getShell().getDisplay());
        try {
            // Only text transfer is offered, so the value pastes as plain text.
            cp.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        } finally {
            cp.dispose();
        }
    }

    /**
     * Returns the shell associated with the active part.
     *
     * @return the active shell
     */
    protected Shell getShell() {
        // Depends on activePart having been set by setActivePart.
        return activePart.getSite().getShell();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // In each of these cases both fields are cleared, so the following enable call turns the
        // action off.
        if (activePart == null || selection == null || selection.isEmpty()
                || !(selection instanceof StructuredSelection || selection instanceof Selection.SelectionList)) {
            selectedDe = null;
            instance = null;
            // disable action
            action.setEnabled(selectedDe != null && instance != null);
            return;
        }

        Object element = null;
        // Only the first element of either selection type counts.
        if (selection instanceof StructuredSelection) {
            element = ((StructuredSelection) selection).getFirstElement();
        } else {
            element = ((Selection.SelectionList) selection).getFirstElement();
        }

        // Anything other than a data element edit part, such as a template part, disables the
        // action and clears both fields.
        if (!(element instanceof DataElementEditPart)) {
            // disable the action
            action.setEnabled(false);
            selectedDe = null;
            instance = null;
            return;
        }

        // The edit part's model is cast to DataElement. It is stored before the instance lookup,
        // so it stays set even when no instance is found, but the action is disabled then.
        selectedDe = (DataElement) ((DataElementEditPart) element).getModel();

        Object editorInput;
        // Editors adapt through their editor input and views through the part itself. Both types
        // extend IAdaptable, so the cast below holds.
        if (activePart instanceof IEditorPart) {
            editorInput = ((IEditorPart) activePart).getEditorInput();
        } else {
            editorInput = activePart;
        }

        // A missing Instance adapter clears instance and disables the action.
        Object input = ((IAdaptable) editorInput).getAdapter(Instance.class);
        if (input != null) {
            instance = (Instance) input;
        } else {
            instance = null;
        }

        // disable action if there is no data element or instance
        action.setEnabled(selectedDe != null && instance != null);
    }

}
