package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.ActivityProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataEdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.EdgeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataEdgeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataElementProperty;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.globals.ProcessConstants.EdgeType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutableBusinessProcessProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeProperty;
import de.bellero.adept2.model.globals.ProcessConstants.NodeType;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ConstraintEdge;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultConstraintEdge;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.NodeRelations.NodeRelation;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helper class which provides help methods for the creation and validation of change operations.
 *
 */
public class ChangeOperationTools
{
    private static final String MY_INSTANCE_NAME = "ChangeOperationTools";


    /**
     * Create a node with a default set of attributes.
     *
     * @param session
     *            The current session object.
     *
     * @return The new node object.
     */
    public static Node createSimpleNodeObject(SessionToken session)
    {
        ProcessModelFactory pmf;
        try
        {
            // The checked lookup failure is rethrown unchecked, so callers of these factory
            // helpers need no handling for it. The factory is looked up again on every call.
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }

        return pmf.createNode(Integer.MIN_VALUE, // requestedNodeID
            "", // requestedNodeName
            "", // documentation
            "", // staffAssignmentRule
            null, // ebProcess
            false, // autoStart
            null, // readParams
            null, // writeParams
            null, // preContext
            null, // successContext
            null, // failureContext
            null, // groupName
            null, // requestedCallDelay
            null // groupExecutionContext
        );
    }


    /**
     * Creates an active edge. The nodes of this edge need to be set for a meaningful usage.
     *
     * @param session
     *            The current session object.
     * @param type
     *            The desired edge type.
     *
     * @return The new edge.
     */
    public static Edge createSimpleEdgeObject(SessionToken session, EdgeType type)
    {
        ProcessModelFactory pmf;
        try
        {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }

        return pmf.createEdge(type, Integer.MIN_VALUE, null);
    }

    /**
     * Creates a constraint edge. The nodes of this edge need to be set for a meaningful usage.
     *
     * @param session
     *            The current session object.
     *
     * @return The new constraint edge.
     */
    public static ConstraintEdge createConstraintEdgeObject(SessionToken session)
    {
        return new DefaultConstraintEdge();
    }

    /**
     * @param node
     *            A node.
     * @return The name of the node together with its ID, to name the node in messages.
     */
    public static String getHumanReadableNodeName(Node node)
    {
        return String.format("%s (#%d)", node.getName(), node.getID());
    }


    /**
     * Creates a data element with a default set of attributes.
     *
     * @param session
     *            The session object of the current session.
     * @param name
     *            The name of the data element.
     * @param type
     *            The type of the data element.
     *
     * @return The new data element.
     */
    public static DataElement createSimpleDataElementObject(SessionToken session, String name, AdeptDataType type)
    {
        ProcessModelFactory pmf;
        try
        {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }

        return pmf.createDataElement(
            Integer.MIN_VALUE, // Requested data element ID
            name, // Name
            type, // Type
            "", // Description
            null, // Sample value
            null, // User defined type
            ProcessConstants.IDENTIFIER_NOT_SET, // Identifier ID
            false, // Public
            false, // Virtual
            null, // Interface parameter
            null, // inputValueExpression
            null // External Type
        );
    }


    /**
     * Creates a data edge without connected nodes and data elements.
     *
     * @param session
     *            The session object.
     * @param direction
     *            The desired access type.
     *
     * @return The new data edge.
     */
    public static DataEdge createSimpleDataEdgeObject(SessionToken session, AccessType direction)
    {
        ProcessModelFactory pmf;
        try
        {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }

        return pmf.createDataEdge(
            direction, // the connecting direction
            false, // use default value
            null // default value
        );
    }


    /**
     * Creates a new process model parameter object with the given parameters.
     *
     * @param session
     *            The current session object.
     * @param name
     *            The name of the parameter.
     * @param type
     *            The type of the parameter.
     * @param userDefinedType
     *            The user defined data type of the parameter.
     * @param isVirtual
     *            The specification if the parameter is virtual.
     * @param identifierID
     *            The identifier ID.
     * @param isInputParameter
     *            The specification if it is an input parameter.
     *
     * @return The new process parameter
     */
    public static ProcessModelParameter createSimpleProcessParameterObject(SessionToken session, String name, AdeptDataType type,
        String userDefinedType, boolean isVirtual, UUID identifierID, boolean isInputParameter)
    {
        ProcessModelFactory pmf;
        try
        {
            pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
        }
        catch (ServiceNotKnownException snke)
        {
            throw new RTServiceNotKnownException(snke);
        }

        return createSimpleProcessParameterObject(pmf, name, type, userDefinedType, isVirtual, identifierID, isInputParameter);
    }


