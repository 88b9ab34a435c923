/*
 * Turns XML documents into process model objects: templates with nodes, data elements, edges and
 * structural data, instances with per-node runtime state, and the status records kept beside both.
 * The file and stream readers validate the DOM against a schema and check the root's version
 * attribute, then pass the root to readTemplate or readInstance. These walk child elements by
 * local name, gather values into local collections and hand them in one call to the
 * ProcessModelFactory, recursing through nodes, executable business processes and nested
 * templates. Absent optional elements become null, false or empty collections; an unexpected
 * element aborts with an IllegalArgumentException.
 */
package de.bellero.adept2.model.processmodel.xml;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.DecisionStatement;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.Edge;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.InstanceStatus;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.StructuredDataEdge;
import de.bellero.adept2.model.processmodel.StructuredEdge;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLConstants.SchemaType;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.XMLDecisionStatement;
import de.bellero.adept2.model.processmodel.xml.ProcessModelXMLHelperTools.XMLParameter;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.xml.VersionException;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Imports process model objects (templates, instances and their status) from the XML documents that
 * {@link ProcessModelXMLExport} writes. All model objects are created by the given
 * {@link ProcessModelFactory}, so whether they are changeable is decided by the factory.
 */
public class ProcessModelXMLImport
{
	/** the format version of the template element written by the export */
	private static final String TEMPLATE_VERSION = "16";

	/** the format version of the (executable) instance element written by the export */
	private static final String INSTANCE_VERSION = "3";

	/** the value of an edge code that is not set (the export leaves the element out) */
	private static final long EDGE_CODE_NOT_SET = Integer.MIN_VALUE;

	/**
	 * The only state of the importer; every model object, down to empty configurations and plug-in
	 * data, is created through it, and it is never reassigned, so one importer can read many
	 * documents in turn.
	 */
	private final ProcessModelFactory pmf;

	/**
	 * @param pmf
	 *            the factory that creates the imported model objects
	 */
	public ProcessModelXMLImport(ProcessModelFactory pmf)
	{
		this.pmf = pmf;
	}

	/*
	 * ***************************************************************************************
	 * files, streams and documents
	 * ***************************************************************************************
	 */

	/**
	 * Reads a template from a file, validating it against the template schema.
	 * 
	 * @throws VersionException
	 *             if the file holds another format version
	 * @throws XMLFormatException
	 *             if the file is no valid template document
	 * @throws IOException
	 *             if the file can't be read
	 */
	public Template getTemplateFromFile(File file) throws VersionException, XMLFormatException, IOException
	{
		// Reading, schema validation and the version check all finish before any model object is
		// built, so a rejected file leaves nothing half-created.
		return getTemplateFromDocument(readTemplateDocument(XMLHelperTools.getDocumentFromFile(file, null, null)));
	}

	/**
	 * Reads a template from a stream, validating it against the template schema.
	 * 
	 * @throws VersionException
	 *             if the stream holds another format version
	 * @throws XMLFormatException
	 *             if the stream holds no valid template document
	 * @throws IOException
	 *             if the stream can't be read
	 */
	public Template getTemplateFromStream(InputStream in) throws VersionException, XMLFormatException, IOException
	{
		// Takes the same path as getTemplateFromFile; only the source of the DOM differs.
		return getTemplateFromDocument(readTemplateDocument(XMLHelperTools.getDocumentFromStream(in)));
	}

	/**
	 * Reads the template held by the document (which is not validated here).
	 * 
	 * @throws IOException
	 *             if the document holds no template
	 */
	public Template getTemplateFromDocument(Document document) throws IOException
	{
		// Unlike the file and stream readers this skips schema and version checks, so a caller
		// passing its own DOM gets only the root name check and the per-element checks in
		// readTemplate.
		return readTemplate(getRoot(document, "template"));
	}

	/**
	 * @return the status stored with the template in the file, <code>null</code> if there is none
	 */
	public TemplateStatus getTemplateStatusFromTemplateFile(File file) throws VersionException, XMLFormatException, IOException
	{
		// The whole template document is validated even though only its status child is read.
		return getTemplateStatusFromDocument(readTemplateDocument(XMLHelperTools.getDocumentFromFile(file, null, null)));
	}

	/**
	 * @return the status stored with the template in the stream, <code>null</code> if there is none
	 */
	public TemplateStatus getTemplateStatusFromStream(InputStream in) throws VersionException, XMLFormatException, IOException
	{
		return getTemplateStatusFromDocument(readTemplateDocument(XMLHelperTools.getDocumentFromStream(in)));
	}

	/**
	 * @return the status stored with the template in the document, <code>null</code> if there is
	 *         none
	 * @throws IllegalArgumentException
	 *             if the document holds no template
	 */
	public TemplateStatus getTemplateStatusFromDocument(Document document)
	{
		Element root = document.getDocumentElement();
		// The root must be named template; an instance document is rejected here instead of
		// yielding the status of its embedded template.
		if (root == null || !"template".equals(localName(root)))
		{
			throw new IllegalArgumentException("The document holds no template.");
		}
		Element status = child(root, "templateStatus");
		// The status element carries no ID of its own, so it is tied to the template through the
		// root's id attribute, which must be a UUID string.
		return (status == null) ? null : readTemplateStatus(status, UUID.fromString(root.getAttribute("id")));
	}

	/**
	 * Reads an instance (or an executable instance) with the template stored in the file.
	 */
	public Instance getInstanceFromFile(File file) throws VersionException, XMLFormatException, IOException
	{
		// Passing null makes getInstanceFromDocument build the template from the copy embedded in
		// the instance document.
		return getInstanceFromDocument(readInstanceDocument(XMLHelperTools.getDocumentFromFile(file, null, null)), null);
	}

	/**
	 * Reads an instance (or an executable instance) with the template stored in the stream.
	 */
	public Instance getInstanceFromStream(InputStream in) throws VersionException, XMLFormatException, IOException
	{
		return getInstanceFromDocument(readInstanceDocument(XMLHelperTools.getDocumentFromStream(in)), null);
	}

	/**
	 * Reads the instance (or executable instance) held by the document.
	 * 
	 * @param template
	 *            the template of the instance; <code>null</code> to take the template stored in the
	 *            document
	 * @throws IOException
	 *             if the document holds no instance, or no template is given and the document holds
	 *             none
	 */
	public Instance getInstanceFromDocument(Document document, Template template) throws IOException
	{
		// Accepts both instance and executableInstance roots; readInstance treats them alike.
		Element root = getInstanceRoot(document);
		if (template == null)
		{
			// Only a direct template child counts; templateID text is not consulted, so a document
			// holding just the ID cannot be read without a template from the caller.
			Element templateElement = child(root, "template");
			if (templateElement == null)
			{
				throw new IOException(String.format("The document of instance '%s' holds no template.", root.getAttribute("id")));
			}
			// When the caller supplies a template, the embedded one is never parsed, and
			// readInstance skips that element as well.
			template = readTemplate(templateElement);
		}
		return readInstance(root, template);
	}

	/**
	 * @return the status stored with the instance in the file, <code>null</code> if there is none
	 */
	public InstanceStatus getInstanceStatusFromInstanceFile(File file) throws VersionException, XMLFormatException, IOException
	{
		// Validates and checks the version before looking for the status, as the template status
		// readers do.
		Element root = getInstanceRoot(readInstanceDocument(XMLHelperTools.getDocumentFromFile(file, null, null)));
		Element status = child(root, "instanceStatus");
		// As with templates, the status is bound to its instance through the root's id attribute.
		return (status == null) ? null : readInstanceStatus(status, UUID.fromString(root.getAttribute("id")));
	}

