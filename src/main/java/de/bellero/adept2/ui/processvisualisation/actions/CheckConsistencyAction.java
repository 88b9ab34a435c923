/*
 * Runs a temporal consistency check on the template open in the active process editor. When the
 * editor has unsaved changes, the user is first asked whether to save, and may cancel. The
 * template's basic structural checks then run, and the action stops if they report something worse
 * than a warning. A time model is then built and its temporal constraint network is solved on a
 * forked, cancelable progress thread. The result or error is shown in dialogs that are posted back
 * to the UI thread with syncExec, because the check itself does not run there.
 */
package de.bellero.adept2.ui.processvisualisation.actions;

import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.NodeMapping;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.TCNTimePoint;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processvisualisation.preferences.LocalTimeModellingService;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.ui.processvisualisation.timeconstraints.Activator;
import de.bellero.adept2.util.CheckReport;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.progress.IProgressService;

public class CheckConsistencyAction implements IEditorActionDelegate {

    /**
     * Set by setActiveEditor and null when no editor is active; run does nothing unless it holds
     * an Editor.
     */
    private IEditorPart              activeEditor;
    /**
     * Cached on first use by getTimeManager.
     */
    private TimeManager              timeManager;

    @Override
    public void run(IAction action) {
        // A null editor also fails this test, so the action quietly does nothing.
        if (activeEditor instanceof Editor) {
            Editor editor = (Editor) activeEditor;
            if (editor.isDirty()) {
                String title = "Unsaved Changes";
                String msg = "The template in the editor contains changes. Do you want to save them before creating the time model?";
                String[] buttonLabels = { IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL };
                MessageDialog dlg = new MessageDialog(activeEditor.getEditorSite().getShell(), title, null, msg, MessageDialog.CONFIRM, buttonLabels, 0);

                // Button indexes follow buttonLabels, so 0 is Yes and 1 is No; any other code
                // (Cancel, or closing the dialog) aborts the action.
                int returnCode = dlg.open();
                switch (returnCode) {
                    case 0: // yes
                        // trigger just save, no close
                        activeEditor.getSite().getPage().saveEditor(editor, false);
                        break;
                    case 1: // no
                        break;
                    // cancelled or dialog disposed
                    default:
                        return;
                }
            }

            // perform basic check
            ProcessCheckService processChecks = Activator.getModellingClientService().getProcessChecks();
            // Consistency, structure and basic modelling checks run together and write their
            // findings into one report.
            ProcessTemplateCheckRunner testClientChecks = new ProcessTemplateCheckRunner(new ProcessTemplateCheck[] { processChecks.getConsistencyChecks(), processChecks.getStructureChecks(),
                    processChecks.getBasicModellingChecks() });
            final Template template = editor.getTemplate();
            CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(template, "localhost"));
            boolean result = testClientChecks.performCheck(template, new NodeRelations(template), checkReport);
            if (!result) {
                Shell shell = activeEditor.getEditorSite().getShell();
                String message = "Template does not fulfil basic checks, aborting!";
                CheckReportDialogue dialog = new CheckReportDialogue(shell, checkReport,
                        message, 1, CheckReport.ResultType.WARNING);
                dialog.open();
                // A failed check only aborts when the overall result ranks after WARNING in the
                // ResultType order, so warnings alone are shown and then the action continues.
                if (checkReport.getCheckResult().compareTo(CheckReport.ResultType.WARNING) > 0) {
                    return;
                }
            }

            /*
             * create time model
             * --------------------------------------
             */

            final TimeModelPreferences preferences = new TimeModelPreferences();
            // A fresh preferences object is used on each run, so current preference values are
            // read every time the action is invoked.
            final TimeModellingService timeModellingService = new LocalTimeModellingService(getTimeManager(), preferences);
            IProgressService ps = getProgressService();
            IRunnableWithProgress runnable = new IRunnableWithProgress() {

                @Override
                public void run(IProgressMonitor monitor) throws InvocationTargetException {
                    // The total is UNKNOWN, so the worked() ticks reported later only show
                    // activity, not a percentage.
                    monitor.beginTask("Checking Consistency", IProgressMonitor.UNKNOWN);
                    try {
                        checkConsistency(template, timeModellingService, monitor);
                    } catch (Exception e) {
                        // Any failure is wrapped so that ps.run can hand it back to the catch
                        // block below.
                        throw new InvocationTargetException(e, "An error occurred");
                    } finally {
                        monitor.done();
                    }
                }
            };
            // fork=true runs the runnable off the UI thread and cancelable=true lets the user stop
            // it.
            try {
                // blocking run
                ps.run(true, true, runnable);
            } catch (InvocationTargetException e) {
                // This runs on the UI thread after the blocking run, so Display.getCurrent() gives
                // the UI display here.
                ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Unexpected Error",
                        "An unexpected error occurred while checking consistency of the process model!",
                        new Status(IStatus.ERROR, "de.bellero.adept2.ui.processvisualisation.timeconstraints", e.getMessage(), e));
            } catch (InterruptedException e) {
            }
        }

    }

    protected void showOKMessage() {
        // Called from the forked worker thread, so the dialog is posted synchronously to the UI
        // thread.
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "Consistency Check", "The process model is consistent!");
            }

        });
    }

    /**
     * Turns an inconsistency into readable text. For a TCNInconsistencyException it maps the
     * offending time points back to template nodes and their start or end instants; any other
     * exception keeps its own message. For example, start node 'A' at its end and end node 'B' at
     * its start, with no intermediate event, gives "The constraint between the end of 'A' and the
     * start of 'B' is not consistent with the remaining process." The casts to N rely on the
     * exception's events belonging to templateTimeModel.
     */
    @SuppressWarnings("unchecked")
    protected <N extends TCNTimePoint, E extends TCNEdge<N, ?>> void showInconsistencyException(final InconsistencyException e, final Template template,
            final TCNTemplateTimeModel<N, E> templateTimeModel) {
        Display.getDefault().syncExec(new Runnable() {
            @Override
            public void run() {
                String message = e.getMessage();

                if (e instanceof TCNInconsistencyException) {
                    TCNInconsistencyException ex = (TCNInconsistencyException) e;
                    N startEvent = (N) ex.getStartEvent();
                    N endEvent = (N) ex.getEndEvent();
                    N intermediateEvent = (N) ex.getIntermediateEvent();
                    NodeMapping<N> startNodeMapping = templateTimeModel.getNodeMapping(startEvent);
                    NodeMapping<N> endNodeMapping = templateTimeModel.getNodeMapping(endEvent);
                    String startNodeName = getNodeName(template, startNodeMapping);
                    String startInstant = eventIDToInstant(startEvent.getEventID());
                    String endNodeName = getNodeName(template, endNodeMapping);
                    String endInstant = eventIDToInstant(endEvent.getEventID());

                    // An intermediate event means the conflict runs through a third time point, so
                    // the message names the path from start through it to end.
                    if (intermediateEvent != null) {
                        NodeMapping<N> intermediateNodeMapping = templateTimeModel.getNodeMapping(intermediateEvent);
                        String intermediateNodeName = getNodeName(template, intermediateNodeMapping);
                        String intermediateInstant = eventIDToInstant(intermediateEvent.getEventID());
                        message = String.format(
                                "The constraint between the %2$s of '%1$s' and the %4$s of '%3$s' is not consistent with the constraints form the %2$s of '%1$s' via the %6$s of '%5$s' to the %4$s of '%3$s'.",
                                startNodeName, startInstant, endNodeName,
                                endInstant,
                                intermediateNodeName, intermediateInstant);

                    } else {
                        message = String.format(
                                "The constraint between the %2$s of '%1$s' and the %4$s of '%3$s' is not consistent with the remaining process.",
                                startNodeName, startInstant, endNodeName, endInstant);
                    }
                }
                ErrorDialog.openError(Display.getCurrent().getActiveShell(), "Consistency Check", "The process model is inconsistent!",
                        new Status(IStatus.ERROR, "de.bellero.adept2.ui.processvisualisation.timeconstraints", message, e));
            }

        });
    }

    /**
     * A node ID below zero has no template node and is shown as "origin". An unnamed node shows
     * its ID instead, e.g. node 7 becomes "#7".
     */
    private String getNodeName(Template template, NodeMapping<?> nodeMapping) {
        int startNodeID = nodeMapping.getNodeInstance().getNodeID();
        if (startNodeID >= 0) {
            Node node = template.getNode(startNodeID);
            String nodeName = node.getName();
            if (nodeName == null || nodeName.isEmpty()) {
                nodeName = "#" + node.getID();
            }
            return nodeName;
        } else {
            return "origin";
        }
    }

    /**
     * "S" maps to start, while "E" and "C" both map to end; any other ID falls back to the literal
     * "unkown".
     */
    protected String eventIDToInstant(String eventID) {
        if (eventID.equals("S")) {
            return "start";
        } else if (eventID.equals("E")) {
            return "end";
        } else if (eventID.equals("C")) {
            return "end";
        }
        return "unkown";
    }

    private IProgressService getProgressService() {
        return activeEditor.getSite().getWorkbenchWindow().getWorkbench().getProgressService();
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection) {

    }

    @Override
    public void setActiveEditor(IAction action, IEditorPart targetEditor) {
        this.activeEditor = targetEditor;
    }

    /**
     * Resolves the Activator's time manager once and reuses it on later runs.
     */
    TimeManager getTimeManager() {
        if (timeManager == null) {
            timeManager = Activator.getTimeManager();
        }

        return timeManager;
    }

    /**
     * Builds the template's time model and takes its base network. It assumes the service returns
     * a TCNTemplateTimeModel over labeled points and edges. A consistent network produces the OK
     * dialog and an InconsistencyException produces the error dialog. Any other exception,
     * including a failed cast, is rethrown to the runnable in run, which wraps it for the error
     * dialog.
     */
    protected void checkConsistency(final Template template, TimeModellingService timeModellingService, IProgressMonitor monitor) throws Exception {
        TemplateTimeModel templateTimeModel = timeModellingService.createTimeModelForTemplate(template);
        monitor.worked(1);

        try {
            @SuppressWarnings("unchecked")
            TCNTemplateTimeModel<LabeledTimePoint, LabeledEdge> tcnTemplateTimeModel = (TCNTemplateTimeModel<LabeledTimePoint, LabeledEdge>) templateTimeModel;
            TCN<LabeledTimePoint, LabeledEdge> cstnu = (TCN<LabeledTimePoint, LabeledEdge>) tcnTemplateTimeModel.getBaseTimeModel();
            try {
                doCheckConsistency(monitor, cstnu);
                showOKMessage();
            } catch (InconsistencyException e) {

                showInconsistencyException(e, template, tcnTemplateTimeModel);
            }
        } catch (Exception e) {
            monitor.setCanceled(false);
            throw e;
        }
    }

    /**
     * The solver is obtained for the original network but solves a clone, so the base time model
     * held by the template time model is left untouched. The finally block reports the progress
     * tick even when solving throws. Inconsistency and interruption both propagate to the caller.
     */
    protected void doCheckConsistency(IProgressMonitor monitor, TCN<LabeledTimePoint, LabeledEdge> cstnu) throws InterruptedException, InconsistencyException {
        TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = TCNAlgorithms.getSolver(cstnu);
        try {
            ChangeableTCN<LabeledTimePoint, LabeledEdge> result = (ChangeableTCN<LabeledTimePoint, LabeledEdge>) cstnu.clone();
            monitor.worked(1);
            try {
                solver.solve(result);
            } finally {
                monitor.worked(10);
            }

        } catch (InconsistencyException e) {
            throw e;
        } catch (InterruptedException e) {
            throw e;
        }
    }

}
