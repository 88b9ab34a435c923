package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.Identifier;
import de.bellero.adept2.model.activitymodel.StorageActivityConfiguration;
import de.bellero.adept2.model.activitymodel.StorageActivityModelParameter;
import de.bellero.adept2.model.activitymodel.StorageActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.StorageConfiguration;
import de.bellero.adept2.model.activitymodel.StorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.StorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.StorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.StorageOperation;
import de.bellero.adept2.model.activitymodel.StorageParameterTemplate;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.ResourceDescriptor;
import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes the entities of the activity model as XML documents: as string (copy and paste), to a
 * stream (bundle export) and as bytes (the XML columns of the activity repository storage).
 * {@link ActivityModelXMLImport} reads them back.
 * <p>
 * Values that are <code>null</code> (for the storage entities: inherited) are left out.
 */
public class ActivityModelXMLExport
{
	// ---------------------------------------------------------------- entities

	public String executableComponentDescriptionToString(StorageExecutableComponentDescription ecd) throws IOException
	{
		// The string form and the stream form of each entity use the same document builder, so
		// both carry the same content.
		return XMLHelperTools.getXMLStringForDocument(executableComponentDescriptionToDocument(ecd));
	}

	public void executableComponentDescriptionToStream(StorageExecutableComponentDescription ecd, OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(executableComponentDescriptionToDocument(ecd), out);
	}

	public String operationToString(StorageOperation op) throws IOException
	{
		return XMLHelperTools.getXMLStringForDocument(operationToDocument(op));
	}

	public void operationToStream(StorageOperation op, OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(operationToDocument(op), out);
	}

	public String activityTemplateDefinitionToString(StorageActivityTemplateDefinition atd) throws IOException
	{
		return XMLHelperTools.getXMLStringForDocument(activityTemplateDefinitionToDocument(atd));
	}

	public void activityTemplateDefinitionToStream(StorageActivityTemplateDefinition atd, OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(activityTemplateDefinitionToDocument(atd), out);
	}

	public String activityTemplateToString(ActivityTemplate at) throws IOException
	{
		return XMLHelperTools.getXMLStringForDocument(activityTemplateToDocument(at));
	}

	public void configurationSetToStream(StorageConfigurationSet cs, OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(configurationSetToDocument(cs), out);
	}

	public String identifierToString(Identifier identifier) throws IOException
	{
		return XMLHelperTools.getXMLStringForDocument(identifierToDocument(identifier));
	}

	public void identifierToStream(Identifier identifier, OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(identifierToDocument(identifier), out);
	}

	public void resourceDescriptorToStream(ResourceDescriptor descriptor, OutputStream out) throws IOException
	{
		// A resource descriptor has no document builder of its own; its root element is built
		// directly with the name "resourceDescriptor".
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(resourceDescriptorElement(doc, "resourceDescriptor", descriptor));
		XMLHelperTools.writeDocumentToStream(doc, out);
	}

