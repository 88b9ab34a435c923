/*
 * Holds an ordered set of named, typed fields for a web form and converts it to and from an XML
 * document with a Container root and one Element child per field. Loading reads a stream, either
 * directly or from a UDT value of type "container", parses it with a lazily loaded shared schema
 * and rebuilds the field map. Saving builds a fresh document from the map and writes it to a
 * stream or wraps it as a UDT value. checkValue, parseValue and formatValue tie each AdeptDataType
 * to one Java class, and each Field is closeable, so removing a field or replacing its value
 * closes any closeable value it held.
 */
package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.ArrayTools;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebFormContainer implements Closeable
{
	/**
	 * Set after the first load attempt even if it failed, so loading is tried only once and schema
	 * then stays null.
	 */
	private static boolean schemaInitialised = false;
	private static Schema schema;

	protected final Logger logger = LoggerTools.getLogger(this);

	private String containerId;
	private String containerName;
	private String containerDescription;
	/**
	 * LinkedHashMap keeps insertion order, so saved documents list fields in the order they were
	 * loaded or added.
	 */
	private final Map<String, Field> fields = new LinkedHashMap<>();

	// closes all fields of this container when it is cleaned up
	protected final Cleanup<IOException> cleanup = Cleanup.register(this, IOException.class)
			.addTask("WebFormContainerFieldClosing", fields.values());

	/**
	 * Rejects UDT values whose user-defined type is not "container" before reading; the value's
	 * stream is then consumed and closed by loadFromStream.
	 */
	public void loadFromUDTValue(UDTValue udtValue) throws IOException, XMLFormatException
	{
		if (!"container".equals(udtValue.getUserDefinedType()))
			throw new XMLFormatException("the UDT type must be 'container'");
		loadFromStream(udtValue.getInputStream());
	}

	public void loadFromStream(InputStream in) throws IOException, XMLFormatException
	{
		// All state is reset before parsing, so a parse failure leaves an empty container rather
		// than a mix of old and new fields.
		containerId = null;
		containerName = null;
		containerDescription = null;
		fields.clear();

		Document doc;
		// The try-with-resources closes the caller's stream as soon as the document is parsed.
		try (InputStream xmlIn = in)
		{
			// Passes the shared schema from getXMLSchema, which is null if it could not be loaded.
			doc = XMLHelperTools.getDocumentFromStream(xmlIn, getXMLSchema(), null, false);
		}

		Element containerElem = doc.getDocumentElement();
		if (containerElem.hasAttribute("id"))
			containerId = containerElem.getAttribute("id");
		if (containerElem.hasAttribute("name"))
			containerName = containerElem.getAttribute("name");
		if (containerElem.hasAttribute("description"))
			containerDescription = containerElem.getAttribute("description");

		// Only direct children named Element are read; nested or differently named nodes are
		// ignored.
		for (Element element : getChildrenByTagName(doc.getDocumentElement(), "Element"))
		{
			String name = element.getAttribute("name");

			AdeptDataType dataType;
			if (element.hasAttribute("type"))
			{
				String typeString = element.getAttribute("type");
				// valueOf throws IllegalArgumentException for text that is not an exact constant
				// name, e.g. "integer" in lowercase.
				dataType = AdeptDataType.valueOf(typeString);
			}
			else
				dataType = AdeptDataType.STRING;

			// DOM getAttribute returns an empty string for a missing attribute, so parseValue then
			// yields "" for STRING and null for every other type.
			String valueString = element.getAttribute("value");

			Object value = parseValue(valueString, dataType);

			// A later Element with the same name overwrites the earlier entry, and the map keeps
			// the position of the first one.
			fields.put(name, new Field(name, dataType, value, logger));
		}
	}

	/**
	 * Synchronized so concurrent first loads build the schema only once.
	 */
	private static synchronized Schema getXMLSchema()
	{
		if (!schemaInitialised)
		{
			try
			{
				SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
				schema = schemaFactory.newSchema(WebFormContainer.class.getResource("webformcontainer.xsd"));
			}
			catch (SAXException ex)
			{
				String msg = "could not load the XML Schema for WebFormContainer";
				LoggerTools.getLogger(WebFormContainer.class).log(Level.WARNING, msg, ex);
			}
			schemaInitialised = true;
		}
		return schema;
	}

	/**
	 * Compares node names exactly, including any prefix, and returns matching direct children in
	 * document order, or an empty list when none match.
	 */
	static List<Element> getChildrenByTagName(Element parent, String tagName)
	{
		if (parent == null)
			throw new IllegalArgumentException("The parameter 'parent' must not be null!");

		List<Element> childElements = new ArrayList<>();

		NodeList children = parent.getChildNodes();

		for (int i = 0; i < children.getLength(); i++)
		{
			Node item = children.item(i);
			if (item.getNodeType() == Node.ELEMENT_NODE &&
					item.getNodeName().equals(tagName))
			{
				childElements.add((Element) item);
			}
		}
		return childElements;
	}

	public UDTValue saveToUDTValue()
	{
		try
		{
			// The document is wrapped with the user-defined type "container", the same type
			// loadFromUDTValue requires.
			return new ADEPT2UDTValue(XMLHelperTools.getStreamForDocument(createDoc()), "container");	
		}
		catch (IOException ex)
		{
			// should never happen
			throw new RuntimeException("an unexpected error occurred", ex);
		}
	}

	public void saveToStream(OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(createDoc(), out);
	}

	/**
	 * Buffers the whole document in memory and returns a stream over those bytes.
	 */
	public InputStream saveToStream() throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	private Document createDoc()
	{
		Document doc = XMLHelperTools.createDocument();

		Element containerElem = doc.createElement("Container");
		doc.appendChild(containerElem);

		// Null attributes are left out, so a reload yields null again instead of empty strings.
		if (containerId != null)
			containerElem.setAttribute("id", containerId);
		if (containerName != null)
			containerElem.setAttribute("name", containerName);
		if (containerDescription != null)
			containerElem.setAttribute("description", containerDescription);

		for (Field field : fields.values())
		{
			Element fieldElem = doc.createElement("Element");
			containerElem.appendChild(fieldElem);

			fieldElem.setAttribute("name", field.name);
			fieldElem.setAttribute("type", field.dataType.toString());
			// A null value writes no value attribute; on reload this reads as "", so a null STRING
			// comes back as "" while other types stay null.
			String valueString = formatValue(field.value.getValue(), getDataType(field.name));
			if (valueString != null)
				fieldElem.setAttribute("value", valueString);
		}

		return doc;
	}

	public String[] getFieldNames()
	{
		return ArrayTools.toArray(fields.keySet(), String.class);
	}

	public int getFieldCount()
	{
		return fields.size();
	}

	public boolean hasField(String fieldName)
	{
		ArgChecks.notNull(fieldName, "fieldName");

		return fields.containsKey(fieldName);
	}

	public void addField(String fieldName, AdeptDataType dataType)
	{
		ArgChecks.notNull(fieldName, "fieldName");
		ArgChecks.notNull(dataType, "dataType");
		// Duplicate names are rejected, so an existing field and its value are never replaced
		// here.
		if (fields.containsKey(fieldName))
		{
			String msg = "field '%s' already exists";
			msg = String.format(msg, fieldName);
			throw new IllegalArgumentException(msg);
		}

		// A new field starts with a null value.
		fields.put(fieldName, new Field(fieldName, dataType, logger));
	}

	public void removeField(String fieldName)
	{
		ArgChecks.notNull(fieldName, "fieldName");
		Field field = fields.get(fieldName);
		if (field == null)
		{
			String msg = "unknown field '%s'";
			msg = String.format(msg, fieldName);
			throw new IllegalArgumentException(msg);
		}

		// The removed field is closed, which also closes a closeable value it holds; close errors
		// are logged, not thrown.
		IoTools.closeLogged(logger, fields.remove(fieldName));
	}

	public AdeptDataType getDataType(String fieldName)
	{
		ArgChecks.notNull(fieldName, "fieldName");
		Field field = fields.get(fieldName);
		if (field == null)
		{
			String msg = "unknown field '%s'";
			msg = String.format(msg, fieldName);
			throw new IllegalArgumentException(msg);
		}
		return field.dataType;
	}

	public Object getValue(String fieldName)
	{
		ArgChecks.notNull(fieldName, "fieldName");
		Field field = fields.get(fieldName);
		if (field == null)
		{
			String msg = "unknown field '%s'";
			msg = String.format(msg, fieldName);
			throw new IllegalArgumentException(msg);
		}
		
		// UDT values are handed out as clones, so the caller cannot change or close the stored
		// one; other values are returned as stored.
		Object ret = field.value.getValue();
		if (ret instanceof UDTValue)
			ret = ADEPT2UDTValue.cloneUnchecked((UDTValue) ret, false);
		return ret;
	}

	public void setValue(String fieldName, Object value)
	{
		ArgChecks.notNull(fieldName, "fieldName");
		Field field = fields.get(fieldName);
		if (field == null)
		{
			String msg = "unknown field '%s'";
			msg = String.format(msg, fieldName);
			throw new IllegalArgumentException(msg);
		}

		// The type is checked before any change, so a wrong type leaves the old value in place.
		checkValue(value, field.dataType);

		Object oldValue = field.value.getValue();
		// The container stores its own clone, so the caller keeps ownership of the UDT value it
		// passed in.
		if (value instanceof UDTValue)
			value = ADEPT2UDTValue.cloneUnchecked((UDTValue) value, false);
		field.value.setValue(value);
		// The old value is closed only after the new one is stored, and close errors are logged
		// rather than thrown.
		if (oldValue instanceof AutoCloseable)
			IoTools.closeLogged(logger, (AutoCloseable) oldValue);
	}

	@Override
	public void close() throws IOException
	{
		// The cleanup task was given the live values view of the map, so it covers every field
		// present at close time; the map is emptied afterwards.
		cleanup.clean();
		fields.clear();
	}

	/**
	 * Class.cast serves as the type test: each data type accepts one class, so for INTEGER an
	 * Integer 5 fails where a Long 5 passes. null is accepted for every type.
	 */
	static void checkValue(Object value, AdeptDataType dataType)
	{
		if (value == null)
			return;

		try
		{
			switch (dataType)
			{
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

				// Any other constant ends in a RuntimeException that the catch below does not
				// convert.
				default:
					throw new RuntimeException("unsupported data type: " + dataType);
			}
		}
		catch (ClassCastException ex)
		{
			String msg = "value has wrong object value for data type of the field";
			throw new IllegalArgumentException(msg, ex);
		}
	}

	static Object parseValue(String valueString, AdeptDataType dataType)
	{
		Object value;
		// An empty string stands for a missing attribute, so only STRING keeps it as a value.
		if (valueString.equals(""))
		{
			if (dataType == AdeptDataType.STRING)
				value = "";
			else
				value = null;
		}
		else
			switch (dataType)
			{
				case INTEGER:
					// Text such as "1.5" makes parseLong throw NumberFormatException, which
					// propagates unchecked.
					value = Long.parseLong(valueString);
					break;
				case FLOAT:
					value = Double.parseDouble(valueString);
					break;
				case STRING:
					value = valueString;
					break;
				case BOOLEAN:
					// parseBoolean yields true only for "true" in any letter case; any other text
					// becomes false.
					value = Boolean.parseBoolean(valueString);
					break;
				case DATE:
					try
					{
						// Same pattern and UTC zone as formatValue, so a Date survives save and
						// load with millisecond precision.
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
						df.setTimeZone(TimeZone.getTimeZone("UTC"));
						value = df.parse(valueString);
					}
					catch (ParseException ex)
					{
						throw new RuntimeException(ex);
					}
					break;
				case URI:
					// URI.create throws IllegalArgumentException for invalid syntax.
					value = URI.create(valueString);
					break;

				default:
					throw new RuntimeException("unsupported data type: " + dataType);
			}
		return value;
	}

	static String formatValue(Object value, AdeptDataType dataType)
	{
		String valueString;
		// A null result tells createDoc to omit the value attribute.
		if (value == null)
			valueString = null;
		else
		{
			try
			{
				switch (dataType)
				{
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
			}
			catch (ClassCastException ex)
			{
				String msg = "value has wrong object value for data type of the field";
				throw new IllegalArgumentException(msg, ex);
			}
		}
		return valueString;
	}

	/**
	 * One field's name and fixed type plus its current value, kept in a Mutable so the registered
	 * cleanup task can reach whatever value is current.
	 */
	private static class Field implements Closeable
	{
		private final String name;
		private final AdeptDataType dataType;
		private final Mutable<Object> value;
		protected final Cleanup<IOException> cleanup;

		private Field(String name, AdeptDataType dataType, Logger logger)
		{
			this.name = name;
			this.dataType = dataType;
			this.value = new MutableObject<>();
			cleanup = Cleanup.register(this, IOException.class);
			// closes the held value if this field is cleaned up without being closed
			cleanup.addTask(new CleanupTask.MutableCloseTask("WebFormContainerFieldUdtValueClosing", logger, value));
		}

		private Field(String name, AdeptDataType dataType, Object value, Logger logger)
		{
			this(name, dataType, logger);
			this.value.setValue(value);
		}

		@Override
		public void close() throws IOException
		{
			// When StreamTools.skipClosing() is true the value is neither closed nor cleared.
			if (!StreamTools.skipClosing())
			{
				Object v = value.getValue();
				if (v instanceof AutoCloseable)
					IoTools.close((AutoCloseable) v);
				// Clearing the reference makes a second close call find null and do nothing.
				value.setValue(null);
			}
		}
	}
}
