package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * The Class UpdatePluginDataContainer. <br>
 * Provides methods for checking the possibility to change the plug-in data of a plug-in data container of the process and for the execution of the change.
 */
public class UpdatePluginDataContainer
{
    protected static final Logger logger = LoggerTools.getLogger(UpdatePluginDataContainer.class);
    
    /** The Constant CHECK_ID. */
    private static final String CHECK_ID = "Update Plugin Data Container";
    
    // ---------------------------------------------------------------------------------------------------------
    // Operations on the process template
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * This method determines if the update/change of the given plug in data container is allowed / possible.
     * 
     * @param process
     *     The process template
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @return true, if the update/change of the given plug in data container is allowed / possible otherwise false
     */
    public static boolean isPossible(Template process, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData)
    {
        // Passes a null report, so failures are not recorded.
        return UpdatePluginDataContainer.isPossible(process, processGraphElement, extensionPointID, plugInDataName, plugInData, null);
    }
    
    /**
     * This method determines if the update/change of the given plug in data container is allowed / possible.
     * 
     * @param process
     *     The process template
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param checkReport
     *     The check report, os <code>null</code> if no report shall be created.
     * @return true, if the update/change of the given plug in data container is allowed / possible otherwise false
     */
    public static boolean isPossible(Template process, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData,
        CheckReport checkReport)
    {
        // Check: dataObject-, extServicePointID- or plugInDataName-parameter may exist
        if(!enoughParameter(processGraphElement, extensionPointID, plugInDataName, plugInData, checkReport))
            return false;
            
        // For a template, only the parameters are checked; no other template condition limits the
        // change.
        return true;
    }
    
    // ---------------------------------------------------------------------------------------------------------
    // Operations on the process instance
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * This method determines if the update/change of the given plug in data container is allowed / possible.
     * 
     * @param instance
     *     The process instance
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @return true, if the update/change of the given plug in data container is allowed / possible otherwise false
     */
    public static boolean isPossible(ChangeableInstance instance, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData)
    {
        // Passes a null report, so failures are not recorded.
        return UpdatePluginDataContainer.isPossible(instance, processGraphElement, extensionPointID, plugInDataName, plugInData, null);
    }
    
    /**
     * This method determines if the update/change of the given plug in data container is allowed / possible.
     * 
     * @param instance
     *     The process instance
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param checkReport
     *     The check report, os <code>null</code> if no report shall be created.
     * @return true, if the update/change of the given plug in data container is allowed / possible otherwise false (e.g. if the given node is not in a
     *     state that allows the change)
     */
    public static boolean isPossible(ChangeableInstance instance, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName,
        PluginData plugInData, CheckReport checkReport)
    {
        // check instance compliance
        if(processGraphElement instanceof Node)
        {
            // The node-state check applies only when the container is a node. Templates, instances
            // and data elements go straight to the parameter check.
            int nodeID = ((Node)processGraphElement).getID();
            NodeState nodeState = instance.getNodeState(nodeID);
            
            // we do not care about ?-states and SUPPRESSED State, but don't modify before the current activities
            if((nodeState != NodeState.NS_ACTIVATED) && (nodeState != NodeState.NS_ACTIVATED_SUPPR) && (nodeState != NodeState.NS_NOT_ACTIVATED))
            {
                // the activity - i.e. the selected node for changing - is not in a state, where the operation can be executed
                if(checkReport != null)
                {
                    // The report needs the template's node to build the affected element
                    // identifier from the node's ID.
                    Node node = instance.getTemplate().getNode(nodeID);
                    // create check report entry
                    URI[] affectedElements = new URI[]{ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState")};
                    // The entry names the template's node and its current instance state.
                    LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements, "ChangeOp.DataConNodeWrongState",
                        GlobalMessagesLoader.getProvider(), instance.getTemplate().getNode(nodeID),
                        NonLocalisedString.nonLoc(instance.getNodeState(nodeID)));
                }
                // A node in any state other than not activated, activated or activated-suppressed
                // rejects the change.
                return false;
            }
        }
        
        // check process graph compliance and the compliance of properties for the template, based on which the instance is generated
        return isPossible(instance.getTemplate(), processGraphElement, extensionPointID, plugInDataName, plugInData, checkReport);
    }
    
    // //---------------------------------------------------------------------------------------------------------
    // // Operations on the process template/instance
    // //---------------------------------------------------------------------------------------------------------
    
    /**
     * Performs the update of the given plug in data container of the given process template.<br>
     * In addition the process template won't be verified.
     * 
     * @param process
     *     The process template
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     */
    public static void performOperation(ChangeableTemplate process, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData)
    {
        // A null update manager means the change is applied without firing events.
        UpdatePluginDataContainer.performOperation(process, processGraphElement, extensionPointID, plugInDataName, plugInData, null);
    }
    
