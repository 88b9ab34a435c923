package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.common.tools.ParameterComparator;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.ExecutableInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DataElementComparator;
import de.bellero.adept2.model.processmodel.DecisionActivity;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceDeltaLayer;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.NodeComparator;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredDataEdgeComparator;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.StructuredEdgeComparator;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.util.Base64;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers that turn process model objects into DOM elements in the process model namespace.
 * Optional values are left out rather than written empty, and collections are sorted wherever
 * stable output matters.
 */
public class ProcessModelXMLExportTools extends XMLExportTools {
    /**
     * Every element of this class is created in this namespace, while all attributes are set with
     * a null namespace.
     */
    private static final String NS = "http://www.bellero.de/adept2/processmodel";

    /**
     * Create an "inputParameters"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "inputParameters"-element should be created
     * @param parameters
     *            the parameters to export
     * @param indexedParameters
     *            the parameters that should be marked as indexed (matched by name), may be null
     * @return the created "inputParameters"-element
     */
    static Element createIndexedInputParametersElement(Document document, Collection<ProcessModelParameter> parameters,
            Collection<ProcessModelParameter> indexedParameters) {
        Element inputsElement = document.createElementNS(NS, "inputParameters");
        // Parameters are sorted by ParameterComparator for stable output. Because a TreeSet is
        // used, parameters the comparator ranks as equal collapse into one element.
        for (ProcessModelParameter parameter: sortedParameters(parameters)) {
            // A null indexedParameters means no parameter is flagged. Matching is by name only, so
            // an indexed parameter with the same name but different other properties still flags
            // this one.
            if (indexedParameters != null && parameterCollectionContainsParameter(indexedParameters, parameter)) {
                inputsElement.appendChild(createInputParameterElement(document, parameter, true));
            } else {
                inputsElement.appendChild(createInputParameterElement(document, parameter, false));
            }
        }
        return inputsElement;
    }

