/*
 * Parses activity-model XML into model objects. Each public method parses an InputStream, a String
 * or a byte array into a DOM Document, insists on the expected root element, and passes it to a
 * private builder. Builders walk direct child elements by local name, turning each piece into a
 * scalar, enum, UUID or nested part, and hand the results to the shared ActivityModelFactory or to
 * a Default* constructor. Storage-shaped and common-shaped configurations have different XML
 * layouts and separate readers. Malformed numbers, UUIDs, enum names and Base64 become
 * XMLFormatException.
 */
package de.bellero.adept2.model.activitymodel.xml;

import de.bellero.adept2.model.activitymodel.ATParameter;
import de.bellero.adept2.model.activitymodel.ATParameterTemplate;
import de.bellero.adept2.model.activitymodel.ActivityModelFactory;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.activitymodel.ChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.ChangeableResourceDescriptor;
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
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultChangeableIconDescriptor;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageConfiguration;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageConfigurationDescription;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageConfigurationSet;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.defaultimplementation.DefaultStorageOperation;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.IconDescriptor;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.State;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the XML documents written by {@link ActivityModelXMLExport} and creates the entities
 * through the given {@link ActivityModelFactory}.
 */
public class ActivityModelXMLImport
{
	/**
	 * Every entity not built by a Default* constructor goes through this factory, including nested
	 * parameters, configuration entries and plugin data.
	 */
	private final ActivityModelFactory factory;

	/**
	 * The factory is passed through ArgChecks.notNull before it is stored, so builders never check
	 * it for null.
	 */
	public ActivityModelXMLImport(ActivityModelFactory factory)
	{
		this.factory = ArgChecks.notNull(factory, "factory");
	}

	// ---------------------------------------------------------------- entities

	public StorageExecutableComponentDescription getExecutableComponentDescription(InputStream in) throws XMLFormatException, IOException
	{
		// Each getter has the same two steps: parse the whole input into a Document, then root()
		// rejects it unless the root's local name matches before any field is read.
		return executableComponentDescription(root(XMLHelperTools.getDocumentFromStream(in), "executableComponentDescription"));
	}

	public StorageExecutableComponentDescription getExecutableComponentDescription(String xml) throws XMLFormatException, IOException
	{
		return executableComponentDescription(root(XMLHelperTools.getDocumentFromString(xml, null), "executableComponentDescription"));
	}

	public StorageOperation getOperation(InputStream in) throws XMLFormatException, IOException
	{
		return operation(root(XMLHelperTools.getDocumentFromStream(in), "operation"));
	}

	public StorageOperation getOperation(String xml) throws XMLFormatException, IOException
	{
		return operation(root(XMLHelperTools.getDocumentFromString(xml, null), "operation"));
	}

	public StorageActivityTemplateDefinition getActivityTemplateDefinition(InputStream in) throws XMLFormatException, IOException
	{
		return activityTemplateDefinition(root(XMLHelperTools.getDocumentFromStream(in), "activityTemplateDefinition"));
	}

	public StorageActivityTemplateDefinition getActivityTemplateDefinition(String xml) throws XMLFormatException, IOException
	{
		return activityTemplateDefinition(root(XMLHelperTools.getDocumentFromString(xml, null), "activityTemplateDefinition"));
	}

	public ActivityTemplate getActivityTemplate(String xml) throws XMLFormatException, IOException
	{
		return activityTemplate(root(XMLHelperTools.getDocumentFromString(xml, null), "activityTemplate"));
	}

	public StorageConfigurationSet getConfigurationSet(InputStream in) throws XMLFormatException, IOException
	{
		return configurationSet(root(XMLHelperTools.getDocumentFromStream(in), "configurationSet"));
	}

	public Identifier getIdentifier(InputStream in) throws XMLFormatException, IOException
	{
		return identifier(root(XMLHelperTools.getDocumentFromStream(in), "identifier"));
	}

	public Identifier getIdentifier(String xml) throws XMLFormatException, IOException
	{
		return identifier(root(XMLHelperTools.getDocumentFromString(xml, null), "identifier"));
	}

