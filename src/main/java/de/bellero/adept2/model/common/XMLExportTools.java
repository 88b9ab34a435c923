/*
 * Builds DOM elements for common model objects so that they can be stored as XML and read back by
 * the import counterpart. Every writer takes the target Document and a namespace URI and creates
 * its elements with createElementNS. The create methods return a detached element that the caller
 * must append, while the fill methods append to a given parent. Writers with a namespaceAware flag
 * reuse the prefix that the document element binds to the namespace; the others always create
 * unprefixed names.
 */
package de.bellero.adept2.model.common;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes common model objects (user attributes, plug-in data, configurations, references) as XML
 * elements. The elements are created in the given namespace; {@link XMLImportTools} reads them.
 */
public class XMLExportTools
{
	/**
	 * Holds only static helpers; the protected constructor keeps instantiation to the package and
	 * subclasses, which may add writers.
	 */
	protected XMLExportTools()
	{
	}

	/**
	 * @return the given keys sorted, so that the same content always gives the same XML
	 */
	public static <T extends Comparable<? super T>> List<T> sortedKeySet(Collection<T> keys)
	{
		// A null collection gives an immutable empty list, so callers can loop without a null
		// check; a null key makes the natural-order sort throw.
		if (keys == null)
			return Collections.emptyList();
		// Copies first, so the caller's collection is never reordered; for example, keys b and a
		// come back as a then b.
		List<T> ret = new ArrayList<>(keys);
		Collections.sort(ret);
		return ret;
	}

	/**
	 * Creates an element, with the prefix bound to the namespace in the document if namespace
	 * aware.
	 */
	protected static Element createElement(Document doc, String ns, String name, boolean namespaceAware)
	{
		String prefix = null;
		// The prefix is looked up only when the document already has a root element; without one,
		// or when the root binds no prefix to ns, the plain name is used, so a root declaring
		// prefix p for ns turns uri into p:uri.
		if (namespaceAware && doc.getDocumentElement() != null)
			prefix = doc.getDocumentElement().lookupPrefix(ns);
		return doc.createElementNS(ns, prefix == null ? name : prefix + ":" + name);
	}

	/**
	 * Adds an empty child element.
	 */
	protected static Element addElement(Document doc, String ns, Element parent, String name)
	{
		// Unlike createElement, this never adds a prefix, so the child's qualified name is the
		// bare name.
		Element ret = doc.createElementNS(ns, name);
		parent.appendChild(ret);
		return ret;
	}

	/**
	 * Adds a child element with the given text; no text for <code>null</code>.
	 */
	protected static Element addElement(Document doc, String ns, Element parent, String name, String textContent)
	{
		Element ret = addElement(doc, ns, parent, name);
		// Skipping null leaves an empty element, which DOM reads back as empty text rather than
		// null.
		if (textContent != null)
			ret.setTextContent(textContent);
		return ret;
	}

	/**
	 * Adds a child element with the given text and the entity type its value originates from as
	 * attribute "origin".
	 */
	protected static Element addElement(Document doc, String ns, Element parent, String name, String textContent,
			ActivityModelEntityType entityType)
	{
		Element ret = addElement(doc, ns, parent, name, textContent);
		// Stores the enum constant's name, and a null type writes no attribute at all.
		if (entityType != null)
			ret.setAttributeNS(null, "origin", entityType.name());
		return ret;
	}

	/**
	 * @return a "userAttributes" element holding the given user attributes
	 */
	public static Element createUserAttributesElement(Document doc, String ns, Map<String, String> userAttributes)
	{
		Element ret = doc.createElementNS(ns, "userAttributes");
		// Passes namespaceAware as false, so the children get unprefixed names even in a prefixed
		// document.
		fillUserAttributesElement(doc, ns, userAttributes, ret, false);
		return ret;
	}

