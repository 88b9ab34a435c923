/*
 * Copies the display strings of every data value of a process instance to the system clipboard as
 * plain text. The workbench calls setActivePart, then selectionChanged on each selection.
 * selectionChanged stores the active part, resolves the shown Instance, and enables the action
 * only when both are present. run uses the stored instance to look up its data manager through the
 * execution manager, builds the text with DataManagerTools and copies it. Service lookup failures
 * and data type mismatches are logged in English and reported to the user through StatusTools with
 * localized messages.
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
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.instanceview.Activator;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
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
 * Action for copying all data values of the current instance.
 *
 *
 */
public class CopyAllDataValues implements IObjectActionDelegate {

    protected final Logger logger = LoggerTools.getLogger(this);

    /**
     * Set by setActivePart; while it is null, selectionChanged disables the action.
     */
    protected IWorkbenchPart activePart;
    /**
     * Resolved in selectionChanged and read by run; it is null whenever the action is disabled.
     */
    protected Instance instance;

    /**
     * Localized messages whose keys hold format strings filled with the same arguments as the
     * English log text.
     */
    final Messages messages;

    /**
     * Creates a new {@link CopyAllDataValues}.
     */
    public CopyAllDataValues() {
        super();
        // The locale is read once from the active agent, so messages stay in that language for
        // this delegate's lifetime.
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
        // Declared outside the try so the catch blocks can name the URIs; if getDataManager itself
        // throws, it stays null and Arrays.toString renders it as "null".
        URI[] dmUris = null;
        try {
            dmUris = cs.getExecutionManager().getDataManager(session, instanceId);
            // The cast gives access to getService, which resolves the DataManager at the given
            // URIs for this session.
            ProcessUnawareAccess pua = ((ADEPT2ClientService) cs).getService(session, dmUris, DataManager.class)
                .getProcessUnawareAccess();
            // Each value's text is capped at MAX_DISPLAYSTRING_LENGTH; a null result leaves the
            // clipboard untouched.
            String content = DataManagerTools.getDisplayStringsFor(session, pua, instance,
                DataManagerTools.MAX_DISPLAYSTRING_LENGTH, logger);
            if (content != null) {
                copyToClipboard(content);
            }
        } catch (ServiceNotKnownException snke) {
            // The guard skips the String.format work when WARNING output is disabled.
            if (logger.isLoggable(Level.WARNING)) {
                String msg = "Failed to retrieve data manager '%s' for execution manager of instance '%s'.";
                msg = String.format(msg, Arrays.toString(dmUris), instanceId);
                logger.log(Level.WARNING, msg, snke);
            }
            // The user sees a localized text formatted with the URI list first and the instance ID
            // second.
            String msg = messages.getString("CDVSnkeMsg");
            msg = String.format(msg, Arrays.toString(dmUris), instanceId);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, snke);
        } catch (InvalidDataTypeException idte) {
            if (logger.isLoggable(Level.SEVERE)) {
                String msg = "Failed to retrieve data values for instance '%s' with data type '%s'. "
                    + "The actual data type is '%s'. This is a serious problem. Please inform the vendor of the system.";
                msg = String.format(msg, instanceId, idte.getExpectedDataType(), idte.getActualDataType());
                logger.log(Level.SEVERE, msg, idte);
            }
            // The localized format expects the instance ID, the expected type and the actual type,
            // in that order.
            String msg = messages.getString("CADVIdteMsg");
            msg = String.format(msg, instanceId, idte.getExpectedDataType(), idte.getActualDataType());
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, idte);
        }
    }

    /**
     * Copies the given string to the clipboard.
     *
     * @param text the text to copy
     */
    protected void copyToClipboard(String text) {
        // The clipboard is bound to the display of the active part's shell, so activePart must be
        // set. It is disposed in finally to release its native resources even if setContents
        // throws.
        Clipboard cp = new Clipboard(getShell().getDisplay());
        try {
            // Only the text transfer type is offered, so pasting yields plain text.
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
        // The shell comes from the site of the part stored by setActivePart.
        return activePart.getSite().getShell();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
        // Any of these cases clears the instance, so the enable call below always disables the
        // action.
        if (activePart == null || selection == null || selection.isEmpty()
            || !(selection instanceof StructuredSelection || selection instanceof Selection.SelectionList)) {
            instance = null;
            // disable action
            action.setEnabled(instance != null);
            return;
        }

        Object element = null;
        // Only the first element of either selection type is used; the rest of a multi-selection
        // is ignored.
        if (selection instanceof StructuredSelection) {
            element = ((StructuredSelection) selection).getFirstElement();
        } else {
            element = ((Selection.SelectionList) selection).getFirstElement();
        }

        // Only a template or data element edit part makes the action applicable; any other element
        // disables it.
        if (!(element instanceof TemplateEditPart) && !(element instanceof DataElementEditPart)) {
            // disable the action
            action.setEnabled(false);
            instance = null;
            return;
        }

        Object editorInput;
        // Editors are adapted through their editor input and views through the part itself. Both
        // IEditorInput and IWorkbenchPart extend IAdaptable, so the cast below holds.
        if (activePart instanceof IEditorPart) {
            editorInput = ((IEditorPart) activePart).getEditorInput();
        } else {
            editorInput = activePart;
        }

        // If the adapter yields no Instance, instance is cleared and the action is disabled.
        Object input = ((IAdaptable) editorInput).getAdapter(Instance.class);
        if (input != null) {
            instance = (Instance) input;
        } else {
            instance = null;
        }

        // disable action if there is no instance
        action.setEnabled(instance != null);
    }

}
