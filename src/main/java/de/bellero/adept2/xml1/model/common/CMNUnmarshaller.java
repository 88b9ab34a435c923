package de.bellero.adept2.xml1.model.common;

import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.ClassLoaderUsage;
import de.bellero.adept2.model.common.CommonModelFactory;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.ConfigurationDescription;
import de.bellero.adept2.model.common.ConfigurationDescription.ConfigurationEntry;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ActivityConstants.ActivityModelEntityType;
import de.bellero.adept2.model.globals.ActivityConstants.LocallyOverrideableActivityAttribute;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.globals.GLBUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Conversion of {@link Node DOM nodes}, belonging to Common model classes, to the respective Java objects.
 * 
 */
public class CMNUnmarshaller {
	/**
	 * Converts a {@link Node} into a {@link Configuration}.
	 * 
	 * @param cmf
	 *            A {@link CommonModelFactory}.
	 * @param node
	 *            The {@link Node} to be converted into a {@link Configuration}.
	 * 
	 * @return The respective {@link Configuration}.
	 */
	public static Configuration unmarshalConfiguration(CommonModelFactory cmf, Node node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		
		Map<String, String> values = new HashMap<String, String>();
		Set<String> fixed = new HashSet<String>();
		Map<String, String> configurationIDs = new HashMap<String, String>();
		
		for ( ; child != null; child = XMLHelperTools.nextElement(child)) {
			String name = child.getAttribute("name");
			String confID = child.getAttribute("confID");
			
			// getAttribute yields an empty string when the attribute is absent, and parseBoolean
			// treats that, and anything but "true" in any case, as false.
			if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
				fixed.add(name);
			}
			
			// An absent confID comes back as an empty string, so only non-empty IDs are recorded.
			if (confID.length() > 0) {
				configurationIDs.put(name, confID);
			}
			
			// Whether a name was given an explicit null or empty text is kept apart. The key is
			// still stored, mapped to null.
			if (Boolean.parseBoolean(child.getAttribute("isNull"))) {
				values.put(name, null);
			} else {
				values.put(name, child.getTextContent());
			}
		}
		return cmf.createConfiguration(values, fixed, configurationIDs);
	}
	
	/**
	 * Converts a {@link Node} into an {@link ActivityConfiguration}.
	 * 
	 * @param cmf
	 *            A {@link CommonModelFactory}.
	 * @param node
	 *            The {@link Node} to be converted into an {@link ActivityConfiguration}.
	 * 
	 * @return The respective {@link ActivityConfiguration}.
	 */
	public static ActivityConfiguration unmarshalActivityConfiguration(CommonModelFactory cmf, Node node) {
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		Map<String, String> values = new HashMap<String, String>();
		Map<String, String> fromParameter = new HashMap<String, String>();
		Map<String, String> fromConfiguration = new HashMap<String, String>();
		Set<String> fixed = new HashSet<String>();
		Map<String, String> configurationIDs = new HashMap<String, String>();
		
		for ( ; child != null; child = XMLHelperTools.nextElement(child)) {
			String name = child.getAttribute("name");
			String fromParam = child.getAttribute("fromParameter");
			String fromConf = child.getAttribute("fromConfiguration");
			String confID = child.getAttribute("confID");
			
			if (Boolean.parseBoolean(child.getAttribute("fixed"))) {
				fixed.add(name);
			}
			if (confID.length() > 0) {
				configurationIDs.put(name, confID);
			}
			
			// Precedence is fromParameter, then fromConfiguration, then isNull, then text. Each
			// entry lands in exactly one of these maps, and any text content is ignored when a
			// source attribute is set.
			if (StringTools.hasValue(fromParam)) {
				fromParameter.put(name, fromParam);
			} else if (StringTools.hasValue(fromConf)) {
				fromConfiguration.put(name, fromConf);
			} else if (Boolean.parseBoolean(child.getAttribute("isNull"))) {
				values.put(name, null);
			} else {
				values.put(name, child.getTextContent());
			}
		}
		return cmf.createActivityConfiguration(values, fromParameter, fromConfiguration, fixed, configurationIDs);
	}
	
	/**
	 * Converts a {@link Node} into a {@link ConfigurationDescription}.
	 * 
	 * @param cmf
	 *            A {@link CommonModelFactory}.
	 * @param node
	 *            The {@link Node} to be converted into a {@link ConfigurationDescription}.
	 * 
	 * @return The respective {@link ConfigurationDescription}.
	 */
	public static ConfigurationDescription unmarshalConfigurationDescription(CommonModelFactory cmf, Node node) {
		Map<String, ConfigurationEntry> entries = new HashMap<String, ConfigurationEntry>();
		
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		while (child != null) {
			String name = child.getAttribute("name");
			ConfigurationEntry value = null;
			
			// An entry without child elements is stored under its name with a null value.
			Element entry = XMLHelperTools.getElement(child.getFirstChild());
			if (entry != null) {
				// Variables for the new configuration entry that is currently read.
				String description = entry.getTextContent();
				
				entry = XMLHelperTools.nextElement(entry);
				AdeptDataType dataType = GLBUnmarshaller.unmarshalAdeptDataType(entry);
				
				entry = XMLHelperTools.nextElement(entry);
				boolean isOptional = BasicUnmarshaller.unmarshalBoolean(entry);
				
				entry = XMLHelperTools.nextElement(entry);
				List<String> restrictions = new ArrayList<String>();
				PluginDataContainer pluginData = null;
				Map<String, String> userAttributes = null;
				// Any remaining children may come in any order. Restrictions accumulate, a
				// repeated pluginDataContainer or userAttributes replaces the earlier one, and
				// unknown tags are ignored.
				for ( ; entry != null; entry = XMLHelperTools.nextElement(entry)) {
					if (XMLHelperTools.hasTagName(entry, new String[] {"restriction"})) {
						restrictions.add(entry.getTextContent());
					} else {
						if (XMLHelperTools.hasTagName(entry, new String[] {"pluginDataContainer"})) {
							pluginData = unmarshalPluginDataContainer(cmf, entry);
						} else {
							if (XMLHelperTools.hasTagName(entry, new String[] {"userAttributes"})) {
								userAttributes = BasicUnmarshaller.unmarshalStringMap(entry);
							}
						}
					}
				}
				
				String[] restrictionArray = restrictions.toArray(new String[restrictions.size()]);
				value = cmf.createConfigurationEntry(name, description, dataType, isOptional, restrictionArray, pluginData, userAttributes);
			}
			
			// If a name is repeated, the later entry replaces the earlier one.
			entries.put(name, value);
			child = XMLHelperTools.nextElement(child);
		}
		
		return cmf.createConfigurationDescription(entries);
	}
	
	/**
	 * Creates a map from an xml document that contains the classpath of the original sources. The keys denote
	 * the type of the original sources and the value contains their respective classpath information. Entries
	 * without an origin are assigned to ECD.
	 * 
	 * @param node
	 *            an XML document that reflects the classpath of all sources
	 * @return a map containing a (possibly empty) list for ECD, OPERATION and ATD
	 */
	public static Map<ActivityConstants.ActivityModelEntityType, List<String>> unmarshalSeparatedClassPaths(Node node) {
		// All three lists are created up front, so callers get a list for ECD, OPERATION and ATD
		// even when the document holds none.
		Map<ActivityConstants.ActivityModelEntityType, List<String>> classPaths = new HashMap<ActivityConstants.ActivityModelEntityType, List<String>>();
		classPaths.put(ActivityConstants.ActivityModelEntityType.ECD, new ArrayList<String>());
		classPaths.put(ActivityConstants.ActivityModelEntityType.OPERATION, new ArrayList<String>());
		classPaths.put(ActivityConstants.ActivityModelEntityType.ATD, new ArrayList<String>());
		
		Element child = XMLHelperTools.getElement(node.getFirstChild());
		
		while (child != null) {
			String origin = child.getAttribute("origin");
			ActivityConstants.ActivityModelEntityType type = ActivityConstants.ActivityModelEntityType.ECD;
			if (origin.length() > 0) {
				// The origin must match an enum constant name exactly, or valueOf throws
				// IllegalArgumentException.
				type = ActivityConstants.ActivityModelEntityType.valueOf(origin);
			}
			
			List<String> list = classPaths.get(type);
			list.add(child.getTextContent());
			classPaths.put(type, list);
			child = XMLHelperTools.nextElement(child);
		}
		
		return classPaths;
	}
	
	/**
	 * Reads the suspensible, resettable and closable flags (in this order) from the child elements.
	 */
	public static ExecutionControlProperties unmarshalExecCtrlProp(Node ecp) {
		// The flags are read by position only. Reordering the children swaps the flags.
		Element child = XMLHelperTools.getElement(ecp.getFirstChild());
		//<name> value </name>
		boolean suspensible = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);
		boolean resettable = BasicUnmarshaller.unmarshalBoolean(child);
		child = XMLHelperTools.nextElement(child);
		boolean closable = BasicUnmarshaller.unmarshalBoolean(child);
		return new ExecutionControlProperties(suspensible, resettable, closable);
	}
	
	public static ParameterChangePolicy unmarshalParameterChangePolicy(Node node) {
		// The text must equal a constant name exactly. Surrounding whitespace makes valueOf throw.
		return ParameterChangePolicy.valueOf(node.getTextContent());
	}
	
	public static ClassLoaderUsage unmarshalClassLoaderUsage(Node node) {
		// The text must equal a constant name exactly, or valueOf throws.
		return ClassLoaderUsage.valueOf(node.getTextContent());
	}
	
	/**
	 * Reads the types and the non-null values of all parameters below the node.
	 * 
	 * @see #unmarshalParameterValue(Element)
	 */
	public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>> unmarshalParameterValues(Node node) throws IOException {
		Map<String, AdeptDataType> types = new HashMap<String, AdeptDataType>();
		Map<String, Serializable> parameters = new HashMap<String, Serializable>();
		
		// A null node yields two empty maps.
		if (node != null) {
			Element child = XMLHelperTools.getElement(node.getFirstChild());
			while (child != null) {
				Triple<String, AdeptDataType, Serializable> triple = unmarshalParameterValue(child);
				
				// The type is recorded even for null values. A name present in types but absent
				// from the value map therefore means an explicit null.
				types.put(triple.getFirst(), triple.getSecond());
				if (triple.getThird() != null) {
					parameters.put(triple.getFirst(), triple.getThird());
				}
				
				child = XMLHelperTools.nextElement(child);
			}
		}
		
		return new Pair<Map<String, AdeptDataType>, Map<String, Serializable>>(types, parameters);
	}
	
	/**
	 * Reads name, type and value of one parameter.
	 * 
	 * @see #unmarshalParameterValues(Node)
	 */
	public static Triple<String, AdeptDataType, Serializable> unmarshalParameterValue(Element node) throws IOException {
		String name = node.getAttribute("name");
		// A missing or unknown type attribute makes valueOf throw before the isNull flag is looked
		// at.
		AdeptDataType type = AdeptDataType.valueOf(node.getAttribute("type"));
		boolean isNull = Boolean.parseBoolean(node.getAttribute("isNull"));
		
		Serializable value = null;
		// When isNull is true, the value stays null whatever the type, and the text is never
		// inspected.
		if (!isNull) {
			switch (type) {
				case INTEGER:
					// Empty text is rejected up front, so the error names the parameter and type
					// instead of failing inside the parser.
					checkForNull(name, type, node);
					value = BasicUnmarshaller.unmarshalLong(node);
					break;
				case FLOAT:
					checkForNull(name, type, node);
					value = BasicUnmarshaller.unmarshalDouble(node);
					break;
				case STRING:
					// STRING skips checkForNull because empty text is a valid string value.
					value = node.getTextContent();
					break;
				case BOOLEAN:
					checkForNull(name, type, node);
					value = BasicUnmarshaller.unmarshalBoolean(node);
					break;
				case DATE:
					checkForNull(name, type, node);
					value = BasicUnmarshaller.unmarshalDate(node);
					break;
				case URI:
					checkForNull(name, type, node);
					value = BasicUnmarshaller.unmarshalURI(node);
					break;
				case USERDEFINED:
					checkForNull(name, type, node);
					// The UDT name comes from an attribute, and the value bytes come from the
					// element content.
					String udtName = node.getAttribute("udtName");
					byte[] bytes = BasicUnmarshaller.unmarshalByteArray(node);
					value = new ADEPT2UDTValue(bytes, udtName);
					break;
				// Any type without a case here is rejected rather than returned as null.
				default:
					throw new IllegalArgumentException(String.format("Unsupported data type '%s'!", type));
			}

		}
		return new Triple<String, AdeptDataType, Serializable>(name, type, value);
	}
	
	public static Map<String, AdeptDataType> unmarshalParameterTypes(Element node) {
		Map<String, AdeptDataType> ret = new HashMap<String, AdeptDataType>();
		
		// A null node yields an empty map.
		if (node != null) {
			Element child = XMLHelperTools.getElement(node.getFirstChild());
			while (child != null) {
				Pair<String, AdeptDataType> pair = unmarshalParameterType(child);
				ret.put(pair.getFirst(), pair.getSecond());
				child = XMLHelperTools.nextElement(child);
			}
			return ret;
		}
		return ret;
	}
	
	/**
	 * Reads one parameter type from a node
	 */
	protected static Pair<String, AdeptDataType> unmarshalParameterType(Element node) {
		String name = node.getAttribute("name");
		// Here the type is taken from the text content, unlike unmarshalParameterValue, which
		// reads a type attribute.
		AdeptDataType type = AdeptDataType.valueOf(node.getTextContent());
		return new Pair<String, AdeptDataType>(name, type);
	}
	
	/**
	 * Checks whether node has a non-empty text content and throws an {@link IllegalArgumentException} otherwise.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param type
	 *            A {@link AdeptDataType}, e.g. boolean
	 * @param node
	 *            The node to be checked for a possible null value.
	 */
	private static void checkForNull(String name, AdeptDataType type, Element node) {
		String text = node.getTextContent();
		
		// Only empty text is rejected. Whitespace-only text passes and is left to the type parser.
		if (text == null || text.length() <= 0) {
			String msg = "The value '%s' of parameter '%s' is not null but it cannot be converted to type '%s'.";
			throw new IllegalArgumentException(String.format(msg, text, name, type));
		}
	}
	
	public static PluginDataContainer unmarshalPluginDataContainer(CommonModelFactory cmf, Node pdcElement) {
		Map<String, Set<String>> supportedPlugins = new HashMap<String, Set<String>>();
		Map<String, PluginData> pluginDatas = new HashMap<String, PluginData>();
		
		Element pdElement = XMLHelperTools.getElement(pdcElement.getFirstChild());
		
		while(pdElement != null){
			String extensionPoint = pdElement.getAttribute("extensionPoint");
			String pluginID = pdElement.getAttribute("pluginID");
			
			Map<String, String> innerMap = new HashMap<String, String>();
			Element pdEntry = XMLHelperTools.getElement(pdElement.getFirstChild());
			while(pdEntry != null){
				Element child = XMLHelperTools.getElement(pdEntry.getFirstChild());
				//<property>
				String name = child.getTextContent();
				child = XMLHelperTools.nextElement(child);
				//<value> may be null
				String value;
				// The second child counts as the value only when it is tagged "value". A missing
				// or differently tagged child maps the property to null.
				if ((child != null) && (XMLHelperTools.hasTagName(child, new String[] {"value"}))){
					value =child.getTextContent();
				} else {
					//Property is set, but value is null
					value = null;
				}
				
				// A repeated property name replaces the earlier value for this plugin.
				innerMap.put(name, value);
				pdEntry = XMLHelperTools.nextElement(pdEntry);
			}
			
			Set<String> pluginIDs;
			// Plugin IDs are grouped per extension point, but plugin data is keyed by plugin ID
			// alone. If the same ID appears under two extension points, the later PluginData
			// replaces the earlier one.
			if (supportedPlugins.containsKey(extensionPoint)){
				pluginIDs = supportedPlugins.get(extensionPoint);
			} else {
				pluginIDs = new HashSet<String>();
			}
			pluginIDs.add(pluginID);
			supportedPlugins.put(extensionPoint, pluginIDs);
			
			PluginData pluginData = cmf.createPluginData(pluginID, innerMap);
			pluginDatas.put(pluginID, pluginData);
			
			pdElement = XMLHelperTools.nextElement(pdElement);
		}
		
		return cmf.createPluginDataContainer(supportedPlugins, pluginDatas);
	}

	public static void setOrigin(Map<LocallyOverrideableActivityAttribute, ActivityModelEntityType> origins, LocallyOverrideableActivityAttribute attr, Element node) {
		String origin = node.getAttribute("origin");
		// An absent or empty origin leaves any existing mapping for attr unchanged. An unknown
		// name makes valueOf throw.
		if (StringTools.hasValue(origin)) {
			origins.put(attr, ActivityModelEntityType.valueOf(origin));
		}
	}
}