    /**
     * Checks whether any parameter in the collection has the same name as the given one. Only
     * names are compared, and a linear scan is made for every call.
     */
    private static boolean parameterCollectionContainsParameter(Collection<ProcessModelParameter> indexedParameters,
            ProcessModelParameter parameter) {
        for (ProcessModelParameter p: indexedParameters) {
            if (p.getName().equals(parameter.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Create an "outputParameters"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "outputParameters"-element should be created
     * @param parameters
     *            the parameters to export
     * @return the created "outputParameters"-element
     */
    static Element createOutputParametersElement(Document document, Collection<ProcessModelParameter> parameters) {
        Element outputsElement = document.createElementNS(NS, "outputParameters");
        for (ProcessModelParameter parameter: sortedParameters(parameters)) {
            outputsElement.appendChild(createOutputParameterElement(document, parameter));
        }
        return outputsElement;
    }

    /**
     * Create an "inputParameter"-element.
     * 
     * @param document
     *            the DOM Document in which the "inputParameter"-element should be created
     * @return an "inputParameter" DOM Element whose content consists of the given Parameter
     */
    static Element createInputParameterElement(Document document, ProcessModelParameter parameter, boolean indexed) {
        Element parameterElement = document.createElementNS(NS, "inputParameter");
        fillParameter(parameter, parameterElement, document, indexed);
        return parameterElement;
    }

    /**
     * Create an "outputParameter"-element.
     * 
     * @param document
     *            the DOM Document in which the "outputParameter"-element should be created
     * @return an "outputParameter" DOM Element whose content consists of the given Parameter
     */
    static Element createOutputParameterElement(Document document, ProcessModelParameter parameter) {
        Element parameterElement = document.createElementNS(NS, "outputParameter");
        fillParameter(parameter, parameterElement, document, false);
        return parameterElement;
    }

    /**
     * Fill the given DOM Element with the given Parameter's content
     * 
     * @param parameter
     *            the Parameter from which the content should be added
     * @param parameterElement
     *            the DOM Element to which the Parameter's content should be added
     * @param document
     *            the DOM Document in which all created DOM Elements will be created
     * @param indexed
     *            whether or not to set this input parameter as indexed
     */
    private static void fillParameter(Parameter parameter, Element parameterElement, Document document, boolean indexed) {
        addElement(document, parameterElement, "name", parameter.getName());
        addElement(document, parameterElement, "description", parameter.getDescription());
        addElement(document, parameterElement, "type", parameter.getDataType().toString());
        addElement(document, parameterElement, "identifierID", parameter.getIdentifierID().toString());
        addElement(document, parameterElement, "isOptional", Boolean.toString(parameter.isOptional()));
        // The "indexed" element is written only when true, so its absence means not indexed.
        if (indexed) {
            addElement(document, parameterElement, "indexed", Boolean.toString(true));
        }
        // Only user-defined data types carry a udtName.
        if (parameter.getDataType().equals(ProcessConstants.AdeptDataType.USERDEFINED)) {
            addElement(document, parameterElement, "udtName", parameter.getUDTName());
        }
        // Written only when true, so this element is either absent or "true".
        if (parameter.isVirtual()) {
            addElement(document, parameterElement, "isVirtual", Boolean.toString(parameter.isVirtual()));
        }
        // Written only when true, so this element is either absent or "true".
        if (parameter.isFailure()) {
            addElement(document, parameterElement, "isFailure", Boolean.toString(parameter.isFailure()));
        }
        if (parameter.getDefaultValue() != null) {
            addElement(document, parameterElement, "defaultValue", parameter.getDefaultValue());
        }
        // Configuration, plugin data and user attributes are written only when non-empty, so a
        // reader must treat a missing element as empty. The same rule holds for every element
        // built in this class.
        if (parameter.getConfiguration().getAllEntries().size() > 0) {
            parameterElement.appendChild(createConfigurationElement(document, NS, parameter.getConfiguration(), "configuration", null, null));
        }
        if (parameter.getSupportedPlugins().size() > 0) {
            parameterElement.appendChild(createPluginDataContainerElement(document, NS, parameter));
        }
        if (parameter.getUserAttributes().size() > 0) {
            parameterElement.appendChild(createUserAttributesElement(document, NS, parameter.getUserAttributes()));
        }
    }

    /**
     * Create a "dataElement"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "dataElement"-element should be created
     * @param dataElement
     *            the data element to export
     * @return the created "dataElement"-element
     */
    static Element createDataElementElement(Document document, DataElement dataElement) {
        Element deElement = document.createElementNS(NS, "dataElement");
        // Data element IDs get a "d" prefix, and the same prefix is used wherever a data edge
        // refers to a data element, so both forms must change together.
        deElement.setAttributeNS(null, "id", "d" + Integer.toString(dataElement.getID()));
        addElement(document, deElement, "type", dataElement.getDataType().toString());
        addElement(document, deElement, "name", dataElement.getName());
        addElement(document, deElement, "description", dataElement.getDescription());
        if (null != dataElement.getIconID()) {
            addElement(document, deElement, "iconID", dataElement.getIconID().toString());
        }
        addElement(document, deElement, "identifierID", dataElement.getIdentifierID().toString());
        addElement(document, deElement, "isPublic", Boolean.toString(dataElement.isPublic()));
        if (dataElement.getDataType().equals(ProcessConstants.AdeptDataType.USERDEFINED)) {
            addElement(document, deElement, "udtName", dataElement.getUDTName());
        }
        if (dataElement.getSupportedPlugins().size() > 0) {
            deElement.appendChild(createPluginDataContainerElement(document, NS, dataElement));
        }
        if (dataElement.getUserAttributes().size() > 0) {
            deElement.appendChild(createUserAttributesElement(document, NS, dataElement.getUserAttributes()));
        }
        if (dataElement.isVirtual()) {
            addElement(document, deElement, "isVirtual", Boolean.toString(dataElement.isVirtual()));
        }
        return deElement;
    }

    /**
     * Create an "edge"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "edge"-element should be created
     * @param edge
     *            the control flow edge to export
     * @return the created "edge"-element
     */
    static Element createEdgeElement(Document document, Edge edge) {
        Element edgeElement = document.createElementNS(NS, "edge");
        addElement(document, edgeElement, "edgeType", edge.getType().toString());
        // the edge code is only written if it is set
        if (edge.getEdgeCode() != -2147483648L) {
            addElement(document, edgeElement, "edgeCode", Long.toString(edge.getEdgeCode()));
        }
        if (edge.getUserAttributes().size() > 0) {
            edgeElement.appendChild(createUserAttributesElement(document, NS, edge.getUserAttributes()));
        }
        return edgeElement;
    }

    /**
     * Create an "edge"-element containing a structured edge in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "edge"-element should be created
     * @param edge
     *            the control flow edge to export
     * @param sourceNodeId
     *            the ID of the edge's source node
     * @param destinationNodeId
     *            the ID of the edge's destination node
     * @return the created "edge"-element
     */
    static Element createStructuredEdgeElement(Document document, Edge edge, int sourceNodeId, int destinationNodeId) {
        // get the "basic" edge element
        Element edgeElement = createEdgeElement(document, edge);
        edgeElement.setAttributeNS(null, "sourceNodeID", "n" + Integer.toString(sourceNodeId));
        edgeElement.setAttributeNS(null, "destinationNodeID", "n" + Integer.toString(destinationNodeId));
        // The edge type is written both as this attribute and as the "edgeType" child element from
        // createEdgeElement, so both carry the same value.
        edgeElement.setAttributeNS(null, "edgeType", edge.getType().toString());
        return edgeElement;
    }

    /**
     * Create a "dataEdge"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "dataEdge"-element should be created
     * @param dataEdge
     *            the data edge to export
     * @return the created "dataEdge"-element
     */
    static Element createDataEdgeElement(Document document, DataEdge dataEdge) {
        Element dataEdgeElement = document.createElementNS(NS, "dataEdge");
        addElement(document, dataEdgeElement, "dataEdgeType", dataEdge.getType().toString());
        addElement(document, dataEdgeElement, "isOptional", Boolean.toString(dataEdge.isOptional()));
        if (dataEdge.getUserAttributes().size() > 0) {
            dataEdgeElement.appendChild(createUserAttributesElement(document, NS, dataEdge.getUserAttributes()));
        }

        return dataEdgeElement;
    }

    /**
     * Create a data edge element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the data edge should be created
     * @param dataEdge
     *            the "basic" data edge of the structured data edge to export
     * @param nodeId
     *            the ID of the data edge's node
     * @param connectorId
     *            the ID of the data edge's connector
     * @param dataElementId
     *            the ID of the data edge's data element
     * @return the created "dataEdge"-element
     */
    static Element createStructuredDataEdgeElement(Document document, DataEdge dataEdge, int nodeId, int connectorId,
            int dataElementId) {
        // get the "basic" edge element
        Element dataEdgeElement = createDataEdgeElement(document, dataEdge);

        // add the structural data edge infos
        dataEdgeElement.setAttributeNS(null, "nodeID", "n" + Integer.toString(nodeId));
        // Unlike nodeID and dataElementID, the connector ID is written as a bare number without a
        // prefix.
        dataEdgeElement.setAttributeNS(null, "connectorID", Integer.toString(connectorId));
        dataEdgeElement.setAttributeNS(null, "dataElementID", "d" + Integer.toString(dataElementId));
        // The data edge type is written both as this attribute and as the "dataEdgeType" child
        // element from createDataEdgeElement.
        dataEdgeElement.setAttributeNS(null, "dataEdgeType", dataEdge.getType().toString());

        return dataEdgeElement;
    }

    /**
     * Create an "activity"-element in the given DOM Document
     * 
     * @param doc
     *            the DOM Document in which the "activity"-element should be created
     * @param activity
     *            the activity to export
     * @return the created "activity"-element
     */
    static Element createActivityElement(Document doc, Activity activity) {
        Element activityElement = doc.createElementNS(NS, "activity");
        // The activity ID is written as is, without the "n" or "d" prefix used for node and data
        // element IDs.
        activityElement.setAttributeNS(null, "id", activity.getID().toString());

        addElement(doc, activityElement, "ecName", activity.getExecutableComponentName());
        addElement(doc, activityElement, "operationName", activity.getOperationName());
        // The configuration name is optional and omitted when null.
        if (activity.getConfigurationName() != null) {
            addElement(doc, activityElement, "configurationName", activity.getConfigurationName());
        }
        addElement(doc, activityElement, "name", activity.getActivityName());

        // The locally overrideable attributes are passed together with their origin taken from
        // getAttributeOrigins, so a reader can tell where each value came from. Attributes without
        // an origin argument, such as parameterChangePolicy, are written without one.
        addElement(doc, activityElement, "description", activity.getDescription(),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.DESCRIPTION));
        addElement(doc, activityElement, "implementationClass", activity.getImplementationClass(),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS));
        // Presence is decided by getClassPath, while the written content comes from
        // getSeparatedClassPaths.
        if (activity.getClassPath().size() > 0) {
            activityElement.appendChild(createSeparatedClassPathElement(doc, NS, "classPaths", activity
                    .getSeparatedClassPaths()));
        }
        addElement(doc, activityElement, "classLoaderUsage", activity.getClassLoaderUsage().name(),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE));
        if (activity.getSystemComponent() != null) {
            // The system component is a byte array and is Base64 encoded, because XML text cannot
            // carry raw bytes.
            addElement(doc, activityElement, "systemComponent", Base64.encodeBytes(activity
                    .getSystemComponent()), activity.getAttributeOrigins().get(
                    ActivityConstants.LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT));
        }
        addElement(doc, activityElement, "guiContextID", activity.getGUIContextID(),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID));

        // Execution control properties are always written, even when they hold nothing, together
        // with their attribute origin.
        activityElement.appendChild(createECPElement(doc, NS, activity.getExecutionControlProperties(),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES)));
        addElement(doc, activityElement, "supportsViewOnly", Boolean.toString(activity.supportsViewOnly()),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY));
        addElement(doc, activityElement, "supportsTestExecution", Boolean.toString(activity.supportsTestExecution()),
                activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION));

        if (null != activity.getIconID()) {
            addElement(doc, activityElement, "iconID", activity.getIconID().toString(),
                    activity.getAttributeOrigins().get(ActivityConstants.LocallyOverrideableActivityAttribute.ICON_ID));
        }

        if (activity.getConfiguration().getAllEntries().size() > 0) {
            activityElement.appendChild(createConfigurationElement(doc, NS, activity.getConfiguration(), "configuration", null, null));
        }

        if (activity.getTestConfiguration().getAllEntries().size() > 0) {
            activityElement.appendChild(createConfigurationElement(doc, NS, activity.getTestConfiguration(), "testConfiguration", null,
                    null));
        }

        addElement(doc, activityElement, "parameterChangePolicy", activity.getParameterChangePolicy().name());

        // Only decision activities carry a decision parameter and statements. The decision
        // parameter must be set, since its name is read unconditionally.
        if (activity instanceof DecisionActivity) {
            DecisionActivity decActivity = (DecisionActivity) activity;

            // add the decision parameter infos
            addElement(doc, activityElement, "decisionParameter", decActivity.getDecisionParameter().getName());

            // add the decision statements
            if (decActivity.getDecisionStatements().size() > 0) {
                // The activity itself is passed, so every statement gets its edgeCode attribute.
                activityElement.appendChild(createDecisionStatementsElement(doc, decActivity.getDecisionStatements().values(), decActivity));
            }
        }

        // add the input parameters
        if (activity.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
            // Activity inputs are never flagged as indexed; only variable parallelism EBPs pass
            // indexed parameters.
            activityElement.appendChild(createIndexedInputParametersElement(doc, activity.getParameters(ActivityConstants.AccessType.READ), null));
        }
        // add the output parameters
        if (activity.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
            activityElement.appendChild(createOutputParametersElement(doc, activity.getParameters(ActivityConstants.AccessType.WRITE)));
        }

        // add the plugin data
        if (activity.getSupportedPlugins().size() > 0) {
            activityElement.appendChild(createPluginDataContainerElement(doc, NS, activity));
        }

        // add the user attributes
        if (activity.getUserAttributes().size() > 0) {
            activityElement.appendChild(createUserAttributesElement(doc, NS, activity.getUserAttributes()));
        }

        return activityElement;
    }

    /**
     * Creates a DOM Element containing the given decision statements.
     * 
     * @param document
     *            document the element should be created in
     * @param allDecisionStatements
     *            the decision statements to add
     * @param decActivity
     *            the decision activity providing the edge codes, may be null
     * @return an Element containing the decision statements
     */
    private static Element createDecisionStatementsElement(Document document, Collection<DecisionStatement> allDecisionStatements,
            DecisionActivity decActivity) {
        Element decisionStatementsElement = document.createElementNS(NS, "decisionStatements");

        for (DecisionStatement ds: allDecisionStatements) {
            Element decisionStatementElement = document.createElementNS(NS, "decisionStatement");

            // add the edge code
            if (null != decActivity) {
                // The edge code is looked up by decision ID and written only when a decision
                // activity was passed in.
                decisionStatementElement.setAttributeNS(null, "edgeCode",
                        Long.toString(decActivity.getEdgeCode(ds.getDecisionID())));
            }
            // add the decision label
            addElement(document, decisionStatementElement, "decisionLabel", ds
                    .getDecisionLabel());
            // add the decision statement
            addElement(document, decisionStatementElement, "decisionStatement",
                    ds.getDecisionStatement());
            // add the decision ID
            addElement(document, decisionStatementElement, "decisionID", Long.toString(ds
                    .getDecisionID()));
            // add the plugin data
            if (ds.getSupportedPlugins().size() > 0) {
                decisionStatementElement.appendChild(createPluginDataContainerElement(document, NS, ds));
            }
            // add the user attributes
            if (ds.getUserAttributes().size() > 0) {
                decisionStatementElement.appendChild(createUserAttributesElement(document, NS, ds.getUserAttributes()));
            }

            decisionStatementsElement.appendChild(decisionStatementElement);
        }

        return decisionStatementsElement;
    }

    /**
     * Create a "node"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "node"-element should be created
     * @param node
     *            the node to export
     * @return the created "node"-element
     */
    static Element createNodeElement(Document document, Node node) {
        Element nodeElement = document.createElementNS(NS, "node");
        // Node IDs get an "n" prefix. Edges, data edges, structural data, start and end node and
        // instance data all refer to nodes in the same "n"-prefixed form, so the prefix must stay
        // the same everywhere.
        nodeElement.setAttributeNS(null, "id", "n" + Integer.toString(node.getID()));

        // add the node's name
        addElement(document, nodeElement, "name", node.getName());

        // add the icon
        if (null != node.getIconID()) {
            addElement(document, nodeElement, "iconID", node.getIconID().toString());
        }

        // add the description
        String text = node.getDescription();
        if (null == text) {
            text = "";
        }
        addElement(document, nodeElement, "description", text);
        addElement(document, nodeElement, "staffAssignmentRule", node.getStaffAssignmentRule());

        // add the executable business process (if existing)
        if (node.getExecutableBusinessProcess() != null) {
            nodeElement.appendChild(createExecutableBusinessProcessElement(document, node.getExecutableBusinessProcess()));
        }

        addElement(document, nodeElement, "autoStart", Boolean.toString(node.isAutoStartEnabled()));

        // The container is built up front but appended only if at least one access type has a
        // mapping, so nodes without mappings get no empty connectorParameterMappings element.
        boolean mappingExists = false;
        Element dcpMappingsElement = document.createElementNS(NS, "connectorParameterMappings");

        // connector parameter mapping
        for (ActivityConstants.AccessType accessType: ActivityConstants.AccessType.values()) {
            if (node.getConnectorMapping(accessType).size() > 0) {
                fillConnectorParameterMappings(document, dcpMappingsElement, accessType, node.getConnectorMapping(accessType));

                mappingExists = true;
            }
        }
        if (mappingExists) {
            nodeElement.appendChild(dcpMappingsElement);
        }

        // The flag is reused for node parameters: the nodeParameters container is appended only if
        // a system parameter was written.
        mappingExists = false;
        Element nodeParametersElement = document.createElementNS(NS, "nodeParameters");
        // node parameters
        for (ActivityConstants.AccessType accessType: ActivityConstants.AccessType.systemRelatedValues()) {
            if (node.getSystemParameters(accessType).size() > 0) {
                for (ProcessModelParameter param: sortedParameters(node.getSystemParameters(accessType))) {
                    Element paramElement = document.createElementNS(NS, "nodeParameter");
                    fillParameter(param, paramElement, document, false);
                    paramElement.setAttributeNS(null, "accessType", accessType.toString());
                    nodeParametersElement.appendChild(paramElement);
                    mappingExists = true;
                }

            }
        }
        if (mappingExists) {
            nodeElement.appendChild(nodeParametersElement);
        }

        // add the optional group name
        if (null != node.getGroupName() && node.getGroupName().length() > 0) {
            addElement(document, nodeElement, "groupName", node.getGroupName());
        }
        // add the group execution context
        if (null != node.getGroupExecutionContext()) {
            addElement(document, nodeElement, "groupExecutionContext", node.getGroupExecutionContext());
        }

        // add the plugin data
        if (node.getSupportedPlugins().size() > 0) {
            nodeElement.appendChild(createPluginDataContainerElement(document, NS, node));
        }

        // add the user attributes
        if (node.getUserAttributes().size() > 0) {
            nodeElement.appendChild(createUserAttributesElement(document, NS, node.getUserAttributes()));
        }

        return nodeElement;
    }

    /**
     * Writes one connectorParameterMapping per parameter name, sorted by name for stable output,
     * each carrying the connector, the parameter name and the access type. Every name in the key
     * set must map to a non-null connector, since its toString is called.
     */
    private static void fillConnectorParameterMappings(Document document, Element parent, ActivityConstants.AccessType accessType,
            Map<String, Integer> mapping) {
        for (String parameterName: sortedKeySet(mapping.keySet())) {
            Element mapElement = addElement(document, parent, "connectorParameterMapping");
            mapElement.setAttributeNS(null, "connector", mapping.get(parameterName).toString());
            mapElement.setAttributeNS(null, "parameterName", parameterName);
            mapElement.setAttributeNS(null, "accessType", accessType.toString());
        }
    }

    /**
     * Creates a DOM Element from an ExecutableBusinessProcess.
     * 
     * @param document
     *            the DOM Document in which the "executableBusinessProcess"-element should be created
     * @param ebp
     *            the executable business process to export
     * @return the created "executableBusinessProcess"-element
     */
    static Element createExecutableBusinessProcessElement(Document document, ExecutableBusinessProcess ebp) {
        Element ebpElement = document.createElementNS(NS, "executableBusinessProcess");

        // the underlying ebp could be an activity of some sort
        if (ebp instanceof Activity) {
            Activity activity = (Activity) ebp;
            ebpElement.appendChild(createActivityElement(document, activity));
        }
        // or a reference
        else if (ebp instanceof ReferencedProcess) {
            ReferencedProcess lwp = (ReferencedProcess) ebp;
            ebpElement.appendChild(createReferencedProcessElement(document, lwp));
        }
        // or an embedded process
        else if (ebp instanceof EmbeddedProcess) {
            EmbeddedProcess lwp = (EmbeddedProcess) ebp;
            ebpElement.appendChild(createEmbeddedProcessElement(document, lwp));
        }
        // or a variable parallelism ebp
        else if (ebp instanceof VariableParallelismEBP) {
            VariableParallelismEBP lwp = (VariableParallelismEBP) ebp;
            ebpElement.appendChild(createVarParEBPElement(document, lwp));
        }

        return ebpElement;
    }

    /**
     * Create a "referencedProcess"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "referencedProcess"-element should be created
     * @param lwp
     *            the referenced process to export
     * @return the created "referencedProcess"-element
     */
    static Element createReferencedProcessElement(Document document, ReferencedProcess lwp) {
        Element lwpElement = document.createElementNS(NS, "referencedProcess");

        // A referenced process must have a template ID, since it is read unconditionally; an
        // embedded process writes it only when set.
        addElement(document, lwpElement, "templateID", lwp.getTemplateID().toString());

        // add the ECP for the node using the lwp
        lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, lwp.getExecutionControlProperties()));

        addElement(document, lwpElement, "fork", Boolean.toString(lwp.fork()));

        // add the configuration
        if (lwp.getConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getConfiguration(), "configuration", null, null));
        }
        // add the testConfiguration
        if (lwp.getTestConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getTestConfiguration(), "testConfiguration", null, null));
        }

        // add the input parameters
        if (lwp.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
            lwpElement.appendChild(createIndexedInputParametersElement(document, lwp.getParameters(ActivityConstants.AccessType.READ), null));
        }
        // add the output parameters
        if (lwp.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
            lwpElement.appendChild(createOutputParametersElement(document, lwp.getParameters(ActivityConstants.AccessType.WRITE)));
        }

        // add the plugin data
        if (lwp.getSupportedPlugins().size() > 0) {
            lwpElement.appendChild(createPluginDataContainerElement(document, NS, lwp));
        }

        // add the user attributes
        if (lwp.getUserAttributes().size() > 0) {
            lwpElement.appendChild(createUserAttributesElement(document, NS, lwp.getUserAttributes()));
        }

        return lwpElement;
    }

    /**
     * Create an "embeddedProcess"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "embeddedProcess"-element should be created
     * @param lwp
     *            the embedded process to export
     * @return the created "embeddedProcess"-element
     */
    static Element createEmbeddedProcessElement(Document document, EmbeddedProcess lwp) {
        Element lwpElement = document.createElementNS(NS, "embeddedProcess");

        // the template
        lwpElement.appendChild(createTemplateElement(document, lwp.getTemplate()));

        // the templateID
        if (lwp.getTemplateID() != null) {
            addElement(document, lwpElement, "templateID", lwp.getTemplateID().toString());
        }

        // add the ExecutionControlProperties
        lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, lwp.getExecutionControlProperties()));

        // add the configuration
        if (lwp.getConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getConfiguration(), "configuration", null, null));
        }
        // add the testConfiguration
        if (lwp.getTestConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, lwp.getTestConfiguration(), "testConfiguration", null, null));
        }

        // add the plugin data
        if (lwp.getSupportedPlugins().size() > 0) {
            lwpElement.appendChild(createPluginDataContainerElement(document, NS, lwp));
        }

        // add the user attributes
        if (lwp.getUserAttributes().size() > 0) {
            lwpElement.appendChild(createUserAttributesElement(document, NS, lwp.getUserAttributes()));
        }

        return lwpElement;
    }

    /**
     * Create a "varParEBP"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "varParEBP"-element should be created
     * @param varParEBP
     *            the variable parallelism EBP to export
     * @return the created "varParEBP"-element
     */
    static Element createVarParEBPElement(Document document, VariableParallelismEBP varParEBP) {
        Element lwpElement = document.createElementNS(NS, "varParEBP");

        // lightWeightProcess
        lwpElement.appendChild(createExecutableBusinessProcessElement(document, varParEBP.getLightWeightProcess()));

        // add the configuration
        if (varParEBP.getConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, varParEBP.getConfiguration(), "configuration", null, null));
        }
        // add the testConfiguration
        if (varParEBP.getTestConfiguration().getAllEntries().size() > 0) {
            lwpElement.appendChild(createConfigurationElement(document, NS, varParEBP.getTestConfiguration(), "testConfiguration", null,
                    null));
        }

        // add the ExecutionControlProperties
        lwpElement.appendChild(createExecutionControlPropertiesElement(document, NS, varParEBP.getExecutionControlProperties()));

        // input parameter
        if (varParEBP.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
            lwpElement.appendChild(createIndexedInputParametersElement(document, varParEBP.getParameters(ActivityConstants.AccessType.READ), varParEBP
                    .getIndexedInputParameters()));
        }

        // output parameter
        if (varParEBP.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
            lwpElement.appendChild(createOutputParametersElement(document, varParEBP.getParameters(ActivityConstants.AccessType.WRITE)));
        }

        // add the plugin data
        if (varParEBP.getSupportedPlugins().size() > 0) {
            lwpElement.appendChild(createPluginDataContainerElement(document, NS, varParEBP));
        }

        // add the user attributes
        if (varParEBP.getUserAttributes().size() > 0) {
            lwpElement.appendChild(createUserAttributesElement(document, NS, varParEBP.getUserAttributes()));
        }

        return lwpElement;
    }

    /**
     * Create a "template"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "template"-element should be created
     * @param template
     *            the template to export
     * @return the created "template"-element
     */
    static Element createTemplateElement(Document document, Template template) {
        return createTemplateElement(document, template, null);
    }

    /**
     * Create a "template"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "template"-element should be created
     * @param template
     *            the template to export
     * @param templateStatus
     *            the template's status that should be included
     * @return the created "template"-element
     */
    static Element createTemplateElement(Document document, Template template, TemplateStatus templateStatus) {
        Element templateElement = document.createElementNS(NS, "template");
        templateElement.setAttributeNS(null, "id", template.getID().toString());
        // This attribute is the format version of the template element and is constant. The
        // template's own version string goes into the "version" child element further down.
        templateElement.setAttributeNS(null, "version", "16");

        // the template's name
        addElement(document, templateElement, "name", template.getName());

        // description
        String text = template.getDescription();
        if (null == text) {
            text = "";
        }
        addElement(document, templateElement, "description", text);

        // the process type
        text = template.getProcessType();
        if (null == text) {
            text = "";
        }
        addElement(document, templateElement, "processType", text);

        // the supervisor agent
        Element qualifiedAgentElement = addElement(document, templateElement, "supervisorAgent");
        // The supervisor agent element is always created and filled, so the template's supervisor
        // agent is expected to be present.
        fillQualifiedAgentElement(document, NS, qualifiedAgentElement, template.getSupervisorAgent(), true);

        // version
        text = template.getVersion();
        if (null == text) {
            text = "";
        }
        // A null version becomes an empty element, so this child is always present.
        addElement(document, templateElement, "version", text);

        // the template's nodes
        Element nodesElement = addElement(document, templateElement, "nodes");
        // Nodes, data elements, edges and data edges are sorted by their comparators so that
        // repeated exports of the same template give identical output.
        fillNodesElement(document, nodesElement, NodeComparator.getSortedNodes(template.getNodes()));

        // the data elements
        Element dataElementsElement = addElement(document, templateElement, "dataElements");
        fillDataElementsElement(document, dataElementsElement, DataElementComparator
                .getSortedDataElements(template.getDataElements()));

        // the edges
        Element edgesElement = addElement(document, templateElement, "edges");
        fillEdgesElement(document, edgesElement, StructuredEdgeComparator.getSortedEdges(template.getEdgeStructure()));

        // the structured data edges
        Element dataEdgesElement = addElement(document, templateElement, "dataEdges");
        fillDataEdgesElement(document, dataEdgesElement, StructuredDataEdgeComparator.getSortedDataEdges(template
                .getDataEdgeStructure()));

        // the start and end node of the template
        addElement(document, templateElement, "startNode", "n" + template.getStartNode().getID());
        addElement(document, templateElement, "endNode", "n" + template.getEndNode().getID());

        // the structural data
        Element structElement = addElement(document, templateElement, "structuralData");
        fillStructuralDataElement(document, structElement, template);

        // instance name template
        if (template.getInstanceNameTemplate() != null) {
            addElement(document, templateElement, "instanceNameTemplate", template.getInstanceNameTemplate());
        }

        // the configuration descriptions
        if (template.getConfigurationDescription().getEntries().size() > 0) {
            templateElement.appendChild(createConfigurationDescriptionElement(document, NS, template.getConfigurationDescription(), null,
                    null));
        }

        // the configuration
        if (template.getConfiguration().getAllEntries().size() > 0) {
            templateElement.appendChild(createConfigurationElement(document, NS, template.getConfiguration(), "configuration", null, null));
        }
        // the testConfiguration
        if (template.getTestConfiguration().getAllEntries().size() > 0) {
            templateElement.appendChild(createConfigurationElement(document, NS, template.getTestConfiguration(), "testConfiguration",
                    null, null));
        }

        // the parameters
        if (template.getParameters(ActivityConstants.AccessType.READ).size() > 0) {
            templateElement.appendChild(createIndexedInputParametersElement(document, template.getParameters(ActivityConstants.AccessType.READ), null));
        }
        if (template.getParameters(ActivityConstants.AccessType.WRITE).size() > 0) {
            templateElement.appendChild(createOutputParametersElement(document, template.getParameters(ActivityConstants.AccessType.WRITE)));
        }

        // the plugin data
        if (template.getSupportedPlugins().size() > 0) {
            templateElement.appendChild(createPluginDataContainerElement(document, NS, template));
        }

        // the user attributes
        if (template.getUserAttributes().size() > 0) {
            templateElement.appendChild(createUserAttributesElement(document, NS, template.getUserAttributes()));
        }

        // the delta layer
        template.getDeltaLayer();

        // the status of the template
        if (null != templateStatus) {
            templateElement.appendChild(createTemplateStatusElement(document, templateStatus));
        }

        return templateElement;
    }

    /**
     * Fill the data edges element
     * 
     * @param document
     *            the DOM Document to work on
     * @param dataEdgesElement
     *            the element to add the structured data edges to
     * @param allDataEdges
     *            the structured data edges to add
     */
    private static void fillDataEdgesElement(Document document, Element dataEdgesElement, Collection<StructuredDataEdge> allDataEdges) {
        for (StructuredDataEdge sDataEdge: allDataEdges) {
            DataEdge dataEdge = sDataEdge.getDataEdge();
            Element dataEdgeElement = createStructuredDataEdgeElement(document, dataEdge, sDataEdge.getNodeID(),
                    sDataEdge.getConnectorID(), sDataEdge.getDataElementID());
            dataEdgesElement.appendChild(dataEdgeElement);
        }
    }

    /**
     * Fill the edges element
     * 
     * @param document
     *            the DOM Document to work on
     * @param edgesElement
     *            the element to add the structured edges to
     * @param allEdges
     *            the structured edges to add
     */
    private static void fillEdgesElement(Document document, Element edgesElement, Collection<StructuredEdge> allEdges) {
        for (StructuredEdge sEdge: allEdges) {
            Edge edge = sEdge.getEdge();
            Element edgeElement = createStructuredEdgeElement(document, edge, sEdge.getSourceNodeID(), sEdge.getDestinationNodeID());
            edgesElement.appendChild(edgeElement);
        }
    }

    /**
     * Fill the structural data element
     * 
     * @param document
     *            the DOM Document to work on
     * @param structuralDataElement
     *            the structural data element to fill
     * @param template
     *            the template that contains the structural data to export
     */
    private static void fillStructuralDataElement(Document document, Element structuralDataElement, Template template) {
        // Nodes are sorted once and walked twice, so all structuralNodeData children come before
        // every disabledNodeConnectors child.
        Collection<Node> sortedNodes = NodeComparator.getSortedNodes(template.getNodes());
        // store all per-node structural data
        for (Node node: sortedNodes) {
            int nodeID = node.getID();
            Element sndElement = document.createElementNS(NS, "structuralNodeData");
            sndElement.setAttributeNS(null, "nodeID", "n" + nodeID);
            addElement(document, sndElement, "type", template.getNodeType(nodeID).toString());
            addElement(document, sndElement, "topologicalID", Integer.toString(template
                    .getNodeTopologicalID(nodeID)));
            addElement(document, sndElement, "branchID", Integer.toString(template
                    .getNodeBranchID(nodeID)));
            // no split node for start flow and end flow nodes
            if (!template.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_STARTFLOW)
                    && !template.getNodeType(nodeID).equals(ProcessConstants.NodeType.NT_ENDFLOW)) {
                addElement(document, sndElement, "splitNodeID", "n"
                        + template.getNodeSplitNodeID(nodeID));
            }
            addElement(document, sndElement, "correspondingBlockNodeID", "n"
                    + template.getNodeCorrespondingBlockNodeID(nodeID));
            structuralDataElement.appendChild(sndElement);
        }
        // store disabled connectors (for all connector types)
        for (Node node: sortedNodes) {
            int nodeID = node.getID();
            // disabled connectors (can be disabled for multiple AccessTypes)
            Set<Integer> disabledConnectors = new HashSet<Integer>();
            for (ActivityConstants.AccessType accessType: ActivityConstants.AccessType.values()) {
                for (int connectorID: template.getDisabledConnectors(nodeID, accessType)) {
                    disabledConnectors.add(connectorID);
                }
            }
            // nothing to do, if this node doesn't have any disabled connectors
            if (disabledConnectors.size() == 0) {
                continue;
            }
            Element dndcElement = document.createElementNS(NS, "disabledNodeConnectors");
            dndcElement.setAttributeNS(null, "nodeID", "n" + nodeID);
            for (Integer connectorID: disabledConnectors) {
                addElement(document, dndcElement, "connectorID", connectorID.toString());
            }
            structuralDataElement.appendChild(dndcElement);
        }
    }

    /**
     * Fill a template's "dataElements" element
     * 
     * @param document
     *            the DOM Document to work on
     * @param dataElementsElement
     *            the template's "dataElements" element to fill (not null)
     * @param dataElements
     *            the template's data elements to add
     */
    private static void fillDataElementsElement(Document document, Element dataElementsElement, Collection<DataElement> dataElements) {
        for (DataElement dataElement: dataElements) {
            Element deElement = createDataElementElement(document, dataElement);
            dataElementsElement.appendChild(deElement);
        }
    }

    /**
     * Fill a template's "nodes" element
     * 
     * @param document
     *            the DOM Document to work on
     * @param nodesElement
     *            the template's "nodes" element to fill (not null)
     * @param nodes
     *            the template's nodes to add
     */
    private static void fillNodesElement(Document document, Element nodesElement, Collection<Node> nodes) {
        for (Node node: nodes) {
            Element nodeElement = createNodeElement(document, node);
            nodesElement.appendChild(nodeElement);
        }
    }

    /**
     * Create a "templateStatus"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "templateStatus"-element should be created
     * @param templateStatus
     *            the template's status that should be exported
     * @return the created "templateStatus"-element
     */
    static Element createTemplateStatusElement(Document document, TemplateStatus templateStatus) {
        Element templateStatusElement = document.createElementNS(NS, "templateStatus");

        // the status on build time
        addElement(document, templateStatusElement, "templateBuildtimeState", templateStatus
                .getBuildtimeState().toString());

        addElement(document, templateStatusElement, "isTopLevelUsable", Boolean.toString(templateStatus
                .isTopLevelUsable()));

        addElement(document, templateStatusElement, "usageAsSubprocess", templateStatus
                .getUsageAsSubprocess().toString());

        addElement(document, templateStatusElement, "starterRule", templateStatus.getStarterRule());

        // whether or not the template is derivable
        addElement(document, templateStatusElement, "isDerivable", Boolean.toString(templateStatus
                .isDerivable()));
        // the comment on the "derivable" status
        if (templateStatus.getDerivableComment() != null) {
            addElement(document, templateStatusElement, "isDerivableComment", templateStatus
                    .getDerivableComment());
        }

        // whether or not the template is instantiable
        addElement(document, templateStatusElement, "isInstanceable", Boolean.toString(templateStatus
                .isInstantiable(false)));
        // the comment on the "instantiable" status
        if (templateStatus.getInstantiableComment(false) != null) {
            addElement(document, templateStatusElement, "isInstantiableComment", templateStatus
                    .getInstantiableComment(false));
        }

        // whether or not the template is instantiable as subprocess
        addElement(document, templateStatusElement, "isInstanceableSubProcess", Boolean
                .toString(templateStatus.isInstantiable(true)));
        // the comment on the "instantiable as subprocess" status
        if (templateStatus.getInstantiableComment(true) != null) {
            addElement(document, templateStatusElement, "isInstantiableCommentSubProcess", templateStatus
                    .getInstantiableComment(true));
        }

        // whether or not the template is outdated
        addElement(document, templateStatusElement, "isOutdated", Boolean.toString(templateStatus
                .isOutdated(false)));
        // the comment on the "outdated" status
        if (templateStatus.getOutdatedComment(false) != null) {
            addElement(document, templateStatusElement, "isOutdatedComment", templateStatus
                    .getOutdatedComment(false));
        }

        // whether or not the template is outdated as subprocess
        addElement(document, templateStatusElement, "isOutdatedSubProcess", Boolean.toString(templateStatus
                .isOutdated(true)));
        // the comment on the "outdated as subprocess" status
        if (templateStatus.getOutdatedComment(true) != null) {
            addElement(document, templateStatusElement, "isOutdatedCommentSubProcess", templateStatus
                    .getOutdatedComment(true));
        }

        // whether or not the template's instances are changeable
        addElement(document, templateStatusElement, "areInstancesChangeable", Boolean
                .toString(templateStatus.areInstancesChangeable(false)));
        // the comment on the "instances changeable" status
        if (templateStatus.getInstancesChangeableComment(false) != null) {
            addElement(document, templateStatusElement, "areInstancesChangeableComment", templateStatus
                    .getInstancesChangeableComment(false));
        }
        // whether or not the template's subprocess instances are changeable
        addElement(document, templateStatusElement, "areInstancesChangeableSubProcess", Boolean
                .toString(templateStatus.areInstancesChangeable(true)));
        // the comment on the "subprocess instances changeable" status
        if (templateStatus.getInstancesChangeableComment(true) != null) {
            addElement(document, templateStatusElement, "areInstancesChangeableCommentSubProcess",
                    templateStatus.getInstancesChangeableComment(true));
        }

        // whether or not the template's instances are migratable
        addElement(document, templateStatusElement, "areInstancesMigratableTo", Boolean
                .toString(templateStatus.areInstancesMigratableTo(false)));
        // the comment on the "instances migratable" status
        if (templateStatus.getInstancesMigratableToComment(false) != null) {
            addElement(document, templateStatusElement, "areInstancesMigratableToComment", templateStatus
                    .getInstancesMigratableToComment(false));
        }
        // whether or not the template's subprocess instances are migratable
        addElement(document, templateStatusElement, "areInstancesMigratableToSubProcess", Boolean
                .toString(templateStatus.areInstancesMigratableTo(true)));
        // the comment on the "subprocess instances migratable" status
        if (templateStatus.getInstancesMigratableToComment(true) != null) {
            addElement(document, templateStatusElement, "areInstancesMigratableToCommentSubProcess",
                    templateStatus.getInstancesMigratableToComment(true));
        }

        return templateStatusElement;
    }

    /**
     * Create an "instance"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "instance"-element should be created
     * @param instance
     *            the instance to export
     * @param storeStructure
     *            whether or not the instance's structure should be stored as well
     * @return the created "instance"-element
     */
    static Element createInstanceElement(Document document, Instance instance, boolean storeStructure) {
        return createInstanceElement(document, instance, storeStructure, null);
    }

    /**
     * Create an "instance"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "instance"-element should be created
     * @param instance
     *            the instance to export
     * @param storeStructure
     *            whether or not the instance's structure should be stored as well
     * @param instanceStatus
     *            the instance's status that should be included
     * @return the created "instance"-element
     */
    static Element createInstanceElement(Document document, Instance instance, boolean storeStructure, InstanceStatus instanceStatus) {
        Element instanceElement = document.createElementNS(NS, "instance");
        instanceElement.setAttributeNS(null, "id", instance.getID().toString());
        instanceElement.setAttributeNS(null, "logID", instance.getLogID().toString());
        // The instance element format version is constant and is the same for plain and executable
        // instances.
        instanceElement.setAttributeNS(null, "version", "3");

        // the instance's logical name
        addElement(document, instanceElement, "name", instance.getName());

        // the initiator agent of the instance
        Element initiatorAgentElement = addElement(document, instanceElement, "initiatorAgent");
        // A plain instance writes the initiator before the supervisor; an executable instance
        // writes them in the other order, so a reader must not depend on one fixed order for both.
        fillQualifiedAgentElement(document, NS, initiatorAgentElement, instance.getInitiatorAgent(), false);

        // the supervisor agent of the instance
        Element supervisorAgentElement = addElement(document, instanceElement, "supervisorAgent");
        fillQualifiedAgentElement(document, NS, supervisorAgentElement, instance.getSupervisorAgent(), false);

        // the base template ID
        addElement(document, instanceElement, "baseTemplateID", instance.getBaseTemplateID().toString());

        // the creation time in millis
        addElement(document, instanceElement, "creationTime", Long.toString(instance.getCreationTime()));

        // is the instance's template modified?
        addElement(document, instanceElement, "isModified", Boolean.toString(instance.isModified()));

        // the template or the deltalayer
        if (storeStructure) {
            // A delta layer is written as an empty "deltaLayer" marker instead of a full template;
            // any other template is embedded in full. Without storeStructure only the template ID
            // is kept.
            if (instance.getTemplate() instanceof InstanceDeltaLayer) {
                addElement(document, instanceElement, "deltaLayer", null);
            } else {
                instanceElement.appendChild(createTemplateElement(document, instance.getTemplate()));
            }
        } else {
            // Without the structure only the template ID is kept, so the instance's template must
            // still be present to read it from.
            addElement(document, instanceElement, "templateID", instance.getTemplate().getID().toString());
        }

        // the element instance data
        Element instanceElementData = addElement(document, instanceElement, "elementInstanceData");
        // The elementInstanceData element is always present, even for a template without nodes.
        fillInstanceElementData(document, instanceElementData, instance);

        // add the plugin data
        if (instance.getSupportedPlugins().size() > 0) {
            instanceElement.appendChild(createPluginDataContainerElement(document, NS, instance));
        }

        // add the user attributes
        if (instance.getUserAttributes().size() > 0) {
            instanceElement.appendChild(createUserAttributesElement(document, NS, instance.getUserAttributes()));
        }

        // optionally, add status information
        if (instanceStatus != null) {
            instanceElement.appendChild(createInstanceStatusElement(document, instanceStatus));
        }

        // add the parentEBPRef element
        if (instance.getParentEBPReference() != null) {
            // The parent EBP reference exists only for instances started from a parent EBP and is
            // omitted otherwise.
            instanceElement.appendChild(createEBPInstanceReferenceElement(document, NS, instance.getParentEBPReference(), false));
        }

        return instanceElement;
    }

    /**
     * Create an "executableInstance"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "executableInstance"-element should be created
     * @param instance
     *            the instance to export
     * @param structure
     *            the instance's structure
     * @param instanceStatus
     *            the instance's status that should be included
     * @return the created "executableInstance"-element
     */
    static Element createExecutableInstanceElement(Document document, ExecutableInstance instance, Template structure,
            InstanceStatus instanceStatus) {
        Element instanceElement = document.createElementNS(NS, "executableInstance");
        instanceElement.setAttributeNS(null, "id", instance.getID().toString());
        instanceElement.setAttributeNS(null, "logID", instance.getLogID().toString());
        // Same format version as the plain instance element.
        instanceElement.setAttributeNS(null, "version", "3");

        addElement(document, instanceElement, "name", instance.getName());
        addElement(document, instanceElement, "baseTemplateID", instance.getBaseTemplateID().toString());
        addElement(document, instanceElement, "creationTime", Long.toString(instance.getCreationTime()));
        addElement(document, instanceElement, "isModified", Boolean.toString(instance.isModified()));

        // the template or the deltalayer
        if (structure != null) {
            // The passed structure decides what is embedded, but the node data further down still
            // comes from instance.getTemplate(), not from this structure.
            if (structure instanceof InstanceDeltaLayer) {
                addElement(document, instanceElement, "deltaLayer", null);
            } else {
                instanceElement.appendChild(createTemplateElement(document, structure));
            }
        } else {
            addElement(document, instanceElement, "templateID", instance.getTemplate().getID().toString());
        }

        // the supervisor agent of the instance
        Element supervisorAgentElement = addElement(document, instanceElement, "supervisorAgent");
        fillQualifiedAgentElement(document, NS, supervisorAgentElement, instance.getSupervisorAgent(), false);
        // the initiator agent of the instance
        Element initiatorAgentElement = addElement(document, instanceElement, "initiatorAgent");
        fillQualifiedAgentElement(document, NS, initiatorAgentElement, instance.getInitiatorAgent(), false);

        // add the parentEBPRef element
        if (instance.getParentEBPReference() != null) {
            instanceElement.appendChild(createEBPInstanceReferenceElement(document, NS, instance.getParentEBPReference(), false));
        }

        // add the instance termination callback
        URI[] instanceTerminationCallback = instance.getInstanceStateListener();
        // The callback element is written only for a non-null, non-empty URI array.
        if (instanceTerminationCallback != null && instanceTerminationCallback.length > 0) {
            instanceElement.appendChild(createURIArrayElement(document, NS, instanceTerminationCallback,
                    "instanceTerminationCallback", false));
        }

        // sorted node IDs for stable output
        for (Node node: NodeComparator.getSortedNodes(instance.getTemplate().getNodes())) {
            Element instanceElementData = addElement(document, instanceElement, "instanceNodeData");
            fillExecutableInstanceElementData(document, instanceElementData, instance, node.getID());
        }

        // add the plugin data
        if (instance.getSupportedPlugins().size() > 0) {
            instanceElement.appendChild(createPluginDataContainerElement(document, NS, instance));
        }

        // add the user attributes
        if (instance.getUserAttributes().size() > 0) {
            instanceElement.appendChild(createUserAttributesElement(document, NS, instance.getUserAttributes()));
        }

        // optionally, add status information
        if (instanceStatus != null) {
            instanceElement.appendChild(createInstanceStatusElement(document, instanceStatus));
        }

        return instanceElement;
    }

    /**
     * Create an "instanceStatus"-element in the given DOM Document
     * 
     * @param document
     *            the DOM Document in which the "instanceStatus"-element should be created
     * @param instanceStatus
     *            the status of the instance to export
     * @return the created "instanceStatus"-element
     */
    static Element createInstanceStatusElement(Document document, InstanceStatus instanceStatus) {
        Element instanceStatusElement = document.createElementNS(NS, "instanceStatus");

        addElement(document, instanceStatusElement, "migrationStatus", instanceStatus.getMigrationStatus()
                .name());
        // Status dates are written as plain long numbers with Long.toString, not as formatted
        // dates.
        addElement(document, instanceStatusElement, "migrationStatusDate", Long.toString(instanceStatus
                .getMigrationStatusDate()));
        if (instanceStatus.getMigrationStatusComment() != null) {
            addElement(document, instanceStatusElement, "migrationStatusComment", instanceStatus
                    .getMigrationStatusComment());
        }

        addElement(document, instanceStatusElement, "executionStatus", instanceStatus.getExecutionStatus()
                .name());
        addElement(document, instanceStatusElement, "executionStatusDate", Long.toString(instanceStatus
                .getExecutionStatusDate()));
        if (instanceStatus.getExecutionStatusComment() != null) {
            addElement(document, instanceStatusElement, "executionStatusComment", instanceStatus
                    .getExecutionStatusComment());
        }

        return instanceStatusElement;
    }

    /**
     * Fill an instance's element data
     * 
     * @param document
     *            the DOM Document to work on
     * @param instanceElementData
     *            the instance's "elementInstanceData" element to fill (not null)
     * @param instance
     *            the instance to take the information from
     */
    private static void fillInstanceElementData(Document document, Element instanceElementData, Instance instance) {
        // fill the node instance data entries

        // sorted node IDs for stable output
        Collection<Node> sortedNodes = NodeComparator.getSortedNodes(instance.getTemplate().getNodes());
        // Three separate passes over the same sorted nodes group the children by kind: all
        // nodeInstanceData first, then activityInstanceData, then lwpInstanceData.
        for (Node node: sortedNodes) {
            int nodeID = node.getID();
            Element nodeInstDataElement = createInstanceNodeDataElement(document, instance, nodeID);
            instanceElementData.appendChild(nodeInstDataElement);
        }

        // fill the activity instance infos
        for (Node node: sortedNodes) {
            int nodeID = node.getID();
            // Only nodes with a performing agent get an activityInstanceData element.
            if (instance.getPerformingAgent(nodeID) != null) {
                Element activityInstDataElement = createInstanceActivityDataElement(document, instance, nodeID);
                instanceElementData.appendChild(activityInstDataElement);
            }
        }

        // fill the lwp instance data element
        for (Node node: sortedNodes) {
            int nodeID = node.getID();
            int iteration = instance.getNodeIteration(nodeID);
            // Only nodes whose EBP is a LightWeightProcess can have LWP instance IDs.
            if (null != node.getExecutableBusinessProcess() && node.getExecutableBusinessProcess() instanceof LightWeightProcess) {
                // Every iteration from 0 through the node's current one is visited; iteration 2
                // visits 0, 1 and 2. Iterations with a null or empty ID list produce no element.
                for (int i = 0; iteration >= i; ++i) {
                    List<UUID> currIt = instance.getNodeLWPInstanceID(nodeID, i);
                    if (null != currIt && currIt.size() > 0) {
                        // The ID list is read again by createInstanceLwpElement, so both reads
                        // must return the same list for this iteration.
                        Element lightWeightInstDataElement = createInstanceLwpElement(document, instance, nodeID, i);
                        instanceElementData.appendChild(lightWeightInstDataElement);
                    }
                }
            }
        }
    }

    /**
     * Fill the node data of an executable instance
     * 
     * @param document
     *            the DOM Document to work on
     * @param instanceElementData
     *            the instance's "instanceNodeData" element to fill (not null)
     * @param instance
     *            the executable instance to take the information from
     * @param nodeID
     *            the ID of the node whose data to export
     */
    private static void fillExecutableInstanceElementData(Document document, Element instanceElementData, ExecutableInstance instance,
            int nodeID) {
        int iteration = instance.getNodeIteration(nodeID);
        instanceElementData.setAttributeNS(null, "nodeID", "n" + nodeID);
        addElement(document, instanceElementData, "nodeState", instance
                .getNodeState(nodeID).toString());
        addElement(document, instanceElementData, "iteration", Integer
                .toString(iteration));
        if (instance.getExecutionMode(nodeID) != null) {
            addElement(document, instanceElementData, "executionMode", instance
                    .getExecutionMode(nodeID).toString());
        }
        // Iterations run from 0 up to and including the current iteration; for iteration 2 the
        // loop reads 0, 1 and 2. Unlike the grouped lwpInstanceData of plain instances, each
        // instance ID here gets its own lwpInstanceData element carrying its iteration as an
        // attribute.
        for (int i = 0; iteration >= i; ++i) {
            List<UUID> currIt = instance.getNodeLWPInstanceID(nodeID, i);
            if (null != currIt && currIt.size() > 0) {
                for (UUID instanceId: currIt) {
                    Element e = addElement(document, instanceElementData, "lwpInstanceData",
                            instanceId.toString());
                    e.setAttributeNS(null, "iteration", Integer.toString(i));
                }
            }
        }
        // the performing agent
        if (instance.getPerformingAgent(nodeID) != null) {
            Element qaElement = addElement(document, instanceElementData, "performingAgent");
            fillQualifiedAgentElement(document, NS, qaElement, instance.getPerformingAgent(nodeID), false);
        }

        // Each enquiry gets its own repeated "currentEnquiries" element instead of one container
        // holding all of them.
        if (instance.getCurrentEnquiries(nodeID).size() > 0) {
            for (Enquiry enq: instance.getCurrentEnquiries(nodeID)) {
                Element enqElement = addElement(document, instanceElementData, "currentEnquiries");
                fillEnquiryElement(document, enqElement, enq);
            }
        }

        if (instance.getRepliedEnquiry(nodeID) != null) {
            Element enqElement = addElement(document, instanceElementData, "repliedEnquiry");
            fillEnquiryElement(document, enqElement, instance.getRepliedEnquiry(nodeID));
        }

        // add the assigned runtime manager for the node
        URI[] runtimeManager = instance.getAssignedRuntimeManager(nodeID);
        // The runtime manager element is written only for a non-null, non-empty URI array.
        if (null != runtimeManager && runtimeManager.length > 0) {
            instanceElementData.appendChild(createURIArrayElement(document, NS, runtimeManager,
                    "runtimeManager", false));
        }
    }

    /**
     * Fills an enquiry element with the content of an enquiry
     * 
     * @param document
     *            the DOM Document in which the child elements should be created
     * @param enqElement
     *            the element to fill with the enquiry's content
     * @param enq
     *            the enquiry to export
     */
    private static void fillEnquiryElement(Document document, Element enqElement, Enquiry enq) {
        // add the originator
        Element origElement = addElement(document, enqElement, "originator");
        fillQualifiedAgentElement(document, NS, origElement, enq.getOriginator(), true);

        // the recipients
        for (QualifiedAgent recipient: enq.getRecipients()) {
            // Each recipient gets its own repeated "recipients" element.
            Element recElement = addElement(document, enqElement, "recipients");
            fillQualifiedAgentElement(document, NS, recElement, recipient, true);
        }

        // the question
        addElement(document, enqElement, "question", enq.getQuestion());

        // the optional reply
        if (enq.getReply() != null) {
            addElement(document, enqElement, "reply", enq.getReply());
        }

        // the optional replier
        if (enq.getReplier() != null) {
            Element replElement = addElement(document, enqElement, "replier");
            fillQualifiedAgentElement(document, NS, replElement, enq.getReplier(), true);
        }
    }

    /**
     * Create a "nodeInstanceData"-element
     * 
     * @param document
     *            the DOM Document in which the "nodeInstanceData"-element should be created
     * @param instance
     *            an instance
     * @param nodeID
     *            the ID of a node in the instance
     * @return a "nodeInstanceData" DOM Element with the information for the given node from the given instance
     */
    private static Element createInstanceNodeDataElement(Document document, Instance instance, int nodeID) {
        Element nodeInstDataElement = document.createElementNS(NS, "nodeInstanceData");
        nodeInstDataElement.setAttributeNS(null, "nodeID", "n" + nodeID);
        addElement(document, nodeInstDataElement, "nodeState", instance.getNodeState(nodeID)
                .toString());
        addElement(document, nodeInstDataElement, "iteration", Integer.toString(instance
                .getNodeIteration(nodeID)));
        if (instance.getExecutionMode(nodeID) != null) {
            addElement(document, nodeInstDataElement, "executionMode", instance
                    .getExecutionMode(nodeID).toString());
        }

        return nodeInstDataElement;
    }

    /**
     * Create an "activityInstanceData"-element
     * 
     * @param document
     *            the DOM Document in which the "activityInstanceData"-element should be created
     * @param instance
     *            an instance
     * @param nodeID
     *            the ID of a node in the instance
     * @return an "activityInstanceData" DOM Element with the information for the given node from the given instance
     */
    private static Element createInstanceActivityDataElement(Document document, Instance instance, int nodeID) {
        Element activityInstDataElement = document.createElementNS(NS, "activityInstanceData");
        activityInstDataElement.setAttributeNS(null, "nodeID", "n" + nodeID);
        // the activity's agent
        Element activityAgentElement = addElement(document, activityInstDataElement, "activityAgent");
        fillQualifiedAgentElement(document, NS, activityAgentElement, instance.getPerformingAgent(nodeID), false);

        return activityInstDataElement;
    }

    /**
     * Creates one lwpInstanceData element for a node and iteration that lists every LWP instance
     * ID of that iteration as an "instanceID" child. This grouped form is used only for plain
     * instances.
     */
    private static Element createInstanceLwpElement(Document document, Instance instance, int nodeId, int iteration) {
        Element lwpInstElement = document.createElementNS(NS, "lwpInstanceData");
        lwpInstElement.setAttributeNS(null, "nodeID", "n" + nodeId);
        lwpInstElement.setAttributeNS(null, "iteration", Integer.toString(iteration));

        for (UUID instanceID: instance.getNodeLWPInstanceID(nodeId, iteration)) {
            addElement(document, lwpInstElement, "instanceID", instanceID.toString());
        }

        return lwpInstElement;
    }

    /**
     * Creates a set of parameters sorted by a ParameterComparator
     * 
     * @param parameters
     *            the parameters to sort
     * @return the sorted parameters
     */
    private static Set<ProcessModelParameter> sortedParameters(Collection<ProcessModelParameter> parameters) {
        // A TreeSet with ParameterComparator gives a stable order; parameters the comparator ranks
        // as equal collapse into one.
        TreeSet<ProcessModelParameter> params = new TreeSet<ProcessModelParameter>(new ParameterComparator());
        params.addAll(parameters);
        return params;
    }

    /**
     * Writes one templateLock per map entry, in the map's iteration order, with its template ID,
     * lock count and locking agent. The root carries a format version of its own.
     */
    public static Element createTemplateLocksElement(Document document, Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks) {
        Element root = document.createElementNS(NS, "templateLocks");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, ProcessModelXMLHelperTools.LockDescription> entry: locks.entrySet()) {
            Element child = document.createElementNS(NS, "templateLock");
            addElement(document, child, "templateID", entry.getKey().toString());
            addElement(document, child, "lockCount", Integer.toString(entry.getValue()
                    .getLockCount()));
            Element qa = document.createElementNS(NS, "lockingAgent");
            fillQualifiedAgentElement(document, NS, qa, entry.getValue().getAgent(), true);
            child.appendChild(qa);

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Same layout as the template locks, but keyed by instance ID.
     */
    public static Element createInstanceLocksElement(Document document, Map<UUID, ProcessModelXMLHelperTools.LockDescription> locks) {
        Element root = document.createElementNS(NS, "instanceLocks");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, ProcessModelXMLHelperTools.LockDescription> entry: locks.entrySet()) {
            Element child = document.createElementNS(NS, "instanceLock");
            addElement(document, child, "instanceID", entry.getKey().toString());
            addElement(document, child, "lockCount", Integer.toString(entry.getValue()
                    .getLockCount()));
            Element qa = document.createElementNS(NS, "lockingAgent");
            fillQualifiedAgentElement(document, NS, qa, entry.getValue().getAgent(), true);
            child.appendChild(qa);

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Creates an element for mappings from embedded template IDs (keys) to their parent template IDs (values).
     * 
     * @param document
     *            the DOM Document in which the element should be created
     * @param mapping
     *            the embedded template mapping
     * @return the created "embeddedTemplateMappings"-element
     */
    public static Element createEmbeddedTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
        Element root = document.createElementNS(NS, "embeddedTemplateMappings");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, UUID> entry: mapping.entrySet()) {
            Element child = document.createElementNS(NS, "embeddedTemplateMapping");
            addElement(document, child, "parentTemplateID", entry.getValue().toString());
            addElement(document, child, "embeddedTemplateID", entry.getKey().toString());

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Writes one baseTemplateMapping per entry, with the key as templateID and the value as
     * baseTemplateID.
     */
    public static Element createBaseTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
        Element root = document.createElementNS(NS, "baseTemplateMappings");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, UUID> entry: mapping.entrySet()) {
            Element child = document.createElementNS(NS, "baseTemplateMapping");
            addElement(document, child, "templateID", entry.getKey().toString());
            addElement(document, child, "baseTemplateID", entry.getValue().toString());

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Writes one adhocTemplateMapping per entry. The instance ID value may be null and is then
     * omitted, leaving only the template ID.
     */
    public static Element createAdhocTemplateMappingElement(Document document, Map<UUID, UUID> mapping) {
        Element root = document.createElementNS(NS, "adhocTemplateMappings");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, UUID> entry: mapping.entrySet()) {
            Element child = document.createElementNS(NS, "adhocTemplateMapping");
            addElement(document, child, "templateID", entry.getKey().toString());
            if (entry.getValue() != null) {
                addElement(document, child, "instanceID", entry.getValue().toString());
            }

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Writes one processType per item with its type name and root template ID, in the set's
     * iteration order.
     */
    public static Element createProcessTypesElement(Document document, Set<ProcessModelXMLHelperTools.SerialisableProcessType> items) {
        Element root = document.createElementNS(NS, "processTypes");
        root.setAttributeNS(null, "version", "1");

        for (ProcessModelXMLHelperTools.SerialisableProcessType item: items) {
            Element child = document.createElementNS(NS, "processType");
            addElement(document, child, "name", item.typeName);
            addElement(document, child, "rootTemplateID", item.rootID.toString());

            root.appendChild(child);
        }

        return root;
    }

    /**
     * Writes one templateInformation per template. The parent ID is optional, while
     * childTemplateIDs is always written and stays empty when there are no children.
     */
    public static Element createTemplateInformationsElement(Document document,
            Map<UUID, ProcessModelXMLHelperTools.TemplateInformation> items) {
        Element root = document.createElementNS(NS, "templateInformations");
        root.setAttributeNS(null, "version", "1");

        for (Map.Entry<UUID, ProcessModelXMLHelperTools.TemplateInformation> entry: items.entrySet()) {
            Element child = document.createElementNS(NS, "templateInformation");
            addElement(document, child, "templateID", entry.getKey().toString());
            if (null != entry.getValue().parentTemplateID) {
                addElement(document, child, "parentTemplateID", entry.getValue().parentTemplateID
                        .toString());
            }
            addElement(document, child, "creationTime", Long.toString(entry.getValue().creationTime));
            addElement(document, child, "modificationTime", Long
                    .toString(entry.getValue().modificationTime));
            addElement(document, child, "internalVersion", entry.getValue().internalVersion);

            Element childIDs = document.createElementNS(NS, "childTemplateIDs");
            for (UUID id: entry.getValue().childTemplateIDs) {
                addElement(document, childIDs, "uuid", id.toString());
            }
            child.appendChild(childIDs);

            // Each URI array becomes its own processManagers element, so there is one such element
            // per deployment and none when the list is empty.
            for (URI[] uris: entry.getValue().deployedProcessManagers) {
                Element processManagers = document.createElementNS(NS, "processManagers");
                for (URI uri: uris) {
                    addElement(document, processManagers, "processManagerURI", uri.toString());
                }
                child.appendChild(processManagers);
            }

            root.appendChild(child);
        }

        return root;
    }

    /**
     * These overloads bind the process model namespace, so every child element built here lands in
     * NS.
     */
    private static Element addElement(Document document, Element parent, String type) {
        return addElement(document, NS, parent, type);
    }

    private static Element addElement(Document document, Element parent, String type, String textContent) {
        return addElement(document, NS, parent, type, textContent);
    }

    private static Element addElement(Document document, Element parent, String type, String textContent,
            ActivityConstants.ActivityModelEntityType entityType) {
        return addElement(document, NS, parent, type, textContent, entityType);
    }
}
