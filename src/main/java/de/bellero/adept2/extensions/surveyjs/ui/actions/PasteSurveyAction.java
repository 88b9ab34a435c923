/*
 * Replaces the survey definition of a selected activity node with SurveyJS JSON taken from the
 * system clipboard. selectionChanged reads the clipboard text and requires it to parse as a JSON
 * object that is either empty or has a "pages" array. It enables the action only when the node's
 * activity is not generated and has no external definition URL. UpdateExecutableBusinessProcess
 * must also allow the change, in the instance or, when no instance is given, in the template.
 * performOperation reads the clipboard again, builds a new activity with the pasted definition and
 * assigns it to the node through AssignExecutableBusinessProcess.
 */
package de.bellero.adept2.extensions.surveyjs.ui.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AssignExecutableBusinessProcess;
import de.bellero.adept2.core.changeoperations.ChangeOperationTools;
import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.extensions.surveyjs.SurveyJsTools;
import de.bellero.adept2.extensions.surveyjs.ui.SurveyJsParameterBuilder;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.defaultimplementation.DefaultChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.actions.AbstractProcessEditAction;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StringTools;

import java.util.Map;
import java.util.logging.Level;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.json.JSONException;
import org.json.JSONObject;

public class PasteSurveyAction extends AbstractProcessEditAction
{
    public PasteSurveyAction()
    {
        super(null, null);
    }