	/**
	 * @return whether the template of the instance in the document was modified (the instance then
	 *         holds its own template)
	 */
	public boolean getIsModifiedFromInstanceDocument(Document document) throws IOException
	{
		// A missing isModified element reads as false, since Boolean.parseBoolean gives false for
		// null; only the text true, in any letter case, gives true.
		return Boolean.parseBoolean(text(getInstanceRoot(document), "isModified"));
	}

	/**
	 * @return the ID of the template of the instance in the document, <code>null</code> if the
	 *         document holds neither the template nor its ID
	 */
	public UUID getTemplateIDFromInstanceDocument(Document document) throws IOException
	{
		Element root = getInstanceRoot(document);
		// An embedded template takes precedence: its id attribute is returned even if a templateID
		// element is present as well.
		Element templateElement = child(root, "template");
		if (templateElement != null)
		{
			return UUID.fromString(templateElement.getAttribute("id"));
		}
		// With neither element present, text returns null and uuid turns that into a null result;
		// the literal text null does the same.
		return uuid(text(root, "templateID"));
	}

	/**
	 * Validates a template document and checks its format version.
	 */
	private static Document readTemplateDocument(Document document) throws VersionException, XMLFormatException
	{
		// Validation runs before the version check, so a document that breaks the schema is
		// reported as an XMLFormatException even if its version also differs.
		ProcessModelXMLHelperTools.validateDocument(document, SchemaType.TEMPLATE);
		checkVersion(document.getDocumentElement(), TEMPLATE_VERSION);
		return document;
	}

	/**
	 * Validates an instance or executable instance document and checks its format version.
	 */
	private static Document readInstanceDocument(Document document) throws VersionException, XMLFormatException
	{
		Element root = document.getDocumentElement();
		// The schema is chosen by root name: an executableInstance root gets the executable
		// instance schema, any other root is validated against the plain instance schema.
		boolean executable = root != null && "executableInstance".equals(localName(root));
		ProcessModelXMLHelperTools.validateDocument(document, executable ? SchemaType.EXECUTABLE_INSTANCE : SchemaType.INSTANCE);
		// Both instance kinds share one format version.
		checkVersion(root, INSTANCE_VERSION);
		return document;
	}

	private static void checkVersion(Element root, String version) throws VersionException
	{
		// getAttribute gives an empty value for a missing attribute, so a root without a version
		// is rejected like one with a different version; the comparison is exact text, with no
		// ordering of versions.
		if (!version.equals(root.getAttribute("version")))
		{
			throw new VersionException(String.format("The format version '%s' of the %s is not supported (expected: '%s').",
					root.getAttribute("version"), localName(root), version));
		}
	}

	/**
	 * Checks only the root's local name; the IOException thrown here is the one
	 * getTemplateFromDocument declares.
	 */
	private static Element getRoot(Document document, String name) throws IOException
	{
		Element root = document.getDocumentElement();
		if (root == null || !name.equals(localName(root)))
		{
			throw new IOException(String.format("The document holds no %s.", name));
		}
		return root;
	}

	private static Element getInstanceRoot(Document document) throws IOException
	{
		Element root = document.getDocumentElement();
		// Either root name is accepted; a document without a root element fails the same way as
		// one with another root.
		if (root == null || !("instance".equals(localName(root)) || "executableInstance".equals(localName(root))))
		{
			throw new IOException("The document holds no instance.");
		}
		return root;
	}

	/*
	 * ***************************************************************************************
	 * templates
	 * ***************************************************************************************
	 */

	/**
	 * Reads a "template" element (see {@link ProcessModelXMLExportTools#createTemplateElement}).
	 */
	private Template readTemplate(Element element)
	{
		// Must hold a UUID string, otherwise UUID.fromString throws before any child is read; the
		// ID is also handed to every node so embedded processes know the template holding them.
		UUID id = UUID.fromString(element.getAttribute("id"));
		String name = null;
		String description = null;
		String processType = null;
		QualifiedAgent supervisor = null;
		String version = null;
		// Every collection starts empty, so a template without nodes, edges or parameters is still
		// built, with empty collections rather than null.
		Collection<Node> nodes = new ArrayList<Node>();
		Collection<DataElement> dataElements = new ArrayList<DataElement>();
		Set<StructuredEdge> edges = new HashSet<StructuredEdge>();
		Set<StructuredDataEdge> dataEdges = new HashSet<StructuredDataEdge>();
		Map<Integer, ProcessModelFactory.StructuralNodeData> structuralData = new HashMap<Integer, ProcessModelFactory.StructuralNodeData>();
		Map<Integer, List<Integer>> disabledConnectors = new HashMap<Integer, List<Integer>>();
		// A template without startNode or endNode elements gets 0 for them.
		int startNodeID = 0;
		int endNodeID = 0;
		String instanceNameTemplate = null;
		ConfigurationDescription configurationDescription = null;
		Configuration configuration = null;
		Configuration testConfiguration = null;
		Set<ProcessModelParameter> inputParameters = new HashSet<ProcessModelParameter>();
		Set<ProcessModelParameter> outputParameters = new HashSet<ProcessModelParameter>();
		// Only the element is kept; supportedPlugins and pluginDatas both read it after the loop,
		// and both return empty maps while it is null.
		Element pluginData = null;
		Map<String, String> userAttributes = new HashMap<String, String>();

		// Children may come in any order; if a name repeats, single values and parameter sets keep
		// the last occurrence, while nodes, data elements, edges and structural data accumulate.
		for (Element child : children(element))
		{
			switch (localName(child))
			{
				case "name":
					name = child.getTextContent();
					break;
				case "description":
					description = child.getTextContent();
					break;
				case "processType":
					processType = child.getTextContent();
					break;
				case "supervisorAgent":
					supervisor = readQualifiedAgent(child);
					break;
				case "version":
					version = child.getTextContent();
					break;
				case "nodes":
					for (Element nodeElement : children(child))
					{
						// Nodes receive the template ID so an embedded process inside a node can
						// refer to the template holding it.
						nodes.add(readNode(nodeElement, id));
					}
					break;
				case "dataElements":
					for (Element deElement : children(child))
					{
						dataElements.add(readDataElement(deElement));
					}
					break;
				case "edges":
					for (Element edgeElement : children(child))
					{
						edges.add(readStructuredEdge(edgeElement));
					}
					break;
				case "dataEdges":
					for (Element dataEdgeElement : children(child))
					{
						dataEdges.add(readStructuredDataEdge(dataEdgeElement));
					}
					break;
				case "startNode":
					// Start and end nodes are given as prefixed references, e.g. the text n1
					// yields 1.
					startNodeID = parseID(child.getTextContent());
					break;
				case "endNode":
					endNodeID = parseID(child.getTextContent());
					break;
				case "structuralData":
					readStructuralData(child, structuralData, disabledConnectors);
					break;
				case "instanceNameTemplate":
					instanceNameTemplate = child.getTextContent();
					break;
				case "configurationDescription":
					configurationDescription = readConfigurationDescription(child);
					break;
				case "configuration":
					configuration = readConfiguration(child);
					break;
				case "testConfiguration":
					testConfiguration = readConfiguration(child);
					break;
				case "inputParameters":
					// parameters drops the indexed flag, which only varParEBP reads, and stores
					// the parameters in a set, so their document order is not kept.
					inputParameters = parameters(readParameters(child));
					break;
				case "outputParameters":
					outputParameters = parameters(readParameters(child));
					break;
				case "pluginDataContainer":
					pluginData = child;
					break;
				case "userAttributes":
					userAttributes = XMLImportTools.getUserAttributes(child);
					break;
				case "templateStatus":
					// read by getTemplateStatusFromDocument
					break;
				default:
					// Any child not listed fails the whole import, so a new element in the format
					// needs its own case here.
					throw unknownElement(element, child);
			}
		}
		// Missing configuration elements become empty objects, so the factory never receives null
		// for the description, configuration or test configuration.
		if (configurationDescription == null)
		{
			configurationDescription = this.pmf.createConfigurationDescription(new HashMap<String, ConfigurationDescription.ConfigurationEntry>());
		}
		if (configuration == null)
		{
			configuration = this.pmf.createConfiguration(new HashMap<String, String>(), new HashSet<String>());
		}
		if (testConfiguration == null)
		{
			testConfiguration = this.pmf.createConfiguration(new HashMap<String, String>(), new HashSet<String>());
		}
		// name, description, processType, supervisor, version and instanceNameTemplate are passed
		// as null when their elements are absent.
		return this.pmf.createTemplate(id, name, description, configurationDescription, configuration, testConfiguration, processType,
				supervisor, version, inputParameters, outputParameters, null, nodes, dataElements, edges, dataEdges, structuralData,
				disabledConnectors, startNodeID, endNodeID, instanceNameTemplate, supportedPlugins(pluginData), pluginDatas(pluginData),
				userAttributes);
	}

