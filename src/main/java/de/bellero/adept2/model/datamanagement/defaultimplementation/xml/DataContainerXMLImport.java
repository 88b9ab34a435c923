/*
 * Rebuilds a persisted data container from XML in two layouts, and separately parses raw XML bytes
 * into an indexed-access container. The element path reads instance ID, node ID and node iteration
 * from root attributes, then walks the child elements in a fixed order. A first child named
 * unsavedTypes selects the flat unsaved layout, which is parsed by the private type, value and
 * savepoint helpers; anything else is read as the saved layout through the shared unmarshallers.
 * Both layouts build a DefaultPersistedDataContainer and then hand the parsed current and
 * savepoint output values to IoTools.closeLogged. The byte path parses a DOM, can move the root
 * element into another namespace before validating, and then delegates to DTMUnmarshaller.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.XMLImportTools;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultPersistedDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.bellero.adept2.xml1.model.common.CMNUnmarshaller;
import de.bellero.adept2.xml1.model.datamanagement.DTMUnmarshaller;
import de.bellero.adept2.xml1.util.BasicUnmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static methods; each overload without a logger looks one up through LoggerTools and
 * forwards to the variant that takes a logger.
 */
@Deprecated
public class DataContainerXMLImport {

    /**
     * Returns a DataContainer instance which is represented by the given XML document tree.
     *
     * @param doc The XML document which contains the model for a DataContainer instance.
     * @return A class implementing the DataContainer interface is returned.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static DataContainer getDataContainerFromDocument(Document doc) throws ClassNotFoundException, IOException {
        // The logger is keyed on the DataContainer interface, so every caller of this overload
        // shares that logger.
        final Logger lgr = LoggerTools.getLogger(DataContainer.class);
        return getDataContainerFromDocument(doc, lgr);
    }

    /**
     * Returns a DataContainer instance which is represented by the given XML document tree.
     *
     * @param doc    The XML document which contains the model for a DataContainer instance.
     * @param logger The logger used by the created DataContainer and for closing values.
     * @return A class implementing the DataContainer interface is returned.
     */
    public static DataContainer getDataContainerFromDocument(Document doc, Logger logger)
            throws ClassNotFoundException, IOException {
        // Only the document element is passed on; nodes outside it are ignored.
        Element root = doc.getDocumentElement();
        return getDataContainerFromElement(root, logger);
    }

