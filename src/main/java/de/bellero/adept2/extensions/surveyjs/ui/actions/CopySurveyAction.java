/*
 * Copies the survey definition JSON of a selected process node to the system clipboard as plain
 * text. selectionChanged enables the action only for a non-data node whose activity is not
 * generated and has a non-empty "Survey Definition" configuration string, and it returns that
 * string. run then reads selectedForRun as a String and writes it to the clipboard. castPart
 * limits the action to ProcessVisualiser parts.
 */
package de.bellero.adept2.extensions.surveyjs.ui.actions;

import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.actions.AbstractEditAction;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.StringTools;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.IWorkbenchPart;

public class CopySurveyAction extends AbstractEditAction<ProcessVisualiser>
{
    public CopySurveyAction()
    {
        super(null, null);
    }

    @Override
    protected Object selectionChanged(IAction action, Object selection, Template template, Instance instance)
    {
        Object ret = null;
        // Starts disabled, so every path that fails a check below leaves it off and returns null.
        action.setEnabled(false);

        // Data element parts are excluded even when they also match DefaultNodeEditPart.
        if (selection instanceof DefaultNodeEditPart && !(selection instanceof DataElementEditPart))
        {
            Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
            ExecutableBusinessProcess activity = node.getExecutableBusinessProcess();
            // Generated surveys are never offered for copying, nor nodes without an activity.
            if (activity instanceof AbstractActivity && !SurveyJsTools.isGenerated((AbstractActivity) activity))
            {
                String surveyJson = activity.getConfiguration().getString("Survey Definition");
                // An absent or valueless definition keeps the action disabled.
                if (StringTools.hasValue(surveyJson))
                {
                    action.setEnabled(true);
                    ret = surveyJson;
                }
            }
        }

        return ret;
    }

    @Override
    public void run(IAction action)
    {
        String surveyJson = (String) selectedForRun;

        // The clipboard is bound to the viewer control's display and disposed right after writing,
        // because an SWT Clipboard holds native resources.
        Clipboard cp = new Clipboard(editor.getGraphicalViewer().getControl().getDisplay());

        Object[] data = new Object[] { surveyJson };
        Transfer[] dataTypes = new Transfer[] { TextTransfer.getInstance() };

        cp.setContents(data, dataTypes);
        cp.dispose();
    }

    @Override
    protected ProcessVisualiser castPart(IWorkbenchPart targetPart)
    {
        // Any other kind of part yields null.
        return targetPart instanceof ProcessVisualiser ? (ProcessVisualiser) targetPart : null;
    }

}