	/**
	 * Adds a "userAttribute" element per user attribute (attribute "name", the value as text; a
	 * <code>null</code> value is marked by the attribute "null").
	 */
	public static void fillUserAttributesElement(Document doc, String ns, Map<String, String> userAttributes, Element parent,
			boolean namespaceAware)
	{
		// A null map writes nothing and leaves the parent unchanged.
		if (userAttributes == null)
			return;
		for (String name : sortedKeySet(userAttributes.keySet()))
		{
			Element ua = createElement(doc, ns, "userAttribute", namespaceAware);
			ua.setAttributeNS(null, "name", name);
			String value = userAttributes.get(name);
			// The null attribute separates a null value from an empty string, since both would
			// otherwise give an element without text; getUserAttributes on the import side
			// reverses this.
			if (value == null)
				ua.setAttributeNS(null, "null", "true");
			else
				ua.setTextContent(value);
			parent.appendChild(ua);
		}
	}

	/**
	 * @return a "pluginDataContainer" element with a "pluginData" element per supported plug-in
	 *         (attributes "extensionPoint" and "pluginID") holding a "pluginDataEntry" element per
	 *         entry (attribute "name", the value as text)
	 */
	public static Element createPluginDataContainerElement(Document doc, String ns, PluginDataContainer container)
	{
		Element ret = doc.createElementNS(ns, "pluginDataContainer");
		// The loop runs over supported plug-ins, not stored data: a supported plug-in without data
		// still gets an empty pluginData element, data of unsupported plug-ins is never written,
		// and a plug-in listed under two extension points is written twice with the same entries.
		Map<String, Set<String>> supportedPlugins = container.getSupportedPlugins();
		for (String extensionPoint : sortedKeySet(supportedPlugins.keySet()))
		{
			for (String pluginID : sortedKeySet(supportedPlugins.get(extensionPoint)))
			{
				Element pd = doc.createElementNS(ns, "pluginData");
				pd.setAttributeNS(null, "extensionPoint", extensionPoint);
				pd.setAttributeNS(null, "pluginID", pluginID);
				PluginData data = container.getPluginData(pluginID);
				if (data != null)
				{
					Map<String, String> entries = data.getPluginData();
					for (String name : sortedKeySet(entries.keySet()))
					{
						Element entry = doc.createElementNS(ns, "pluginDataEntry");
						entry.setAttributeNS(null, "name", name);
						// A null entry value leaves the element empty, so unlike user attributes
						// it cannot be told apart from an empty string.
						if (entries.get(name) != null)
							entry.setTextContent(entries.get(name));
						pd.appendChild(entry);
					}
				}
				ret.appendChild(pd);
			}
		}
		return ret;
	}

	/**
	 * Writes a configuration: an "entry" element per entry (attribute "name", the value as text;
	 * attributes "fixed", "configurationID", "fromInputParameter" and "fromProcessConfiguration"
	 * where applicable).
	 *
	 * @param elementName
	 *          the name of the element
	 * @param entryNames
	 *          the entries to write, <code>null</code> for all
	 * @param entryElementName
	 *          the name of the entry elements, <code>null</code> for "entry"
	 */
	public static Element createConfigurationElement(Document doc, String ns, Configuration configuration, String elementName,
			Collection<String> entryNames, String entryElementName)
	{
		Element ret = doc.createElementNS(ns, elementName);
		// Explicit names may include entries the configuration lacks; each is still written with
		// whatever getString returns for it.
		Collection<String> names = entryNames == null ? configuration.getAllEntries() : entryNames;
		for (String name : sortedKeySet(names))
		{
			// The value goes through the text-taking addElement, so a null value gives an entry
			// element without text.
			Element entry = addElement(doc, ns, ret, entryElementName == null ? "entry" : entryElementName, configuration.getString(name));
			entry.setAttributeNS(null, "name", name);
			// The optional attributes appear only when set, so a plain entry carries just its name
			// and text.
			if (configuration.isFixed(name))
				entry.setAttributeNS(null, "fixed", "true");
			String configurationID = configuration.getConfigurationID(name);
			if (configurationID != null)
				entry.setAttributeNS(null, "configurationID", configurationID);
			// Only activity configurations carry mappings from input parameters and process
			// configurations; each getter is called once to test and once to write.
			if (configuration instanceof ActivityConfiguration)
			{
				ActivityConfiguration ac = (ActivityConfiguration) configuration;
				if (ac.fromInputParameter(name) != null)
					entry.setAttributeNS(null, "fromInputParameter", ac.fromInputParameter(name));
				if (ac.fromProcessConfiguration(name) != null)
					entry.setAttributeNS(null, "fromProcessConfiguration", ac.fromProcessConfiguration(name));
			}
		}
		return ret;
	}