	public ChangeableResourceDescriptor getResourceDescriptor(InputStream in) throws XMLFormatException, IOException
	{
		Element e = root(XMLHelperTools.getDocumentFromStream(in), "resourceDescriptor");
		// Revision 0 and State.IN_DEVELOPMENT are fixed here whatever the XML contains, because no
		// revision or state child is read for resource descriptors.
		return factory.createChangeableResourceDescriptor(uuid(e, "id", true), text(e, "name"), text(e, "description"), 0,
				State.IN_DEVELOPMENT, pluginData(e), userAttributes(e));
	}

	public ChangeableIconDescriptor getIconDescriptor(InputStream in) throws XMLFormatException, IOException
	{
		Element e = root(XMLHelperTools.getDocumentFromStream(in), "iconDescriptor");
		// Dimensions keep document order. A dimension missing width or height reaches integer()
		// with an empty attribute string and fails with XMLFormatException.
		List<IconDescriptor.Dimension> dimensions = new ArrayList<IconDescriptor.Dimension>();
		for (Element dim : children(e, "dimension"))
			dimensions.add(new IconDescriptor.Dimension(integer(dim.getAttribute("width")), integer(dim.getAttribute("height"))));
		return new DefaultChangeableIconDescriptor(uuid(e, "id", true), text(e, "name"), text(e, "description"), 0, State.IN_DEVELOPMENT,
				dimensions.toArray(new IconDescriptor.Dimension[dimensions.size()]), pluginData(e), userAttributes(e));
	}

	// ---------------------------------------------------------------- storage columns

	public StorageConfigurationDescription getConfigurationDescription(byte[] xml) throws XMLFormatException, IOException
	{
		// Byte-array readers take one stored column value; document() wraps the bytes in a stream
		// so the stream parser is reused.
		return configurationDescription(root(document(xml), "configurationDescription"));
	}

	public StorageConfiguration getConfiguration(byte[] xml) throws XMLFormatException, IOException
	{
		return configuration(root(document(xml), "configuration"));
	}

	public StorageActivityConfiguration getActivityConfiguration(byte[] xml) throws XMLFormatException, IOException
	{
		return activityConfiguration(root(document(xml), "activityConfiguration"));
	}

	public PluginDataContainer getPluginData(byte[] xml) throws XMLFormatException, IOException
	{
		return pluginDataContainer(root(document(xml), "pluginDataContainer"));
	}

	public Map<String, String> getUserAttributes(byte[] xml) throws XMLFormatException, IOException
	{
		// Unlike userAttributes(Element), this requires the root to be userAttributes, so a stored
		// value with another root is rejected instead of read as empty.
		return XMLImportTools.getUserAttributes(root(document(xml), "userAttributes"));
	}

	// ---------------------------------------------------------------- entities from elements

	private StorageExecutableComponentDescription executableComponentDescription(Element e) throws XMLFormatException
	{
		// Revision is fixed at 0 here. configurationDescription() gets null when the child is
		// missing and then returns null, so an absent description stays null.
		return new DefaultStorageExecutableComponentDescription(required(e, "name"), text(e, "developerDescription"), 0, state(e),
				text(e, "implementationClass"), classPath(e), classLoaderUsage(e), systemComponent(e), text(e, "guiContextID"),
				executionControlProperties(e), uuid(e, "iconID", false), text(e, "licenceInformation"),
				configurationDescription(child(e, "configurationDescription")), parameterTemplates(e), pluginData(e), userAttributes(e));
	}

	private StorageOperation operation(Element e) throws XMLFormatException
	{
		// parameters() returns one list per activity-related access type; READ and WRITE are taken
		// out and passed as separate collections.
		Map<AccessType, Collection<StorageActivityModelParameter>> parameters = parameters(e);
		// Missing supportsViewOnly or supportsTestExecution children become false through
		// Boolean.TRUE.equals, while revision defaults to 0 through longValue().
		return new DefaultStorageOperation(required(e, "executableComponentName"), required(e, "name"), text(e, "description"),
				text(e, "developerDescription"), longValue(e, "revision"), state(e), text(e, "implementationClass"), classPath(e),
				classLoaderUsage(e), systemComponent(e), text(e, "guiContextID"), executionControlProperties(e),
				Boolean.TRUE.equals(bool(e, "supportsViewOnly")), Boolean.TRUE.equals(bool(e, "supportsTestExecution")),
				uuid(e, "iconID", false), text(e, "licenceInformation"), configurationDescription(child(e, "configurationDescription")),
				activityConfiguration(child(e, "configuration")), activityConfiguration(child(e, "testConfiguration")),
				parameterChangePolicy(e), parameters.get(AccessType.READ), parameters.get(AccessType.WRITE), parameterTemplates(e),
				text(e, "staffAssignmentRule"), pluginData(e), userAttributes(e));
	}

