package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.model.common.XMLExportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class handles all XML marshalling for all elements in the "de.bellero.adept2.model.datamanagement" package.
 */
public class DataContainerXMLExport {

	private static final String NAMESPACE_PREFIX = "http://bellero.de/adept2/xml1/";

	// Namespace of data management
	private static final String NS_DTM = NAMESPACE_PREFIX + "model/datamanagement";

	// Namespace + Prefix of the model common including the common parameter list
	private static final String PF_CMN = "cmn:";
	private static final String NS_CMN = NAMESPACE_PREFIX + "model/common";

	// Namespace + Prefix of the basic part of the BelleRo BPM Suite xml schema
	private static final String PF_BSC = "bsc:";
	private static final String NS_BSC = NAMESPACE_PREFIX + "basic";

	// prefix and namespace used in xml schema
	private static final String PF_XMLNS = "xmlns:";
	private static final String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

	/**
	 * Constructs and returns a document with the given data containers XML representation.
	 * 
	 * @param dataContainer the data containter
	 * @return the document
	 */
	public static Document getDocumentForDataContainer(DataContainer dataContainer) throws IOException {
		Document doc = XMLHelperTools.createDocument();
		// The root element has no prefix. Passing false below also leaves the child elements
		// unprefixed, except the user attributes element.
		Element dcElement = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dataContainer");
		fillDataContainerElement(doc, dcElement, dataContainer, false);
		doc.appendChild(dcElement);
		return doc;
	}