    /**
     * Returns a DataContainer instance which is represented by the given XML element.
     *
     * @param dcElement The XML element which is the root XML element for a DataContainer
     *                  instance.
     * @return A class implementing the DataContainer interface is returned.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static DataContainer getDataContainerFromElement(Element dcElement)
            throws ClassNotFoundException, IOException {
        final Logger lgr = LoggerTools.getLogger(DataContainer.class);
        return getDataContainerFromElement(dcElement, lgr);
    }

    /**
     * Returns a DataContainer instance which is represented by the given XML element.
     *
     * @param dcElement The XML element which is the root XML element for a DataContainer
     *                  instance.
     * @param logger    The logger used by the created DataContainer and for closing values.
     * @return A class implementing the DataContainer interface is returned.
     */
    public static DataContainer getDataContainerFromElement(Element dcElement, Logger logger)
            throws ClassNotFoundException, IOException {
        // --------------------------------------
        // Fields for the DataContainer
        // --------------------------------------

        List<String> savepoints = new ArrayList<String>();
        // These stay null when their element is absent and reach the constructor as null, whereas
        // savepoints, savepoint states and output values default to empty collections.
        Map<String, AdeptDataType> allTypes = null;
        Map<String, Serializable> currValues = null;
        byte[] currSessionState = null;
        Map<String, byte[]> spSessionStates = new HashMap<>();
        Map<String, Map<String, Serializable>> spOutParamValues = new HashMap<>();
        Map<String, String> userAttributes = null;

        // --------------------------------------
        // Reading the attributes of the DataContainer XML element
        // --------------------------------------

        UUID instanceId = UUID.fromString(dcElement.getAttribute("instanceID"));
        int nodeId = Integer.parseInt(dcElement.getAttribute("nodeID"));
        int nodeIteration = Integer.parseInt(dcElement.getAttribute("nodeIteration"));

        // --------------------------------------
        // Reading variable, unsaved variable values & session state
        // --------------------------------------
        // Init
        DataContainer ret;
        // Children are consumed strictly in sequence: each optional element is read only if it is
        // the current one, so an element out of its expected place stops the later checks from
        // matching.
        Element child = XMLHelperTools.getElement(dcElement.getFirstChild());
        // The first element decides the layout: unsavedTypes means the flat unsaved format, and
        // anything else, including no child at all, means the saved format.
        if (XMLHelperTools.hasTagName(child, new String[]{"unsavedTypes"})) {
            // Unsaved Data
            allTypes = getTypesMap(child);
            child = XMLHelperTools.nextElement(child);

            // The outer finally closes the current values and the inner one the savepoint output
            // values; both run whether parsing and construction succeed or throw.
            try {
                try {
                    // Skip null-values
                    while (XMLHelperTools.hasTagName(child, new String[]{"unsavedNullValue"})) {
                        child = XMLHelperTools.nextElement(child);
                    }

                    if (XMLHelperTools.hasTagName(child, new String[]{"unsavedValues"})) {
                        // Decoding looks each value up in allTypes, so every value name must
                        // appear in unsavedTypes with a non-empty type.
                        currValues = getValuesMap(child, allTypes);

                        child = XMLHelperTools.nextElement(child);
                    }
                    if (XMLHelperTools.hasTagName(child, new String[]{"unsavedSessions"})) {
                        final Pair<List<String>, Map<String, byte[]>> sessStates = getSavepoints(child);
                        // The returned list already leaves out the "null" entry, so only the map
                        // has it removed below.
                        savepoints = sessStates.getFirst();
                        spSessionStates = sessStates.getSecond();
                        // the export writes the current session state under the savepoint "null"
                        currSessionState = spSessionStates.remove("null");

                        child = XMLHelperTools.nextElement(child);
                    }

                    // Only a userAttributes element directly in this position is read; unlike the
                    // saved layout, later siblings are not scanned.
                    if (XMLHelperTools.hasTagName(child, new String[]{"userAttributes"})) {
                        userAttributes = XMLImportTools.getUserAttributes(child);
                    }

                    // Construction sits inside both try blocks, so the finally steps below run
                    // after the container is built as well as on failure.
                    ret = new DefaultPersistedDataContainer(instanceId, nodeId, nodeIteration, allTypes, currValues, currSessionState,
                            savepoints, spOutParamValues, spSessionStates, userAttributes, logger);
                } finally {
                    for (final Map<String, Serializable> spValues : spOutParamValues.values()) {
                        IoTools.closeLogged(logger, spValues.values());
                    }
                }
            } finally {
                // currValues is null when no unsavedValues element was read, and then there is
                // nothing to close.
                if (currValues != null) {
                    IoTools.closeLogged(logger, currValues.values());
                }
            }
        } else {
            // Saved Data
            if (XMLHelperTools.hasTagName(child, new String[]{"parameterTypes"})) {
                // Allocate field for alltypes
                allTypes = CMNUnmarshaller.unmarshalParameterTypes(child);
                child = XMLHelperTools.nextElement(child);
            }
            try {
                try {
                    if (XMLHelperTools.hasTagName(child, new String[]{"currentParameterValues"})) {
                        // Allocate value fields
                        final Pair<Map<String, AdeptDataType>, Map<String, Serializable>> typeValues = CMNUnmarshaller.unmarshalParameterValues(child);
                        // The type map returned alongside the values is dropped; types come only
                        // from parameterTypes, so allTypes stays null if that element was absent.
                        currValues = typeValues.getSecond();
                        child = XMLHelperTools.nextElement(child);
                    }
                    if (XMLHelperTools.hasTagName(child, new String[]{"currentSessionState"})) {
                        currSessionState = BasicUnmarshaller.unmarshalByteArray(child);
                        child = XMLHelperTools.nextElement(child);
                    }

                    if (XMLHelperTools.hasTagName(child, new String[]{"unsavedSavepoints"})) {
                        // Reading unsaved savepoints
                        Element curr = child;
                        // curr keeps the unsavedSavepoints element so that, once its savepoint
                        // children are consumed, reading resumes at its next sibling.
                        child = XMLHelperTools.getElement(curr.getFirstChild());
                        while (XMLHelperTools.hasTagName(child, new String[]{"savepoint"})) {
                            // Get savepointName and index
                            Element spElement = child;
                            // The first child of each savepoint element supplies its name,
                            // whatever that child's tag is.
                            child = XMLHelperTools.getElement(child.getFirstChild());
                            String spName = child.getTextContent();
                            // Savepoint order follows document order; a repeated name is added to
                            // the list twice, while the maps keep only the last value stored for
                            // it.
                            savepoints.add(spName);

                            // check for OutputParams
                            child = XMLHelperTools.nextElement(child);
                            if (XMLHelperTools.hasTagName(child, new String[]{"outputParameters"})) {
                                final Pair<Map<String, AdeptDataType>, Map<String, Serializable>> typeValues = CMNUnmarshaller.unmarshalParameterValues(child);
                                spOutParamValues.put(spName, typeValues.getSecond());
                                child = XMLHelperTools.nextElement(child);
                            }

                            // sessionState is checked only right after the name or the output
                            // parameters; a savepoint without it gets no session-state entry.
                            if (XMLHelperTools.hasTagName(child, new String[]{"sessionState"})) {
                                spSessionStates.put(spName, BasicUnmarshaller.unmarshalByteArray(child));
                            }
                            // Advancing from spElement rather than from child skips any remaining
                            // children of this savepoint.
                            child = XMLHelperTools.nextElement(spElement);
                        }
                        child = XMLHelperTools.nextElement(curr);
                    }

                    // Every remaining sibling is scanned, so userAttributes may follow unknown
                    // elements; if it appears twice, the last one wins.
                    while (child != null) {
                        if (XMLHelperTools.hasTagName(child, new String[]{"userAttributes"})) {
                            userAttributes = XMLImportTools.getUserAttributes(child);
                        }
                        child = XMLHelperTools.nextElement(child);
                    }

                    ret = new DefaultPersistedDataContainer(instanceId, nodeId, nodeIteration, allTypes, currValues, currSessionState,
                            savepoints, spOutParamValues, spSessionStates, userAttributes, logger);
                } finally {
                    for (final Map<String, Serializable> spValues : spOutParamValues.values()) {
                        IoTools.closeLogged(logger, spValues.values());
                    }
                }
            } finally {
                if (currValues != null) {
                    IoTools.closeLogged(logger, currValues.values());
                }
            }
        }
        // ret is always assigned here, because each branch either constructs it or leaves through
        // an exception.
        return ret;
    }