	private StorageActivityTemplateDefinition activityTemplateDefinition(Element e) throws XMLFormatException
	{
		Map<AccessType, Collection<StorageActivityModelParameter>> parameters = parameters(e);
		// Unlike operation(), the view-only and test-execution flags go to the factory as raw
		// Booleans, null when absent. Parameters are re-keyed by name through byName().
		return factory.createStorageActivityTemplateDefinition(required(e, "executableComponentName"), required(e, "operationName"),
				text(e, "configurationSetName"), uuid(e, "id", true), required(e, "name"), text(e, "description"),
				text(e, "developerDescription"), longValue(e, "revision"), state(e), text(e, "implementationClass"), classPath(e),
				classLoaderUsage(e), systemComponent(e), text(e, "guiContextID"), executionControlProperties(e), bool(e, "supportsViewOnly"),
				bool(e, "supportsTestExecution"), uuid(e, "iconID", false), text(e, "licenceInformation"),
				configurationDescription(child(e, "configurationDescription")), activityConfiguration(child(e, "configuration")),
				activityConfiguration(child(e, "testConfiguration")), parameterChangePolicy(e), byName(parameters.get(AccessType.READ)),
				byName(parameters.get(AccessType.WRITE)), parameterTemplates(e), text(e, "staffAssignmentRule"), pluginData(e),
				userAttributes(e));
	}

	private StorageConfigurationSet configurationSet(Element e) throws XMLFormatException
	{
		// Revision is fixed at 0; the levels are added after construction.
		DefaultStorageConfigurationSet cs = new DefaultStorageConfigurationSet(required(e, "name"), text(e, "developerDescription"), 0,
				state(e), pluginData(e), userAttributes(e));
		// The set-wide level is stored with both names null, before any component level.
		putLevel(cs, null, null, e);
		// Each component level is stored before the levels of its operations. A missing name
		// attribute gives an empty string, not null, as the key.
		for (Element ec : children(e, "executableComponent"))
		{
			String ecName = ec.getAttribute("name");
			putLevel(cs, ecName, null, ec);
			for (Element op : children(ec, "operation"))
				putLevel(cs, ecName, op.getAttribute("name"), op);
		}
		return cs;
	}

	private void putLevel(DefaultStorageConfigurationSet cs, String ecName, String opName, Element e) throws XMLFormatException
	{
		// A level reads its description, both configurations and templates in the storage layout;
		// absent children arrive as null or, for templates, an empty map.
		cs.putLevel(ecName, opName, configurationDescription(child(e, "configurationDescription")), configuration(child(e, "configuration")),
				configuration(child(e, "testConfiguration")), parameterTemplates(e), text(e, "staffAssignmentRule"));
	}

	private Identifier identifier(Element e) throws XMLFormatException
	{
		// The id is mandatory and malformed UUIDs fail, while a missing revision becomes 0 and a
		// missing state IN_DEVELOPMENT.
		return factory.createIdentifier(uuid(e, "id", true), text(e, "name"), text(e, "description"), longValue(e, "revision"), state(e),
				pluginData(e), userAttributes(e));
	}

