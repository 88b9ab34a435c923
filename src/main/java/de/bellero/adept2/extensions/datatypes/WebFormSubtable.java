/*
 * Holds a named table of typed columns and rows of values, read from and written to an XML form
 * that is validated against a schema bundled with the class. Loading from a UDT value or a stream
 * clears all state first. It then reads the optional name, the Column entries under Schema and the
 * name/value pairs of every Row's Element children. Saving rebuilds a DOM through createDoc and
 * returns it as a UDT value, as bytes written to a given stream, or as a byte-backed input stream.
 * Columns keep their insertion order, which fixes both the order in which setValues assigns
 * positional values and the order in which columns are written. Values are parsed, formatted and
 * checked through WebFormContainer using each column's declared type.
 */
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebFormSubtable
{
	/**
	 * Becomes true once a schema load has been attempted, even a failed one. A failed load is
	 * therefore not retried, and later calls get the null schema.
	 */
	private static boolean schemaInitialised = false;
	private static Schema schema;

	private String subtableName;
	/**
	 * Maps each column name to its type in insertion order. This order drives setValues and the
	 * XML output.
	 */
	private final Map<String, AdeptDataType> columns = new LinkedHashMap<String, AdeptDataType>();
	/**
	 * Each row maps column names to values. A column with no entry in a row reads as null.
	 */
	private final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

	public void loadFromUDTValue(UDTValue udtValue) throws IOException, XMLFormatException
	{
		// Only UDT values whose user-defined type is "subtable" are accepted; any other type fails
		// before the stream is read.
		if (! "subtable".equals(udtValue.getUserDefinedType()))
			throw new XMLFormatException("the UDT type must be 'subtable'");
		loadFromStream(udtValue.getInputStream());
	}

	public void loadFromStream(InputStream in) throws IOException, XMLFormatException
	{
		// Resetting first means a load replaces the earlier contents and never merges with them.
		subtableName = null;
		columns.clear();
		rows.clear();
		Document doc;
		// The try-with-resources block closes the caller's stream once parsing finishes.
		try (InputStream xmlIn = in) {
			doc = XMLHelperTools.getDocumentFromStream(xmlIn, getXMLSchema(), null, true);
		}
		Element subtableElem = doc.getDocumentElement();
		if (subtableElem.hasAttribute("name"))
			subtableName = subtableElem.getAttribute("name");
		Element schemaElem = getChildByTagName(doc.getDocumentElement(), "Schema");
		if (schemaElem != null) {
			for (Element columnElem : WebFormContainer.getChildrenByTagName(schemaElem, "Column")) {
				String name = columnElem.getAttribute("name");
				AdeptDataType dataType;
				if (columnElem.hasAttribute("type")) {
					String typeString = columnElem.getAttribute("type");
					// valueOf throws IllegalArgumentException for a type string that matches no
					// AdeptDataType constant.
					dataType = AdeptDataType.valueOf(typeString);
				} else {
					dataType = AdeptDataType.STRING;
				}
				// A repeated column name overwrites the earlier type but keeps the column's first
				// position.
				columns.put(name, dataType);
			}
		}
		for (Element rowElem : WebFormContainer.getChildrenByTagName(doc.getDocumentElement(), "Row")) {
			Map<String, Object> row = new HashMap<String, Object>();
			for (Element elemElem : WebFormContainer.getChildrenByTagName(rowElem, "Element")) {
				String name = elemElem.getAttribute("name");
				String valueString = elemElem.getAttribute("value");
				// An Element whose name is not a declared column gets a null type here, and that
				// null is passed to parseValue unchanged.
				AdeptDataType dataType = columns.get(name);
				Object value = WebFormContainer.parseValue(valueString, dataType);
				row.put(name, value);
			}
			rows.add(row);
		}
	}

	/**
	 * Synchronized so that concurrent first loads build the schema only once.
	 */
	private static synchronized Schema getXMLSchema()
	{
		if (! schemaInitialised) {
			try {
				SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
				// The schema file is resolved relative to this class on the class path.
				schema = schemaFactory.newSchema(WebFormSubtable.class.getResource("webformsubtable.xsd"));
			}
			catch (SAXException ex) {
				String msg = "could not load the XML Schema for WebFormSubtable";
				LoggerTools.getLogger(WebFormSubtable.class).log(Level.WARNING, msg, ex);
			}
			schemaInitialised = true;
		}
		return schema;
	}

	private static Element getChildByTagName(Element parent, String tagName)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			// Only direct children are searched, and the first matching element wins.
			if (item.getNodeType() == Node.ELEMENT_NODE && item.getNodeName().equals(tagName))
				return (Element) item;
		}
		return null;
	}

	public UDTValue saveToUDTValue()
	{
		try {
			// The IOException is wrapped as an unchecked exception, so callers need not declare
			// it.
			return new ADEPT2UDTValue(XMLHelperTools.getStreamForDocument(createDoc()), "subtable");
		}
		catch (IOException ex) {
			throw new RuntimeException("an unexpected error occurred", ex);
		}
	}

	public void saveToStream(OutputStream out) throws IOException
	{
		XMLHelperTools.writeDocumentToStream(createDoc(), out);
	}

	public InputStream saveToStream() throws IOException
	{
		// The whole document is serialized into memory before the returned stream is created.
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		XMLHelperTools.writeDocumentToStream(createDoc(), buffer);
		return new ByteArrayInputStream(buffer.toByteArray());
	}

	private Document createDoc()
	{
		Document doc = XMLHelperTools.createDocument();
		Element subtableElem = doc.createElement("Subtable");
		doc.appendChild(subtableElem);
		if (subtableName != null)
			subtableElem.setAttribute("name", subtableName);
		// The Schema element is omitted when no columns are declared.
		if (columns.size() > 0) {
			Element schemaElem = doc.createElement("Schema");
			subtableElem.appendChild(schemaElem);
			for (Entry<String, AdeptDataType> entry : columns.entrySet()) {
				Element columnElem = doc.createElement("Column");
				schemaElem.appendChild(columnElem);
				columnElem.setAttribute("name", entry.getKey());
				columnElem.setAttribute("type", entry.getValue().toString());
			}
		}
		// Row ids written to XML are 1-based, while row indices in this API are 0-based. For
		// example, the row at index 0 is written with id "1".
		int index = 1;
		for (Map<String, Object> row : rows) {
			Element rowElem = doc.createElement("Row");
			subtableElem.appendChild(rowElem);
			rowElem.setAttribute("id", Integer.toString(index));
			Set<String> colNames;
			// With declared columns, every row writes each column even if the row holds no value
			// for it. Without columns, the row's own keys are written, each formatted with a null
			// type.
			if (columns.size() > 0)
				colNames = columns.keySet();
			else
				colNames = row.keySet();
			for (String colName : colNames) {
				Element elementElem = doc.createElement("Element");
				rowElem.appendChild(elementElem);
				Object value = row.get(colName);
				elementElem.setAttribute("name", colName);
				String valueString = WebFormContainer.formatValue(value, columns.get(colName));
				// A value that formats to null leaves the value attribute out entirely.
				if (valueString != null)
					elementElem.setAttribute("value", valueString);
			}
			index++;
		}
		return doc;
	}

	public String[] getColumnNames()
	{
		return ArrayTools.toArray(columns.keySet(), String.class);
	}

	public int getColumnCount()
	{
		return columns.size();
	}

	public boolean hasColumn(String columnName)
	{
		ArgChecks.notNull(columnName, "columnName");
		return columns.containsKey(columnName);
	}

	public void addColumn(String columnName, AdeptDataType dataType)
	{
		ArgChecks.notNull(columnName, "columnName");
		ArgChecks.notNull(dataType, "dataType");
		if (columns.containsKey(columnName)) {
			String msg = "column '%s' already exists";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		columns.put(columnName, dataType);
	}

	public void removeColumn(String columnName)
	{
		ArgChecks.notNull(columnName, "columnName");
		if (! columns.containsKey(columnName)) {
			String msg = "unknown column '%s'";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		// Removing the column also removes its value from every row, so rows only hold declared
		// columns.
		columns.remove(columnName);
		for (Map<String, Object> row : rows)
			row.remove(columnName);
	}

	public AdeptDataType getDataType(String columnName)
	{
		ArgChecks.notNull(columnName, "columnName");
		if (! columns.containsKey(columnName)) {
			String msg = "unknown column '%s'";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		if (columns.size() > 0)
			return columns.get(columnName);
		else
			return AdeptDataType.STRING;
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int addRow()
	{
		// The returned index is the new row's 0-based position, which equals the row count before
		// the add.
		int row = rows.size();
		rows.add(new HashMap<String, Object>());
		return row;
	}

	public int addRow(Object... values)
	{
		int row = addRow();
		// The row is added before the values are set, so if setValues throws, the new empty row
		// stays in the table.
		setValues(row, values);
		return row;
	}

	public void insertRow(int rowIndex)
	{
		// Later rows shift down by one position. Valid indices run from 0 up to and including the
		// current row count.
		rows.add(rowIndex, new HashMap<String, Object>());
	}

	public void insertRow(int rowIndex, Object... values)
	{
		insertRow(rowIndex);
		setValues(rowIndex, values);
	}

	public void removeRow(int rowIndex)
	{
		rows.remove(rowIndex);
	}

	public Object getValue(String columnName, int rowIndex)
	{
		ArgChecks.notNull(columnName, "columnName");
		if (! columns.containsKey(columnName)) {
			String msg = "unknown column '%s'";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		// rows.get throws IndexOutOfBoundsException for an index outside the range 0 to count-1.
		return rows.get(rowIndex).get(columnName);
	}

	public void setValue(String columnName, int rowIndex, Object value)
	{
		ArgChecks.notNull(columnName, "columnName");
		if (! columns.containsKey(columnName)) {
			String msg = "unknown column '%s'";
			msg = String.format(msg, columnName);
			throw new IllegalArgumentException(msg);
		}
		// The value is checked against the column's type before it is stored, so a rejected value
		// leaves the row unchanged.
		WebFormContainer.checkValue(value, columns.get(columnName));
		rows.get(rowIndex).put(columnName, value);
	}

	public void setValues(int rowIndex, Object... values)
	{
		ArgChecks.notNull(values, "values");
		// Exactly one value per column is required, given in column order. For example, with
		// columns "a" then "b", the values (x, y) set a=x and b=y.
		if (values.length != columns.size())
			throw new IllegalArgumentException("number of provided values does not match number of columns");
		int i = 0;
		for (String columnName : columns.keySet()) {
			// Values are stored one at a time, so a failure partway through leaves the earlier
			// columns already set.
			setValue(columnName, rowIndex, values[i]);
			i++;
		}
	}
}