	public void iconDescriptorToStream(IconDescriptor descriptor, OutputStream out) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		// The icon descriptor reuses the resource descriptor element under another root name and
		// adds one element per dimension, so a size of 16 by 16 gives a dimension element with
		// width "16" and height "16".
		Element root = resourceDescriptorElement(doc, "iconDescriptor", descriptor);
		for (IconDescriptor.Dimension dimension : descriptor.getDimensions())
		{
			// "dimension" is a container name, so add creates the element despite the null text;
			// for a non-container name add would return null and setAttribute would throw a
			// NullPointerException.
			Element dim = add(doc, root, "dimension", null);
			dim.setAttribute("width", Integer.toString(dimension.width));
			dim.setAttribute("height", Integer.toString(dimension.height));
		}
		doc.appendChild(root);
		XMLHelperTools.writeDocumentToStream(doc, out);
	}

	// ---------------------------------------------------------------- storage columns

	public byte[] configurationDescriptionToBytes(StorageConfigurationDescription description) throws IOException
	{
		// Each storage column is written as its own document with one root element.
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(configurationDescriptionElement(doc, description));
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	public byte[] configurationToBytes(StorageConfiguration configuration) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(configurationElement(doc, "configuration", configuration));
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	public byte[] activityConfigurationToBytes(StorageActivityConfiguration configuration) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		// Uses the same builder as a plain configuration; the instanceof check in
		// configurationElement adds the mapping elements of an activity configuration.
		doc.appendChild(configurationElement(doc, "activityConfiguration", configuration));
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	public byte[] pluginDataToBytes(PluginDataContainer pluginData) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(XMLExportTools.createPluginDataContainerElement(doc, null, pluginData));
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	public byte[] userAttributesToBytes(Map<String, String> userAttributes) throws IOException
	{
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(XMLExportTools.createUserAttributesElement(doc, null, userAttributes));
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	// ---------------------------------------------------------------- documents

	Document executableComponentDescriptionToDocument(StorageExecutableComponentDescription ecd)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("executableComponentDescription");
		add(doc, root, "name", ecd.getName());
		add(doc, root, "developerDescription", ecd.getDeveloperDescription());
		// The state is written by its enum name, and a null state writes no element.
		add(doc, root, "state", ecd.getState() == null ? null : ecd.getState().name());
		addImplementation(doc, root, ecd.getImplementationClass(), ecd.getClassPath(), ecd.getClassLoaderUsage(), ecd.getSystemComponent(),
				ecd.getGUIContextID(), ecd.getExecutionControlProperties());
		add(doc, root, "iconID", ecd.getIconID());
		add(doc, root, "licenceInformation", ecd.getLicenceInformation());
		// The element is added only for a non-null description, since the builder reads its
		// entries directly.
		if (ecd.getConfigurationDescription() != null)
			root.appendChild(configurationDescriptionElement(doc, ecd.getConfigurationDescription()));
		addParameterTemplates(doc, root, ecd.getParameterTemplates());
		// The entity itself is passed as the plugin data container.
		addContainers(doc, root, ecd, ecd.getUserAttributes());
		doc.appendChild(root);
		return doc;
	}

	Document operationToDocument(StorageOperation op)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("operation");
		add(doc, root, "executableComponentName", op.getExecutableComponentName());
		add(doc, root, "name", op.getName());
		add(doc, root, "description", op.getDescription());
		add(doc, root, "developerDescription", op.getDeveloperDescription());
		// The revision is a primitive and is always written, a revision of 0 as "0".
		add(doc, root, "revision", Long.toString(op.getRevision()));
		add(doc, root, "state", op.getState() == null ? null : op.getState().name());
		addImplementation(doc, root, op.getImplementationClass(), op.getClassPath(), op.getClassLoaderUsage(), op.getSystemComponent(),
				op.getGUIContextID(), op.getExecutionControlProperties());
		// Both flags are always written as "true" or "false" and are never left out.
		add(doc, root, "supportsViewOnly", Boolean.toString(op.supportsViewOnly()));
		add(doc, root, "supportsTestExecution", Boolean.toString(op.supportsTestExecution()));
		add(doc, root, "iconID", op.getIconID());
		add(doc, root, "licenceInformation", op.getLicenceInformation());
		addActivityParts(doc, root, op.getConfigurationDescription(), op.getConfiguration(), op.getTestConfiguration(),
				op.getParameterChangePolicy());
		// One addParameters call per access type, so the parameters are grouped by access type and
		// each carries it in its accessType attribute.
		for (AccessType accessType : AccessType.activityRelatedValues())
			addParameters(doc, root, accessType, op.getParameters(accessType));
		addParameterTemplates(doc, root, op.getParameterTemplates());
		add(doc, root, "staffAssignmentRule", op.getStaffAssignmentRule());
		addContainers(doc, root, op, op.getUserAttributes());
		doc.appendChild(root);
		return doc;
	}

	Document activityTemplateDefinitionToDocument(StorageActivityTemplateDefinition atd)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("activityTemplateDefinition");
		add(doc, root, "id", atd.getID());
		add(doc, root, "executableComponentName", atd.getExecutableComponentName());
		add(doc, root, "operationName", atd.getOperationName());
		add(doc, root, "configurationSetName", atd.getConfigurationSetName());
		add(doc, root, "name", atd.getName());
		// An inherited value is passed as null so that add leaves it out: a description inherited
		// from the operation produces no description element here.
		add(doc, root, "description", atd.isDescriptionInherited() ? null : atd.getDescription());
		add(doc, root, "developerDescription", atd.isDeveloperDescriptionInherited() ? null : atd.getDeveloperDescription());
		add(doc, root, "revision", Long.toString(atd.getRevision()));
		add(doc, root, "state", atd.getState() == null ? null : atd.getState().name());
		// The class path is passed without an inherited check; addImplementation leaves it out
		// only when it is null or empty.
		addImplementation(doc, root, atd.isImplementationClassInherited() ? null : atd.getImplementationClass(), atd.getClassPath(),
				atd.isClassLoaderUsageInherited() ? null : atd.getClassLoaderUsage(),
				atd.isSystemComponentInherited() ? null : atd.getSystemComponent(), atd.isGUIContextIDInherited() ? null : atd.getGUIContextID(),
				atd.areExecutionControlPropertiesInherited() ? null : atd.getExecutionControlProperties());
		// A primitive flag cannot be marked by null, so the whole element is skipped when the flag
		// is inherited.
		if (!atd.isSupportsViewOnlyInherited())
			add(doc, root, "supportsViewOnly", Boolean.toString(atd.supportsViewOnly()));
		if (!atd.isSupportsTestExecutionInherited())
			add(doc, root, "supportsTestExecution", Boolean.toString(atd.supportsTestExecution()));
		add(doc, root, "iconID", atd.isIconIDInherited() ? null : atd.getIconID());
		add(doc, root, "licenceInformation", atd.isLicenceInformationInherited() ? null : atd.getLicenceInformation());
		// The configuration parts are passed without inherited checks; only the parameter change
		// policy is filtered.
		addActivityParts(doc, root, atd.getConfigurationDescription(), atd.getConfiguration(), atd.getTestConfiguration(),
				atd.isParameterChangePolicyInherited() ? null : atd.getParameterChangePolicy());
		for (AccessType accessType : AccessType.activityRelatedValues())
			addParameters(doc, root, accessType, atd.getParameters(accessType));
		addParameterTemplates(doc, root, atd.getParameterTemplates());
		add(doc, root, "staffAssignmentRule", atd.isStaffAssignmentRuleInherited() ? null : atd.getStaffAssignmentRule());
		addContainers(doc, root, atd, atd.getUserAttributes());
		doc.appendChild(root);
		return doc;
	}

	Document configurationSetToDocument(StorageConfigurationSet cs)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("configurationSet");
		add(doc, root, "name", cs.getName());
		add(doc, root, "developerDescription", cs.getDeveloperDescription());
		add(doc, root, "state", cs.getState() == null ? null : cs.getState().name());
		// A configuration set carries data on three levels: the set itself, each executable
		// component and each operation within it, and every level is written by addLevel.
		addLevel(doc, root, cs.getConfigurationDescription(), cs.getConfiguration(), cs.getTestConfiguration(), cs.getParameterTemplates());
		add(doc, root, "staffAssignmentRule", cs.getStaffAssignmentRule());
		Map<String, Collection<String>> operationNames = cs.getOperationNames();
		// One executableComponent element per key, with the component name as an attribute rather
		// than a child element.
		for (String ecName : XMLExportTools.sortedKeySet(operationNames.keySet()))
		{
			Element ec = add(doc, root, "executableComponent", null);
			ec.setAttribute("name", ecName);
			addLevel(doc, ec, cs.getConfigurationDescription(ecName), cs.getConfiguration(ecName), cs.getTestConfiguration(ecName),
					cs.getParameterTemplates(ecName));
			Collection<String> opNames = operationNames.get(ecName);
			// With a null collection the component is written with its level data but without any
			// operation elements.
			if (opNames == null)
				continue;
			for (String opName : XMLExportTools.sortedKeySet(opNames))
			{
				Element op = add(doc, ec, "operation", null);
				op.setAttribute("name", opName);
				addLevel(doc, op, cs.getConfigurationDescription(ecName, opName), cs.getConfiguration(ecName, opName),
						cs.getTestConfiguration(ecName, opName), cs.getParameterTemplates(ecName, opName));
				add(doc, op, "staffAssignmentRule", cs.getStaffAssignmentRule(ecName, opName));
			}
		}
		addContainers(doc, root, cs, cs.getUserAttributes());
		doc.appendChild(root);
		return doc;
	}

	Document identifierToDocument(Identifier identifier)
	{
		Document doc = XMLHelperTools.createDocument();
		doc.appendChild(identifierElement(doc, identifier));
		return doc;
	}

	/**
	 * Shared by identifierToDocument and the identifiers list of an activity template, so a
	 * standalone identifier and an embedded one have the same shape.
	 */
	private Element identifierElement(Document doc, Identifier identifier)
	{
		Element root = doc.createElement("identifier");
		add(doc, root, "id", identifier.getID());
		add(doc, root, "name", identifier.getName());
		add(doc, root, "description", identifier.getDescription());
		add(doc, root, "revision", Long.toString(identifier.getRevision()));
		add(doc, root, "state", identifier.getState() == null ? null : identifier.getState().name());
		addContainers(doc, root, identifier, identifier.getUserAttributes());
		return root;
	}

	/**
	 * An activity template is written with all its values (inherited ones included), the origins
	 * of the locally overrideable attributes and the identifiers it uses.
	 */
	Document activityTemplateToDocument(ActivityTemplate at)
	{
		Document doc = XMLHelperTools.createDocument();
		Element root = doc.createElement("activityTemplate");
		add(doc, root, "id", at.getID());
		add(doc, root, "executableComponentName", at.getExecutableComponentName());
		add(doc, root, "operationName", at.getOperationName());
		// The configurationSetName element is filled from getConfigurationName and the name
		// element from getActivityName.
		add(doc, root, "configurationSetName", at.getConfigurationName());
		add(doc, root, "name", at.getActivityName());
		add(doc, root, "description", at.getDescription());
		add(doc, root, "developerDescription", at.getDeveloperDescription());
		add(doc, root, "state", at.getState() == null ? null : at.getState().name());
		add(doc, root, "implementationClass", at.getImplementationClass());
		// An activity template writes its separated class paths instead of a classPath list of
		// entries.
		if (at.getSeparatedClassPaths() != null)
			root.appendChild(XMLExportTools.createSeparatedClassPathElement(doc, null, "classPaths", at.getSeparatedClassPaths()));
		add(doc, root, "classLoaderUsage", at.getClassLoaderUsage() == null ? null : at.getClassLoaderUsage().name());
		add(doc, root, "systemComponent", at.getSystemComponent() == null ? null : Base64.getEncoder().encodeToString(at.getSystemComponent()));
		add(doc, root, "guiContextID", at.getGUIContextID());
		if (at.getExecutionControlProperties() != null)
			root.appendChild(XMLExportTools.createExecutionControlPropertiesElement(doc, null, at.getExecutionControlProperties()));
		add(doc, root, "supportsViewOnly", Boolean.toString(at.supportsViewOnly()));
		add(doc, root, "supportsTestExecution", Boolean.toString(at.supportsTestExecution()));
		add(doc, root, "iconID", at.getIconID());
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins = at.getAttributeOrigins();
		if (origins != null)
			for (LocallyOverrideableActivityAttribute attribute : XMLExportTools.sortedKeySet(origins.keySet()))
			{
				// "attributeOrigin" is not a container name, so an attribute whose origin is null
				// gets no element, and the null check below keeps setAttribute from running on the
				// null result.
				Element origin = add(doc, root, "attributeOrigin", origins.get(attribute) == null ? null : origins.get(attribute).name());
				if (origin != null)
					origin.setAttribute("attribute", attribute.name());
			}
		add(doc, root, "licenceInformation", at.getLicenceInformation());
		if (at.getConfigurationDescription() != null)
			root.appendChild(XMLExportTools.createConfigurationDescriptionElement(doc, null, at.getConfigurationDescription(), null, null));
		if (at.getConfiguration() != null)
			root.appendChild(XMLExportTools.createConfigurationElement(doc, null, at.getConfiguration(), "configuration", null, null));
		if (at.getTestConfiguration() != null)
			root.appendChild(XMLExportTools.createConfigurationElement(doc, null, at.getTestConfiguration(), "testConfiguration", null, null));
		add(doc, root, "parameterChangePolicy", at.getParameterChangePolicy() == null ? null : at.getParameterChangePolicy().name());
		// The parameters of each access type come as a set and are written in the set's iteration
		// order, not through sortedKeySet.
		for (AccessType accessType : AccessType.activityRelatedValues())
		{
			Set<ATParameter> parameters = at.getParameters(accessType);
			// An access type with a null set writes no parameters.
			if (parameters == null)
				continue;
			for (ATParameter p : parameters)
			{
				Element pe = add(doc, root, "parameter", null);
				pe.setAttribute("accessType", accessType.name());
				add(doc, pe, "name", p.getName());
				add(doc, pe, "description", p.getDescription());
				add(doc, pe, "developerDescription", p.getDeveloperDescription());
				add(doc, pe, "dataType", p.getDataType() == null ? null : p.getDataType().name());
				add(doc, pe, "udtName", p.getUDTName());
				add(doc, pe, "identifierID", p.getIdentifierID());
				// Flags go through String.valueOf and become "true" or "false"; a null flag is
				// left out.
				add(doc, pe, "optional", p.isOptional());
				add(doc, pe, "virtual", p.isVirtual());
				add(doc, pe, "failure", p.isFailure());
				add(doc, pe, "defaultValue", p.getDefaultValue());
				if (p.getConfigurationDescription() != null)
					pe.appendChild(XMLExportTools.createConfigurationDescriptionElement(doc, null, p.getConfigurationDescription(), null, null));
				if (p.getConfiguration() != null)
					pe.appendChild(XMLExportTools.createConfigurationElement(doc, null, p.getConfiguration(), "configuration", null, null));
				addContainers(doc, pe, p, p.getUserAttributes());
			}
		}
		Map<String, ATParameterTemplate> templates = at.getParameterTemplates();
		if (templates != null)
			for (String templateName : XMLExportTools.sortedKeySet(templates.keySet()))
			{
				ATParameterTemplate t = templates.get(templateName);
				Element te = add(doc, root, "parameterTemplate", null);
				add(doc, te, "templateName", t.getTemplateName());
				add(doc, te, "templateDescription", t.getTemplateDescription());
				add(doc, te, "accessType", t.getAccessType() == null ? null : t.getAccessType().name());
				add(doc, te, "name", t.getName());
				add(doc, te, "description", t.getDescription());
				add(doc, te, "dataType", t.getDataType() == null ? null : t.getDataType().name());
				add(doc, te, "udtName", t.getUDTName());
				add(doc, te, "identifierID", t.getIdentifierID());
				add(doc, te, "optional", t.isOptional());
				add(doc, te, "virtual", t.isVirtual());
				add(doc, te, "failure", t.isFailure());
				add(doc, te, "defaultValue", t.getDefaultValue());
				if (t.getConfigurationDescription() != null)
					te.appendChild(XMLExportTools.createConfigurationDescriptionElement(doc, null, t.getConfigurationDescription(), null, null));
				if (t.getConfiguration() != null)
					te.appendChild(XMLExportTools.createConfigurationElement(doc, null, t.getConfiguration(), "configuration", null, null));
				addContainers(doc, te, t, t.getUserAttributes());
			}
		add(doc, root, "staffAssignmentRule", at.getStaffAssignmentRule());
		Map<UUID, Identifier> identifiers = at.getIdentifiers();
		// The identifiers wrapper is written only when at least one identifier is present, so an
		// empty map leaves no empty element.
		if (identifiers != null && !identifiers.isEmpty())
		{
			Element ids = add(doc, root, "identifiers", null);
			for (UUID id : XMLExportTools.sortedKeySet(identifiers.keySet()))
				ids.appendChild(identifierElement(doc, identifiers.get(id)));
		}
		addContainers(doc, root, at, at.getUserAttributes());
		doc.appendChild(root);
		return doc;
	}

	// ---------------------------------------------------------------- parts

	private Element resourceDescriptorElement(Document doc, String elementName, ResourceDescriptor descriptor)
	{
		Element root = doc.createElement(elementName);
		add(doc, root, "id", descriptor.getID());
		add(doc, root, "name", descriptor.getName());
		add(doc, root, "description", descriptor.getDescription());
		addContainers(doc, root, descriptor, descriptor.getUserAttributes());
		return root;
	}

	/**
	 * Shared by the executable component description, the operation and the activity template
	 * definition, so the implementation elements appear in the same order in all three.
	 */
	private void addImplementation(Document doc, Element parent, String implementationClass, List<String> classPath,
			ClassLoaderUsage classLoaderUsage, byte[] systemComponent, String guiContextID, ExecutionControlProperties ecp)
	{
		add(doc, parent, "implementationClass", implementationClass);
		// An empty class path writes no element, just like a null one.
		if (classPath != null && !classPath.isEmpty())
		{
			Element cp = add(doc, parent, "classPath", null);
			for (String entry : classPath)
				add(doc, cp, "entry", entry);
		}
		add(doc, parent, "classLoaderUsage", classLoaderUsage == null ? null : classLoaderUsage.name());
		// The bytes are written as standard Base64 text.
		add(doc, parent, "systemComponent", systemComponent == null ? null : Base64.getEncoder().encodeToString(systemComponent));
		add(doc, parent, "guiContextID", guiContextID);
		if (ecp != null)
			parent.appendChild(XMLExportTools.createExecutionControlPropertiesElement(doc, null, ecp));
	}

	/**
	 * Used by the operation and the activity template definition; each part is left out when it is
	 * null.
	 */
	private void addActivityParts(Document doc, Element parent, StorageConfigurationDescription configurationDescription,
			StorageActivityConfiguration configuration, StorageActivityConfiguration testConfiguration, ParameterChangePolicy pcp)
	{
		if (configurationDescription != null)
			parent.appendChild(configurationDescriptionElement(doc, configurationDescription));
		if (configuration != null)
			parent.appendChild(configurationElement(doc, "configuration", configuration));
		if (testConfiguration != null)
			parent.appendChild(configurationElement(doc, "testConfiguration", testConfiguration));
		add(doc, parent, "parameterChangePolicy", pcp == null ? null : pcp.name());
	}

	private void addLevel(Document doc, Element parent, StorageConfigurationDescription configurationDescription,
			StorageConfiguration configuration, StorageConfiguration testConfiguration, Map<String, StorageParameterTemplate> templates)
	{
		if (configurationDescription != null)
			parent.appendChild(configurationDescriptionElement(doc, configurationDescription));
		if (configuration != null)
			parent.appendChild(configurationElement(doc, "configuration", configuration));
		if (testConfiguration != null)
			parent.appendChild(configurationElement(doc, "testConfiguration", testConfiguration));
		// A null template map writes nothing.
		addParameterTemplates(doc, parent, templates);
	}

	private void addParameters(Document doc, Element parent, AccessType accessType, Map<String, StorageActivityModelParameter> parameters)
	{
		// A null map writes no parameters.
		if (parameters == null)
			return;
		for (String name : XMLExportTools.sortedKeySet(parameters.keySet()))
		{
			StorageActivityModelParameter p = parameters.get(name);
			Element pe = add(doc, parent, "parameter", null);
			pe.setAttribute("accessType", accessType.name());
			add(doc, pe, "name", p.getName());
			add(doc, pe, "description", p.isDescriptionInherited() ? null : p.getDescription());
			add(doc, pe, "developerDescription", p.isDeveloperDescriptionInherited() ? null : p.getDeveloperDescription());
			// The data type and the UDT name are written together only when the data type is not
			// inherited; when it is inherited, both are left out even if a UDT name is set.
			if (!p.isDataTypeInherited())
			{
				add(doc, pe, "dataType", p.getDataType() == null ? null : p.getDataType().name());
				add(doc, pe, "udtName", p.getUDTName());
			}
			add(doc, pe, "identifierID", p.isIdentifierIDInherited() ? null : p.getIdentifierID());
			add(doc, pe, "optional", p.isOptionalInherited() ? null : p.isOptional());
			add(doc, pe, "virtual", p.isVirtualInherited() ? null : p.isVirtual());
			add(doc, pe, "failure", p.isFailureInherited() ? null : p.isFailure());
			add(doc, pe, "defaultValue", p.isDefaultValueInherited() ? null : p.getDefaultValue());
			if (p.getConfigurationDescription() != null)
				pe.appendChild(configurationDescriptionElement(doc, p.getConfigurationDescription()));
			if (p.getConfiguration() != null)
				pe.appendChild(configurationElement(doc, "configuration", p.getConfiguration()));
			addContainers(doc, pe, p, p.getUserAttributes());
		}
	}

	private void addParameterTemplates(Document doc, Element parent, Map<String, StorageParameterTemplate> templates)
	{
		if (templates == null)
			return;
		for (String templateName : XMLExportTools.sortedKeySet(templates.keySet()))
		{
			StorageParameterTemplate t = templates.get(templateName);
			Element te = add(doc, parent, "parameterTemplate", null);
			add(doc, te, "templateName", t.getTemplateName());
			add(doc, te, "templateDescription", t.isTemplateDescriptionInherited() ? null : t.getTemplateDescription());
			// An inherited access type and a null one both give no element, so name() is never
			// called on null.
			add(doc, te, "accessType", t.isAccessTypeInherited() || t.getAccessType() == null ? null : t.getAccessType().name());
			add(doc, te, "name", t.isNameInherited() ? null : t.getName());
			add(doc, te, "description", t.isDescriptionInherited() ? null : t.getDescription());
			if (!t.isDataTypeInherited())
				add(doc, te, "dataType", t.getDataType() == null ? null : t.getDataType().name());
			// Unlike the parameters, a template writes its UDT name under its own inherited flag,
			// independent of the data type.
			add(doc, te, "udtName", t.isUDTNameInherited() ? null : t.getUDTName());
			add(doc, te, "identifierID", t.isIdentifierIDInherited() ? null : t.getIdentifierID());
			add(doc, te, "optional", t.isOptionalInherited() ? null : t.isOptional());
			add(doc, te, "virtual", t.isVirtualInherited() ? null : t.isVirtual());
			add(doc, te, "failure", t.isFailureInherited() ? null : t.isFailure());
			add(doc, te, "defaultValue", t.isDefaultValueInherited() ? null : t.getDefaultValue());
			if (t.getConfigurationDescription() != null)
				te.appendChild(configurationDescriptionElement(doc, t.getConfigurationDescription()));
			if (t.getConfiguration() != null)
				te.appendChild(configurationElement(doc, "configuration", t.getConfiguration()));
			addContainers(doc, te, t, t.getUserAttributes());
		}
	}

	/**
	 * Writes the entries in the form of {@link XMLExportTools#createConfigurationDescriptionElement}.
	 */
	private Element configurationDescriptionElement(Document doc, StorageConfigurationDescription description)
	{
		Element ret = doc.createElement("configurationDescription");
		Map<String, ConfigurationEntry> entries = description.getEntries();
		for (String name : XMLExportTools.sortedKeySet(entries.keySet()))
		{
			ConfigurationEntry entry = entries.get(name);
			// "entry" is a container name, so the entry element is created without text and holds
			// the entry's fields.
			Element entryElement = add(doc, ret, "entry", null);
			add(doc, entryElement, "name", entry.getName());
			add(doc, entryElement, "description", entry.getDescription());
			add(doc, entryElement, "dataType", entry.getDataType() == null ? null : entry.getDataType().name());
			// The optional flag of an entry is always written.
			add(doc, entryElement, "optional", Boolean.toString(entry.isOptional()));
			if (entry.getRestrictions() != null)
				for (String restriction : entry.getRestrictions())
					add(doc, entryElement, "restriction", restriction);
			addContainers(doc, entryElement, entry, entry.getUserAttributes());
		}
		return ret;
	}

	/**
	 * A "value" element per value (attribute "name", a <code>null</code> value marked by the
	 * attribute "null"), a "fixedForChildren" element per fixed name and, for activity
	 * configurations, a "fromInputParameter" and "fromProcessConfiguration" element per mapping.
	 */
	private Element configurationElement(Document doc, String elementName, StorageConfiguration configuration)
	{
		Element ret = doc.createElement(elementName);
		addNamedValues(doc, ret, "value", configuration.getValues());
		Set<String> fixed = configuration.getFixedForChildren();
		if (fixed != null)
			for (String name : XMLExportTools.sortedKeySet(fixed))
				add(doc, ret, "fixedForChildren", name);
		// Activity configurations get the extra mapping elements: addActivityParts passes activity
		// configurations, while addLevel passes plain ones.
		if (configuration instanceof StorageActivityConfiguration)
		{
			StorageActivityConfiguration ac = (StorageActivityConfiguration) configuration;
			addNamedValues(doc, ret, "fromInputParameter", ac.getFromInputParameters());
			addNamedValues(doc, ret, "fromProcessConfiguration", ac.getFromProcessConfigurations());
		}
		return ret;
	}

	private void addNamedValues(Document doc, Element parent, String elementName, Map<String, String> values)
	{
		if (values == null)
			return;
		for (String name : XMLExportTools.sortedKeySet(values.keySet()))
		{
			// Built directly instead of through add, so a null value still produces an element.
			// For example {"a": null, "b": "x"} gives a value element named "a" with the attribute
			// null="true" and one named "b" with the text "x".
			Element e = doc.createElement(elementName);
			e.setAttribute("name", name);
			String value = values.get(name);
			if (value == null)
				e.setAttribute("null", "true");
			else
				e.setTextContent(value);
			parent.appendChild(e);
		}
	}

	private void addContainers(Document doc, Element parent, PluginDataContainer pluginData, Map<String, String> userAttributes)
	{
		// Plugin data is written only when it reports at least one supported plugin.
		if (pluginData != null && pluginData.getSupportedPlugins() != null && !pluginData.getSupportedPlugins().isEmpty())
			parent.appendChild(XMLExportTools.createPluginDataContainerElement(doc, null, pluginData));
		if (userAttributes != null && !userAttributes.isEmpty())
			parent.appendChild(XMLExportTools.createUserAttributesElement(doc, null, userAttributes));
	}

	private static Element add(Document doc, Element parent, String name, Object text)
	{
		// For a null value, a non-container name yields no element and a null result, while a
		// container name yields an empty element. Callers that set attributes or append children
		// on the result therefore pass container names.
		if (text == null && !isContainer(name))
			return null;
		Element e = doc.createElement(name);
		// A UUID is written through toString and anything else through String.valueOf, so
		// Boolean.TRUE becomes "true".
		if (text != null)
			e.setTextContent(text instanceof UUID ? text.toString() : String.valueOf(text));
		parent.appendChild(e);
		return e;
	}

	/**
	 * @return whether the element holds other elements and is therefore written without text
	 */
	private static boolean isContainer(String name)
	{
		// Any new element that is created empty and then filled must be listed here; otherwise add
		// returns null for it.
		switch (name)
		{
			case "classPath":
			case "entry":
			case "parameter":
			case "parameterTemplate":
			case "executableComponent":
			case "operation":
			case "dimension":
			case "identifiers":
				return true;
			default:
				return false;
		}
	}
}