	/**
	 * Reads the "structuralNodeData" and "disabledNodeConnectors" elements of a "structuralData"
	 * element.
	 */
	private void readStructuralData(Element element, Map<Integer, ProcessModelFactory.StructuralNodeData> structuralData,
			Map<Integer, List<Integer>> disabledConnectors)
	{
		for (Element child : children(element))
		{
			// The nodeID attribute is parsed before the element name is checked, so both child
			// kinds carry a prefixed node reference and both maps are keyed by the bare number.
			int nodeID = parseID(child.getAttribute("nodeID"));
			if ("structuralNodeData".equals(localName(child)))
			{
				// start and end flow nodes have no split node
				String splitNodeID = text(child, "splitNodeID");
				// Without a splitNodeID element the split node is passed as Integer.MIN_VALUE;
				// type must name a NodeType constant, and topologicalID, branchID and
				// correspondingBlockNodeID must be present, as valueOf, parseInt and parseID fail
				// on missing text.
				structuralData.put(nodeID, this.pmf.createStructuralNodeData(nodeID, ProcessConstants.NodeType.valueOf(text(child, "type")),
						Integer.parseInt(text(child, "topologicalID")), Integer.parseInt(text(child, "branchID")),
						(splitNodeID == null) ? Integer.MIN_VALUE : parseID(splitNodeID), parseID(text(child, "correspondingBlockNodeID"))));
			}
			else if ("disabledNodeConnectors".equals(localName(child)))
			{
				List<Integer> connectors = new ArrayList<Integer>();
				for (Element connector : children(child))
				{
					// Connector numbers are plain integers, unlike node references, so they are
					// parsed without stripping a prefix.
					connectors.add(Integer.valueOf(connector.getTextContent()));
				}
				// A second disabledNodeConnectors element for the same node replaces the first
				// list instead of extending it.
				disabledConnectors.put(nodeID, connectors);
			}
			else
			{
				throw unknownElement(element, child);
			}
		}
	}

	/**
	 * Reads a "templateStatus" element.
	 */
	private TemplateStatus readTemplateStatus(Element element, UUID templateID)
	{
		// Every flag reads false and every comment null when its element is absent;
		// templateBuildtimeState and usageAsSubprocess are required, as valueOf fails on missing
		// or unknown names.
		return this.pmf.createTemplateStatus(templateID,
				ProcessConstants.TemplateBuildtimeState.valueOf(text(element, "templateBuildtimeState")),
				ProcessConstants.TemplateUsage.valueOf(text(element, "usageAsSubprocess")), bool(element, "isTopLevelUsable"),
				bool(element, "isDerivable"), text(element, "isDerivableComment"), bool(element, "isOutdated"),
				text(element, "isOutdatedComment"), bool(element, "isOutdatedSubProcess"), text(element, "isOutdatedCommentSubProcess"),
				bool(element, "isInstanceable"), text(element, "isInstantiableComment"), bool(element, "isInstanceableSubProcess"),
				text(element, "isInstantiableCommentSubProcess"), bool(element, "areInstancesMigratableTo"),
				text(element, "areInstancesMigratableToComment"), bool(element, "areInstancesMigratableToSubProcess"),
				text(element, "areInstancesMigratableToCommentSubProcess"), bool(element, "areInstancesChangeable"),
				text(element, "areInstancesChangeableComment"), bool(element, "areInstancesChangeableSubProcess"),
				text(element, "areInstancesChangeableCommentSubProcess"), text(element, "starterRule"));
	}

	/**
	 * Reads a "node" element.
	 * 
	 * @param templateID
	 *            the ID of the template holding the node
	 */
	private Node readNode(Element element, UUID templateID)
	{
		String name = null;
		UUID iconID = null;
		String description = null;
		String staffAssignmentRule = null;
		ExecutableBusinessProcess ebp = null;
		boolean autoStart = false;
		// The maps are filled up front, so the loop can add to an access type without creating its
		// entry, and the factory gets an entry even for access types the node never uses.
		Map<AccessType, Map<String, Integer>> connectorMapping = new HashMap<AccessType, Map<String, Integer>>();
		Map<AccessType, Set<ProcessModelParameter>> systemParameters = new HashMap<AccessType, Set<ProcessModelParameter>>();
		String groupName = null;
		String groupExecutionContext = null;
		Element pluginData = null;
		Map<String, String> userAttributes = new HashMap<String, String>();
		for (AccessType accessType : AccessType.values())
		{
			connectorMapping.put(accessType, new HashMap<String, Integer>());
		}
		// Only system-related access types get a parameter set, so nodeParameters entries must
		// name one of those; any other access type finds no set.
		for (AccessType accessType : AccessType.systemRelatedValues())
		{
			systemParameters.put(accessType, new HashSet<ProcessModelParameter>());
		}

		for (Element child : children(element))
		{
			switch (localName(child))
			{
				case "name":
					name = child.getTextContent();
					break;
				case "iconID":
					iconID = uuid(child.getTextContent());
					break;
				case "description":
					description = child.getTextContent();
					break;
				case "staffAssignmentRule":
					staffAssignmentRule = child.getTextContent();
					break;
				case "executableBusinessProcess":
					ebp = readExecutableBusinessProcess(child, templateID);
					break;
				case "autoStart":
					autoStart = Boolean.parseBoolean(child.getTextContent());
					break;
				case "connectorParameterMappings":
					for (Element mapping : children(child))
					{
						// Maps a parameter name to a connector number per access type; a repeated
						// parameter name under the same access type keeps the last connector.
						connectorMapping.get(AccessType.valueOf(mapping.getAttribute("accessType"))).put(mapping.getAttribute("parameterName"),
								Integer.valueOf(mapping.getAttribute("connector")));
					}
					break;
				case "nodeParameters":
					for (Element parameter : children(child))
					{
						// Node parameters are read like activity parameters, but only the
						// parameter itself is kept and the indexed flag is dropped.
						systemParameters.get(AccessType.valueOf(parameter.getAttribute("accessType"))).add(
								readParameter(parameter).getParameter());
					}
					break;
				case "groupName":
					groupName = child.getTextContent();
					break;
				case "groupExecutionContext":
					groupExecutionContext = child.getTextContent();
					break;
				case "pluginDataContainer":
					pluginData = child;
					break;
				case "userAttributes":
					userAttributes = XMLImportTools.getUserAttributes(child);
					break;
				default:
					throw unknownElement(element, child);
			}
		}
		// The node ID comes from the prefixed id attribute, e.g. n5 gives 5; without
		// executableBusinessProcess the node is created with a null EBP, and without autoStart it
		// does not start automatically.
		return this.pmf.createNode(parseID(element.getAttribute("id")), name, description, staffAssignmentRule, ebp, autoStart, iconID,
				groupName, groupExecutionContext, connectorMapping, systemParameters, supportedPlugins(pluginData), pluginDatas(pluginData),
				userAttributes);
	}

