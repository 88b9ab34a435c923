/*
 * Lets the user start the advanced transformation on the process template in the active editor. If
 * the editor has unsaved changes, the user is asked whether to save them first. The template is
 * then run through the modelling client's consistency, structure and basic modelling checks. The
 * wizard opens unless the check report is too severe. The workbench hands over the editor through
 * setActiveEditor before run is called.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.actions;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.util.CheckReport;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.wizards.AdvancedTransformationWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Checks the template in the editor and opens the advanced transformation wizard for it
 */
public class AdvancedTransformationAction implements IEditorActionDelegate {

    /**
     * Active Editor
     */
    private IEditorPart activeEditor;

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
     */
    public void run(IAction action) {

        // instanceof is false for null, so run does nothing when no editor has been set or when
        // the editor is not a process Editor.
        if (this.activeEditor instanceof Editor) {
            Editor editor = (Editor) activeEditor;

            // If the editor is dirty, prompt the user whether to save before building the time
            // model
            if (editor.isDirty()) {
                String title = "Unsaved Changes";
                String msg =
                             "The template in the editor contains changes. Do you want to save them before creating the time model?";
                String[] buttonLabels = new String[] {
                                                       IDialogConstants.YES_LABEL,
                                                       IDialogConstants.NO_LABEL,
                                                       IDialogConstants.CANCEL_LABEL };

                // The last argument makes button 0, Yes, the default; open blocks until a button
                // is pressed and returns its index.
                MessageDialog dlg =
                                    new MessageDialog(this.activeEditor.getEditorSite().getShell(),
                                                      title,
                                                      null,
                                                      msg,
                                                      MessageDialog.QUESTION,
                                                      buttonLabels,
                                                      0);
                int returnCode = dlg.open();

                // Yes (0) saves and goes on, No (1) goes on without saving, and any other code,
                // such as Cancel (2) or closing the dialog, ends the action before any check runs.
                switch (returnCode) {
                case 0: // yes
                    // Passing false saves without asking the user a second time.
                    this.activeEditor.getSite().getPage().saveEditor(editor, false);
                    break;

                case 1: // no
                    break;

                default:
                    // close or esc is pressed
                    return;
                }
            }

            // The three checks come from the modelling client service looked up through OSGi, and
            // one runner applies them in the order listed.
            ProcessCheckService processChecks = CSTNUEditorActivator.getModellingClientService().getProcessChecks();
            ProcessTemplateCheckRunner testClientChecks =
                                                          new ProcessTemplateCheckRunner(new ProcessTemplateCheck[] {
                                                                                                                      processChecks.getConsistencyChecks(),
                                                                                                                      processChecks.getStructureChecks(),
                                                                                                                      processChecks.getBasicModellingChecks() });

            Template template = editor.getTemplate();
            // The findings of all three checks are collected in this one report, keyed by the
            // template's identifier built for host localhost.
            CheckReport checkReport =
                                      new CheckReport(
                                                      ProcessElementIdentifierTools.getTemplateIdentifier(template,
                                                                                                          "localhost"));
            boolean result =
                             testClientChecks.performCheck(template, new NodeRelations(template), checkReport);
            // A failed check does not stop the action by itself: the report is shown first, and
            // its overall result decides whether the wizard still opens.
            if (!result) {
                Shell shell = this.activeEditor.getEditorSite().getShell();
                String message = "Template does not fulfil basic checks, aborting!";
                CheckReportDialogue dialog =
                                             new CheckReportDialogue(shell, checkReport, message, 1,
                                                                     CheckReport.ResultType.WARNING);
                dialog.open();
                // Enum compareTo follows declaration order, so the action stops only when the
                // overall result is declared after WARNING; WARNING itself, or anything declared
                // before it, still reaches the wizard.
                if (checkReport.getCheckResult().compareTo(CheckReport.ResultType.WARNING) > 0) {
                    return;
                }
            }

            // Instantiate the wizard and pass the template in the editor
            IWizard advancedTrafoWizard =
                                          new AdvancedTransformationWizard(template);
            WizardDialog dialog =
                                  new WizardDialog(this.activeEditor.getSite().getShell(),
                                                   advancedTrafoWizard);
            // The wizard is given the same template object that was just checked, and the dialog
            // is parented to the editor's shell.
            dialog.open();
        }
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction,
     * org.eclipse.jface.viewers.ISelection)
     */
    public void selectionChanged(IAction action, ISelection selection) {
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IEditorActionDelegate#setActiveEditor(org.eclipse.jface.action.IAction,
     * org.eclipse.ui.IEditorPart)
     */
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        // The workbench calls this when the active editor changes; the value may be null and is
        // read only when run executes.
        this.activeEditor = targetEditor;
    }

}