    /**
     * Creates a map for the type information from the given XML element <unsavedTypes>.
     */
    private static Map<String, AdeptDataType> getTypesMap(Element typesElement) {
        // Keys come from each child's name attribute, whatever its tag; empty text maps the name
        // to a null type, and a later child with the same name replaces an earlier one.
        Map<String, AdeptDataType> typesMap = new HashMap<String, AdeptDataType>();
        for (Element child = XMLHelperTools.getElement(typesElement.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
            String name = child.getAttribute("name");
            String adt = child.getTextContent();
            AdeptDataType type = null;
            if (adt != null && adt.length() > 0) {
                // valueOf throws IllegalArgumentException for text that is not the exact name of
                // an AdeptDataType constant.
                type = AdeptDataType.valueOf(adt);
            }
            typesMap.put(name, type);
        }
        return typesMap;
    }

    /**
     * Creates a map for the value information from the given XML element <unsavedValues>.
     */
    private static Map<String, Serializable> getValuesMap(Element valuesElement, Map<String, AdeptDataType> types)
            throws ClassNotFoundException, IOException {
        // Each child is decoded through getValue using the types from unsavedTypes, so value order
        // does not matter but every name must be typed.
        Map<String, Serializable> valuesMap = new HashMap<String, Serializable>();
        for (Element child = XMLHelperTools.getElement(valuesElement.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
            String name = child.getAttribute("name");
            valuesMap.put(name, getValue(child.getTextContent(), name, types));
        }
        return valuesMap;
    }

    /**
     * Converts a String value to the corresponding basic Java data type.
     *
     * @param stringValue The String value which is converted in the corresponding value.
     * @param name        The name of the parameter for which a value is to be returned.
     * @param types       the map with all data types
     * @return Returns the value from the string representation as a basic data type.
     */
    private static Serializable getValue(String stringValue, String name, Map<String, AdeptDataType> types)
            throws ClassNotFoundException, IOException {
        Serializable value;
        // The switch dispatches on the declared type of name; a name missing from types, or mapped
        // to null, makes the switch itself throw NullPointerException.
        switch (types.get(name)) {
            case INTEGER:
                // INTEGER text becomes a Long and FLOAT text a Double, for example "42" becomes
                // 42L and "1.5" becomes 1.5d; malformed text throws NumberFormatException.
                value = Long.valueOf(stringValue);
                break;
            case FLOAT:
                value = Double.valueOf(stringValue);
                break;
            case STRING:
                value = stringValue;
                break;
            case BOOLEAN:
                // Boolean.valueOf yields true only for "true" in any letter case; any other text
                // becomes false.
                value = Boolean.valueOf(stringValue);
                break;
            case DATE:
                // DATE text holds milliseconds since the epoch, for example "1000" is one second
                // after it; non-numeric text throws NumberFormatException.
                value = new Date(Long.parseLong(stringValue));
                break;
            case URI:
                // URI.create throws IllegalArgumentException when the text is not valid URI
                // syntax.
                value = URI.create(stringValue);
                break;
            case USERDEFINED:
                // USERDEFINED text is Base64 that StreamTools decodes and reads back into an
                // object; the result must be a UDTValue, otherwise an IOException names the found
                // and the required class.
                value = StreamTools.fromInputStream(StreamTools.fromBase64(stringValue));

                if (!(value instanceof UDTValue)) {
                    String msg = "The value decoded from Base64 and deserialised is of type '%1$s', "
                            + "we need a '%2$s'.";
                    msg = String.format(msg, value.getClass().getName(),
                            UDTValue.class.getName());
                    throw new IOException(msg);
                }
                break;
            default:
                // Any type without its own case fails with an unchecked exception naming that
                // type.
                throw new RuntimeException(
                        "An unexpected data type was found: " + types.get(name));
        }
        return value;
    }

    /**
     * Creates the savepoint session states from the given XML element <unsavedSessions>.
     */
    private static Pair<List<String>, Map<String, byte[]>> getSavepoints(Element spsElement) throws IOException {
        // Returns the savepoint IDs in document order without the entry "null", together with a
        // map from every ID, "null" included, to its decoded state.
        List<String> savepoints = new LinkedList<String>();
        Map<String, byte[]> sessionStates = new HashMap<>();

        for (Element child = XMLHelperTools.getElement(spsElement.getFirstChild()); child != null; child = XMLHelperTools.nextElement(child)) {
            String savepointID = child.getAttribute("savepointID");
            byte[] sessionState = null;
            String encodedState = child.getTextContent();
            // Text whose length is a multiple of 4 is decoded directly; otherwise a leading R is
            // stripped first, so a 9-character text of R plus 8 Base64 characters decodes those 8.
            // Any other text leaves the state null.
            if (encodedState.length() % 4 == 0) {
                sessionState = Base64.decode(encodedState);
            } else if (encodedState.charAt(0) == 'R') {
                // Skip the leading 'R' before decoding
                sessionState = Base64.decode(encodedState.substring(1));
            }

            sessionStates.put(savepointID, sessionState);
            // The "null" entry holds the current session state, which the caller removes from the
            // map.
            if (!"null".equals(savepointID))
                savepoints.add(savepointID);
        }
        return new Pair<>(savepoints, sessionStates);
    }

    /**
     * Looks up a logger keyed on IndexedAccessDataContainer and forwards to the overload that
     * takes a logger.
     */
    @Deprecated(since = "15.0.0", forRemoval = true)
    public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema,
            SessionToken session, DataContainer parentData) throws IOException, XMLFormatException,
            InvalidDataContainerException {
        final Logger lgr = LoggerTools.getLogger(IndexedAccessDataContainer.class);
        return getIndexedAccessDataContainerFromBytes(bytes, schema, session, parentData, lgr);
    }

    /**
     * Creates an unmarshalling DataContainer from the XML stored as byte array
     */
    public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema,
            SessionToken session, DataContainer parentData, Logger logger) throws IOException, XMLFormatException,
            InvalidDataContainerException {
        // Passes false for fixRootElemNs, so the schema goes straight to the parser and the root
        // namespace is left as it is.
        return getIndexedAccessDataContainerFromBytes(bytes, schema, session, parentData, false, logger);
    }