    /**
     * Creates a new process model parameter object with the given parameters.
     *
     * @param pmf
     *            The given process model factory.
     * @param name
     *            The name of the parameter.
     * @param type
     *            The type of the parameter.
     * @param userDefinedType
     *            The user defined data type of the parameter.
     * @param isVirtual
     *            The specification if the parameter is virtual.
     * @param identifierId
     *            The identifier ID.
     * @param isInputParameter
     *            The specification if it is an input parameter.
     *
     * @return The new process parameter
     */
    public static ProcessModelParameter createSimpleProcessParameterObject(ProcessModelFactory pmf, String name, AdeptDataType type,
        String userDefinedType, boolean isVirtual, UUID identifierId, boolean isInputParameter)
    {
        // The second argument fills the prefix of "put". For example, name "amount" as an input
        // gives "Process input parameter to supply data element 'amount'"; as an output it gives
        // "Process output parameter ...".
        String description = "Process %2$sput parameter to supply data element '%1$s'";
        description = String.format(description, name, isInputParameter ? "in" : "out");

        return pmf.createProcessModelParameter(
            name, // parameterName
            description, // parameterDescription
            type, // parameterType
            userDefinedType, // parameterUserDefinedType
            identifierId, // newIdentifierID
            false, // parameterIsMapped
            isVirtual, // parameterIsVirtual
            false, // parameterIsOptional
            null, // parameterUserAttributeValues
            null, // parameterUserAttributeTypes
            null, // parameterMetaDataValues
            null // parameterMetaDataTypes
        );
    }


    /**
     * Translates each property in order; duplicates are kept and an empty argument gives an empty
     * array. A constant without a counterpart throws, so this switch must be extended whenever
     * NodeProperty gains a value that callers pass.
     */
    public static NodeProperties[] getCorrespondingNodeProperties(NodeProperty... nodeProperties)
    {
        List<NodeProperties> ret = new LinkedList<>();
        for (NodeProperty np : nodeProperties)
        {
            switch (np)
            {
                case NAME:
                    ret.add(NodeProperties.NODE_NAME);
                    break;
                case EXECUTABLE_BUSINESS_PROCESS:
                    ret.add(NodeProperties.NODE_EXECUTABLE_BUSINES_PROCESS);
                    break;
                case AUTO_START:
                    ret.add(NodeProperties.NODE_AUTO_START);
                    break;
                case SYSTEM_READ_PARAMS:
                    ret.add(NodeProperties.NODE_SYSTEM_READ_PARAMS);
                    break;
                case SYSTEM_WRITE_PARAMS:
                    ret.add(NodeProperties.NODE_SYSTEM_WRITE_PARAMS);
                    break;
                case DESCRIPTION:
                    ret.add(NodeProperties.NODE_DESCRIPTION);
                    break;
                case STAFF_ASSIGNMENT_RULE:
                    ret.add(NodeProperties.NODE_STAFF_ASSIGNMENT_RULE);
                    break;
                case GROUP_NAME:
                    ret.add(NodeProperties.NODE_GROUP_NAME);
                    break;
                case GROUP_EXECUTION_CONTEXT:
                    ret.add(NodeProperties.NODE_GROUP_EXECUTION_CONTEXT);
                    break;
                default:
                    throw new RuntimeException(
                        String.format("No corresponding NodeProperties defined for %s - please update this method.", np.name()));
            }
        }

        return ret.toArray(new NodeProperties[ret.size()]);
    }


    /**
     * Same contract as the node variant: order and duplicates are preserved, and an unmapped
     * constant throws.
     */
    public static DataElementProperties[] getCorrespondingDataElementProperties(DataElementProperty... dataElementProperties)
    {
        List<DataElementProperties> ret = new LinkedList<>();
        for (DataElementProperty dp : dataElementProperties)
        {
            switch (dp)
            {
                case NAME:
                    ret.add(DataElementProperties.DE_NAME);
                    break;
                case DESCRIPTION:
                    ret.add(DataElementProperties.DE_DESCRIPTION);
                    break;
                case TYPE:
                    ret.add(DataElementProperties.DE_TYPE);
                    break;
                case USER_DEFINED_TYPE:
                    ret.add(DataElementProperties.DE_USER_TYPE);
                    break;
                case IDENTIFIER:
                    ret.add(DataElementProperties.DE_IDENTIFIER);
                    break;
                case PUBLIC:
                    ret.add(DataElementProperties.DE_PUBLIC);
                    break;
                case VIRTUAL:
                    ret.add(DataElementProperties.DE_VIRTUAL);
                    break;
                case USER_ATTRIBUTE:
                    ret.add(DataElementProperties.DE_USER_ATTRIB);
                    break;
                default:
                    throw new RuntimeException(
                        String.format("No corresponding DataElementProperties defined for %s - please update this method.",
                            dp.name()));
            }
        }

        return ret.toArray(new DataElementProperties[ret.size()]);
    }


