package de.bellero.adept2.extensions.datatypes;

import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

/**
 * Class to represent a table conforming to the subtable XML schema from the WJP project. The
 * values are stored row by row, the columns carry the data types.
 */

@Deprecated
public class WJPSubtable
{

  /**
   * Set to true even when loading the schema fails, so a failure is logged once and every later
   * call returns the same null schema without retrying.
   */
  private static boolean schemaInitialised = false;

  private static Schema  schema;

  private String         subtableName;

  /**
   * Insertion order here decides column order on save and the order in which setValues assigns
   * values.
   */
  private final Map<String, ProcessConstants.AdeptDataType> columns    = new LinkedHashMap<>();

  /**
   * Each row maps column names to values. A missing key is an unset cell.
   */
  private final List<Map<String, Object>>  rows       = new ArrayList<>();

  /**
   * Loads the subtable from the given UDT value.
   * 
   * @param udtValue
   *          the UDT value to load the subtable from
   * @throws IOException
   *           if an I/O error occured
   * @throws XMLFormatException
   *           if the data is in a wrong format
   */
  public void loadFromUDTValue( UDTValue udtValue ) throws IOException, XMLFormatException
  {
    // The type is checked before the stream is read, so a mismatch leaves the current contents
    // unchanged.
    if (!"subtable".equals( udtValue.getUserDefinedType() ))
    {
      throw new XMLFormatException( "the UDT type must be 'subtable'" );
    }
    loadFromStream( udtValue.getInputStream() );
  }

  /**
   * Loads the subtable from the given stream.
   *
   * @param in
   *          the stream to load the subtable from
   * @throws IOException
   *           if an I/O error occured
   * @throws XMLFormatException
   *           if the data is in a wrong format
   */
  public void loadFromStream( InputStream in ) throws IOException, XMLFormatException
  {
    // Cleared before parsing, so a load that throws leaves the table empty rather than holding the
    // previous contents.
    subtableName = null;
    columns.clear();
    rows.clear();

    Document doc;
    // The caller's stream is closed here, whether parsing succeeds or fails.
    try ( InputStream input = in; )
    {
      doc = XMLHelperTools.getDocumentFromStream( input, getXMLSchema(), null, true );
    }

    Element subtableElem = doc.getDocumentElement();
    if (subtableElem.hasAttribute( "name" ))
    {
      subtableName = subtableElem.getAttribute( "name" );
    }

    // Only the first Schema child is used for column definitions.
    Element schemaElem = getChildByTagName( doc.getDocumentElement(), "Schema" );
    if (schemaElem != null)
    {
      for (Element columnElem : WJPContainer.getChildrenByTagName( schemaElem, "Column" ))
      {
        String name = columnElem.getAttribute( "name" );

        ProcessConstants.AdeptDataType dataType;
        if (columnElem.hasAttribute( "type" ))
        {
          String typeString = columnElem.getAttribute( "type" );
          // An unknown type name makes valueOf throw IllegalArgumentException rather than
          // XMLFormatException, and the columns read so far stay in the table.
          dataType = ProcessConstants.AdeptDataType.valueOf( typeString );
        }
        else
        {
          // A column without a type attribute is a string column.
          dataType = ProcessConstants.AdeptDataType.STRING;
        }

        // A repeated column name replaces the earlier type but keeps the position of its first
        // occurrence, because re-putting a key does not change LinkedHashMap order.
        columns.put( name, dataType );
      }
    }

    for (Element rowElem : WJPContainer.getChildrenByTagName( doc.getDocumentElement(), "Row" ))
    {
      Map<String, Object> row = new HashMap<>();

      for (Element elemElem : WJPContainer.getChildrenByTagName( rowElem, "Element" ))
      {
        String name = elemElem.getAttribute( "name" );
        String valueString = elemElem.getAttribute( "value" );
        // Null when the element name is not declared in the Schema part, and that null type is
        // passed on to parseValue.
        ProcessConstants.AdeptDataType dataType = columns.get( name );
        Object value = WJPContainer.parseValue( valueString, dataType );
        // If a row repeats an element name, the last value wins. The row's id attribute is not
        // read, so rows keep document order.
        row.put( name, value );
      }

      rows.add( row );
    }
  }