	/**
	 * Writes a configuration description: an "entry" element per entry with the elements "name",
	 * "description", "dataType", "optional", "restriction" (one per restriction), the plug-in data
	 * and the user attributes.
	 *
	 * @param elementName
	 *          the name of the element, <code>null</code> for "configurationDescription"
	 * @param entryNames
	 *          the entries to write, <code>null</code> for all
	 */
	public static Element createConfigurationDescriptionElement(Document doc, String ns, ConfigurationDescription description,
			String elementName, Collection<String> entryNames)
	{
		Element ret = doc.createElementNS(ns, elementName == null ? "configurationDescription" : elementName);
		Map<String, ConfigurationDescription.ConfigurationEntry> entries = description.getEntries();
		// With explicit names, any name missing from the description is skipped by the null check
		// below rather than failing.
		Collection<String> names = entryNames == null ? entries.keySet() : entryNames;
		for (String name : sortedKeySet(names))
		{
			ConfigurationDescription.ConfigurationEntry entry = entries.get(name);
			if (entry == null)
				continue;
			Element entryElement = addElement(doc, ns, ret, "entry");
			addElement(doc, ns, entryElement, "name", entry.getName());
			addElement(doc, ns, entryElement, "description", entry.getDescription());
			// The entry's data type must be non-null, since name() is called on it.
			addElement(doc, ns, entryElement, "dataType", entry.getDataType().name());
			addElement(doc, ns, entryElement, "optional", Boolean.toString(entry.isOptional()));
			// Restrictions keep their own order and are not sorted; getRestrictions must not
			// return null, or the loop throws.
			for (String restriction : entry.getRestrictions())
				addElement(doc, ns, entryElement, "restriction", restriction);
			// The entry itself serves as the plug-in data container; plug-in data and user
			// attributes are written only when non-empty.
			if (!entry.getSupportedPlugins().isEmpty())
				entryElement.appendChild(createPluginDataContainerElement(doc, ns, entry));
			if (!entry.getUserAttributes().isEmpty())
				entryElement.appendChild(createUserAttributesElement(doc, ns, entry.getUserAttributes()));
		}
		return ret;
	}

	/**
	 * @return an "executionControlProperties" element
	 */
	public static Element createExecutionControlPropertiesElement(Document doc, String ns, ExecutionControlProperties ecp)
	{
		Element ret = doc.createElementNS(ns, "executionControlProperties");
		// Each flag becomes a child holding true or false.
		addElement(doc, ns, ret, "suspensible", Boolean.toString(ecp.isSuspensible()));
		addElement(doc, ns, ret, "resettable", Boolean.toString(ecp.isResettable()));
		addElement(doc, ns, ret, "closable", Boolean.toString(ecp.isClosable()));
		return ret;
	}

	/**
	 * @return an "executionControlProperties" element with the entity type the properties originate
	 *         from as attribute "origin"
	 */
	public static Element createECPElement(Document doc, String ns, ExecutionControlProperties ecp, ActivityModelEntityType origin)
	{
		// Reuses the plain writer and adds the origin attribute only when one is given.
		Element ret = createExecutionControlPropertiesElement(doc, ns, ecp);
		if (origin != null)
			ret.setAttributeNS(null, "origin", origin.name());
		return ret;
	}

	/**
	 * @return an element with a "classPath" element per entity type (attribute "entityType")
	 *         holding an "entry" element per class path entry
	 */
	public static Element createSeparatedClassPathElement(Document doc, String ns, String elementName,
			Map<ActivityModelEntityType, List<String>> classPaths)
	{
		Element ret = doc.createElementNS(ns, elementName);
		// Walking the enum values rather than the map gives a fixed order by declaration and skips
		// types without a class path; an empty list still yields an empty classPath element.
		for (ActivityModelEntityType type : ActivityModelEntityType.values())
		{
			List<String> classPath = classPaths.get(type);
			if (classPath == null)
				continue;
			Element cp = addElement(doc, ns, ret, "classPath");
			cp.setAttributeNS(null, "entityType", type.name());
			for (String entry : classPath)
				addElement(doc, ns, cp, "entry", entry);
		}
		return ret;
	}