    /**
     * Only OPTIONAL and TYPE have counterparts; any other data edge property throws.
     */
    public static DataEdgeProperties[] getCorrespondingDataEdgeProperties(DataEdgeProperty... dataEdgeProperties)
    {
        List<DataEdgeProperties> ret = new ArrayList<>();

        for (DataEdgeProperty dp : dataEdgeProperties)
        {
            switch (dp)
            {
                case OPTIONAL:
                    ret.add(DataEdgeProperties.DEDGE_OPTIONAL);
                    break;
                case TYPE:
                    ret.add(DataEdgeProperties.DEDGE_TYPE);
                    break;
                default:
                    String msg = "No corresponding DataEdgeProperties defined for '%s' - please update this method.";
                    throw new RuntimeException(String.format(msg, dp.name()));
            }
        }

        return ret.toArray(new DataEdgeProperties[ret.size()]);
    }


    /**
     * CONFIGURATION is mapped to ACTIVITY_META_DATA. Only the three listed properties are
     * supported; any other one throws.
     */
    public static ActivityProperties[] getCorrespondingActivityProperties(ExecutableBusinessProcessProperty... ebpProperties)
    {
        List<ActivityProperties> ret = new LinkedList<>();

        for (ExecutableBusinessProcessProperty ebpp : ebpProperties)
        {
            switch (ebpp)
            {
                case CONFIGURATION:
                    ret.add(ActivityProperties.ACTIVITY_META_DATA);
                    break;
                case EXECUTABLE_COMPONENT_NAME:
                    ret.add(ActivityProperties.ACTIVITY_EXECUTABLE_COMPONENT);
                    break;
                case CONFIGURATION_NAME:
                    ret.add(ActivityProperties.ACTIVITY_CONFIGURATION_NAME);
                    break;
                default:
                    throw new RuntimeException(
                        String.format("No corresponding ActivityProperties defined for %s - please update this method.",
                            ebpp.name()));
            }
        }

        return ret.toArray(new ActivityProperties[ret.size()]);
    }


    /**
     * Retrieve all parameters-to-dataelement mappings based on the already assigned executable business process.
     *
     * @param template
     *            The given template.
     * @param nodeID
     *            The id of the node for which the parameter mappings should be retrieved.
     *
     * @return A mapping of read and write parameters to the connected dataelement ids.
     */
    public static Map<AccessType, Map<ProcessModelParameter, Integer>> getParameterDataElementMappingForAlreadyAssignedEBP(
        Template template, int nodeID)
    {
        Map<AccessType, Map<ProcessModelParameter, Integer>> result = new HashMap<>();

        Node node = template.getNode(nodeID);

        Map<ProcessModelParameter, Integer> read = getParameterDataElementMappingForDirection(template, node, AccessType.READ);
        Map<ProcessModelParameter, Integer> write = getParameterDataElementMappingForDirection(template, node, AccessType.WRITE);

        result.put(AccessType.READ, read);
        result.put(AccessType.WRITE, write);

        return result;
    }


    /**
     * Retrieve all parameters-to-dataelement mappings according to the given AccessType based on the already assigned executable business process.
     *
     * @param template
     *            The given template.
     * @param node
     *            The given node.
     * @param type
     *            The given AccessType.
     *
     * @return A mapping of parameters to the connected dataelement ids.
     */
    private static Map<ProcessModelParameter, Integer> getParameterDataElementMappingForDirection(Template template, Node node,
        AccessType type)
    {
        // The node must have an executable business process assigned, because it is dereferenced
        // directly. Parameters whose connector has no data element are left out of the result.
        List<ProcessModelParameter> parameter = new LinkedList<>();
        parameter.addAll(node.getExecutableBusinessProcess().getParameters(type));

        Map<ProcessModelParameter, Integer> mappedParameters = new HashMap<>();

        for (ProcessModelParameter param : parameter)
        {
            int connectorID = node.getConnector(param.getName(), type);

            DataElement dataElement = template.getDataElement(node.getID(), connectorID);
            if (dataElement != null)
            {
                mappedParameters.put(param, dataElement.getID());
            }
        }

        return mappedParameters;
    }