	private ActivityTemplate activityTemplate(Element e) throws XMLFormatException
	{
		// Class paths are keyed by the entityType attribute of each classPath element. A later
		// element with the same type replaces an earlier one.
		Map<ActivityModelEntityType, List<String>> classPaths = new EnumMap<ActivityModelEntityType, List<String>>(ActivityModelEntityType.class);
		Element cps = child(e, "classPaths");
		if (cps != null)
			for (Element cp : children(cps, "classPath"))
			{
				List<String> entries = new ArrayList<String>();
				for (Element entry : children(cp, "entry"))
					entries.add(entry.getTextContent());
				classPaths.put(enumValue(ActivityModelEntityType.class, cp.getAttribute("entityType")), entries);
			}
		// Each attributeOrigin maps an attribute name to the entity type that supplies it, both
		// parsed strictly as enum names.
		Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins =
				new EnumMap<LocallyOverrideableActivityAttribute, ActivityModelEntityType>(LocallyOverrideableActivityAttribute.class);
		for (Element origin : children(e, "attributeOrigin"))
			origins.put(enumValue(LocallyOverrideableActivityAttribute.class, origin.getAttribute("attribute")),
					enumValue(ActivityModelEntityType.class, origin.getTextContent()));

		// Pre-filling the lists restricts accepted access types to
		// AccessType.activityRelatedValues(); any other type finds no list.
		Map<AccessType, Collection<ATParameter>> parameters = new EnumMap<AccessType, Collection<ATParameter>>(AccessType.class);
		for (AccessType accessType : AccessType.activityRelatedValues())
			parameters.put(accessType, new ArrayList<ATParameter>());
		for (Element p : children(e, "parameter"))
		{
			// A missing accessType attribute gives an empty string, enumValue() turns it into
			// null, and the EnumMap lookup returns null, so it fails below.
			Collection<ATParameter> params = parameters.get(enumValue(AccessType.class, p.getAttribute("accessType")));
			if (params == null)
				throw new XMLFormatException("Unsupported access type of a parameter: " + p.getAttribute("accessType"));
			// Template parameters use the common configuration layout, and their flags are forced
			// to false when missing, unlike parameters().
			params.add(factory.createATParameter(required(p, "name"), text(p, "description"), text(p, "developerDescription"),
					enumValue(AdeptDataType.class, text(p, "dataType")), text(p, "udtName"), uuid(p, "identifierID", false),
					Boolean.TRUE.equals(bool(p, "optional")), Boolean.TRUE.equals(bool(p, "virtual")), Boolean.TRUE.equals(bool(p, "failure")),
					text(p, "defaultValue"), commonConfigurationDescription(child(p, "configurationDescription")),
					commonActivityConfiguration(child(p, "configuration")), pluginData(p), userAttributes(p)));
		}
		List<ATParameterTemplate> templates = new ArrayList<ATParameterTemplate>();
		for (Element t : children(e, "parameterTemplate"))
		{
			// The template configuration is built only from entry names, texts and fixed flags,
			// without the input-parameter and process-configuration mappings of
			// commonActivityConfiguration().
			Element conf = child(t, "configuration");
			templates.add(factory.createATParameterTemplate(required(t, "templateName"), text(t, "templateDescription"),
					enumValue(AccessType.class, text(t, "accessType")), text(t, "name"), text(t, "description"),
					enumValue(AdeptDataType.class, text(t, "dataType")), text(t, "udtName"), uuid(t, "identifierID", false), bool(t, "optional"),
					bool(t, "virtual"), bool(t, "failure"), text(t, "defaultValue"),
					commonConfigurationDescription(child(t, "configurationDescription")),
					conf == null ? null : factory.createConfiguration(entryValues(conf), fixedEntries(conf)), pluginData(t), userAttributes(t)));
		}
		// Identifiers are read only under an identifiers wrapper and keep document order; each one
		// needs its own id.
		List<Identifier> identifiers = new ArrayList<Identifier>();
		Element ids = child(e, "identifiers");
		if (ids != null)
			for (Element id : children(ids, "identifier"))
				identifiers.add(identifier(id));

		return factory.createActivityTemplate(uuid(e, "id", true), required(e, "executableComponentName"), required(e, "operationName"),
				text(e, "configurationSetName"), required(e, "name"), text(e, "description"), text(e, "developerDescription"), state(e),
				text(e, "implementationClass"), classPaths, classLoaderUsage(e), systemComponent(e), text(e, "guiContextID"),
				executionControlProperties(e), Boolean.TRUE.equals(bool(e, "supportsViewOnly")),
				Boolean.TRUE.equals(bool(e, "supportsTestExecution")), uuid(e, "iconID", false), origins, text(e, "licenceInformation"),
				commonConfigurationDescription(child(e, "configurationDescription")), commonActivityConfiguration(child(e, "configuration")),
				commonActivityConfiguration(child(e, "testConfiguration")), parameterChangePolicy(e), parameters.get(AccessType.READ),
				parameters.get(AccessType.WRITE), templates, text(e, "staffAssignmentRule"), identifiers, pluginData(e), userAttributes(e));
	}

