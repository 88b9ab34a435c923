package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Process data type (PDT) container for the "container" UDT.
 *
 * @Zusammenfassung: Die Klasse repräsentiert einen Container. Sie wird zum
 * Auslesen/Bearbeiten einer Instanz des "container"-UDTs verwendet. Namen von
 * länger gültigen Prozessdaten sollten als Konstanten an einer zentralen Stelle
 * definiert werden.
 */
@Deprecated
public class WJPContainer {



    /**
     * Flag that indicates whether the XML schema is already initialised.
     */
    private static boolean schemaInitialised = false;
    /**
     * The XML schema that the parser is based on.
     */
    private static Schema schema;
    /**
     * The id of the container (optional).
     */
    private String containerId;
    /**
     * The name of the container (optional).
     */
    private String containerName;
    /**
     * The description of the container (optional).
     */
    private String containerDescription;
    /**
     * The fields of the container.
     */
    private Map<String, Field> fields = new LinkedHashMap<>();



    public void loadFromUDTValue(UDTValue udtValue) throws IOException, XMLFormatException {
        if (!"container".equals(udtValue.getUserDefinedType())) {
            throw new XMLFormatException("the UDT type must be 'container'");
        }
        loadFromStream(udtValue.getInputStream());
    }



    /**
     * Clears all state before parsing, so a parse failure leaves the container empty rather than
     * holding the previous content. The try-with-resources closes the given stream in every case,
     * so the caller must not use it afterwards.
     */
    public void loadFromStream(InputStream in) throws IOException, XMLFormatException {
        containerId = null;
        containerName = null;
        containerDescription = null;
        fields.clear();

        // parse the XML data
        Document doc;
        try (InputStream xmlIn = in) {
            doc = XMLHelperTools.getDocumentFromStream(xmlIn, getXMLSchema(), null, false);
        }

        Element containerElem = doc.getDocumentElement();
        if (containerElem.hasAttribute("id")) {
            containerId = containerElem.getAttribute("id");
        }
        if (containerElem.hasAttribute("name")) {
            containerName = containerElem.getAttribute("name");
        }
        if (containerElem.hasAttribute("description")) {
            containerDescription = containerElem.getAttribute("description");
        }

        // Only direct children named "Element" are read. If two share a name, the later one
        // replaces the value but keeps the first one's position, because a LinkedHashMap keeps the
        // insertion order of an existing key.
        for (Element element : getChildrenByTagName(doc.getDocumentElement(), "Element")) {
            // A missing name attribute yields the empty string from the DOM, so the field is
            // stored under "".
            String name = element.getAttribute("name");

            AdeptDataType dataType;
            if (element.hasAttribute("type")) {
                String typeString = element.getAttribute("type");
                // The text must match an enum constant name exactly; anything else throws
                // IllegalArgumentException from valueOf.
                dataType = AdeptDataType.valueOf(typeString);
            } else {
                dataType = AdeptDataType.STRING;
            }

            // A missing value attribute also reads as "". parseValue turns that into null, or into
            // "" for STRING fields.
            String valueString = element.getAttribute("value");

            Object value = parseValue(valueString, dataType);
            fields.put(name, new Field(name, dataType, value));
        }
    }



    /**
     * Loads the schema once per class. If loading fails, the warning is logged and the flag is
     * still set, so the load is not retried and every later call returns null.
     */
    private synchronized static Schema getXMLSchema() {
        if (!schemaInitialised) {
            try {
                SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
                schema = schemaFactory.newSchema(WJPContainer.class.getResource("wjpcontainer.xsd"));
            } catch (SAXException ex) {
                final String msg = "could not load the XML Schema for WJPContainer";
                LoggerTools.getLogger(WJPContainer.class).log(Level.WARNING, msg, ex);
            }
            schemaInitialised = true;
        }
        return schema;
    }



    /**
     * Returns a list with all child elements of the specified element that have
     * the specified tag name.
     *
     * @param parent the element whose children are searched
     * @param tagName the tag name of the wanted child elements
     * @return the matching child elements
     */
    static List<Element> getChildrenByTagName(Element parent, String tagName) {
        if (parent == null) {
            throw new IllegalArgumentException("The parameter 'parent' must not be null!");
        }

        List<Element> childElements = new ArrayList<>();

        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node item = children.item(i);
            // Compares the full node name, so a prefixed element such as "x:Element" does not
            // match. Unlike getElementsByTagName, descendants below the first level are never
            // returned.
            if ((item.getNodeType() == Node.ELEMENT_NODE) && (item.getNodeName().equals(tagName))) {
                childElements.add((Element) item);
            }
        }