    /**
     * Retrieve all parameters-to-systemvalue mappings based on the already assigned executable business process.
     *
     * @param template
     *            The given template.
     * @param nodeID
     *            The id of the node for which the parameter mappings should be retrieved.
     *
     * @return A mapping of the read and write parameters without connected dataelement to their mapping type.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataMappingType>> getParameterSystemValueMappingForAlreadyAssignedEBP(
        Template template, int nodeID)
    {
        Map<AccessType, Map<ProcessModelParameter, DataMappingType>> result = new HashMap<>();

        Node node = template.getNode(nodeID);

        Map<ProcessModelParameter, DataMappingType> read = getParameterSystemValueMappingForDirection(template, node,
            AccessType.READ);
        Map<ProcessModelParameter, DataMappingType> write = getParameterSystemValueMappingForDirection(template, node,
            AccessType.WRITE);

        result.put(AccessType.READ, read);
        result.put(AccessType.WRITE, write);

        return result;
    }


    /**
     * Retrieve all parameters-to-systemvalue mappings according to the given AccessType based on the already assigned executable business process.
     *
     * @param template
     *            The given template.
     * @param node
     *            The given node.
     * @param type
     *            The given AccessType.
     *
     * @return A mapping of the parameters without connected dataelement to their mapping type.
     */
    private static Map<ProcessModelParameter, DataMappingType> getParameterSystemValueMappingForDirection(Template template,
        Node node, AccessType type)
    {
        // Returns the complement of the data element mapping: only parameters whose connector has
        // no data element. A parameter maps to DISABLE if its connector is in the template's
        // disabled connectors for this node and direction, otherwise to CONNECT_LATER.
        List<ProcessModelParameter> parameter = new LinkedList<>();
        parameter.addAll(node.getExecutableBusinessProcess().getParameters(type));

        Map<ProcessModelParameter, DataMappingType> mappedParameters = new HashMap<>();

        for (ProcessModelParameter param : parameter)
        {
            int connectorID = node.getConnector(param.getName(), type);

            DataElement dataElement = template.getDataElement(node.getID(), connectorID);
            if (dataElement == null)
            {
                DataMappingType mappingType = DataMappingType.CONNECT_LATER;
                for (int disabledCon : template.getDisabledConnectors(node.getID(), type))
                {
                    if (disabledCon == connectorID)
                    {
                        mappingType = DataMappingType.DISABLE;
                        break;
                    }
                }

                mappedParameters.put(param, mappingType);
            }
        }

        return mappedParameters;
    }


