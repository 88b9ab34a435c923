/*
 * Opens a SurveyJS editor for a selected activity node inside the process editor, or brings an
 * already open one to the front. setActivePart records the target part and keeps it as the process
 * editor when it is an Editor. selectionChanged checks the first selected edit part; for a
 * non-generated activity of component "de.bellero.form.SurveyJS" with operation "Survey", it
 * remembers the node ID and enables the action depending on the survey configuration. run uses
 * that node ID to find a matching child editor or to open a new one.
 */
package de.bellero.adept2.extensions.surveyjs.ui.editors;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.ui.Activator;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.editorinputs.DefaultActivityEditorInput;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.StringTools;

import java.net.URI;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

public class OpenInSurveyJsEditorAction implements IObjectActionDelegate
{
    /**
     * Replaced only when the active part is an Editor; a non-editor part leaves the previous
     * value.
     */
    private Editor processEditor;
    IWorkbenchPart activePart;
    /**
     * Node of the last qualifying selection; a later selection that disables the action does not
     * reset it.
     */
    private int nodeId;

    @Override
    public void setActivePart(IAction action, IWorkbenchPart targetPart)
    {
        // Disabled until a matching selection arrives.
        action.setEnabled(false);
        if (targetPart instanceof Editor)
        {
            processEditor = (Editor) targetPart;
        }
        activePart = targetPart;
    }

    @Override
    public void selectionChanged(IAction action, ISelection selection)
    {
        action.setEnabled(false);

        if (selection instanceof StructuredSelection)
        {
            if (activePart instanceof Editor)
            {
                IStructuredSelection structuredSelection = (IStructuredSelection) selection;
                Object firstElement = structuredSelection.getFirstElement();
                if (firstElement instanceof EditPart)
                {
                    EditPart ep = (EditPart) firstElement;
                    if (ep.getModel() instanceof Node)
                    {
                        Node node = (Node) ep.getModel();
                        ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
                        if(ebp instanceof Activity)
                        {
                            Activity activity = (Activity) ebp;
                            String ecName = activity.getExecutableComponentName();

                            if("de.bellero.form.SurveyJS".equals(ecName) && "Survey".equals(activity.getOperationName()))
                            {
                                if (!SurveyJsTools.isGenerated(activity))
                                {
                                    String surveyJson = activity.getConfiguration().getString("Survey Definition");
                                    URI surveyUri = activity.getConfiguration().getURI("Survey Definition URL");

                                    // Enabled for an inline definition, for a file URI, or when
                                    // neither exists so that a new survey can be started. For
                                    // example, an http URI with no inline JSON stays disabled.
                                    boolean enabled = StringTools.hasValue(surveyJson)
                                            || (surveyUri != null && surveyUri.getScheme() != null && "file".equals(surveyUri.getScheme()))
                                            || (!StringTools.hasValue(surveyJson) && surveyUri == null);
                                    action.setEnabled(enabled);
                                    // Recorded even when enabled is false.
                                    nodeId = node.getID();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void run(IAction action)
    {
        IEditorPart editor = null;
        // Only SurveyJsEditor children opened for the same source node count, and the first match
        // is reused.
        for(IEditorPart childEditor : processEditor.getChildEditors(null, true))
        {
            if(!(childEditor instanceof SurveyJsEditor))
                continue;

            SurveyJsEditor fde = (SurveyJsEditor) childEditor;

            if(nodeId == fde.getActivityEditorInput().getSourceNodeId())
            {
                editor = childEditor;
                break;
            }
        }

        if(editor != null)
        {
            editor.getEditorSite().getPage().bringToTop(editor);
        }
        else
        {
            // With no open editor for the node, a new one is opened under the SurveyJsEditor ID,
            // using an input bound to the process editor and node.
            DefaultActivityEditorInput input = new DefaultActivityEditorInput(processEditor, nodeId);
            try
            {
                processEditor.getEditorSite().getPage().openEditor(input, "de.bellero.adept2.extensions.surveyjs.ui.editors.SurveyJsEditor");
            }
            catch (PartInitException ex)
            {
                // Open failures are reported as an error status for this plug-in rather than
                // thrown.
                String msg = "Failed to open Survey JS Editor.";
                StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
            }
        }
    }
}