	// ---------------------------------------------------------------- parts

	/**
	 * Reads the form of {@link de.bellero.adept2.model.common.XMLExportTools#createConfigurationDescriptionElement}.
	 */
	private ConfigurationDescription commonConfigurationDescription(Element e) throws XMLFormatException
	{
		return e == null ? null : factory.createConfigurationDescription(configurationEntries(e));
	}

	/**
	 * Reads the form of {@link de.bellero.adept2.model.common.XMLExportTools#createConfigurationElement}.
	 */
	private ActivityConfiguration commonActivityConfiguration(Element e)
	{
		if (e == null)
			return null;
		// Both mapping tables are filled from the same entry elements that entryValues() and
		// fixedEntries() read again; hasAttribute means an attribute present with an empty value
		// is still recorded.
		Map<String, String> fromParameters = new HashMap<String, String>();
		Map<String, String> fromConfigurations = new HashMap<String, String>();
		for (Element entry : children(e, "entry"))
		{
			if (entry.hasAttribute("fromInputParameter"))
				fromParameters.put(entry.getAttribute("name"), entry.getAttribute("fromInputParameter"));
			if (entry.hasAttribute("fromProcessConfiguration"))
				fromConfigurations.put(entry.getAttribute("name"), entry.getAttribute("fromProcessConfiguration"));
		}
		return factory.createActivityConfiguration(entryValues(e), fromParameters, fromConfigurations, fixedEntries(e));
	}