	/**
	 * Reads a "dataElement" element.
	 */
	private DataElement readDataElement(Element element)
	{
		// Unlike readNode, children are looked up by name instead of walked, so unknown children
		// of a data element are ignored rather than rejected.
		Element pluginData = child(element, "pluginDataContainer");
		Element userAttributes = child(element, "userAttributes");
		// name, description and udtName may be null, type must name an AdeptDataType constant,
		// iconID and identifierID become null when absent, and isPublic and isVirtual default to
		// false.
		return this.pmf.createDataElement(parseID(element.getAttribute("id")), text(element, "name"),
				ProcessConstants.AdeptDataType.valueOf(text(element, "type")), text(element, "description"), text(element, "udtName"),
				uuid(text(element, "iconID")), uuid(text(element, "identifierID")), bool(element, "isPublic"), bool(element, "isVirtual"),
				supportedPlugins(pluginData), pluginDatas(pluginData), userAttributes(userAttributes));
	}

	/**
	 * Reads an "edge" element of the template's edges.
	 */
	private StructuredEdge readStructuredEdge(Element element)
	{
		// The edge code is optional; without it the edge gets EDGE_CODE_NOT_SET, and a present
		// code must parse as a long.
		String edgeCode = text(element, "edgeCode");
		Edge edge = this.pmf.createEdge(ProcessConstants.EdgeType.valueOf(text(element, "edgeType")),
				(edgeCode == null) ? EDGE_CODE_NOT_SET : Long.parseLong(edgeCode), userAttributes(child(element, "userAttributes")));
		// The Edge carries type, code and attributes, the StructuredEdge adds its end points,
		// given as prefixed node references.
		return this.pmf.createStructuredEdge(edge, parseID(element.getAttribute("sourceNodeID")),
				parseID(element.getAttribute("destinationNodeID")));
	}

	/**
	 * Reads a "dataEdge" element of the template's data edges.
	 */
	private StructuredDataEdge readStructuredDataEdge(Element element)
	{
		// Node and data element are prefixed references while connectorID is a plain integer;
		// dataEdgeType must name an AccessType constant and isOptional defaults to false.
		return this.pmf.createStructuredDataEdge(
				this.pmf.createDataEdge(AccessType.valueOf(text(element, "dataEdgeType")), bool(element, "isOptional"),
						userAttributes(child(element, "userAttributes"))), parseID(element.getAttribute("nodeID")),
				Integer.parseInt(element.getAttribute("connectorID")), parseID(element.getAttribute("dataElementID")));
	}

	/*
	 * ***************************************************************************************
	 * executable business processes
	 * ***************************************************************************************
	 */

	/**
	 * Reads an "executableBusinessProcess" element: an activity, a referenced or embedded process
	 * or a variable parallelism EBP.
	 */
	private ExecutableBusinessProcess readExecutableBusinessProcess(Element element, UUID templateID)
	{
		// Only the first child element decides the kind; an empty element means the node has no
		// executable business process.
		Element ebp = firstChild(element);
		if (ebp == null)
		{
			return null;
		}
		switch (localName(ebp))
		{
			case "activity":
				return readActivity(ebp);
			case "referencedProcess":
				return readReferencedProcess(ebp);
			case "embeddedProcess":
				return readEmbeddedProcess(ebp, templateID);
			case "varParEBP":
				// Embedded processes get the template ID as their parent, and a varParEBP passes
				// it on to its nested process, which may be embedded.
				return readVarParEBP(ebp, templateID);
			default:
				throw unknownElement(element, ebp);
		}
	}

