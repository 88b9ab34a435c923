package de.bellero.adept2.extensions.webforms.environments.udts;

import de.bellero.adept2.extensions.webforms.environments.Helper;
import de.bellero.adept2.extensions.webforms.environments.XMLTools;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Layout: a "Subtable" root with a name attribute, an optional "Schema" of "Column" elements, and
 * "Row" children with an integer id, each holding "Element" name/value pairs.
 */
public class Subtable implements UDTValue {
  private static final long serialVersionUID = 6719426745634821184L;

  private String name;
  private Element subtableXML;
  private String subtableView;
  private Logger logger;

  Subtable(String name, byte[] serialisedSubtable, Logger logger) {
    this.name = name;
    this.subtableView = "";
    this.logger = logger;

    this.subtableXML = Helper.byteArrayToElement(serialisedSubtable, logger);
  }

  Subtable(String name, Element schemaXml, Logger logger) {
    this.name = name;
    this.subtableView = "";
    this.logger = logger;

    // Builds a new standalone document. Each "Element" child of the schema becomes a Column
    // carrying its name and type. Any failure is rethrown unchecked.
    try {
      DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      Document document = db.newDocument();

      subtableXML = document.createElement("Subtable");
      document.appendChild(subtableXML);
      subtableXML.setAttribute("name", this.name);

      Element schemaElem = document.createElement("Schema");
      subtableXML.appendChild(schemaElem);

      Element column, columnElem;
      Element[] columns = XMLTools.getChildElementsByTagName(schemaXml, "Element");
      for (Element element : columns) {
        column = element;
        columnElem = document.createElement("Column");
        schemaElem.appendChild(columnElem);
        columnElem.setAttribute("name", column.getAttribute("name"));
        columnElem.setAttribute("type", column.getAttribute("type"));
      }

    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String getUserDefinedType() {
    return "Subtable";
  }

  public byte[] getValueAsArray() {
    return getBytes();
  }

  @Override
  public byte[] getBytes() {
    return Helper.nodeToByteArray(subtableXML);
  }

  public InputStream getValueAsStream() {
    return getInputStream();
  }

  @Override
  public InputStream getInputStream() {
    return new ByteArrayInputStream(getBytes());
  }

  @Override
  public String toString() {
    return Helper.nodeToString(subtableXML);
  }

  /**
   * Sets the value of an element in the subtable. The element is appended to the row; if the row
   * does not yet exist, it will be created. Note: auto_increment is not supported, the row id
   * always has to be set. Note: row id must be an integer!
   *
   * @param name Name of the element whose value should be set.
   * @param value Value of the element to be set.
   * @param row Row in which the element is located.
   */
  public void insertValueIntoUDT(String name, String value, int row) {
    // if it's row 0 (the table head), just ignore the row
    // the schema is held elsewhere
    if (row == 0) {
      return;
    }

    Document document = subtableXML.getOwnerDocument();

    // Rows are matched on the decimal string of the row number, so an id such as "03" is not found
    // for row 3.
    Element currentRowNode = XMLTools.getChildElementWithAttributeValue(subtableXML, "id",
            Integer.toString(row));
    if (currentRowNode == null) { // row does not exist yet, create it
      currentRowNode = document.createElement("Row");
      currentRowNode.setAttribute("id", Integer.toString(row));
      // New rows go at the end, so document order follows first insertion, not id order.
      subtableXML.appendChild(currentRowNode);
    }

    Element currentElement;
    // Values are always appended, never replaced. Setting the same name twice in one row leaves
    // two entries for that name.
    currentElement = document.createElement("Element");
    currentElement.setAttribute("name", name);
    currentElement.setAttribute("value", value);
    currentRowNode.appendChild(currentElement);
  }

  /**
   * Removes all existing rows in the subtable.
   */
  public void clearSubtableRows() {
    // The returned array is a snapshot, so removing children while iterating is unaffected. The
    // Schema is kept.
    for (Element row : XMLTools.getChildElementsByTagName(subtableXML, "Row")) {
      subtableXML.removeChild(row);
    }
  }

  /**
   * Get the value of an element in the subtable. If the element does not exist, an exception is
   * thrown.
   *
   * @param name Name of the element whose value should be retrieved.
   * @param row Row in which the element is located.
   * @return The current value of the element.
   */
  public String getValueFromUDT(String name, int row) {
    logger.fine("[debug] Subtable:getValueFromUDT - name: " + name + ", row: " + row);
    Element rowElement = XMLTools.getChildElementWithAttributeValue(subtableXML, "id",
            Integer.toString(row));
    if (rowElement == null) {
      String msg = "Subtable '%s', row %d does not exist.";
      msg = String.format(msg, this.name, row);
      throw new RuntimeException(msg);
    }

    Element elementNode =
            XMLTools.getChildElementWithAttributeValue(rowElement, "name",
                    name);
    if (elementNode == null) {
      String msg = "Subtable '%s', row %d, column '%s' does not exist.";
      msg = String.format(msg, this.name, row, name);
      throw new RuntimeException(msg);
    }

    return elementNode.getAttribute("value");
  }

  /**
   * Get the data type of a column in the subtable. If the column does not exist, an exception is
   * thrown.
   *
   * @param name Name of the column whose data type should be retrieved.
   * @return The data type of the column, or STRING if the type is unknown or there is no schema.
   */
  public ProcessConstants.AdeptDataType getDataType(String name) {
    ProcessConstants.AdeptDataType dataType;
    // Without a Schema, for example after deserialising bytes that lack one, every name yields
    // STRING and column existence is not checked.
    Element schema = XMLTools.getChildElementByTagName(subtableXML, "Schema");

    if (schema != null) {
      Element column = XMLTools.getChildElementWithAttributeValue(schema, "name", name);
      if (column == null) {
        String msg = "The column '%s' does not exist in the subtable.";
        msg = String.format(msg, name);
        throw new RuntimeException(msg);
      }

      try {
        // An unknown or empty type string falls back to STRING.
        dataType = ProcessConstants.AdeptDataType.valueOf(column.getAttribute("type"));
      } catch (IllegalArgumentException e) {
        dataType = ProcessConstants.AdeptDataType.STRING;
      }
    } else {
      dataType = ProcessConstants.AdeptDataType.STRING;
    }

    return dataType;
  }

  /**
   * Returns the number of rows in the subtable.
   * 
   * @return Number of rows or 0 if the table is empty.
   */
  public int getRowCount() {
    Element[] rows = XMLTools.getChildElementsByTagName(subtableXML, "Row");

    // This counts Row elements, not the highest id. Rows with ids 1 and 5 give 2.
    int rowCount = rows.length;

    // don't count the header
    if (rowCount > 0 && rows[0].getAttribute("id")
                               .equals("0")) {
      rowCount--;
    }

    return rowCount;
  }

  public void setSubtableView(String name) {
    this.subtableView = name;
  }

  public String getSubtableView() {
    return this.subtableView;
  }

  @Override
  public UDTValue clone() throws CloneNotSupportedException {
    return UDTValue.super.clone();
  }

}