  /**
   * Synchronized because the two static fields are filled lazily and must be read and written
   * together.
   */
  @SuppressWarnings( "boxing" )
  private static synchronized Schema getXMLSchema()
  {
    if (!schemaInitialised)
    {
      try
      {
        SchemaFactory schemaFactory = SchemaFactory.newInstance( XMLConstants.W3C_XML_SCHEMA_NS_URI );
        schema = schemaFactory.newSchema( WJPSubtable.class.getResource( "wjpsubtable.xsd" ) );
      }
      catch (SAXException ex)
      {
        String msg = "could not load the XML Schema for WJPSubtable";
        LoggerTools.getLogger( WJPSubtable.class ).log( Level.WARNING, msg, ex );
      }
      schemaInitialised = true;
    }
    return schema;
  }

  private static Element getChildByTagName( Element parent, String tagName )
  {
    NodeList children = parent.getChildNodes();
    for (int i = 0; i < children.getLength(); i++)
    {
      Node item = children.item( i );
      // Only direct children are searched, and the first match is returned. getNodeName includes
      // any prefix.
      if ((item.getNodeType() == Node.ELEMENT_NODE) && item.getNodeName().equals( tagName ))
      {
        return (Element) item;
      }

    }
    return null;
  }

  /**
   * Returns the subtable as a UDT value.
   * 
   * @return the UDT value representing this subtable
   */
  public UDTValue saveToUDTValue()
  {
    try
    {
      // The document is built in memory, so an IOException is not expected and is rethrown
      // unchecked.
      return new ADEPT2UDTValue( XMLHelperTools.getStreamForDocument( createDoc() ), "subtable" );
    }
    catch (IOException ex)
    {
      throw new UncheckedIOException( "an unexpected error occurred", ex );
    }
  }

  /**
   * Saves the subtable to the given stream.
   *
   * @param out
   *          the stream to write the data to
   * @throws IOException
   *           if an I/O error occured
   */
  public void saveToStream( OutputStream out ) throws IOException
  {
    XMLHelperTools.writeDocumentToStream( createDoc(), out );
  }

  /**
   * Saves the subtable to a stream.
   * 
   * @return an InputStream representing this subtable
   * @throws IOException
   *           if an I/O error occured
   */
  public InputStream saveToStream() throws IOException
  {
    // The whole document is buffered in memory before the input stream is returned.
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    XMLHelperTools.writeDocumentToStream( createDoc(), buffer );
    return new ByteArrayInputStream( buffer.toByteArray() );
  }

  private Document createDoc()
  {
    Document doc = XMLHelperTools.createDocument();
    Element subtableElem = doc.createElement( "Subtable" );
    doc.appendChild( subtableElem );
    if (subtableName != null)
    {
      subtableElem.setAttribute( "name", subtableName );
    }

    // No Schema element is written for a table without columns.
    if (columns.size() > 0)
    {
      Element schemaElem = doc.createElement( "Schema" );
      subtableElem.appendChild( schemaElem );
      for (Map.Entry<String, ProcessConstants.AdeptDataType> entry : columns.entrySet())
      {
        Element columnElem = doc.createElement( "Column" );
        schemaElem.appendChild( columnElem );
        columnElem.setAttribute( "name", entry.getKey() );
        columnElem.setAttribute( "type", entry.getValue().toString() );
      }
    }

    // Ids are 1-based and renumbered on every save, so list index 0 is written as id "1".
    int index = 1;
    for (Map<String, Object> row : rows)
    {
      Element rowElem = doc.createElement( "Row" );
      subtableElem.appendChild( rowElem );
      rowElem.setAttribute( "id", Integer.toString( index ) );

      Set<String> colNames;
      // With declared columns, every column gets an Element even if the row has no value for it.
      // Without columns, each row writes its own keys in HashMap order, with a null type.
      if (columns.size() > 0)
      {
        colNames = columns.keySet();
      }
      else
      {
        colNames = row.keySet();
      }

      for (String colName : colNames)
      {
        Element elementElem = doc.createElement( "Element" );
        rowElem.appendChild( elementElem );

        Object value = row.get( colName );
        elementElem.setAttribute( "name", colName );
        String valueString = WJPContainer.formatValue( value, columns.get( colName ) );
        // A null formatted value leaves out the value attribute.
        if (valueString != null)
        {
          elementElem.setAttribute( "value", valueString );
        }
      }

      index++;
    }

    return doc;
  }