	/**
	 * Reads an "activity" element, which is a decision activity if it has a decision parameter.
	 */
	private Activity readActivity(Element element)
	{
		// Records where each locally overrideable attribute was defined; origin fills it while
		// reading and the entries still missing are defaulted after the loop.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = new HashMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>();
		String ecName = null;
		String operationName = null;
		String configurationName = null;
		String name = null;
		String description = null;
		String implementationClass = null;
		Map<ActivityModelEntityType, List<String>> classPaths = new HashMap<ActivityModelEntityType, List<String>>();
		ClassLoaderUsage classLoaderUsage = null;
		byte[] systemComponent = null;
		String guiContextID = null;
		ExecutionControlProperties ecp = null;
		boolean supportsViewOnly = false;
		boolean supportsTestExecution = false;
		UUID iconID = null;
		ActivityConfiguration configuration = null;
		ActivityConfiguration testConfiguration = null;
		ParameterChangePolicy parameterChangePolicy = null;
		String decisionParameter = null;
		List<XMLDecisionStatement> decisionStatements = new ArrayList<XMLDecisionStatement>();
		Set<ProcessModelParameter> inputParameters = new HashSet<ProcessModelParameter>();
		Set<ProcessModelParameter> outputParameters = new HashSet<ProcessModelParameter>();
		Element pluginData = null;
		Map<String, String> userAttributes = new HashMap<String, String>();
		// the activity holds a class path for every entity type, the export leaves empty ones out
		for (ActivityModelEntityType entityType : ActivityModelEntityType.values())
		{
			classPaths.put(entityType, new ArrayList<String>());
		}

		for (Element child : children(element))
		{
			switch (localName(child))
			{
				case "ecName":
					ecName = child.getTextContent();
					break;
				case "operationName":
					operationName = child.getTextContent();
					break;
				case "configurationName":
					configurationName = child.getTextContent();
					break;
				case "name":
					name = child.getTextContent();
					break;
				case "description":
					description = child.getTextContent();
					// Only attributes that can be overridden locally record an origin; name,
					// ecName and the configurations never do.
					origin(child, LocallyOverrideableActivityAttribute.DESCRIPTION, origins);
					break;
				case "implementationClass":
					implementationClass = child.getTextContent();
					origin(child, LocallyOverrideableActivityAttribute.IMPLEMENTATION_CLASS, origins);
					break;
				case "classPaths":
					// Each classPath element replaces the prefilled empty list of its entity type,
					// with entries in document order; a repeated entity type keeps the last list.
					for (Element classPath : children(child))
					{
						List<String> entries = new ArrayList<String>();
						for (Element entry : children(classPath))
						{
							entries.add(entry.getTextContent());
						}
						classPaths.put(ActivityModelEntityType.valueOf(classPath.getAttribute("entityType")), entries);
					}
					break;
				case "classLoaderUsage":
					classLoaderUsage = ClassLoaderUsage.valueOf(child.getTextContent());
					origin(child, LocallyOverrideableActivityAttribute.CLASS_LOADER_USAGE, origins);
					break;
				case "systemComponent":
					// The system component is held as Base64 text and decoded to bytes here; text
					// that does not decode aborts with an IllegalArgumentException from decode.
					systemComponent = decode(child.getTextContent());
					origin(child, LocallyOverrideableActivityAttribute.SYSTEM_COMPONENT, origins);
					break;
				case "guiContextID":
					guiContextID = child.getTextContent();
					origin(child, LocallyOverrideableActivityAttribute.GUI_CONTEXT_ID, origins);
					break;
				case "executionControlProperties":
					ecp = readExecutionControlProperties(child);
					origin(child, LocallyOverrideableActivityAttribute.EXECUTION_CONTROL_PROPERTIES, origins);
					break;
				case "supportsViewOnly":
					supportsViewOnly = Boolean.parseBoolean(child.getTextContent());
					origin(child, LocallyOverrideableActivityAttribute.SUPPORTS_VIEW_ONLY, origins);
					break;
				case "supportsTestExecution":
					supportsTestExecution = Boolean.parseBoolean(child.getTextContent());
					origin(child, LocallyOverrideableActivityAttribute.SUPPORTS_TEST_EXECUTION, origins);
					break;
				case "iconID":
					iconID = uuid(child.getTextContent());
					origin(child, LocallyOverrideableActivityAttribute.ICON_ID, origins);
					break;
				case "configuration":
					configuration = readActivityConfiguration(child);
					break;
				case "testConfiguration":
					testConfiguration = readActivityConfiguration(child);
					break;
				case "parameterChangePolicy":
					parameterChangePolicy = ParameterChangePolicy.valueOf(child.getTextContent());
					break;
				case "decisionParameter":
					decisionParameter = child.getTextContent();
					break;
				case "decisionStatements":
					for (Element statement : children(child))
					{
						decisionStatements.add(readDecisionStatement(statement));
					}
					break;
				case "inputParameters":
					inputParameters = parameters(readParameters(child));
					break;
				case "outputParameters":
					outputParameters = parameters(readParameters(child));
					break;
				case "pluginDataContainer":
					pluginData = child;
					break;
				case "userAttributes":
					userAttributes = XMLImportTools.getUserAttributes(child);
					break;
				default:
					throw unknownElement(element, child);
			}
		}
		// An activity always gets both configurations, empty ones when the elements are absent.
		if (configuration == null)
		{
			configuration = emptyActivityConfiguration();
		}
		if (testConfiguration == null)
		{
			testConfiguration = emptyActivityConfiguration();
		}
		// the origin of an attribute left out (no icon, no system component) is the activity
		// template definition
		for (LocallyOverrideableActivityAttribute attribute : LocallyOverrideableActivityAttribute.values())
		{
			// putIfAbsent keeps every origin read from the document and only fills the gaps, e.g.
			// if only description carried an origin, every other attribute maps to ATD.
			origins.putIfAbsent(attribute, ActivityModelEntityType.ATD);
		}
		// The plain activity is built first in every case; for a decision activity it becomes the
		// base that createDecisionActivity wraps.
		Activity activity = this.pmf.createActivity(UUID.fromString(element.getAttribute("id")), ecName, operationName, configurationName,
				name, description, implementationClass, classPaths, classLoaderUsage, systemComponent, guiContextID, ecp, supportsViewOnly,
				supportsTestExecution, iconID, origins, configuration, testConfiguration, parameterChangePolicy, inputParameters,
				outputParameters, pluginDataContainer(pluginData), userAttributes);
		// Decision statements are only used when a decisionParameter element exists; without it
		// any statements read are dropped.
		if (decisionParameter == null)
		{
			return activity;
		}

		// the decision parameter is one of the output parameters, found by its name
		ProcessModelParameter parameter = null;
		// The first output parameter with that name is used; if none matches, null is passed on as
		// the decision parameter.
		for (ProcessModelParameter output : outputParameters)
		{
			if (decisionParameter.equals(output.getName()))
			{
				parameter = output;
				break;
			}
		}
		// the decision statements by the codes of the edges that implement them
		Map<Long, Collection<DecisionStatement>> mapping = new LinkedHashMap<Long, Collection<DecisionStatement>>();
		for (XMLDecisionStatement statement : decisionStatements)
		{
			// LinkedHashMap keeps edge codes in the order of their first statement, e.g.
			// statements with codes 7, 3, 7 yield 7 with the first and third, then 3 with the
			// second; statements without an edge code share the EDGE_CODE_NOT_SET key.
			mapping.computeIfAbsent(statement.getEdgeCode(), k -> new ArrayList<DecisionStatement>()).add(statement.getStatement());
		}
		return this.pmf.createDecisionActivity(activity, parameter, mapping);
	}

	/**
	 * Reads a "decisionStatement" element with the edge code of the edge implementing it.
	 */
	private XMLDecisionStatement readDecisionStatement(Element element)
	{
		Element pluginData = child(element, "pluginDataContainer");
		// decisionID must be present and a long, as Long.parseLong fails on missing text; the
		// label and the statement text may be null.
		DecisionStatement statement = this.pmf.createDecisionStatement(text(element, "decisionLabel"), text(element, "decisionStatement"),
				Long.parseLong(text(element, "decisionID")), supportedPlugins(pluginData), pluginDatas(pluginData),
				userAttributes(child(element, "userAttributes")));
		// The edge code is an attribute here, not a child element; getAttribute gives an empty
		// value for a missing attribute, which maps to EDGE_CODE_NOT_SET.
		String edgeCode = element.getAttribute("edgeCode");
		return new XMLDecisionStatement(statement, edgeCode.isEmpty() ? EDGE_CODE_NOT_SET : Long.parseLong(edgeCode));
	}

	/**
	 * Reads a "referencedProcess" element.
	 */
	private LightWeightProcess readReferencedProcess(Element element)
	{
		// Missing configurations become empty ones, missing parameter lists empty sets and fork
		// false, while executionControlProperties must be present since its flags are read from
		// that element.
		return this.pmf.createReferencedProcess(uuid(text(element, "templateID")), bool(element, "fork"),
				configuration(child(element, "configuration")), configuration(child(element, "testConfiguration")),
				readExecutionControlProperties(child(element, "executionControlProperties")),
				parameters(readParameters(child(element, "inputParameters"))), parameters(readParameters(child(element, "outputParameters"))),
				pluginDataContainer(child(element, "pluginDataContainer")), userAttributes(child(element, "userAttributes")));
	}

	/**
	 * Reads an "embeddedProcess" element.
	 * 
	 * @param parentTemplateID
	 *            the ID of the template holding the node of the embedded process
	 */
	private LightWeightProcess readEmbeddedProcess(Element element, UUID parentTemplateID)
	{
		// The nested template is read with readTemplate, so it passes the same checks as a
		// top-level one and may itself contain embedded processes; it must be present, as its id
		// is read right away.
		return this.pmf.createEmbeddedProcess(readTemplate(child(element, "template")), parentTemplateID, uuid(text(element, "templateID")),
				configuration(child(element, "configuration")), configuration(child(element, "testConfiguration")),
				readExecutionControlProperties(child(element, "executionControlProperties")),
				pluginDataContainer(child(element, "pluginDataContainer")), userAttributes(child(element, "userAttributes")));
	}