	/**
	 * Maps each entry's name attribute to its full text content. Duplicate names keep the last
	 * text, and a missing name becomes the empty key.
	 */
	private static Map<String, String> entryValues(Element e)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (Element entry : children(e, "entry"))
			ret.put(entry.getAttribute("name"), entry.getTextContent());
		return ret;
	}

	/**
	 * Only an exact, case-sensitive fixed="true" marks an entry, so "TRUE" counts as not fixed,
	 * unlike bool(), which ignores case.
	 */
	private static Set<String> fixedEntries(Element e)
	{
		Set<String> ret = new HashSet<String>();
		for (Element entry : children(e, "entry"))
			if ("true".equals(entry.getAttribute("fixed")))
				ret.add(entry.getAttribute("name"));
		return ret;
	}

	/**
	 * Storage-layout parameters for operations and template definitions. Each list keeps document
	 * order, and flags stay nullable Booleans.
	 */
	private Map<AccessType, Collection<StorageActivityModelParameter>> parameters(Element e) throws XMLFormatException
	{
		Map<AccessType, Collection<StorageActivityModelParameter>> ret =
				new EnumMap<AccessType, Collection<StorageActivityModelParameter>>(AccessType.class);
		// Only activity-related access types get a list. A parameter with any other type, or with
		// none, finds null and aborts the whole read.
		for (AccessType accessType : AccessType.activityRelatedValues())
			ret.put(accessType, new ArrayList<StorageActivityModelParameter>());
		for (Element p : children(e, "parameter"))
		{
			AccessType accessType = enumValue(AccessType.class, p.getAttribute("accessType"));
			Collection<StorageActivityModelParameter> params = ret.get(accessType);
			// The message shows the parsed value, so a missing attribute shows as null.
			if (params == null)
				throw new XMLFormatException("Unsupported access type of a parameter: " + accessType);
			params.add(factory.createStorageParameter(required(p, "name"), text(p, "description"), text(p, "developerDescription"),
					enumValue(AdeptDataType.class, text(p, "dataType")), text(p, "udtName"), uuid(p, "identifierID", false),
					bool(p, "optional"), bool(p, "virtual"), bool(p, "failure"), text(p, "defaultValue"),
					configurationDescription(child(p, "configurationDescription")), activityConfiguration(child(p, "configuration")),
					pluginData(p), userAttributes(p)));
		}
		return ret;
	}

	/**
	 * LinkedHashMap keeps the first position of each name. A duplicate name replaces the earlier
	 * parameter, which stays in that position, e.g. a, b, a gives keys a, b holding the second a.
	 */
	private static Map<String, StorageActivityModelParameter> byName(Collection<StorageActivityModelParameter> parameters)
	{
		Map<String, StorageActivityModelParameter> ret = new LinkedHashMap<String, StorageActivityModelParameter>();
		for (StorageActivityModelParameter p : parameters)
			ret.put(p.getName(), p);
		return ret;
	}

	/**
	 * Keyed by the mandatory templateName in document order, so a repeated name keeps its first
	 * position and holds the later template.
	 */
	private Map<String, StorageParameterTemplate> parameterTemplates(Element e) throws XMLFormatException
	{
		Map<String, StorageParameterTemplate> ret = new LinkedHashMap<String, StorageParameterTemplate>();
		for (Element t : children(e, "parameterTemplate"))
		{
			String templateName = required(t, "templateName");
			ret.put(templateName, factory.createStorageParameterTemplate(templateName, text(t, "templateDescription"),
					enumValue(AccessType.class, text(t, "accessType")), text(t, "name"), text(t, "description"),
					enumValue(AdeptDataType.class, text(t, "dataType")), text(t, "udtName"), uuid(t, "identifierID", false),
					bool(t, "optional"), bool(t, "virtual"), bool(t, "failure"), text(t, "defaultValue"),
					configurationDescription(child(t, "configurationDescription")), configuration(child(t, "configuration")),
					pluginData(t), userAttributes(t)));
		}
		return ret;
	}

	private StorageConfigurationDescription configurationDescription(Element e) throws XMLFormatException
	{
		// Storage-layout description; it returns null instead of an empty description when the
		// element is absent.
		return e == null ? null : new DefaultStorageConfigurationDescription(configurationEntries(e));
	}

	/**
	 * Entries go into a HashMap by their mandatory name child, so a duplicate name replaces the
	 * earlier entry and no order is kept.
	 */
	private Map<String, ConfigurationEntry> configurationEntries(Element e) throws XMLFormatException
	{
		Map<String, ConfigurationEntry> entries = new HashMap<String, ConfigurationEntry>();
		for (Element entry : children(e, "entry"))
		{
			List<String> restrictions = new ArrayList<String>();
			for (Element r : children(entry, "restriction"))
				restrictions.add(r.getTextContent());
			// Restrictions are gathered before the name is checked, but a missing name still
			// aborts the whole read.
			String name = required(entry, "name");
			entries.put(name, factory.createConfigurationEntry(name, text(entry, "description"),
					enumValue(AdeptDataType.class, text(entry, "dataType")), Boolean.TRUE.equals(bool(entry, "optional")),
					restrictions.toArray(new String[restrictions.size()]), pluginData(entry), userAttributes(entry)));
		}
		return entries;
	}

	private StorageConfiguration configuration(Element e)
	{
		if (e == null)
			return null;
		// The storage layout keeps values in value children and fixed names in fixedForChildren
		// children, unlike the entry-based common layout.
		return new DefaultStorageConfiguration(namedValues(e, "value"), fixedForChildren(e));
	}

	private StorageActivityConfiguration activityConfiguration(Element e)
	{
		if (e == null)
			return null;
		// The same element is read three times, once per child name, into separate name-to-value
		// maps.
		return factory.createStorageActivityConfiguration(namedValues(e, "value"), namedValues(e, "fromInputParameter"),
				namedValues(e, "fromProcessConfiguration"), fixedForChildren(e));
	}

	/**
	 * An element marked null="true" maps its name to null, which tells an explicit null apart from
	 * an empty value. Later duplicates overwrite earlier ones.
	 */
	private static Map<String, String> namedValues(Element e, String elementName)
	{
		Map<String, String> ret = new HashMap<String, String>();
		for (Element v : children(e, elementName))
			ret.put(v.getAttribute("name"), "true".equals(v.getAttribute("null")) ? null : v.getTextContent());
		return ret;
	}

	/**
	 * Each fixedForChildren text is taken untrimmed as a name; duplicates collapse in the set.
	 */
	private static Set<String> fixedForChildren(Element e)
	{
		Set<String> ret = new HashSet<String>();
		for (Element f : children(e, "fixedForChildren"))
			ret.add(f.getTextContent());
		return ret;
	}

	/**
	 * Looks up the nested pluginDataContainer child; a missing child still produces a container,
	 * with empty maps.
	 */
	private PluginDataContainer pluginData(Element parent)
	{
		return pluginDataContainer(child(parent, "pluginDataContainer"));
	}

	/**
	 * Reads the form of {@link de.bellero.adept2.model.common.XMLExportTools#createPluginDataContainerElement}.
	 */
	private PluginDataContainer pluginDataContainer(Element e)
	{
		// The factory is always called, so an element with no plugin data yields a container built
		// from two empty maps, not null.
		Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
		Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
		if (e != null)
		{
			for (Element pd : children(e, "pluginData"))
			{
				String pluginID = pd.getAttribute("pluginID");
				// Plugin IDs are grouped under their extension point; one ID listed under two
				// points appears in both sets.
				supportedPlugins.computeIfAbsent(pd.getAttribute("extensionPoint"), k -> new HashSet<String>()).add(pluginID);
				Map<String, String> entries = new HashMap<String, String>();
				for (Element entry : children(pd, "pluginDataEntry"))
					entries.put(entry.getAttribute("name"), entry.getTextContent());
				// Plugin data is keyed by plugin ID alone, so a repeated ID keeps only the entries
				// of its last pluginData element.
				pluginDatas.put(pluginID, factory.createPluginData(pluginID, entries));
			}
		}
		return factory.createPluginDataContainer(supportedPlugins, pluginDatas);
	}

	/**
	 * A missing userAttributes child yields a new empty HashMap instead of null.
	 */
	private static Map<String, String> userAttributes(Element parent)
	{
		Element e = child(parent, "userAttributes");
		return e == null ? new HashMap<String, String>() : XMLImportTools.getUserAttributes(e);
	}

	/**
	 * Returns null when classPath is absent but an empty list when it is present with no entries,
	 * so the two cases stay distinct.
	 */
	private static List<String> classPath(Element e)
	{
		Element cp = child(e, "classPath");
		if (cp == null)
			return null;
		List<String> ret = new ArrayList<String>();
		for (Element entry : children(cp, "entry"))
			ret.add(entry.getTextContent());
		return ret;
	}

	private static ClassLoaderUsage classLoaderUsage(Element e) throws XMLFormatException
	{
		return enumValue(ClassLoaderUsage.class, text(e, "classLoaderUsage"));
	}

	private static ParameterChangePolicy parameterChangePolicy(Element e) throws XMLFormatException
	{
		return enumValue(ParameterChangePolicy.class, text(e, "parameterChangePolicy"));
	}

	/**
	 * The text is trimmed and Base64-decoded, e.g. "AQID" gives bytes 1, 2, 3. A missing child
	 * gives null, and invalid Base64 becomes XMLFormatException.
	 */
	private static byte[] systemComponent(Element e) throws XMLFormatException
	{
		String value = text(e, "systemComponent");
		try
		{
			return value == null ? null : Base64.getDecoder().decode(value.trim());
		}
		catch (IllegalArgumentException iae)
		{
			throw new XMLFormatException("Illegal system component signature: " + value, iae);
		}
	}

	/**
	 * Returns null without the wrapper element; inside it, each missing flag is read as false.
	 */
	private static ExecutionControlProperties executionControlProperties(Element e) throws XMLFormatException
	{
		Element ecp = child(e, "executionControlProperties");
		if (ecp == null)
			return null;
		return new ExecutionControlProperties(Boolean.TRUE.equals(bool(ecp, "suspensible")), Boolean.TRUE.equals(bool(ecp, "resettable")),
				Boolean.TRUE.equals(bool(ecp, "closable")));
	}

	/**
	 * A missing or empty state child defaults to State.IN_DEVELOPMENT, but an unknown name still
	 * fails in enumValue().
	 */
	private static State state(Element e) throws XMLFormatException
	{
		State state = enumValue(State.class, text(e, "state"));
		return state == null ? State.IN_DEVELOPMENT : state;
	}

	// ---------------------------------------------------------------- DOM access

	private static Document document(byte[] xml) throws XMLFormatException, IOException
	{
		return XMLHelperTools.getDocumentFromStream(new ByteArrayInputStream(xml));
	}

	/**
	 * Only the root's local name is compared, so a prefixed root such as x:operation passes when
	 * the parser reports local names.
	 */
	private static Element root(Document doc, String name) throws XMLFormatException
	{
		Element root = doc.getDocumentElement();
		// The null check covers a Document with no root element; the message then reports null as
		// the name found.
		if (root == null || !name.equals(localName(root)))
			throw new XMLFormatException(String.format("Expected the root element '%s', found '%s'.", name,
					root == null ? null : localName(root)));
		return root;
	}

	/**
	 * getLocalName is null for nodes without namespace information, so the qualified node name is
	 * used instead.
	 */
	private static String localName(Node node)
	{
		return node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
	}

	/**
	 * Only direct children are scanned, not deeper descendants, so nested elements of the same
	 * name in sub-parts are never picked up by the parent.
	 */
	private static List<Element> children(Element parent, String name)
	{
		List<Element> ret = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
				ret.add((Element) n);
		return ret;
	}

	/**
	 * Returns the first matching direct child; later children with the same name are ignored by
	 * every single-valued reader.
	 */
	private static Element child(Element parent, String name)
	{
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(localName(n)))
				return (Element) n;
		return null;
	}

	/**
	 * @return the text of the child element, <code>null</code> if there is none
	 */
	private static String text(Element parent, String name)
	{
		Element child = child(parent, name);
		return child == null ? null : child.getTextContent();
	}

	/**
	 * Only a missing child fails; an empty element such as <name/> returns the empty string.
	 */
	private static String required(Element parent, String name) throws XMLFormatException
	{
		String ret = text(parent, name);
		if (ret == null)
			throw new XMLFormatException(String.format("The element '%s' misses its child '%s'.", localName(parent), name));
		return ret;
	}

	/**
	 * Whitespace is trimmed and Boolean.valueOf ignores case, so " TRUE " is true. Any other text,
	 * including "yes", gives false; a missing child gives null.
	 */
	private static Boolean bool(Element parent, String name)
	{
		String value = text(parent, name);
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/**
	 * A missing child gives 0, while text that is not a plain long, e.g. "7.5", fails. " 7 "
	 * parses to 7 after trimming.
	 */
	private static long longValue(Element parent, String name) throws XMLFormatException
	{
		String value = text(parent, name);
		try
		{
			return value == null ? 0 : Long.parseLong(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new XMLFormatException(String.format("Illegal number in '%s': %s", name, value), nfe);
		}
	}

	/**
	 * Callers pass attribute strings. A missing attribute arrives as the empty string, which
	 * Integer.parseInt rejects, so it also becomes XMLFormatException.
	 */
	private static int integer(String value) throws XMLFormatException
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException nfe)
		{
			throw new XMLFormatException("Illegal number: " + value, nfe);
		}
	}

	/**
	 * Mandatory lookups fail on a missing child through required(); optional ones return null.
	 * Present text is trimmed, and malformed text fails in either mode.
	 */
	private static UUID uuid(Element parent, String name, boolean mandatory) throws XMLFormatException
	{
		String value = mandatory ? required(parent, name) : text(parent, name);
		try
		{
			return value == null ? null : UUID.fromString(value.trim());
		}
		catch (IllegalArgumentException iae)
		{
			throw new XMLFormatException(String.format("Illegal UUID in '%s': %s", name, value), iae);
		}
	}

	/**
	 * Names must match the constant exactly after trimming; a wrong name fails instead of being
	 * ignored.
	 */
	private static <E extends Enum<E>> E enumValue(Class<E> type, String value) throws XMLFormatException
	{
		// Null or empty text means "not given" and returns null, so callers must handle null;
		// whitespace-only text passes this check and fails after trimming.
		if (value == null || value.isEmpty())
			return null;
		try
		{
			return Enum.valueOf(type, value.trim());
		}
		catch (IllegalArgumentException iae)
		{
			throw new XMLFormatException(String.format("Illegal value for %s: %s", type.getSimpleName(), value), iae);
		}
	}
}