  /**
   * Returns the names of all columns.
   *
   * @return the names of all columns
   */
  public String[] getColumnNames()
  {
    return ArrayTools.toArray( columns.keySet(), String.class );
  }

  /**
   * Returns the number of columns.
   * 
   * @return the number of columns
   */
  public int getColumnCount()
  {
    return columns.size();
  }

  /**
   * Returns true if and only if this subtable has the requested column.
   *
   * @param columnName
   *          the name of the column
   * @return true, iff the column exists
   * @exception NullPointerException
   *              if the name is null
   */
  public boolean hasColumn( String columnName )
  {
    ArgChecks.notNull( columnName, "columnName" );

    return columns.containsKey( columnName );
  }

  /**
   * Adds a new column of the given type to the table.
   *
   * @param columnName
   *          the name of the new column
   * @param dataType
   *          the data type of the new column
   * @exception NullPointerException
   *              if the column name or data type is null
   * @exception IllegalArgumentException
   *              if the column already exists
   */
  @SuppressWarnings( "boxing" )
  public void addColumn( String columnName, ProcessConstants.AdeptDataType dataType )
  {
    ArgChecks.notNull( columnName, "columnName" );
    ArgChecks.notNull( dataType, "dataType" );

    if (columns.containsKey( columnName ))
    {
      String msg = "column '%s' already exists";
      msg = String.format( msg, columnName );
      throw new IllegalArgumentException( msg );
    }

    columns.put( columnName, dataType );
  }

  /**
   * Removes a column from the table. If columns are removed while rows exist, the values of the
   * rows are removed as well.
   *
   * @param columnName
   *          the name of the column
   * @exception NullPointerException
   *              if the name is null
   * @exception IllegalArgumentException
   *              if the column does not exist
   */
  @SuppressWarnings( "boxing" )
  public void removeColumn( String columnName )
  {
    ArgChecks.notNull( columnName, "columnName" );

    if (!columns.containsKey( columnName ))
    {
      String msg = "unknown column '%s'";
      msg = String.format( msg, columnName );
      throw new IllegalArgumentException( msg );
    }

    columns.remove( columnName );

    // The column's values are dropped from every row, so re-adding the same name later starts with
    // empty cells instead of the old values.
    for (Map<String, Object> row : rows)
    {
      row.remove( columnName );
    }
  }

  /**
   * Returns the data type of a column.
   *
   * @param columnName
   *          the name of the column
   * @return the column's data type
   * @exception NullPointerException
   *              if the name is null
   * @exception IllegalArgumentException
   *              if the column does not exist
   */
  @SuppressWarnings( "boxing" )
  public ProcessConstants.AdeptDataType getDataType( String columnName )
  {
    ArgChecks.notNull( columnName, "columnName" );

    if (!columns.containsKey( columnName ))
    {
      String msg = "unknown column '%s'";
      msg = String.format( msg, columnName );
      throw new IllegalArgumentException( msg );
    }

    if (columns.size() > 0)
    {
      return columns.get( columnName );
    }
    return ProcessConstants.AdeptDataType.STRING;
  }

  /**
   * Returns the number of rows in this subtable.
   * 
   * @return the number of rows
   */
  public int getRowCount()
  {
    return rows.size();
  }

  /**
   * Adds a new, empty row to the table.
   *
   * @return the index of the new row
   */
  public int addRow()
  {
    // The size before adding is the index the new row gets.
    int row = rows.size();
    rows.add( new HashMap<>() );
    return row;
  }