	/**
	 * Reads a "varParEBP" element.
	 */
	private ExecutableBusinessProcess readVarParEBP(Element element, UUID templateID)
	{
		// Inputs are read once as XMLParameters so the indexed flag is still known; the same
		// parameters feed both the indexed set and the full input set.
		List<XMLParameter> inputs = readParameters(child(element, "inputParameters"));
		Set<ProcessModelParameter> indexed = new HashSet<ProcessModelParameter>();
		for (XMLParameter input : inputs)
		{
			// E.g. inputs a, marked indexed, and b give the indexed set {a} and the input set {a,
			// b}.
			if (input.isIndexed())
			{
				indexed.add(input.getParameter());
			}
		}
		// The nested process is cast to LightWeightProcess, so the inner element must yield one,
		// as referencedProcess and embeddedProcess do; an empty inner element passes null.
		return this.pmf.createVariableParallelismEBP(
				(LightWeightProcess) readExecutableBusinessProcess(child(element, "executableBusinessProcess"), templateID), indexed,
				configuration(child(element, "configuration")), configuration(child(element, "testConfiguration")),
				readExecutionControlProperties(child(element, "executionControlProperties")), parameters(inputs),
				parameters(readParameters(child(element, "outputParameters"))), pluginDataContainer(child(element, "pluginDataContainer")),
				userAttributes(child(element, "userAttributes")));
	}

	/**
	 * Reads the "inputParameter" or "outputParameter" elements of an "inputParameters" or
	 * "outputParameters" element (none for <code>null</code>).
	 */
	private List<XMLParameter> readParameters(Element element)
	{
		// An absent element yields an empty list, so callers can pass a child lookup straight in.
		List<XMLParameter> ret = new ArrayList<XMLParameter>();
		if (element != null)
		{
			for (Element child : children(element))
			{
				// Children are not checked by name; every child is read as a parameter, in
				// document order.
				ret.add(readParameter(child));
			}
		}
		return ret;
	}

	/**
	 * Reads the content of a parameter element together with its "indexed" flag.
	 */
	private XMLParameter readParameter(Element element)
	{
		// A parameter without configuration gets an empty activity configuration; type must name
		// an AdeptDataType, and isOptional, isVirtual and isFailure default to false.
		Element configuration = child(element, "configuration");
		ProcessModelParameter parameter = this.pmf.createProcessModelParameter(text(element, "name"), text(element, "description"),
				ProcessConstants.AdeptDataType.valueOf(text(element, "type")), text(element, "udtName"), uuid(text(element, "identifierID")),
				bool(element, "isOptional"), bool(element, "isVirtual"), bool(element, "isFailure"), text(element, "defaultValue"),
				(configuration == null) ? emptyActivityConfiguration() : readActivityConfiguration(configuration),
				pluginDataContainer(child(element, "pluginDataContainer")), userAttributes(child(element, "userAttributes")));
		// The indexed flag is kept beside the parameter because readVarParEBP needs it to build
		// its indexed set.
		return new XMLParameter(parameter, bool(element, "indexed"));
	}

	/**
	 * Keeps only the parameters, in a set, dropping the indexed flags and the document order.
	 */
	private static Set<ProcessModelParameter> parameters(List<XMLParameter> parameters)
	{
		Set<ProcessModelParameter> ret = new HashSet<ProcessModelParameter>();
		for (XMLParameter parameter : parameters)
		{
			ret.add(parameter.getParameter());
		}
		return ret;
	}

	/*
	 * ***************************************************************************************
	 * instances
	 * ***************************************************************************************
	 */

	/**
	 * Reads an "instance" or "executableInstance" element. Of an executable instance, the data
	 * that only executable instances hold (enquiries, runtime managers, termination callbacks) is
	 * not read.
	 */
	private Instance readInstance(Element element, Template template)
	{
		// As in readTemplate, every value has a default, so absent elements give null, 0 or false
		// and empty per-node maps.
		String name = null;
		QualifiedAgent initiator = null;
		QualifiedAgent supervisor = null;
		UUID baseTemplateID = null;
		long creationTime = 0;
		boolean isModified = false;
		EBPInstanceReference parentReference = null;
		Map<Integer, ProcessConstants.NodeState> states = new HashMap<Integer, ProcessConstants.NodeState>();
		Map<Integer, Integer> iterations = new HashMap<Integer, Integer>();
		Map<Integer, ProcessConstants.ExecutionMode> executionModes = new HashMap<Integer, ProcessConstants.ExecutionMode>();
		Map<Integer, Map<Integer, List<UUID>>> lwpInstanceIDs = new HashMap<Integer, Map<Integer, List<UUID>>>();
		Map<Integer, QualifiedAgent> performingAgents = new HashMap<Integer, QualifiedAgent>();
		Element pluginData = null;
		Map<String, String> userAttributes = new HashMap<String, String>();

		// Per-node data comes in two layouts: elementInstanceData groups typed records for all
		// nodes, while instanceNodeData holds one node with its state, lightweight process IDs and
		// agent; both fill the same maps.
		for (Element child : children(element))
		{
			switch (localName(child))
			{
				case "name":
					name = child.getTextContent();
					break;
				case "initiatorAgent":
					initiator = readQualifiedAgent(child);
					break;
				case "supervisorAgent":
					supervisor = readQualifiedAgent(child);
					break;
				case "baseTemplateID":
					baseTemplateID = uuid(child.getTextContent());
					break;
				case "creationTime":
					creationTime = Long.parseLong(child.getTextContent());
					break;
				case "isModified":
					isModified = Boolean.parseBoolean(child.getTextContent());
					break;
				case "elementInstanceData":
					for (Element data : children(child))
					{
						// Every record names its node by a prefixed nodeID attribute, and the maps
						// are keyed by the bare number.
						int nodeID = parseID(data.getAttribute("nodeID"));
						switch (localName(data))
						{
							case "nodeInstanceData":
								readNodeInstanceData(data, nodeID, states, iterations, executionModes);
								break;
							case "activityInstanceData":
								performingAgents.put(nodeID, readQualifiedAgent(child(data, "activityAgent")));
								break;
							case "lwpInstanceData":
								// In this layout one lwpInstanceData holds all IDs of one
								// iteration as child elements.
								List<UUID> ids = new ArrayList<UUID>();
								for (Element id : children(data))
								{
									ids.add(UUID.fromString(id.getTextContent()));
								}
								// put replaces any earlier list for the same node and iteration,
								// so a repeated record keeps the last one.
								lwpInstanceIDs.computeIfAbsent(nodeID, k -> new HashMap<Integer, List<UUID>>()).put(
										Integer.valueOf(data.getAttribute("iteration")), ids);
								break;
							default:
								throw unknownElement(child, data);
						}
					}
					break;
				case "instanceNodeData":
					int nodeID = parseID(child.getAttribute("nodeID"));
					// State, iteration and execution mode are read with the same helper as a
					// nodeInstanceData record, from this element's own children.
					readNodeInstanceData(child, nodeID, states, iterations, executionModes);
					for (Element lwp : children(child))
					{
						// Here each lwpInstanceData holds one UUID as text; IDs are appended, so
						// two records for iteration 2 of a node give a list of two IDs.
						if ("lwpInstanceData".equals(localName(lwp)))
						{
							lwpInstanceIDs.computeIfAbsent(nodeID, k -> new HashMap<Integer, List<UUID>>()).computeIfAbsent(
									Integer.valueOf(lwp.getAttribute("iteration")), k -> new ArrayList<UUID>()).add(
									UUID.fromString(lwp.getTextContent()));
						}
					}
					// A node without performingAgent gets no entry in performingAgents.
					Element performingAgent = child(child, "performingAgent");
					if (performingAgent != null)
					{
						performingAgents.put(nodeID, readQualifiedAgent(performingAgent));
					}
					break;
				case "ebpInstanceReference":
					parentReference = XMLImportTools.getEBPInstanceReference(child);
					break;
				case "pluginDataContainer":
					pluginData = child;
					break;
				case "userAttributes":
					userAttributes = XMLImportTools.getUserAttributes(child);
					break;
				// Delta layers and termination callbacks are accepted so such documents still
				// import, but they are not passed to the factory.
				case "template":
				case "templateID":
				case "deltaLayer":
				case "instanceStatus":
				case "instanceTerminationCallback":
					// the template is given, the status is read by getInstanceStatusFromInstanceFile
					break;
				default:
					throw unknownElement(element, child);
			}
		}
		// The id attribute must be a UUID; a missing logID attribute becomes null through uuid,
		// and all per-node maps use bare node numbers as keys.
		return this.pmf.createInstanceLwpIts(UUID.fromString(element.getAttribute("id")), uuid(element.getAttribute("logID")), name,
				isModified, baseTemplateID, template, supervisor, initiator, parentReference, creationTime, states, iterations,
				executionModes, lwpInstanceIDs, performingAgents, supportedPlugins(pluginData), pluginDatas(pluginData), userAttributes);
	}

