/*
 * Editor action that takes the template from the active process template editor and opens a
 * hierarchized copy of it in a new template editor. run first offers to save unsaved changes. It
 * then runs the consistency, structure and basic modelling checks and stops if they report
 * anything ranked above a warning. hierachizeTemplate fetches a named process model factory,
 * clones the template into a changeable template with it and hierarchizes only that clone. The
 * editor's own template object is not passed to the hierarchization. setActiveEditor stores the
 * editor that run later reads.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.actions;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.algorithms.TemplateHierarchization;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.TransientTemplateInput;
import de.bellero.adept2.util.CheckReport;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.EclipseTools;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

/**
 * Action that opens a hierarchized copy of the template of the current template editor.
 * 
 * 
 */
public class HierarchizeProcessAction implements IEditorActionDelegate
{
    /**
     * Name of the process model factory instance used for the hierarchization.
     */
    private final static String MY_INSTANCE_NAME = "HierarchizeProcess";

    /** The active editor */
    private IEditorPart activeEditor;


    /**
     * Does nothing unless the stored editor is a process template Editor; the instanceof test also
     * covers null.
     */
    @Override
    public void run(IAction action)
    {
        if (this.activeEditor instanceof Editor)
        {
            Editor editor = (Editor) this.activeEditor;

            if (editor.isDirty())
            {
                String title = "Unsaved Changes";
                String msg = "The template in the editor contains changes. Do you want to save them before creating the time model?";
                String[] buttonLabels = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL,
                        IDialogConstants.CANCEL_LABEL };
                MessageDialog dlg = new MessageDialog(this.activeEditor.getEditorSite().getShell(), title, null, msg,
                        MessageDialog.QUESTION, buttonLabels, 0);
                // The return value is the index of the pressed button: 0 for Yes saves, 1 for No
                // continues unsaved, 2 for Cancel aborts. Any other code, such as from closing the
                // window, also aborts through default.
                int returnCode = dlg.open();
                switch (returnCode)
                {
                case 0:
                    this.activeEditor.getSite().getPage().saveEditor(editor, false);
                    break;

                case 1:
                    break;
                case 2:
                default:
                    return;
                }
            }

            ProcessTemplateCheckRunner testClientChecks;
            ProcessCheckService processChecks;
            // The three check groups are bundled into one runner that checks the template in a
            // single performCheck call.
            processChecks = CSTNUEditorActivator.getModellingClientService().getProcessChecks();
            testClientChecks =
                    new ProcessTemplateCheckRunner(new ProcessTemplateCheck[] { processChecks.getConsistencyChecks(),
                            processChecks.getStructureChecks(), processChecks.getBasicModellingChecks() });

            Template template = editor.getTemplate();
            // The report collects the findings of the runner and is shown to the user if the
            // checks fail.
            CheckReport checkReport =
                    new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
            // A false result means the checks found problems; the details are in checkReport.
            boolean result = testClientChecks.performCheck(template, new NodeRelations(template), checkReport);

            // if basic checks failed, show the check report; abort on results worse than warnings
            if (!result)
            {
                // The report is shown before deciding whether to abort, so the user also sees
                // findings that only rank as warnings.
                Shell shell = this.activeEditor.getEditorSite().getShell();
                String message = "Template does not fulfil basic checks!";
                CheckReportDialogue dialog =
                        new CheckReportDialogue(shell, checkReport, message, 1, CheckReport.ResultType.WARNING);
                dialog.open();

                // Aborts only when the overall result ranks above WARNING. A report whose worst
                // finding is a WARNING gives compareTo 0, so the template is still hierarchized
                // after the dialog is closed.
                if (checkReport.getCheckResult().compareTo(CheckReport.ResultType.WARNING) > 0)
                {
                    return;
                }
            }

            // The session token is passed through to the hierarchization algorithm.
            SessionToken session = CSTNUEditorActivator.getModellingClientService().getSessionToken();
            Template hierachizedTemplate = hierachizeTemplate(session, template);
            TransientTemplateInput input = new TransientTemplateInput(hierachizedTemplate);
            EclipseTools.openEditor(Editor.ID, input);
        }
    }


    /**
     * Returns a new changeable template with the hierarchization applied. The template passed in
     * is only read by the clone step.
     */
    private Template hierachizeTemplate(SessionToken session, Template template)
    {
        ProcessModelFactory factory;
        try
        {
            factory = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            // Rethrows the checked lookup failure as a runtime exception, so run needs no throws
            // clause and the action fails if the named factory is not registered.
            throw new RTServiceNotKnownException(snke);
        }

        // Set before cloning so the factory creates changeable elements, which the cast to
        // ChangeableTemplate below relies on.
        factory.setCreateChangeable(true);

        ChangeableTemplate hierachizedTemplate =
                (ChangeableTemplate) ProcessModelTools.cloneTemplate(template, factory);

        TemplateHierarchization hierachization = new TemplateHierarchization(factory);
        // Changes the clone in place, and the clone is what this method returns.
        hierachization.hierachize(session, hierachizedTemplate, null);

        return hierachizedTemplate;
    }


    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        // nothing
    }


    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor)
    {
        this.activeEditor = targetEditor;
    }

}