	/**
	 * @return an element with a "uri" element per URI
	 */
	public static Element createURIArrayElement(Document doc, String ns, URI[] uris, String elementName, boolean namespaceAware)
	{
		Element ret = createElement(doc, ns, elementName, namespaceAware);
		// The array must be non-null; a null slot becomes an empty uri element, which the import
		// side turns back into null, so length and positions survive the round trip.
		for (URI uri : uris)
		{
			Element uriElement = createElement(doc, ns, "uri", namespaceAware);
			if (uri != null)
				uriElement.setTextContent(uri.toString());
			ret.appendChild(uriElement);
		}
		return ret;
	}

	/**
	 * Fills the element with the attributes of the agent.
	 *
	 * @param mandatory
	 *          whether the agent must be given; if not, a <code>null</code> agent leaves the element
	 *          empty
	 */
	public static void fillQualifiedAgentElement(Document doc, String ns, Element element, QualifiedAgent agent, boolean mandatory)
	{
		// With mandatory false, a null agent writes nothing; with mandatory true, it fails before
		// any child is added, so the element is never half filled.
		if (agent == null)
		{
			if (mandatory)
				throw new IllegalArgumentException("The agent is missing.");
			return;
		}
		// IDs are written as decimal text, and names go through the null-tolerant addElement, so a
		// missing name gives an empty element.
		addElement(doc, ns, element, "agentID", Long.toString(agent.getAgentID()));
		addElement(doc, ns, element, "agentUserName", agent.getAgentUserName());
		addElement(doc, ns, element, "orgPositionID", Long.toString(agent.getOrgPositionID()));
		addElement(doc, ns, element, "orgPositionName", agent.getOrgPositionName());
	}

	/**
	 * @return an "ebpInstanceReference" element
	 */
	public static Element createEBPInstanceReferenceElement(Document doc, String ns, EBPInstanceReference ref, boolean namespaceAware)
	{
		Element ret = createElement(doc, ns, "ebpInstanceReference", namespaceAware);
		// Children come in a fixed order and the type must be non-null; instanceID and
		// baseTemplateID go through String.valueOf, so a null ID becomes the text null, which the
		// reader maps back to null.
		addChild(doc, ns, ret, "type", ref.getType().name(), namespaceAware);
		addChild(doc, ns, ret, "instanceID", String.valueOf(ref.getInstanceID()), namespaceAware);
		// The log ID is omitted when null instead of being written as text, because the reader
		// parses it with UUID.fromString without a null check.
		if (ref.getInstanceLogId() != null)
			addChild(doc, ns, ret, "instanceLogID", ref.getInstanceLogId().toString(), namespaceAware);
		addChild(doc, ns, ret, "baseTemplateID", String.valueOf(ref.getBaseTemplateID()), namespaceAware);
		addChild(doc, ns, ret, "nodeID", Integer.toString(ref.getNodeID()), namespaceAware);
		addChild(doc, ns, ret, "nodeIteration", Integer.toString(ref.getNodeIteration()), namespaceAware);
		// A missing URI array produces no element, and the reader then leaves it null.
		if (ref.getExecutionManagerURIs() != null)
			ret.appendChild(createURIArrayElement(doc, ns, ref.getExecutionManagerURIs(), "executionManagerURIs", namespaceAware));
		if (ref.getRuntimeManagerURIs() != null)
			ret.appendChild(createURIArrayElement(doc, ns, ref.getRuntimeManagerURIs(), "runtimeManagerURIs", namespaceAware));
		return ret;
	}

	/**
	 * Unlike the addElement overloads, this uses createElement, so the child gets the document's
	 * prefix when namespaceAware is set.
	 */
	private static void addChild(Document doc, String ns, Element parent, String name, String text, boolean namespaceAware)
	{
		Element child = createElement(doc, ns, name, namespaceAware);
		child.setTextContent(text);
		parent.appendChild(child);
	}
}