	/**
	 * Reads the state, the iteration and the execution mode of a node of an instance.
	 */
	private static void readNodeInstanceData(Element element, int nodeID, Map<Integer, ProcessConstants.NodeState> states,
			Map<Integer, Integer> iterations, Map<Integer, ProcessConstants.ExecutionMode> executionModes)
	{
		// nodeState and iteration must be present, since NodeState.valueOf and Integer.valueOf
		// fail on missing text.
		states.put(nodeID, ProcessConstants.NodeState.valueOf(text(element, "nodeState")));
		iterations.put(nodeID, Integer.valueOf(text(element, "iteration")));
		// The execution mode is optional, so executionModes holds only the nodes that have one.
		String executionMode = text(element, "executionMode");
		if (executionMode != null)
		{
			executionModes.put(nodeID, ProcessConstants.ExecutionMode.valueOf(executionMode));
		}
	}

	/**
	 * Reads an "instanceStatus" element.
	 */
	private InstanceStatus readInstanceStatus(Element element, UUID instanceID)
	{
		// All six values are required; both dates must parse as long values.
		return this.pmf.createInstanceStatus(instanceID, ProcessConstants.InstanceMigrationStatus.valueOf(text(element, "migrationStatus")),
				Long.parseLong(text(element, "migrationStatusDate")), text(element, "migrationStatusComment"),
				ProcessConstants.InstanceExecutionStatus.valueOf(text(element, "executionStatus")),
				Long.parseLong(text(element, "executionStatusDate")), text(element, "executionStatusComment"));
	}

	/*
	 * ***************************************************************************************
	 * common elements
	 * ***************************************************************************************
	 */

	/**
	 * @return the agent of an element filled by {@link XMLImportTools} (<code>null</code> for an
	 *         empty element)
	 */
	private static QualifiedAgent readQualifiedAgent(Element element)
	{
		// agentID decides whether there is an agent at all; when it is present, orgPositionID must
		// be too, while the user and position names may be null.
		String agentID = text(element, "agentID");
		if (agentID == null)
		{
			return null;
		}
		return QualifiedAgent.create(Long.parseLong(agentID), text(element, "agentUserName"), Long.parseLong(text(element, "orgPositionID")),
				text(element, "orgPositionName"));
	}

	/**
	 * @return the properties of an "executionControlProperties" element
	 */
	private static ExecutionControlProperties readExecutionControlProperties(Element element)
	{
		// Each flag is false when its element is missing; the element itself must not be null, as
		// every lookup starts from it.
		return new ExecutionControlProperties(bool(element, "suspensible"), bool(element, "resettable"), bool(element, "closable"));
	}

	/**
	 * Reads a configuration element of a template or subprocess (an empty configuration for
	 * <code>null</code>).
	 */
	private Configuration configuration(Element element)
	{
		// Lets callers pass an optional child lookup; absent means a configuration with no values
		// and nothing fixed.
		return (element == null) ? this.pmf.createConfiguration(new HashMap<String, String>(), new HashSet<String>())
				: readConfiguration(element);
	}

	private Configuration readConfiguration(Element element)
	{
		Map<String, String> values = new HashMap<String, String>();
		Set<String> fixed = new HashSet<String>();
		Map<String, String> configurationIDs = new HashMap<String, String>();
		// Each entry is one key, named by its name attribute, with its text as value; a repeated
		// name keeps the last value.
		for (Element entry : children(element))
		{
			String name = entry.getAttribute("name");
			values.put(name, entry.getTextContent());
			// The fixed flag and configuration ID are read the same way for process and activity
			// configurations.
			readEntryAttributes(entry, name, fixed, configurationIDs);
		}
		return this.pmf.createConfiguration(values, fixed, configurationIDs);
	}

	/**
	 * Reads the configuration element of an activity or parameter; an entry is taken from an input
	 * parameter, from the process configuration or else from its value.
	 */
	private ActivityConfiguration readActivityConfiguration(Element element)
	{
		// Each entry lands in exactly one of the three source maps, by the precedence below.
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> fromParameters = new HashMap<String, String>();
		Map<String, String> fromConfigurations = new HashMap<String, String>();
		Set<String> fixed = new HashSet<String>();
		Map<String, String> configurationIDs = new HashMap<String, String>();
		for (Element entry : children(element))
		{
			String name = entry.getAttribute("name");
			// E.g. an entry named x with fromInputParameter p and fromProcessConfiguration c ends
			// up only in fromParameters as x to p, and its text is ignored.
			if (entry.hasAttribute("fromInputParameter"))
			{
				fromParameters.put(name, entry.getAttribute("fromInputParameter"));
			}
			else if (entry.hasAttribute("fromProcessConfiguration"))
			{
				fromConfigurations.put(name, entry.getAttribute("fromProcessConfiguration"));
			}
			else
			{
				values.put(name, entry.getTextContent());
			}
			// The fixed flag and configurationID are read whatever the source of the value.
			readEntryAttributes(entry, name, fixed, configurationIDs);
		}
		return this.pmf.createActivityConfiguration(values, fromParameters, fromConfigurations, fixed, configurationIDs);
	}

	/**
	 * Used when an activity or parameter has no configuration element: no values, no sources and
	 * nothing fixed.
	 */
	private ActivityConfiguration emptyActivityConfiguration()
	{
		return this.pmf.createActivityConfiguration(new HashMap<String, String>(), new HashMap<String, String>(),
				new HashMap<String, String>(), new HashSet<String>());
	}

