/*
 * Workbench window action that runs the template in the active editor on the test client. It first
 * offers to save unsaved changes, then runs the consistency, structure and test-client execution
 * checks. The template is handed to the test-client connection to start only if all of these pass.
 * The window stored by init is used by run, so init has to come first. If the active editor is not
 * an Editor, run does nothing.
 */
package de.bellero.adept2.app.processtemplateeditor.actions.testclientconnection;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processrepositorybrowser.RepositoryTemplateInput;
import de.bellero.adept2.util.CheckReport;

import java.net.URI;
import java.util.Locale;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;

/**
 * Establishes a connection to the Test Client and runs the template in the editor.
 * 
 */
public class RunTemplate implements IWorkbenchWindowActionDelegate {

    /**
     * Set in init and dereferenced on each run; it is null before init is called.
     */
    private IWorkbenchWindow window;


    /**
     * Instantiates a new action to start a process instance for the given input template.
     * 
     */
    public RunTemplate() {
    }

    /**
     * There is nothing to release here, because the action holds no resources besides the window
     * reference.
     */
    @Override
    public void dispose() {
    }

    @Override
    public void init(IWorkbenchWindow window) {
        this.window = window;
    }

    @Override
    public void run(IAction action) {

        // Only an Editor can supply the template and status used below; any other active part ends
        // the action without effect.
        if (window.getActivePage().getActiveEditor() instanceof Editor) {
            Editor editor = (Editor) window.getActivePage().getActiveEditor();

            if (editor.isDirty()) {
                String title = "Unsaved Changes";
                String msg = "The template in the editor contains changes. Do you want to save them before running the template in the Test Client?";
                // The buttons Yes, No, Cancel map to return codes 0, 1 and 2 by their position,
                // and Yes (index 0) is the default button.
                MessageDialog dlg = new MessageDialog(window.getShell(), title, null, msg,
                        MessageDialog.QUESTION, 0, new String[] { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL });
                int returnCode = dlg.open();
                switch (returnCode) {
                case 0: // Yes
                    // Saving without a confirmation prompt, because the user has just answered
                    // Yes.
                    window.getActivePage().saveEditor(editor, false);
                    break;
                // No goes on to the checks without saving.
                case 1: // No
                    break;
                case 2: // Cancel
                // Cancel and any other return code end the action before any checks run.
                default:
                    return;
                }
            }

            ModellingClientService mcService = Activator.getDefault()
                    .getModellingClientService();
            // run the consistency, structure and execution test client checks
            ProcessCheckService processChecks = mcService.getProcessChecks();
            // The three check groups are combined into one runner, so a single performCheck call
            // evaluates all of them against the template.
            ProcessTemplateCheckRunner testClientChecks = new ProcessTemplateCheckRunner(
                    new ProcessTemplateCheck[] { processChecks.getConsistencyChecks(), processChecks.getStructureChecks(),
                    processChecks.getExecutionTestClientChecks() });

            // check for test-client constraints
            Template template = editor.getTemplate();
            // The identifier built with host "localhost" is the base URI for the entries of the
            // check report.
            URI base = ProcessElementIdentifierTools.getTemplateIdentifier(template,
                    "localhost");
            Locale locale = mcService.getActiveAgent().getLocale();
            // Findings are collected in the locale of the active agent.
            CheckReport checkReport = new CheckReport(base, locale);
            boolean result = testClientChecks.performCheck(template,
                    new NodeRelations(template), checkReport);
            // When the checks fail, the report is shown in an error dialog and the template is not
            // started.
            if (!result) {
                String message = "Template does not fulfil test client execution checks, aborting start!";
                new CheckReportDialogue(window.getShell(), checkReport, message,
                        MessageDialog.ERROR, CheckReport.ResultType.WARNING).open();
                return;
            }

            // updateID is true only when the editor was opened from a repository template input;
            // otherwise the template is started with false.
            final boolean updateID = editor.getEditorInput() instanceof RepositoryTemplateInput;
            Activator.getSpecificDefault().getTestClientConnection()
                    .startTemplate(editor, template, updateID);
        }
    }

    /**
     * Selection changes do not affect this action, so this method does nothing.
     */
    @Override
    public void selectionChanged(IAction action, ISelection selection) {
    }
}