    /**
     * Create a set of randomised parameter-dataelement mappings according to the given parameter object and template.
     *
     * @param template
     *            The template to extract the dataelements from.
     * @param nodeID
     *            The id of the node to set the randomised mapping to.
     * @param ebp
     *            The given executable business process to randomise the mapping for.
     *
     * @return A mapping of the read and write parameters to compliant dataelements.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataElement>> createRandomisedParameterDataElementMappingForNewEBP(
        Template template, int nodeID, ExecutableBusinessProcess ebp)
    {
        Map<AccessType, Map<ProcessModelParameter, DataElement>> result = new HashMap<>();

        Collection<ProcessModelParameter> inputParameter = ebp.getParameters(AccessType.READ);
        Collection<ProcessModelParameter> outputParameter = ebp.getParameters(AccessType.WRITE);

        int[] connectedReadDataElementIDs = template.getDataElementsForNode(nodeID, AccessType.READ);
        Set<DataElement> connectedReadDataElements = new HashSet<>();
        for (int id : connectedReadDataElementIDs)
        {
            connectedReadDataElements.add(template.getDataElement(id));
        }

        int[] connectedWrittenDataElementsIDs = template.getDataElementsForNode(nodeID, AccessType.WRITE);
        Set<DataElement> connectedWrittenDataElements = new HashSet<>();
        for (int id : connectedWrittenDataElementsIDs)
        {
            connectedWrittenDataElements.add(template.getDataElement(id));
        }

        Set<DataElement> unConnectedDataElements = new HashSet<>();
        for (DataElement data : template.getDataElements())
        {
            if (!connectedReadDataElements.contains(data) && !connectedWrittenDataElements.contains(data))
            {
                unConnectedDataElements.add(data);
            }
        }

        // The shuffle randomises which parameter gets first pick of the compatible data elements.
        // It works on a copy, so the EBP's own collection is not reordered.
        List<ProcessModelParameter> inputParamList = new LinkedList<>(inputParameter);
        Collections.shuffle(inputParamList);
        // Elements already connected to the node are offered first, so existing connections are
        // preferred over new ones.
        Map<ProcessModelParameter, DataElement> mappedReadConnectedDataElements = mapDataElements(connectedReadDataElements,
            inputParamList);

        List<ProcessModelParameter> outputParamList = new LinkedList<>(outputParameter);
        Collections.shuffle(outputParamList);
        Map<ProcessModelParameter, DataElement> mappedWrittenConnectedDataElements = mapDataElements(connectedWrittenDataElements,
            outputParamList);

        // At this point the connected sets hold only the elements the first pass did not use. They
        // go back into the general pool so they can still serve the other direction or leftover
        // parameters.
        unConnectedDataElements.addAll(connectedReadDataElements);
        unConnectedDataElements.addAll(connectedWrittenDataElements);

        // The read and write passes share one pool, so read parameters get first choice and an
        // element taken here is not available for a write parameter. The lists now contain only
        // the parameters left unmapped by the connected pass.
        Map<ProcessModelParameter, DataElement> mappedReadUnConnectedDataElements = mapDataElements(unConnectedDataElements,
            inputParamList);
        Map<ProcessModelParameter, DataElement> mappedWrittenUnConnectedDataElements = mapDataElements(unConnectedDataElements,
            outputParamList);

        // The key sets cannot overlap, because the first pass removed its mapped parameters from
        // the lists. Parameters with no compatible element appear in neither map.
        mappedReadConnectedDataElements.putAll(mappedReadUnConnectedDataElements);
        mappedWrittenConnectedDataElements.putAll(mappedWrittenUnConnectedDataElements);

        result.put(AccessType.READ, mappedReadConnectedDataElements);
        result.put(AccessType.WRITE, mappedWrittenConnectedDataElements);

        return result;
    }


    /**
     * Greedy first-fit matching that changes both arguments. Each matched data element is removed
     * from dataElements, so it is used at most once, and each matched parameter is removed from
     * paramList, so afterwards the list holds only the parameters still unmapped. Callers rely on
     * both removals when they call this again with the same list or set. Which compatible element
     * wins depends on the iteration order of the set.
     */
    private static Map<ProcessModelParameter, DataElement> mapDataElements(Set<DataElement> dataElements,
        Collection<ProcessModelParameter> paramList)
    {
        Map<ProcessModelParameter, DataElement> mappedDataElements = new HashMap<>();

        for (Iterator<ProcessModelParameter> paramListIterator = paramList.iterator(); paramListIterator.hasNext();)
        {
            ProcessModelParameter parameter = paramListIterator.next();

            boolean mapped = false;
            for (Iterator<DataElement> dataElementIterator = dataElements.iterator(); dataElementIterator.hasNext();)
            {
                DataElement data = dataElementIterator.next();

                // Compatible means the same data type and the same virtual flag. The identifier
                // must be equal, or the data element's identifier must be universal or not set.
                // For USERDEFINED types the UDT names must also be equal. The parameter's
                // identifier and, for USERDEFINED, its UDT name must be non-null, because equals
                // is called on them.
                if (parameter.getDataType() == data.getDataType() && parameter.isVirtual() == data.isVirtual() &&
                    (parameter.getIdentifierID().equals(data.getIdentifierID())
                        || data.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                        || data.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
                    &&
                    (parameter.getDataType() != AdeptDataType.USERDEFINED || parameter.getUDTName().equals(data.getUDTName())))
                {
                    mappedDataElements.put(parameter, data);

                    // Remove through the iterator so the element cannot go to a later parameter,
                    // and the set is not modified outside its iterator.
                    dataElementIterator.remove();

                    mapped = true;
                    break;
                }
            }

            if (mapped)
            {
                // Leaving unmapped parameters in the list lets the next call fill them from a
                // different pool of data elements.
                paramListIterator.remove();
            }
        }
        return mappedDataElements;
    }


    /**
     * Creates parameter-to-systemValue mapping for a new executable business process.
     *
     *
     * @param ebp
     *            The given executable business process.
     * @param alreadyMappedParameters
     *            The already mapped parameters of the new executable business process per access type.
     * @param initType
     *            The initial mappingtype for every mapped parameter.
     *
     * @return A collection of mapped parameters with their mapping types.
     */
    public static Map<AccessType, Map<ProcessModelParameter, DataMappingType>> createParameterSystemValueMappingForNewEBP(
        ExecutableBusinessProcess ebp, Map<AccessType, List<ProcessModelParameter>> alreadyMappedParameters,
        DataMappingType initType)
    {
        Map<AccessType, Map<ProcessModelParameter, DataMappingType>> result = new HashMap<>();

        List<ProcessModelParameter> alreadyMappedInputParams = alreadyMappedParameters.get(AccessType.READ);
        Map<ProcessModelParameter, DataMappingType> read = createParameterSystemValueMappingForDirection(ebp, AccessType.READ,
            alreadyMappedInputParams, initType);

        List<ProcessModelParameter> alreadyMappedOutputParams = alreadyMappedParameters.get(AccessType.WRITE);
        Map<ProcessModelParameter, DataMappingType> write = createParameterSystemValueMappingForDirection(ebp, AccessType.WRITE,
            alreadyMappedOutputParams, initType);

        result.put(AccessType.READ, read);
        result.put(AccessType.WRITE, write);

        return result;
    }


    /**
     * Maps every parameter of the given direction, except those already mapped, to initType.
     * alreadyMappedParameter must be non-null, because removeAll rejects a null collection. The
     * map passed to the public method therefore needs both READ and WRITE entries. Removal uses
     * equals, so a parameter equal to a mapped one is dropped as well.
     */
    private static Map<ProcessModelParameter, DataMappingType> createParameterSystemValueMappingForDirection(
        ExecutableBusinessProcess ebp, AccessType type, List<ProcessModelParameter> alreadyMappedParameter,
        DataMappingType initType)
    {
        List<ProcessModelParameter> parameter = new LinkedList<>();
        parameter.addAll(ebp.getParameters(type));
        parameter.removeAll(alreadyMappedParameter); // Do not add already mapped parameters.

        Map<ProcessModelParameter, DataMappingType> mappedParameters = new HashMap<>();

        for (ProcessModelParameter param : parameter)
        {
            mappedParameters.put(param, initType);
        }

        return mappedParameters;
    }


    /**
     * Retrieve all data elements within the given template compliant to the given parameter. compliant means here that the
     * dataelement has the same data type (precondition) as well as the same identifier (Convention) and all user type related
     * information. Hence he can be savely connected to the given parameter.
     *
     * @param parameter
     *            The parameter to get the data elements for.
     * @param template
     *            The template which contains the data elements.
     * @param nodeID
     *            The id of the node.
     * @param type
     *            The access type (read or write) of the parameter.
     *
     * @return A collection of all connected and compliant data elements to the given parameter within the given node.
     */
    public static Set<DataElement> getCompliantConnectedDataElementsForParameter(ProcessModelParameter parameter,
        Template template, int nodeID, AccessType type)
    {
        Set<DataElement> compliantConnectedDataElements = new HashSet<>();

        int[] connectedDataElementIDs = template.getDataElementsForNode(nodeID, type);
        for (int id : connectedDataElementIDs)
        {
            DataElement data = template.getDataElement(id);

            if (parameter.getDataType() == data.getDataType() && parameter.isVirtual() == data.isVirtual() &&
                (parameter.getIdentifierID().equals(data.getIdentifierID())
                    || data.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                    || data.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
                &&
                (parameter.getDataType() != AdeptDataType.USERDEFINED || parameter.getUDTName().equals(data.getUDTName())))
            {
                compliantConnectedDataElements.add(data);
            }
        }

        // The result is read-only, so callers must copy it before changing it.
        return Collections.unmodifiableSet(compliantConnectedDataElements);
    }


    /**
     * Retrieve all data elements within the given template compliant to the given parameter. compliant means here that the
     * dataelement has the same data type (precondition) as well as the same identifier (Convention) and all user type related
     * information. Hence he can be savely connected to the given parameter.
     *
     * @param parameter
     *            The parameter to get the data elements for.
     * @param template
     *            The template which contains the data elements.
     * @param nodeID
     *            The id of the node.
     * @param type
     *            The access type (read or write) of the parameter.
     *
     * @return A collection of all unConnected and compliant data elements to the given parameter within the given node.
     */
    public static Set<DataElement> getCompliantUnConnectedDataElementsForParameter(ProcessModelParameter parameter,
        Template template, int nodeID, AccessType type)
    {
        Set<DataElement> dataElements = template.getDataElements();

        Set<DataElement> compliantUnConnectedDataElements = new HashSet<>();

        for (DataElement data : dataElements)
        {
            // Unconnected means there is no data edge of this access type between the node and the
            // element. An element connected only for reading still counts as unconnected for
            // WRITE.
            if (template.getDataEdge(nodeID, data.getID(), type) == null &&
                parameter.getDataType() == data.getDataType() &&
                parameter.isVirtual() == data.isVirtual() &&
                (parameter.getIdentifierID().equals(data.getIdentifierID())
                    || data.getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID)
                    || data.getIdentifierID().equals(ProcessConstants.IDENTIFIER_NOT_SET))
                &&
                (parameter.getDataType() != AdeptDataType.USERDEFINED || parameter.getUDTName().equals(data.getUDTName())))
            {
                compliantUnConnectedDataElements.add(data);
            }
        }

        return Collections.unmodifiableSet(compliantUnConnectedDataElements);
    }


    /**
     * Compares the assigned executable business process of a given node with the given executable business process.
     *
     * @param node
     *            The given node.
     * @param ebp
     *            The given EBP to compare with.
     *
     * @return True, if the assigned executable business process is equal to the given one, otherwise false.
     */
    public static boolean ebpEqualsAssignedEbp(Node node, ExecutableBusinessProcess ebp)
    {
        // Only assignments of the same kind can be equal: activities are compared by ID,
        // referenced and embedded processes by template ID. A node without an assignment, a null
        // ebp or mixed kinds gives false. The compared IDs must be non-null, because equals is
        // called on them.
        boolean ebpEquals = false;

        ExecutableBusinessProcess nodeEBP = node.getExecutableBusinessProcess();
        if (nodeEBP != null)
        {
            if (nodeEBP instanceof Activity && ebp instanceof Activity)
            {
                if (((Activity) nodeEBP).getID().equals(((Activity) ebp).getID()))
                {
                    ebpEquals = true;
                }
            }
            else if (nodeEBP instanceof ReferencedProcess && ebp instanceof ReferencedProcess)
            {
                if (((ReferencedProcess) nodeEBP).getTemplateID().equals(((ReferencedProcess) ebp).getTemplateID()))
                {
                    ebpEquals = true;
                }
            }
            else if (nodeEBP instanceof EmbeddedProcess && ebp instanceof EmbeddedProcess)
            {
                if (((EmbeddedProcess) nodeEBP).getTemplateID().equals(((EmbeddedProcess) ebp).getTemplateID()))
                {
                    ebpEquals = true;
                }
            }
        }

        return ebpEquals;
    }


    /**
     * Notifies listeners of the node's state, of the state of every incoming and outgoing control
     * and sync edge, and of each data element the node writes. The data elements are notified with
     * DE_NAME.
     */
    public static void fireNodeStateChangedEvent(UpdateManager updateManager, Instance instance, Node node)
    {
        // update node
        updateManager.firePropertyChange(node, NodeProperties.NODE_STATE);

        int nodeID = node.getID();
        Template template = instance.getTemplate();
        // update edges
        for (int pred : template.getPredByEdgeType(nodeID, EdgeType.ET_CONTROL))
        {
            updateManager.firePropertyChange(template.getEdge(pred, nodeID, EdgeType.ET_CONTROL), EdgeProperties.EDGE_STATE);
        }
        for (int succ : template.getSuccByEdgeType(nodeID, EdgeType.ET_CONTROL))
        {
            updateManager.firePropertyChange(template.getEdge(nodeID, succ, EdgeType.ET_CONTROL), EdgeProperties.EDGE_STATE);
        }
        for (int pred : template.getPredByEdgeType(nodeID, EdgeType.ET_SYNC))
        {
            updateManager.firePropertyChange(template.getEdge(pred, nodeID, EdgeType.ET_SYNC), EdgeProperties.EDGE_STATE);
        }
        for (int succ : template.getSuccByEdgeType(nodeID, EdgeType.ET_SYNC))
        {
            updateManager.firePropertyChange(template.getEdge(nodeID, succ, EdgeType.ET_SYNC), EdgeProperties.EDGE_STATE);
        }
        // update written data Elements
        for (int dataElementID : template.getDataElementsForNode(nodeID, AccessType.WRITE))
        {
            updateManager.firePropertyChange(template.getDataElement(dataElementID), DataElementProperties.DE_NAME);
        }
    }


    /**
     * Returns the compliant {@link DataElement}s for the given type and identifier within this template.
     *
     * @param templ
     *            the template
     * @param type
     *            the type
     * @param identifierID
     *            the identifier
     * @param inclSysDes
     *            Whether to include system data elements or not
     * @return the compliant {@link DataElement}s for the given type and identifier within this template.
     */
    public static Set<DataElement> getCompliantDataElements(final Template templ, final AdeptDataType type,
        final UUID identifierID, final boolean inclSysDes)
    {
        // Passes no node, so system data elements are kept only when inclSysDes is true.
        return getCompliantDataElements(templ, type, identifierID, inclSysDes, Integer.MIN_VALUE);
    }


    public static Collection<DataElement> getCompliantDataElements(final Template templ, final AdeptDataType type,
        final UUID identifierID, final int nodeId)
    {
        // inclSysDes is always false here. System data elements are kept only if this node
        // accesses them through a system-related access type.
        return getCompliantDataElements(templ, type, identifierID, false, nodeId);
    }


    /**
     * Integer.MIN_VALUE as nodeId means that no node is given. Without a node and with inclSysDes
     * false, every system data element is excluded. With a node, system data elements the node
     * accesses through a system-related access type are kept.
     */
    private static Set<DataElement> getCompliantDataElements(final Template templ, final AdeptDataType type,
        final UUID identifierID, final boolean inclSysDes, final int nodeId)
    {
        final Set<DataElement> elements = new HashSet<>();

        Collection<Integer> sysAccessedDes;
        if ( !inclSysDes && Integer.MIN_VALUE != nodeId)
        {
            final int[] arr = templ.getDataElementsForNode(nodeId, AccessType.systemRelatedValues());
            sysAccessedDes = new HashSet<>(arr.length);
            for (int i = 0; arr.length > i; i++ )
            {
                sysAccessedDes.add(arr[i]);
            }
        }
        else
        {
            sysAccessedDes = Collections.emptySet();
        }

        for (final DataElement de : templ.getDataElements())
        {
            // The requested identifier matches anything if it is null or universal. A data element
            // whose identifier is not set matches any requested identifier. Here the universal
            // check applies to the request, whereas the parameter-matching methods apply it to the
            // data element.
            if (type == de.getDataType() && (identifierID == null || ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(identifierID)
                || ProcessConstants.IDENTIFIER_NOT_SET.equals(de.getIdentifierID()) || identifierID.equals(de.getIdentifierID()))
                && (inclSysDes //sys data elements are included
                    || !ProcessModelTools.isSystemDataElement(templ, de.getID()) //the DE is not a system data element
                    || sysAccessedDes.contains(de.getID()) //This DE is accessed by the system
                ))
            {
                elements.add(de);
            }
        }
        return elements;
    }


    /**
     * Collects the nodes ordered before nodeID, including optionally ordered ones. The node itself
     * and null nodes are excluded.
     */
    public static Set<Node> getSavePredecessors(final Template template, final int nodeID)
    {
        final NodeRelations relations = new NodeRelations(template);
        final Set<Node> elements = new HashSet<>();
        for (final Node node : template.getNodes())
        {
            if (node.getID() == nodeID)
                continue;
            final NodeRelation relation = relations.getNodeRelation(node.getID(), nodeID);
            if ((relation == NodeRelation.ONE_BEFORE_TWO || relation == NodeRelation.ONE_BEFORE_TWO_OPTIONAL)
                && !ProcessModelTools.isNullNode(template.getNodeType(node.getID())))
                elements.add(node);
        }
        return elements;
    }


    /**
     * Walks backwards over control edges until it reaches a node that is visible and not a block
     * end, or the start node. A node counts as invisible only if its "VISIBILITY" user attribute
     * equals "invisible", so a missing attribute counts as visible. A block end is never returned;
     * the walk jumps to its block start, and that start is returned if it is visible.
     */
    public static int getClosestVisiblePred(final Template template, final int nodeId)
    {
        NodeType nodeType;
        int predId = nodeId;
        // update the predecessor to the block perdecessor if needed
        do
        {
            nodeType = template.getNodeType(predId);
            if (NodeType.NT_AND_JOIN == nodeType || NodeType.NT_XOR_JOIN == nodeType || NodeType.NT_ENDLOOP == nodeType)
            {
                // Jumping to the block start skips the whole block body, and the next step takes
                // the start's single predecessor.
                predId = template.getNodeCorrespondingBlockNodeID(predId);
            }
            else
            {
                int[] predByEdgeType = template.getPredByEdgeType(predId, EdgeType.ET_CONTROL);
                // Every node reached outside a block end must have exactly one control
                // predecessor, otherwise this throws.
                if (1 != predByEdgeType.length)
                    throw new IllegalStateException("Node should have exactly one predecessor.");
                predId = predByEdgeType[0];
            }
            // The type is re-read for the new node because the loop condition tests the node just
            // reached, not the one left.
            nodeType = template.getNodeType(predId);
        } // search further back until a visible node which is no block end or the start node is found
        while (("invisible".equals(template.getNode(predId).getUserAttributeValue("VISIBILITY"))
            || NodeType.NT_AND_JOIN == nodeType || NodeType.NT_XOR_JOIN == nodeType || NodeType.NT_ENDLOOP == nodeType)
            && NodeType.NT_STARTFLOW != nodeType);

        return predId;
    }


    /**
     * Walks forward over control edges until it reaches a visible node or the end node. Block
     * starts are jumped to their block end before stepping on. If nodeId is itself the end node,
     * it is returned unchanged. Unlike the predecessor search, a visible block end or split
     * reached by a step is returned.
     */
    public static int getClosestVisibleSucc(final Template template, final int nodeId)
    {
        NodeType nodeType;
        int succId = nodeId;
        // update the successor to the block successor if needed
        do
        {
            nodeType = template.getNodeType(succId);

            if (NodeType.NT_AND_SPLIT == nodeType || NodeType.NT_XOR_SPLIT == nodeType || NodeType.NT_DFRD_XOR_SPLIT == nodeType
                || NodeType.NT_STARTLOOP == nodeType)
            {
                succId = template.getNodeCorrespondingBlockNodeID(succId);
                nodeType = template.getNodeType(succId);
            }

            // The end node has no successor, so stepping stops there.
            if (NodeType.NT_ENDFLOW != nodeType)
            {
                int[] succByEdgeType = template.getSuccByEdgeType(succId, EdgeType.ET_CONTROL);
                // Every node stepped from must have exactly one control successor, otherwise this
                // throws.
                if (succByEdgeType.length != 1)
                    throw new IllegalStateException("Node should have exactly one successor.");
                succId = succByEdgeType[0];
                nodeType = template.getNodeType(succId);
            }

        }

        // search further forward until a visible node or the end node is found
        while ("invisible".equals(template.getNode(succId).getUserAttributeValue("VISIBILITY"))
            && NodeType.NT_ENDFLOW != nodeType);
        return succId;
    }

}