	private static void readEntryAttributes(Element entry, String name, Set<String> fixed, Map<String, String> configurationIDs)
	{
		// A missing fixed attribute reads as not fixed; only the text true, in any letter case,
		// marks the entry.
		if (Boolean.parseBoolean(entry.getAttribute("fixed")))
		{
			fixed.add(name);
		}
		// hasAttribute is checked so that entries without the attribute get no mapping at all.
		if (entry.hasAttribute("configurationID"))
		{
			configurationIDs.put(name, entry.getAttribute("configurationID"));
		}
	}

	/**
	 * Reads a "configurationDescription" element.
	 */
	private ConfigurationDescription readConfigurationDescription(Element element)
	{
		Map<String, ConfigurationDescription.ConfigurationEntry> entries = new HashMap<String, ConfigurationDescription.ConfigurationEntry>();
		for (Element entry : children(element))
		{
			// Only restriction children count, in document order; the other children are read by
			// name below.
			List<String> restrictions = new ArrayList<String>();
			for (Element child : children(entry))
			{
				if ("restriction".equals(localName(child)))
				{
					restrictions.add(child.getTextContent());
				}
			}
			// Entries are keyed by their name child, so a repeated name keeps the last entry;
			// dataType must name an AdeptDataType constant and optional defaults to false.
			String name = text(entry, "name");
			entries.put(name, this.pmf.createConfigurationEntry(name, text(entry, "description"),
					ProcessConstants.AdeptDataType.valueOf(text(entry, "dataType")), bool(entry, "optional"),
					restrictions.toArray(new String[restrictions.size()]), pluginDataContainer(child(entry, "pluginDataContainer")),
					userAttributes(child(entry, "userAttributes"))));
		}
		return this.pmf.createConfigurationDescription(entries);
	}

	/**
	 * @return the plug-ins of a "pluginDataContainer" element by extension point (none for
	 *         <code>null</code>)
	 */
	private static Map<String, Set<String>> supportedPlugins(Element element)
	{
		// Groups plug-in IDs by extension point, e.g. data for p1 and p2 at extension point a and
		// p3 at b gives a with {p1, p2} and b with {p3}.
		Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
		if (element != null)
		{
			for (Element pluginData : children(element))
			{
				ret.computeIfAbsent(pluginData.getAttribute("extensionPoint"), k -> new HashSet<String>()).add(
						pluginData.getAttribute("pluginID"));
			}
		}
		return ret;
	}

	/**
	 * @return the plug-in data of a "pluginDataContainer" element by plug-in ID (none for
	 *         <code>null</code>)
	 */
	private Map<String, PluginData> pluginDatas(Element element)
	{
		// Keyed by plug-in ID, so a plug-in listed twice keeps only its last data; each entry
		// child is a name with its text as value.
		Map<String, PluginData> ret = new HashMap<String, PluginData>();
		if (element != null)
		{
			for (Element pluginData : children(element))
			{
				Map<String, String> entries = new HashMap<String, String>();
				for (Element entry : children(pluginData))
				{
					entries.put(entry.getAttribute("name"), entry.getTextContent());
				}
				String pluginID = pluginData.getAttribute("pluginID");
				ret.put(pluginID, this.pmf.createPluginData(pluginID, entries));
			}
		}
		return ret;
	}

	/**
	 * Both maps are read from the same element; null yields a container with no plug-ins.
	 */
	private PluginDataContainer pluginDataContainer(Element element)
	{
		return this.pmf.createPluginDataContainer(supportedPlugins(element), pluginDatas(element));
	}

	/**
	 * @return the user attributes of a "userAttributes" element (none for <code>null</code>)
	 */
	private static Map<String, String> userAttributes(Element element)
	{
		// Tolerates a missing element, unlike the direct XMLImportTools calls in the switch loops,
		// which only run for present elements.
		return (element == null) ? new HashMap<String, String>() : XMLImportTools.getUserAttributes(element);
	}

	/**
	 * Puts the entity type given by the "origin" attribute of the element for the attribute.
	 */
	private static void origin(Element element, LocallyOverrideableActivityAttribute attribute,
			Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins)
	{
		// Without the attribute nothing is put, leaving readActivity to default the attribute to
		// ATD; a present value must name an ActivityModelEntityType constant.
		if (element.hasAttribute("origin"))
		{
			origins.put(attribute, ActivityModelEntityType.valueOf(element.getAttribute("origin")));
		}
	}

	private static byte[] decode(String base64)
	{
		try
		{
			return Base64.decode(base64);
		}
		catch (IOException e)
		{
			// The checked IOException is wrapped so the read methods need not declare it, and it
			// surfaces as an IllegalArgumentException like the other format errors.
			throw new IllegalArgumentException("The system component is not Base64 encoded.", e);
		}
	}

	/*
	 * ***************************************************************************************
	 * DOM helpers
	 * ***************************************************************************************
	 */

	/**
	 * @return the child elements of the element
	 */
	private static List<Element> children(Element element)
	{
		// Collects the child elements into a list so the read methods can use for-each loops and
		// nested switches over them.
		List<Element> ret = new ArrayList<Element>();
		for (Element child = XMLHelperTools.getElement(element.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child))
		{
			ret.add(child);
		}
		return ret;
	}

	private static Element firstChild(Element element)
	{
		// Used where the kind of a child, not its name, is wanted, as for the content of
		// executableBusinessProcess.
		return XMLHelperTools.getElement(element.getFirstChild());
	}

	/**
	 * @return the first child element with the local name, <code>null</code> if there is none
	 */
	private static Element child(Element element, String name)
	{
		return XMLHelperTools.nextElement(element.getFirstChild(), name);
	}

	/**
	 * @return the text of the first child element with the local name, <code>null</code> if there
	 *         is none
	 */
	private static String text(Element element, String name)
	{
		// getTextContent returns the text of all descendants, so this suits elements that hold
		// plain text.
		Element child = child(element, name);
		return (child == null) ? null : child.getTextContent();
	}

	private static boolean bool(Element element, String name)
	{
		// Missing elements read as false, since Boolean.parseBoolean gives false for null.
		return Boolean.parseBoolean(text(element, name));
	}

	private static UUID uuid(String text)
	{
		// E.g. no element, an empty value or the text null gives null; any other text must be a
		// UUID string, otherwise UUID.fromString throws an IllegalArgumentException.
		return (text == null || text.isEmpty() || "null".equals(text)) ? null : UUID.fromString(text);
	}

	/**
	 * @return the ID of a node or data element reference ("n" or "d" followed by the number)
	 */
	private static int parseID(String reference)
	{
		// The first character is dropped unchecked, so n12 and d12 both give 12; the rest must be
		// a decimal int.
		return Integer.parseInt(reference.substring(1));
	}

	private static String localName(Element element)
	{
		// getLocalName is null for nodes built without namespace support, so the tag name is used
		// instead.
		return (element.getLocalName() != null) ? element.getLocalName() : element.getTagName();
	}

	private static IllegalArgumentException unknownElement(Element parent, Element child)
	{
		// Returns rather than throws so callers can write throw unknownElement(...), which ends
		// the switch branch for the compiler.
		return new IllegalArgumentException(String.format("Unknown element '%s' in '%s'.", localName(child), localName(parent)));
	}
}