    /**
     * Performs the update of the given plug in data container of the given process template.<br>
     * In addition the process template won't be verified.
     * 
     * @param process
     *     The process template
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param um
     *     the update manager
     */
    public static void performOperation(ChangeableTemplate process, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData,
        UpdateManager um)
    {
        // The cast selects the protected ChangePrimitives overload, which serves templates and
        // instances alike.
        UpdatePluginDataContainer.performOperation((ChangePrimitives)process, processGraphElement, extensionPointID, plugInDataName, plugInData, um);
    }
    
    /**
     * Performs the update of the given plug in data container of the given process instance.<br>
     * In addition the process instance won't be verified.
     * 
     * @param instance
     *     The process instance
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     */
    public static void performOperation(ChangeableInstance instance, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData)
    {
        // A null update manager means the change is applied without firing events.
        UpdatePluginDataContainer.performOperation(instance, processGraphElement, extensionPointID, plugInDataName, plugInData, null);
    }
    
    /**
     * Performs the update of the given plug in data container of the given process instance.<br>
     * In addition the process instance won't be verified.
     * 
     * @param instance
     *     The process instance
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param um
     *     the update manager
     */
    public static void performOperation(ChangeableInstance instance, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData,
        UpdateManager um)
    {
        // The cast selects the protected ChangePrimitives overload, which serves templates and
        // instances alike.
        UpdatePluginDataContainer.performOperation((ChangePrimitives)instance, processGraphElement, extensionPointID, plugInDataName, plugInData, um);
    }
    
    /**
     * Performs the update/change of the given plug in data container of the given process template / process instance.<br>
     * In addition the process instance/template won't be verified.
     * 
     * @param process
     *     The process template / the process instance
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param um
     *     the update manager
     */
    protected static void performOperation(ChangePrimitives process, PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData,
        UpdateManager um)
    {
        // Logged on every call, whether or not an update manager is given.
        logger.info("calling change primitive updatePluginDataContainer");
        
        // The change is applied before the events, so listeners observe the new plug-in data.
        process.updatePluginDataContainer(processGraphElement, extensionPointID, plugInDataName, plugInData);
        if(um != null)
        {
            // retrieve the right update properties from the update manager
            Object changedProperty = null;
            // The event kind follows the container's runtime type: a node, a template or instance,
            // or a data element. Any other type throws. Because the primitive has already run, the
            // container is changed when this exception is thrown. Without an update manager, no
            // type check happens at all.
            if(processGraphElement instanceof Node)
                changedProperty = NodeProperties.NODE_PLUG_IN_DATA;
            else if((processGraphElement instanceof Template) || (processGraphElement instanceof Instance))
                changedProperty = ProcessProperties.PROCESS_PLUG_IN_DATA;
            else if(processGraphElement instanceof DataElement)
                changedProperty = DataElementProperties.DE_PLUG_IN_DATA;
            else
                throw new IllegalArgumentException("not implemented yet for " + processGraphElement.getClass());
                
            // notify the update manager
            um.firePropertyChange(processGraphElement, changedProperty);
            // The process event is fired on the object passed in. For an instance this is the
            // instance itself, not its template.
            um.firePropertyChange(process, ProcessProperties.PROCESS);
        }
    }
    
    // ---------------------------------------------------------------------------------------------------------
    // Checks
    // ---------------------------------------------------------------------------------------------------------
    
    /**
     * Checks whether both the required ids and the appropriate process graph elements were provided.
     * 
     * @param processGraphElement
     *     the plug in data container to be change.
     * @param extensionPointID
     *     the ID of the extension point, where the plug in data will be added
     * @param plugInDataName
     *     the name of the plug in data, that has to be added
     * @param plugInData
     *     the new plug in data
     * @param checkReport
     *     The check report or <code>null</code>, if no check report is required.
     * @return true, if both the required ids and the appropriate process graph elements was provided, false otherwise
     */
    private static boolean enoughParameter(PluginDataContainer processGraphElement, String extensionPointID, String plugInDataName, PluginData plugInData,
        CheckReport checkReport)
    {
        // Parameter check
        if(((processGraphElement == null) || (extensionPointID == null) || extensionPointID.equals("") || (plugInDataName == null) || plugInDataName.equals("")))
        {
            // An empty extension point ID or data name is rejected just like null, with the same
            // report entry.
            if(checkReport != null)
            {
                // create check report entry
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "ChangeOp.DataConReq",
                    GlobalMessagesLoader.getProvider());
            }
            
            return false;
        }
        // parameter is not sufficient if neither new plug in data is given nor old plug in data with the given name exists
        if((plugInData == null) && (processGraphElement.getPluginData(plugInDataName) == null))
        {
            // A null plugInData is accepted only when plug-in data under the given name already
            // exists in the container. Otherwise there is nothing to update.
            if(checkReport != null)
            {
                // create check report entry
                LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0], "ChangeOp.DataConIdReq",
                    GlobalMessagesLoader.getProvider());
            }
            
            return false;
        }
        // Both parameter rules hold: the container, extension point ID and name are given, and
        // either new data or existing data of that name exists.
        return true;
    }
}