    @Deprecated(since = "15.0.0", forRemoval = true)
    public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema,
            SessionToken session, DataContainer parentData, boolean fixRootElemNs) throws IOException,
            XMLFormatException, InvalidDataContainerException {
        final Logger lgr = LoggerTools.getLogger(IndexedAccessDataContainer.class);
        return getIndexedAccessDataContainerFromBytes(bytes, schema, session, parentData, fixRootElemNs, lgr);
    }

    /**
     * Creates an unmarshalling DataContainer from the XML stored as byte array
     *
     * @param fixRootElemNs whether or not to re-set the namespace of the root element if it has the old ns
     *                      ("http://www.bellero.de/adept2/datamanagement"). Otherwise XML schema validation fails
     *                      if activated. Note that this may change the data you return - only use this if necessary!
     */
    public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes(byte[] bytes, Schema schema,
            SessionToken session, DataContainer parentData, boolean fixRootElemNs, Logger logger) throws IOException,
            XMLFormatException, InvalidDataContainerException {
        InputStream docStream = new ByteArrayInputStream(bytes);
        Document doc;
        Element root;
        if (fixRootElemNs) {
            // In this branch the parser gets no schema, because validation has to wait until the
            // root has been moved into the new namespace.
            doc = XMLHelperTools.getDocumentFromStream(docStream, null, null, true);
            root = doc.getDocumentElement();

            if ("http://www.bellero.de/adept2/datamanagement".equals(root.getNamespaceURI())) {
                // The new namespace is declared under the dm prefix on the root before renameNode
                // moves the root into it, keeping its qualified name.
                root.setAttributeNS("http://www.w3.org/2000/xmlns/", XMLConstants.XMLNS_ATTRIBUTE +
                        ":" + "dm", "http://bellero.de/adept2/xml1/model/datamanagement");
                doc.renameNode(root, "http://bellero.de/adept2/xml1/model/datamanagement", root.getNodeName());
            }
            // Validation after the rename happens only when a schema is given.
            if (schema != null) {
                XMLHelperTools.validateDocument(doc, schema);
            }
        } else {
            doc = XMLHelperTools.getDocumentFromStream(docStream, schema, null, true);
            root = doc.getDocumentElement();
        }
        // Only the root element reaches the unmarshaller, together with the session, parent data
        // and logger as received.
        return DTMUnmarshaller.unmarshalIndexedAccessDataContainer(session, parentData, root, logger);
    }
}