	/**
	 * Fills the given data container's XML representation in the given element.
	 * 
	 * @param doc the document to which the element belongs
	 * @param dcElement the element to be filled
	 * @param dataContainer the data container
	 * @param namespaceAware whether the used elements should be created with the "dm:" prefix or not
	 */
	public static void fillDataContainerElement(Document doc, Element dcElement, DataContainer dataContainer, boolean namespaceAware) throws IOException {
		// ... set basic attributes
		dcElement.setAttributeNS(null, "instanceID", dataContainer.getInstanceID().toString());
		dcElement.setAttributeNS(null, "nodeID", Integer.toString(dataContainer.getNodeID()));
		dcElement.setAttributeNS(null, "nodeIteration", Integer.toString(dataContainer.getNodeIteration()));

		// ... elements
		dcElement.appendChild(createTypesElement(doc, dataContainer.getUnsavedTypes(), namespaceAware));
		// Children are written in a fixed order: types, one unsavedNullValue element per ignored
		// parameter, values, then sessions and user attributes.
		for (String name : dataContainer.getUnsavedIgnoredParameters(null))
			dcElement.appendChild(createNullValueElement(doc, name, namespaceAware));
		dcElement.appendChild(createValuesElement(doc, dataContainer.getUnsavedValues(null), namespaceAware));

		// Sessions and user attributes are left out when empty. The types and values elements are
		// always written, even when empty.
		if (dataContainer.getUnsavedSavepoints().size() > 0)
			dcElement.appendChild(createSessionsElement(doc, dataContainer, dataContainer.getUnsavedSavepoints(), namespaceAware));

		if (dataContainer.getUserAttributes().size() > 0) {
			// This element always gets the "dm:" prefix, whatever namespaceAware says.
			Element uasElement = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "userAttributes");
			XMLExportTools.fillUserAttributesElement(doc, "http://www.bellero.de/adept2/datamanagement", dataContainer.getUserAttributes(), uasElement, true);
			dcElement.appendChild(uasElement);
		}
	}

	// ************************************************************************
	// private methods
	// ************************************************************************

	/**
	 * Creates the "types" element.
	 */
	private static Node createTypesElement(Document doc, Map<String, ProcessConstants.AdeptDataType> unsavedTypes, boolean namespaceAware) {
		Node types = null;

		if (namespaceAware)
			types = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "unsavedTypes");
		else
			types = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "unsavedTypes");

		for (Map.Entry<String, ProcessConstants.AdeptDataType> entry : unsavedTypes.entrySet()) {
			Element type = null;
			if (namespaceAware)
				type = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "type");
			else
				type = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "type");

			type.setAttributeNS(null, "name", entry.getKey());
			ProcessConstants.AdeptDataType adt = entry.getValue();
			// A name mapped to a null type produces a type element with no text.
			if (adt != null)
				type.setTextContent(adt.name());
			types.appendChild(type);
		}
		return types;
	}

	/**
	 * Creates the "null value" element.
	 */
	private static Node createNullValueElement(Document doc, String name, boolean namespaceAware) {
		Element nullValue = null;
		if (namespaceAware)
			nullValue = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "unsavedNullValue");
		else
			nullValue = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "unsavedNullValue");
		nullValue.setAttributeNS(null, "name", name);
		return nullValue;
	}

	/**
	 * Creates the "values" element.
	 */
	private static Node createValuesElement(Document doc, Map<String, Serializable> unsavedValues, boolean namespaceAware) throws IOException {

		Node values;
		if (namespaceAware)
			values = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "unsavedValues");
		else
			values = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "unsavedValues");

		fillValuesMap(doc, values, unsavedValues, namespaceAware);
		return values;
	}

	/**
	 * Helper method that exports a Map<String, Serializable> to the given valuesElement assumed to be the unsaved values map.
	 */
	private static void fillValuesMap(Document doc, Node valuesElement, Map<String, Serializable> unsavedValues, boolean namespaceAware) throws IOException {
		for (Map.Entry<String, Serializable> entry : unsavedValues.entrySet()) {
			Element valueElement;
			if (namespaceAware)
				valueElement = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "value");
			else
				valueElement = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "value");

			valueElement.setAttributeNS(null, "name", entry.getKey());
			Serializable value = entry.getValue();
			// Encoding follows the runtime class of the value. A Date is written as milliseconds
			// since the epoch, so the epoch itself becomes "0". Any class not listed here, Integer
			// included, goes through Base64.encodeObject.
			if (value instanceof Boolean)
				valueElement.setTextContent(Boolean.toString(((Boolean)value).booleanValue()));
			else if (value instanceof Date)
				valueElement.setTextContent(Long.toString(((Date)value).getTime()));
			else if (value instanceof Double)
				valueElement.setTextContent(Double.toString(((Double)value).doubleValue()));
			else if (value instanceof Long)
				valueElement.setTextContent(Long.toString(((Long)value).longValue()));
			else if (value instanceof String)
				valueElement.setTextContent((String)value);
			else if (value instanceof URI)
				valueElement.setTextContent(((URI)value).toString());
			else
				valueElement.setTextContent(Base64.encodeObject(value));
			valuesElement.appendChild(valueElement);
		}
	}

	/**
	 * Creates the "sessions" element.
	 */
	private static Node createSessionsElement(Document doc, DataContainer dataContainer, List<String> unsavedSessions, boolean namespaceAware) {
		Node sessions;
		if (namespaceAware)
			sessions = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "unsavedSessions");
		else
			sessions = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "unsavedSessions");

		for (String sp : unsavedSessions) {
			Element savepoint;
			if (namespaceAware)
				savepoint = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "dm:" + "savepoint");
			else
				savepoint = doc.createElementNS("http://www.bellero.de/adept2/datamanagement", "savepoint");

			savepoint.setAttributeNS(null, "savepointID", String.valueOf(sp));

			// 'N' marks a missing session state, 'R' precedes the Base64-encoded state
			String sessionState;
			if (dataContainer.getUnsavedSessionState(sp) == null)
				sessionState = String.valueOf('N');
			else
				sessionState = new StringBuilder(String.valueOf('R')).append(Base64.encodeBytes(dataContainer.getUnsavedSessionState(sp)))
						.toString();

			savepoint.setTextContent(sessionState);
			sessions.appendChild(savepoint);
		}
		return sessions;
	}

	// -- Serialization of Indexed Access Data Containers ------------------------------------------------------------

	/**
	 * Creates the XML representation of the given {@link IndexedAccessDataContainer}. 
	 * It will in the end be a DefaultIndexedAccessDataContainer serialization. 
	 * 
	 * @param dataContainer the {@link IndexedAccessDataContainer}
	 * @param schema the schema to validate the document against, or null to skip validation
	 * @return the bytes
	 * @throws XMLFormatException if the XML document is not valid
	 * @throws IOException if an I/O exception occurs
	 */
	public static byte[] getBytesForIndexedAccessDataContainer(IndexedAccessDataContainer dataContainer, Schema schema) 
			throws XMLFormatException, IOException {
		Document doc = XMLHelperTools.createDocument();
		Element dcElement = doc.createElementNS(NS_DTM, "indexedAccessDataContainer");
		// The root must be attached before marshalling. The helpers declare namespace prefixes on
		// doc.getDocumentElement(), which has nothing to work on until a root exists.
		doc.appendChild(dcElement);
		marshalIndexedAccessDataContainer(dataContainer, dcElement);

		// Validation runs only after the whole tree is built. A failure surfaces as
		// XMLFormatException.
		if (schema != null)
			XMLHelperTools.validateDocument(doc, schema);
		return XMLHelperTools.getByteArrayForDocument(doc);
	}

	/**
	 * Creates the XML representation of the given {@link IndexedAccessDataContainer}. 
	 * It will in the end be a DefaultIndexedAccessDataContainer serialization. 
	 * 
	 * @param iadc the {@link IndexedAccessDataContainer} to marshal
	 * @param parent the node to which the generated child nodes should be appended to
	 */
	public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent) {
		// Only the default implementation provides the getters used below. Any other
		// implementation is rejected with a RuntimeException.
		if (iadc instanceof DefaultIndexedAccessDataContainer == false)
			throw new RuntimeException("At the moment we could only marshal indexed access data "
					+ "containers based on the DefaultIndexedAccessDataContainer!");
		
		Document doc = parent.getOwnerDocument();

		DefaultIndexedAccessDataContainer diadc = (DefaultIndexedAccessDataContainer) iadc;
		
		Set<String> indexedInputParameter = diadc.getIndexedInputParameter();
		// Each parameter collection is written only when it is non-null and non-empty, so readers
		// must treat a missing element as empty.
		if(indexedInputParameter != null && indexedInputParameter.size() > 0) {
			Element child = doc.createElementNS(NS_DTM, "indexedInParams");
			marshalStringList(indexedInputParameter, child);
			parent.appendChild(child);
		}
		
		Set<String> optIndexedInputParameter = diadc.getOptionalIndexedInputParameter();
		if(optIndexedInputParameter != null && optIndexedInputParameter.size() > 0) {
			Element child = doc.createElementNS(NS_DTM, "optionalIndexedInParams");
			marshalStringList(optIndexedInputParameter, child);
			parent.appendChild(child);
		}
		
		Set<String> mandOutputParameter = diadc.getMandatoryOutputParameter();
		if(mandOutputParameter != null && mandOutputParameter.size() > 0) {
			Element child = doc.createElementNS(NS_DTM, "mandatoryOutParams");
			marshalStringList(mandOutputParameter, child);
			parent.appendChild(child);
		}
		
		Map<String, UDTValue> outParamValues = diadc.getOutputParameterValues();
		if(outParamValues != null && outParamValues.size() > 0) {
			Element child = doc.createElementNS(NS_DTM, "outputParams");
			// Every output value is declared USERDEFINED, so each one is written through
			// marshalUDTValue and must be a UDTValue.
			Map<String, ProcessConstants.AdeptDataType> paramTypes = new HashMap<>(outParamValues.size());
			
			for(String paramName : outParamValues.keySet())
				paramTypes.put(paramName, ProcessConstants.AdeptDataType.USERDEFINED);
			marshalParameterValues(paramTypes, outParamValues, child);
			parent.appendChild(child);
		}
		
		boolean[] validated = diadc.getValidated();
		// Unlike the collections above, "validated" is always written. An empty array yields an
		// empty element.
		Element child = doc.createElementNS(NS_DTM, "validated");
		marshalBooleanArray(validated, child);
		parent.appendChild(child);
	}

	/**
	 * Creates the XML representation of the parameter values and types.
	 * 
	 * @param types the types of the parameters
	 * @param values the values of the parameters
	 * @param parent the node to which the generated child nodes should be appended to
	 */
	private static void marshalParameterValues(Map<String, ProcessConstants.AdeptDataType> types, Map<String, ? extends Serializable> values, Node parent) {
		marshalParameterValues(types, null, values, parent);
	}

	/**
	 * Creates the XML representation of the parameter values and types.
	 * 
	 * @param types the types of the parameters
	 * @param nullValues names of null value parameters
	 * @param values the values of the parameters
	 * @param parent the node to which the generated child nodes should be appended to
	 */
	private static void marshalParameterValues(Map<String, ProcessConstants.AdeptDataType> types, Collection<String> nullValues, Map<String, ? extends Serializable> values,
			Node parent) {
		Document doc = parent.getOwnerDocument();

		// Declares the cmn prefix on the root. Repeated calls set the same attribute again and
		// leave only one declaration.
		doc.getDocumentElement().setAttributeNS(NS_XMLNS, PF_XMLNS + "cmn", NS_CMN);

		// Sorting the names makes the output order independent of map iteration order. Only names
		// in types are written, so a value without a type entry is dropped.
		for (String name : new TreeSet<String>(types.keySet())) {
			Element child = doc.createElementNS(NS_CMN, PF_CMN + "parameter");
			child.setAttributeNS(null, "name", name);
			ProcessConstants.AdeptDataType type = types.get(name);
			// Every name in types must map to a non-null type.
			child.setAttributeNS(null, "type", type.name());

			// The null check comes before the casts below. A name listed in nullValues is marked
			// isNull even if it also has a value.
			if ((nullValues != null && nullValues.contains(name)) || values.get(name) == null) {
				child.setAttributeNS(null, "isNull", Boolean.toString(true));
			} else {
				switch (type) {
				case INTEGER:
					// Each value must match its declared type, or the cast fails with
					// ClassCastException. For example, an INTEGER parameter needs a Long.
					marshalLong((Long) values.get(name), child);
					break;
				case FLOAT:
					marshalDouble((Double) values.get(name), child);
					break;
				case STRING:
					child.setTextContent((String) values.get(name));
					break;
				case BOOLEAN:
					marshalBoolean((Boolean) values.get(name), child);
					break;
				case DATE:
					marshalDate((Date) values.get(name), child);
					break;
				case URI:
					marshalURI((URI) values.get(name), child);
					break;
				case USERDEFINED:
					marshalUDTValue((UDTValue) values.get(name), child);
					break;
                // Types not listed above produce an element with only its name and type
                // attributes.
                default:
                    break;
				}
			}
			parent.appendChild(child);
		}
	}

	/**
	 * Creates the XML representation of the user-defined type value.
	 * 
	 * @param udt the user-defined type value
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalUDTValue(de.bellero.adept2.model.datamanagement.UDTValue udt, Element node) {
		node.setAttributeNS(null, "udtName", udt.getUserDefinedType());
		// Writes the type name as an attribute and the raw value bytes as Base64 text.
		node.setTextContent(Base64.encodeBytes(udt.getValueAsArray()));
	}

	/**
	 * Creates the XML representation of the boolean value.
	 * 
	 * @param b the boolean
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalBoolean(boolean b, Node node) {
		node.setTextContent(Boolean.toString(b));
	}

	/**
	 * Creates the XML representation of the boolean array.
	 * 
	 * @param bArray the boolean array
	 * @param parent the node to which the generated child nodes should be appended to
	 */
	private static void marshalBooleanArray(boolean[] bArray, Node parent) {
		Document doc = parent.getOwnerDocument();

		// Declares the bsc prefix on the root before any bsc:boolean child is created.
		doc.getDocumentElement().setAttributeNS(NS_XMLNS, PF_XMLNS + "bsc", NS_BSC);

		for (boolean b : bArray) {
			Element child = doc.createElementNS(NS_BSC, PF_BSC + "boolean");
			marshalBoolean(b, child);
			parent.appendChild(child);
		}
	}

	/**
	 * Creates the XML representation of the double.
	 * 
	 * @param d the double
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalDouble(double d, Node node) {
		node.setTextContent(Double.toString(d));
	}

	/**
	 * Creates the XML representation of the long.
	 * 
	 * @param l the long
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalLong(long l, Node node) {
		node.setTextContent(Long.toString(l));
	}

	/**
	 * Creates the XML representation of a String list.
	 * 
	 * @param strings A collection of <code>String</code>s
	 * @param parent the node to which the generated child nodes should be appended to
	 */
	private static void marshalStringList(Collection<String> strings, Node parent) {
		Document doc = parent.getOwnerDocument();

		// Same bsc declaration as for boolean arrays. Setting it twice in one document leaves a
		// single declaration.
		doc.getDocumentElement().setAttributeNS(NS_XMLNS, PF_XMLNS + "bsc", NS_BSC);

		for (String string : strings) {
			Element child = doc.createElementNS(NS_BSC, PF_BSC + "entry");
			child.setTextContent(string);
			parent.appendChild(child);
		}
	}

	/**
	 * Creates the XML representation of the URI.
	 * 
	 * @param uri the URI
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalURI(URI uri, Node node) {
		node.setTextContent(uri.toString());
	}

	/**
	 * Creates the XML representation of the date.
	 * 
	 * @param date the date
	 * @param node the node to which the data should be appended to
	 */
	private static void marshalDate(Date date, Node node) {
		// This uses the ConfigurationTools date text, unlike fillValuesMap, which writes dates as
		// milliseconds. Readers of the two formats must not mix them.
		node.setTextContent(ConfigurationTools.toString(date));
	}

}