  /**
   * Adds a new row to the table and sets its values.
   *
   * @param values
   *          the values of the new row
   * @return the index of the new row
   * @exception NullPointerException
   *              if any value is null
   * @exception IllegalArgumentException
   *              if the number of values does not match the number of columns or if a value does
   *              not match the respective column's data type
   */
  public int addRow( Object... values )
  {
    // If setValues throws, the empty row added here remains in the table.
    int row = addRow();
    setValues( row, values );
    return row;
  }

  /**
   * Inserts a new, empty row at the given position.
   *
   * @param rowIndex
   *          the index of the new row
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   */
  public void insertRow( int rowIndex )
  {
    rows.add( rowIndex, new HashMap<>() );
  }

  /**
   * Inserts a new row at the given position and sets its values.
   *
   * @param rowIndex
   *          the index of the new row
   * @param values
   *          the values of the new row
   * @exception NullPointerException
   *              if any value is null
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   * @exception IllegalArgumentException
   *              if the number of values does not match the number of columns or if a value does
   *              not match the respective column's data type
   */
  public void insertRow( int rowIndex, Object... values )
  {
    // If setValues throws, the empty row inserted here remains at rowIndex.
    insertRow( rowIndex );
    setValues( rowIndex, values );
  }

  /**
   * Removes a row at the given position.
   *
   * @param rowIndex
   *          the index of the row that should be removed
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   */
  public void removeRow( int rowIndex )
  {
    rows.remove( rowIndex );
  }

  /**
   * Returns a value from the table.
   *
   * @param columnName
   *          the name of the column
   * @param rowIndex
   *          the index of the row
   * @return the value at the given coordinate
   * @exception NullPointerException
   *              if the column name is null
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   * @exception IllegalArgumentException
   *              if the column does not exist
   */
  @SuppressWarnings( "boxing" )
  public Object getValue( String columnName, int rowIndex )
  {
    ArgChecks.notNull( columnName, "columnName" );

    if (!columns.containsKey( columnName ))
    {
      String msg = "unknown column '%s'";
      msg = String.format( msg, columnName );
      throw new IllegalArgumentException( msg );
    }

    // A cell that was never set returns null.
    return rows.get( rowIndex ).get( columnName );
  }

  /**
   * Sets a value in the table.
   *
   * @param columnName
   *          the name of the column
   * @param rowIndex
   *          the index of the row
   * @param value
   *          the value that should be set
   * @exception NullPointerException
   *              if the column name or value is null
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   * @exception IllegalArgumentException
   *              if the column does not exist or the value does not match the column's data type
   */
  @SuppressWarnings( "boxing" )
  public void setValue( String columnName, int rowIndex, Object value )
  {
    ArgChecks.notNull( columnName, "columnName" );

    if (!columns.containsKey( columnName ))
    {
      String msg = "unknown column '%s'";
      msg = String.format( msg, columnName );
      throw new IllegalArgumentException( msg );
    }

    // The value is checked before the row is looked up, so a bad value is reported before an
    // out-of-range row index, and a rejected value never reaches the row.
    WJPContainer.checkValue( value, columns.get( columnName ) );
    rows.get( rowIndex ).put( columnName, value );
  }

  /**
   * Sets all values of a row.
   *
   * @param rowIndex
   *          the index of the row
   * @param values
   *          the values of the row
   * @exception NullPointerException
   *              if any value is null
   * @exception IndexOutOfBoundsException
   *              if the row index is out of range
   * @exception IllegalArgumentException
   *              if the number of values does not match the number of columns or if a value does
   *              not match the respective column's data type
   */
  public void setValues( int rowIndex, Object... values )
  {
    ArgChecks.notNull( values, "values" );
    // Without columns, only an empty array is accepted.
    if (values.length != columns.size())
    {
      throw new IllegalArgumentException(
          "number of provided values does not match number of columns" );
    }

    int i = 0;
    // Values are bound in column order, so values[0] goes to the first column that was added or
    // loaded. If one value fails its check, the columns before it are already set.
    for (String columnName : columns.keySet())
    {
      setValue( columnName, rowIndex, values[i] );
      i++;
    }
  }
}