        return childElements;
    }



    public UDTValue saveToUDTValue() {
        try {
            // Tags the value as "container", the only type loadFromUDTValue accepts, so the output
            // can be loaded again.
            return new ADEPT2UDTValue(XMLHelperTools.getStreamForDocument(createDoc()), "container");
        } catch (IOException ex) {
            throw new UncheckedIOException("an unexpected error occurred", ex);
        }
    }



    public void saveToStream(OutputStream out) throws IOException {
        XMLHelperTools.writeDocumentToStream(createDoc(), out);
    }



    /**
     * Buffers the whole document in memory before returning it.
     */
    public InputStream saveToStream() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
        return new ByteArrayInputStream(buffer.toByteArray());
    }



    private Document createDoc() {
        Document doc = XMLHelperTools.createDocument();

        Element containerElem = doc.createElement("Container");
        doc.appendChild(containerElem);

        if (containerId != null) {
            containerElem.setAttribute("id", containerId);
        }
        if (containerName != null) {
            containerElem.setAttribute("name", containerName);
        }
        if (containerDescription != null) {
            containerElem.setAttribute("description", containerDescription);
        }

        // create an Element element for each field
        for (Field field : fields.values()) {
            Element fieldElem = doc.createElement("Element");
            containerElem.appendChild(fieldElem);

            fieldElem.setAttribute("name", field.name);
            // The type is written with toString and read back with valueOf, so both must produce
            // the same text for a round trip to work.
            fieldElem.setAttribute("type", field.dataType.toString());

            String valueString = formatValue(field.value, getDataType(field.name));
            // A null value omits the attribute. On reload it comes back as null, except for STRING
            // fields, which come back as "".
            if (valueString != null) {
                fieldElem.setAttribute("value", valueString);
            }
        }

        return doc;
    }



    /**
     * Returns a String array with the names of all fields in this collection.
     *
     * @return a String array with the names of all fields
     */
    public String[] getFieldNames() {
        return ArrayTools.toArray(fields.keySet(), String.class);
    }



    /**
     * Returns the number of fields.
     *
     * @return the number of fields
     */
    public int getFieldCount() {
        return fields.size();
    }



    /**
     * Returns true if a field with the specified name exists in this
     * collection.
     *
     * @param fieldName the name of the field to check
     * @return true if the field exists, false otherwise
     */
    public boolean hasField(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");
        return fields.containsKey(fieldName);
    }



    /**
     * Adds a field.
     *
     * @param fieldName the name of the new field
     * @param dataType data type of the field
     */
    public void addField(String fieldName, AdeptDataType dataType) {
        ArgChecks.notNull(fieldName, "fieldName");
        ArgChecks.notNull(dataType, "dataType");

        if (fields.containsKey(fieldName)) {
            final String msg = "field '%s' already exists";
            throw new IllegalArgumentException(String.format(msg, fieldName));
        }

        // A new field starts with a null value.
        fields.put(fieldName, new Field(fieldName, dataType));
    }



    /**
     * Removes a field.
     *
     * @param fieldName the name of the field to remove
     */
    public void removeField(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            final String msg = "unknown field '%s'";
            throw new IllegalArgumentException(String.format(msg, fieldName));
        }

        fields.remove(fieldName);
    }



    /**
     * Returns the data type of the specified field.
     *
     * @param fieldName the name of the field
     * @return data type of the specified field
     */
    public AdeptDataType getDataType(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            final String msg = "unknown field '%s'";
            throw new IllegalArgumentException(String.format(msg, fieldName));
        }

        return field.dataType;
    }



    /**
     * Returns the value of the specified field
     * (<code>java.lang.Long</code>,
     * <code>java.lang.Double</code>,
     * <code>java.lang.String</code>,
     * <code>java.lang.Boolean</code>,
     * <code>java.util.Date</code>,
     * <code>java.net.URI</code>).
     *
     * @param fieldName the name of the field
     * @return value of the specified field
     */
    public Object getValue(String fieldName) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            final String msg = "unknown field '%s'";
            throw new IllegalArgumentException(String.format(msg, fieldName));
        }

        return field.value;
    }



    /**
     * Sets the value of the specified field
     * (<code>java.lang.Long</code>,
     * <code>java.lang.Double</code>,
     * <code>java.lang.String</code>,
     * <code>java.lang.Boolean</code>,
     * <code>java.util.Date</code>,
     * <code>java.net.URI</code>).
     *
     * @param fieldName the name of the field
     * @param value value for the specified field
     */
    public void setValue(String fieldName, Object value) {
        ArgChecks.notNull(fieldName, "fieldName");

        Field field = fields.get(fieldName);
        if (field == null) {
            final String msg = "unknown field '%s'";
            throw new IllegalArgumentException(String.format(msg, fieldName));
        }

        // Null is accepted for every type. Otherwise the exact wrapper class is required, so an
        // Integer for an INTEGER field is rejected.
        checkValue(value, field.dataType);

        field.value = value;
    }



    /**
     * Each cast is used only as a type test. A mismatch becomes IllegalArgumentException, while an
     * unsupported data type throws RuntimeException unwrapped.
     */
    static void checkValue(Object value, AdeptDataType dataType) {
        if (value == null) {
            // null value is OK
            return;
        }

        try {
            switch (dataType) {
                case INTEGER:
                    Long.class.cast(value);
                    break;
                case FLOAT:
                    Double.class.cast(value);
                    break;
                case STRING:
                    String.class.cast(value);
                    break;
                case BOOLEAN:
                    Boolean.class.cast(value);
                    break;
                case DATE:
                    Date.class.cast(value);
                    break;
                case URI:
                    URI.class.cast(value);
                    break;
                default:
                    throw new RuntimeException("unsupported data type: " + dataType);
            }
        } catch (ClassCastException ex) {
            final String msg = "value has wrong object value for data type of the field";
            throw new IllegalArgumentException(msg, ex);
        }
    }



    static Object parseValue(String valueString, AdeptDataType dataType) {
        Object value;
        // An empty string means "no value" for every type except STRING, where it is kept as "".
        if (valueString.equals("")) {
            if (dataType == AdeptDataType.STRING) {
                value = "";
            } else {
                value = null;
            }
        } else {
            switch (dataType) {
                case INTEGER:
                    // A NumberFormatException is unchecked and passes straight out of
                    // loadFromStream, even though that method only declares XMLFormatException.
                    value = Long.parseLong(valueString);
                    break;
                case FLOAT:
                    value = Double.parseDouble(valueString);
                    break;
                case STRING:
                    value = valueString;
                    break;
                case BOOLEAN:
                    // Only "true", in any letter case, gives true. Any other text silently becomes
                    // false.
                    value = Boolean.parseBoolean(valueString);
                    break;
                case DATE:
                    try {
                        // A new formatter is built on each call because SimpleDateFormat keeps
                        // mutable state. UTC makes the text independent of the host time zone. For
                        // example, epoch 0 is written as "1970-01-01 00:00:00.000". Precision is
                        // limited to milliseconds.
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        value = df.parse(valueString);
                    } catch (ParseException ex) {
                        throw new RuntimeException(ex);
                    }
                    break;
                case URI:
                    // Malformed text throws IllegalArgumentException.
                    value = URI.create(valueString);
                    break;
                default:
                    throw new RuntimeException("unsupported data type: " + dataType);
            }
        }

        return value;
    }



    /**
     * Mirrors parseValue so that formatted text parses back to an equal value. For example, Long
     * 42 gives "42", and Double 1e10 gives "1.0E10", which parseDouble reads back unchanged.
     */
    static String formatValue(Object value, AdeptDataType dataType) {
        String valueString;
        if (value == null) {
            valueString = null;
        } else {
            try {
                switch (dataType) {
                    case INTEGER:
                        valueString = ((Long) value).toString();
                        break;
                    case FLOAT:
                        valueString = ((Double) value).toString();
                        break;
                    case STRING:
                        valueString = (String) value;
                        break;
                    case BOOLEAN:
                        valueString = ((Boolean) value).toString();
                        break;
                    case DATE:
                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        df.setTimeZone(TimeZone.getTimeZone("UTC"));
                        valueString = df.format((Date) value);
                        break;
                    case URI:
                        valueString = ((URI) value).toString();
                        break;
                    default:
                        throw new RuntimeException("unsupported data type: " + dataType);
                }
            } catch (ClassCastException ex) {
                final String msg = "value has wrong object value for data type of the field";
                throw new IllegalArgumentException(msg, ex);
            }
        }
        return valueString;
    }



    /**
     * One named, typed entry of the container. The map key always equals name, and the name and
     * type never change. Only the value is mutable, and null means unset.
     */
    private static class Field {

        private final String name;
        private final AdeptDataType dataType;
        private Object value;



        private Field(String name, AdeptDataType dataType) {
            this.name = name;
            this.dataType = dataType;
        }



        private Field(String name, AdeptDataType dataType, Object value) {
            this(name, dataType);
            this.value = value;
        }



    }



}