    @Override
    protected Object selectionChanged(IAction action, Object selection, Template template, ChangeableInstance instance)
    {
        Object ret = null;
        // Disabled by default; only the path that passes every check below enables it and returns
        // the selection.
        action.setEnabled(false);

        // Get surveyJson from clipboard
        String surveyJson = getFormStringFromClipboard();
        if (StringTools.hasValue(surveyJson))
        {
            JSONObject survey;
            try
            {
                survey = new JSONObject(surveyJson);
            }
            catch (JSONException e)
            {
                String msg = "Clipboard does not seem to contain JSON: %s";
                // Parse failures are logged at INFO with a lazily formatted message and leave the
                // action disabled.
                logger.log(Level.INFO, e, () -> String.format(msg, surveyJson));
                return null;
            }

            // An empty object such as {} skips the pages check and is accepted; a non-empty one
            // must have a pages array.
            if (!survey.isEmpty())
            {
                try
                {
                    // getJSONArray throws if "pages" is missing or not an array, so {"title":"x"}
                    // is rejected; the returned array itself is not used.
                    survey.getJSONArray("pages");
                }
                catch (JSONException e)
                {
                    String msg = "Clipboard is JSON but does not seem to be a vaild SurveyJS: %s";
                    logger.log(Level.INFO, e, () -> String.format(msg, surveyJson));
                    return null;
                }
            }

            // The selection is taken as a DefaultNodeEditPart whose model is a Node, and the
            // node's process as an Activity.
            Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
            Activity activity = (Activity) node.getExecutableBusinessProcess();
            if (!SurveyJsTools.isGenerated(activity))
            {
                Configuration conf = activity.getConfiguration();
                if (conf.getURI("Survey Definition URL") == null) // Only pastable, if no URL to external Survey Definition is used
                {
                    // An instance takes precedence; the template is checked only when no instance
                    // is given.
                    if (instance != null)
                    {
                        // The update must be allowed to change configuration, input and output
                        // parameters together, or the action stays disabled.
                        if (UpdateExecutableBusinessProcess.isPossible(instance, node.getID(), activity, new ProcessConstants.ExecutableBusinessProcessProperty[] { ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION, ProcessConstants.ExecutableBusinessProcessProperty.INPUT_PARAMETER, ProcessConstants.ExecutableBusinessProcessProperty.OUTPUT_PARAMETER }))
                        {
                            action.setEnabled(true);
                            // The edit part itself is returned, whereas the copy action returns
                            // the JSON string.
                            ret = selection;
                        }
                    }
                    else if (UpdateExecutableBusinessProcess.isPossible(template, node.getID(), activity, new ProcessConstants.ExecutableBusinessProcessProperty[] { ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION, ProcessConstants.ExecutableBusinessProcessProperty.INPUT_PARAMETER, ProcessConstants.ExecutableBusinessProcessProperty.OUTPUT_PARAMETER }))
                    {
                        action.setEnabled(true);
                        ret = selection;
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Returns the clipboard text, or null when no available type is supported by TextTransfer.
     */
    private String getFormStringFromClipboard()
    {
        String surveyJson = null;
        Clipboard cp = new Clipboard(editor.getSite().getShell().getDisplay());
        try
        {
            TransferData[] availableTypes = cp.getAvailableTypes();
            TextTransfer textTransfer = TextTransfer.getInstance();
            // Every available type is scanned; each type TextTransfer supports triggers a read,
            // and the last read wins.
            for (TransferData availableType : availableTypes)
                if (textTransfer.isSupportedType(availableType))
                    surveyJson = (String)cp.getContents(textTransfer);
        }
        finally
        {
            // Disposed in finally so the native clipboard handle is released even when reading
            // throws.
            cp.dispose();
        }

        return surveyJson;
    }

    /**
     * Returns "Replace form" as the change label, whether or not the assignment below takes place.
     */
    @Override
    protected String performOperation(Object selection, ChangeableTemplate template, ChangeableInstance instance, SessionToken session)
    {
        // Get surveyJson from clipboard
        String surveyJson = getFormStringFromClipboard();

        // --- Create new EBP based on old EBP
        Node node = (Node) ((DefaultNodeEditPart) selection).getModel();
        Activity oldActivity = (Activity) node.getExecutableBusinessProcess();

        // Get Update Manager
        AdministrationService service = Activator.getDefault().getAdministrationService();
        UpdateManager updMgr = service.getUpdateManager();


        // 1. Get mappings of oldActivity
        Map<ActivityConstants.AccessType, Map<ProcessModelParameter, ProcessConstants.DataMappingType>> paramsWoExDe = ChangeOperationTools.getParameterSystemValueMappingForAlreadyAssignedEBP(editor.getTemplate(), node.getID());
        Map<ActivityConstants.AccessType, Map<ProcessModelParameter, Integer>> paramsWExDe = ChangeOperationTools.getParameterDataElementMappingForAlreadyAssignedEBP(editor.getTemplate(), node.getID());
        // 2. Create new EBP using parameterBuilder
        ChangeableActivityConfiguration newConf = new DefaultChangeableActivityConfiguration(oldActivity.getConfiguration());
        newConf.setString("Survey Definition", surveyJson);
        // The builder receives the old activity, the new configuration and both mappings, and
        // returns the activity assigned below.
        Activity activity = new SurveyJsParameterBuilder().createUpdatedActivity(oldActivity, newConf, paramsWoExDe, paramsWExDe);

        // Do update operation of EBP in template/instance.
        if (instance != null)
        {
            // If isPossibleId fails, performOperation is skipped and the node keeps its old
            // activity.
            CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getInstanceIdentifier("localhost", instance));
            if (AssignExecutableBusinessProcess.isPossibleId(instance, node, activity, paramsWoExDe, paramsWExDe, checkReport))
                AssignExecutableBusinessProcess.performOperation(session, instance, node, activity, paramsWoExDe, paramsWExDe, updMgr);
        }
        else
        {
            ChangeableTemplate pm = template;
            CheckReport checkReport = new CheckReport(ProcessElementIdentifierTools.getTemplateIdentifier(pm, "localhost"));
            if (AssignExecutableBusinessProcess.isPossibleId(pm, node, activity, paramsWoExDe, paramsWExDe, checkReport))
                AssignExecutableBusinessProcess.performOperation(session, pm, node, activity, paramsWoExDe, paramsWExDe, updMgr);
        }

        return "Replace form";
    }

}
