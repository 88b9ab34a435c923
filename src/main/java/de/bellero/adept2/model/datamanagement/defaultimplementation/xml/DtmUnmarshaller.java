/*
 * Rebuilds data containers (input, instance, serialisable and indexed-access) from DOM elements,
 * reading each element's children in a fixed sequence where optional sections are detected by tag
 * name and skipped when absent. The public document and byte entry points check the root element's
 * namespace: documents in the newer datamanagement namespaces go to DataContainerXMLImport, and
 * all others are unmarshalled by the methods here. Parameters come from unmarshalParameterValues
 * as a pair of name-to-type and name-to-value maps. Once a container has been built, finally
 * blocks hand the parsed values to IoTools for closing. Leaf helpers parse the text content of
 * single elements into primitives, UUIDs, URIs, dates and Base64 data.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultInstanceDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SerialisableDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.SimpleInputDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.types.Triple;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class DtmUnmarshaller
{
  /**
   * Cached schema for the legacy indexed-access format. It is null until a load succeeds, so after
   * a failed load every call tries again and logs again.
   */
  private static Schema oldSchema;


  /**
   * Loads the schema resource found next to this class on first use. It is synchronized so that
   * concurrent callers never compile it twice. On a SAXException it logs a warning and returns
   * null, and callers treat null as meaning that no validation takes place.
   */
  static synchronized Schema getIadcSchema()
  {
    if ( oldSchema == null )
    {
      try
      {
        // The W3C XML Schema language identifier, the same value as
        // XMLConstants.W3C_XML_SCHEMA_NS_URI.
        SchemaFactory schemaFactory = SchemaFactory.newInstance( "http://www.w3.org/2001/XMLSchema" );
        oldSchema = schemaFactory.newSchema( DtmUnmarshaller.class.getResource( "oldTypes.xsd" ) );
      }
      catch ( SAXException ex )
      {
        String msg = "Could not load the XML Schema for the IndexedAccessDataContainer. No validation will take place.";
        LoggerTools.getLogger( DtmUnmarshaller.class ).log( Level.WARNING, msg, ex );
      }
    }
    return oldSchema;
  }


  /**
   * Delegates with a logger obtained for DataContainer.
   */
  @Deprecated( since = "15.0.0", forRemoval = true )
  public static DataContainer getDataContainerFromDocument( Document doc ) throws ClassNotFoundException, IOException
  {
    Logger lgr = LoggerTools.getLogger( DataContainer.class );
    return getDataContainerFromDocument( doc, lgr );
  }


  /**
   * Chooses the parser by the root element's namespace. A root with no namespace gives null, which
   * fails the equals test, so it takes the legacy path below.
   */
  public static DataContainer getDataContainerFromDocument( Document doc, Logger logger )
      throws ClassNotFoundException, IOException
  {
    Element root = doc.getDocumentElement();
    DataContainer ret;
    if ( "http://www.bellero.de/adept2/datamanagement".equals( root.getNamespaceURI() ) )
    {
      ret = DataContainerXMLImport.getDataContainerFromDocument( doc, logger );
    }
    else
    {
      ret = DtmUnmarshaller.unmarshalDataContainer( root, logger );
    }
    return ret;
  }


  /**
   * Delegates with a logger obtained for IndexedAccessDataContainer.
   */
  @Deprecated( since = "15.0.0", forRemoval = true )
  public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes( byte[] bytes, Schema schema,
                                                                                  SessionToken session,
                                                                                  DataContainer parentData )
      throws IOException, XMLFormatException, InvalidDataContainerException
  {
    Logger lgr = LoggerTools.getLogger( IndexedAccessDataContainer.class );
    return getIndexedAccessDataContainerFromBytes( bytes, schema, session, parentData, lgr );
  }


  /**
   * Parses the bytes into a DOM and picks a path by namespace. For the new format, the caller's
   * schema is replaced by the cached one. For the legacy format, the caller's schema is used for
   * validation when it is not null, and the container is then built from the DOM here.
   */
  public static IndexedAccessDataContainer getIndexedAccessDataContainerFromBytes( byte[] bytes, Schema schema,
                                                                                  SessionToken session,
                                                                                  DataContainer parentData,
                                                                                  Logger logger )
      throws IOException, XMLFormatException, InvalidDataContainerException
  {
    InputStream docStream = new ByteArrayInputStream( bytes );
    Document doc = XMLHelperTools.getDocumentFromStream( docStream, null, null, true );
    Element root = doc.getDocumentElement();
    if ( "http://www.bellero.de/adept2/datamanagement".equals( root.getNamespaceURI() ) )
    {
      // Declares the dm prefix on the root and renames the root into the xml1 namespace. The
      // namespace test below reads root again after this step.
      String prefix = "xmlns:";
      prefix += "dm";
      root.setAttributeNS( "http://www.w3.org/2000/xmlns/", prefix,
                           "http://bellero.de/adept2/xml1/model/datamanagement" );
      doc.renameNode( root, "http://bellero.de/adept2/xml1/model/datamanagement", root.getNodeName() );
    }
    IndexedAccessDataContainer ret;
    // The caller's schema argument is overwritten with the cached schema, which may be null. The
    // importer is given the original bytes, not the DOM modified above.
    if ( "http://bellero.de/adept2/xml1/model/datamanagement".equals( root.getNamespaceURI() ) )
    {
      schema = getIadcSchema();
      ret = DataContainerXMLImport.getIndexedAccessDataContainerFromBytes( bytes, schema, session, parentData,
                                                                           true, logger );
    }
    else
    {
      // A null schema, whether passed in or not loaded, skips validation entirely.
      if ( schema != null )
      {
        XMLHelperTools.validateDocument( doc, schema );
      }
      ret = DtmUnmarshaller.unmarshalIndexedAccessDataContainer( session, parentData, root, logger );
    }
    return ret;
  }


  @Deprecated( since = "15.0.0", forRemoval = true )
  public static InputDataContainer unmarshalInputDataContainer( Node node ) throws IOException
  {
    Logger lgr = LoggerTools.getLogger( InputDataContainer.class );
    return unmarshalInputDataContainer( node, lgr );
  }


  /**
   * Reads the parameters from the first child element of the node. If there is no such element,
   * unmarshalParameterValues receives null and returns two empty maps. The finally block passes
   * the values to closeLogged whether construction succeeds or throws.
   */
  public static InputDataContainer unmarshalInputDataContainer( Node node, Logger logger )
      throws IOException
  {
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> paramPair =
        unmarshalParameterValues( XMLHelperTools.getElement( node.getFirstChild() ) );
    Map<String, AdeptDataType> types = paramPair.getFirst();
    Map<String, Serializable> parameters = paramPair.getSecond();
    try
    {
      return new SimpleInputDataContainer( types, parameters, logger );
    }
    finally
    {
      IoTools.closeLogged( logger, parameters.values() );
    }
  }


  @Deprecated( since = "15.0.0", forRemoval = true )
  public static DataContainer unmarshalDataContainer( Element node ) throws IOException
  {
    Logger lgr = LoggerTools.getLogger( DataContainer.class );
    return unmarshalDataContainer( node, lgr );
  }


  /**
   * Uses the xsi:type attribute to choose the container kind. Any type ending in "DataContainer"
   * is read as a serialisable container. A missing attribute yields "", which falls through to the
   * instance path. The three nested try/finally blocks close savepoint values, then output values,
   * then input values: the reverse of the order in which they were read.
   */
  public static DataContainer unmarshalDataContainer( Element node, Logger logger ) throws IOException
  {
    String type = node.getAttributeNS( "http://www.w3.org/2001/XMLSchema-instance", "type" );
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams = null;
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams = null;
    DataContainer ret;
    if ( type.endsWith( "DataContainer" ) )
    {
      // serialisable data container
      Element child = XMLHelperTools.getElement( node.getFirstChild() );
      try
      {
        if ( XMLHelperTools.hasTagName( child, new String[] { "inputParameters" } ) )
        {
          inParams = unmarshalParameterValues( child );
          child = XMLHelperTools.nextElement( child );
        }
        else
        {
          // Absent sections become empty maps, so the constructor always receives non-null
          // parameter maps.
          Map<String, AdeptDataType> m1 = new HashMap<>();
          Map<String, Serializable> m2 = new HashMap<>();
          inParams = new Pair<>( m1, m2 );
        }

        try
        {
          if ( XMLHelperTools.hasTagName( child, new String[] { "outputParameters" } ) )
          {
            outParams = unmarshalParameterValues( child );
            child = XMLHelperTools.nextElement( child );
          }
          else
          {
            Map<String, AdeptDataType> m1 = new HashMap<>();
            Map<String, Serializable> m2 = new HashMap<>();
            outParams = new Pair<>( m1, m2 );
          }

          // userAttributes is likewise replaced by an empty map when its element is missing.
          Map<String, String> userAttributes = null;
          if ( XMLHelperTools.hasTagName( child, new String[] { "userAttributes" } ) )
          {
            userAttributes = unmarshalStringMap( child );
            child = XMLHelperTools.nextElement( child );
          }
          else
          {
            userAttributes = new HashMap<>();
          }

          // readOnly, instanceID, nodeID and nodeIteration have no tag check. They are read purely
          // by position, so they must appear in exactly this order right after the optional
          // sections.
          boolean readOnly = unmarshalBoolean( child );
          child = XMLHelperTools.nextElement( child );

          UUID instanceID = unmarshalUUID( child );
          child = XMLHelperTools.nextElement( child );

          // Integer.parseInt does not trim, so text with surrounding whitespace throws
          // NumberFormatException.
          int nodeID = unmarshalInteger( child );
          child = XMLHelperTools.nextElement( child );

          int nodeIteration = unmarshalInteger( child );
          child = XMLHelperTools.nextElement( child );

          // Unlike the parameter sections, a missing session state stays null rather than becoming
          // an empty value.
          byte[] sessionState = null;
          if ( XMLHelperTools.hasTagName( child, new String[] { "currentSessionState" } ) )
          {
            sessionState = unmarshalByteArray( child );
            child = XMLHelperTools.nextElement( child );
          }

          // All three savepoint structures stay null when there is no savepoints element, and the
          // constructor is passed null for each of them.
          List<String> savepoints = null;
          Map<String, Map<String, Serializable>> spOutparamValues = null;
          Map<String, byte[]> spSessionStates = null;

          try
          {
            if ( XMLHelperTools.hasTagName( child, new String[] { "savepoints" } ) )
            {
              Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>> sps =
                  unmarshalSavepoints( child );
              savepoints = sps.getFirst();
              spOutparamValues = sps.getSecond();
              spSessionStates = sps.getThird();
            }

            ret = new SerialisableDataContainer( readOnly, instanceID, nodeID, nodeIteration,
                                                 inParams.getFirst(), inParams.getSecond(),
                                                 outParams.getFirst(), outParams.getSecond(),
                                                 sessionState, savepoints,
                                                 spOutparamValues, spSessionStates,
                                                 userAttributes, logger );
          }
          finally
          {
            // The null check covers the case where savepoints were absent and the case where
            // unmarshalSavepoints threw before assigning anything.
            if ( spOutparamValues != null )
            {
              for ( Map<String, Serializable> spv : spOutparamValues.values() )
              {
                IoTools.close( spv.values() );
              }
            }
          }
        }
        finally
        {
          // outParams can only be null here if unmarshalParameterValues threw while reading the
          // outputParameters element.
          if ( outParams != null )
          {
            IoTools.close( outParams.getSecond().values() );
          }
        }
      }
      finally
      {
        if ( inParams != null )
        {
          IoTools.close( inParams.getSecond().values() );
        }
      }
    }
    else
    {
      // Any other xsi:type, including an empty one, is read as an instance container.
      ret = unmarshalInstanceDataContainer( node, logger );
    }
    return ret;
  }


  @Deprecated( since = "15.0.0", forRemoval = true )
  public static InstanceDataContainer unmarshalInstanceDataContainer( Node node ) throws IOException
  {
    Logger lgr = LoggerTools.getLogger( InstanceDataContainer.class );
    return unmarshalInstanceDataContainer( node, lgr );
  }


  /**
   * Reads the same optional leading sections as the serialisable path: inputParameters,
   * outputParameters and userAttributes. Nothing follows userAttributes, so the cursor is not
   * advanced past it. Missing sections become empty maps. The values are closed with
   * closeUnchecked in finally blocks, inner output values first and then input values.
   */
  public static InstanceDataContainer unmarshalInstanceDataContainer( Node node, Logger logger )
      throws IOException
  {
    Element child = XMLHelperTools.getElement( node.getFirstChild() );
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inParams = null;
    Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outParams = null;
    try
    {
      if ( XMLHelperTools.hasTagName( child, new String[] { "inputParameters" } ) )
      {
        inParams = unmarshalParameterValues( child );
        child = XMLHelperTools.nextElement( child );
      }
      else
      {
        Map<String, AdeptDataType> m1 = new HashMap<>();
        Map<String, Serializable> m2 = new HashMap<>();
        inParams = new Pair<>( m1, m2 );
      }

      try
      {
        if ( XMLHelperTools.hasTagName( child, new String[] { "outputParameters" } ) )
        {
          outParams = unmarshalParameterValues( child );
          child = XMLHelperTools.nextElement( child );
        }
        else
        {
          Map<String, AdeptDataType> m1 = new HashMap<>();
          Map<String, Serializable> m2 = new HashMap<>();
          outParams = new Pair<>( m1, m2 );
        }

        Map<String, String> userAttributes = null;
        if ( XMLHelperTools.hasTagName( child, new String[] { "userAttributes" } ) )
        {
          userAttributes = unmarshalStringMap( child );
        }
        else
        {
          userAttributes = new HashMap<>();
        }

        return new DefaultInstanceDataContainer( inParams.getFirst(), inParams.getSecond(),
                                                 outParams.getFirst(), outParams.getSecond(),
                                                 userAttributes, logger );
      }
      finally
      {
        // The extra getSecond null check does not change behaviour here, because every assignment
        // above pairs with a freshly created or parsed map.
        if ( outParams != null && outParams.getSecond() != null )
        {
          IoTools.closeUnchecked( outParams.getSecond().values() );
        }
      }
    }
    finally
    {
      if ( inParams != null && inParams.getSecond() != null )
      {
        IoTools.closeUnchecked( inParams.getSecond().values() );
      }
    }
  }


  @Deprecated( since = "15.0.0", forRemoval = true )
  public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer( SessionToken session,
                                                                                DataContainer dataContainer,
                                                                                Node node )
      throws InvalidDataContainerException, IOException
  {
    Logger lgr = LoggerTools.getLogger( IndexedAccessDataContainer.class );
    return unmarshalIndexedAccessDataContainer( session, dataContainer, node, lgr );
  }


  /**
   * Reads up to five optional sections in a fixed order, each defaulting to an immutable empty
   * collection, followed by a mandatory validated-flags element. Because every section is
   * optional, the flags element is simply whatever element follows the last section that was
   * present. The finally block closes outputParams, which is still the empty map if that section
   * was missing or parsing failed.
   */
  public static IndexedAccessDataContainer unmarshalIndexedAccessDataContainer( SessionToken session,
                                                                                DataContainer dataContainer,
                                                                                Node node,
                                                                                Logger logger )
      throws InvalidDataContainerException, IOException
  {
    Set<String> indexedInParams = Collections.emptySet();
    Set<String> optionalIndexedInParams = Collections.emptySet();
    Map<String, String> outParamUdtNames = Collections.emptyMap();
    Set<String> mandatoryOutParams = Collections.emptySet();
    Map<String, UDTValue> outputParams = Collections.emptyMap();

    try
    {
      Element child = XMLHelperTools.getElement( node.getFirstChild() );
      if ( XMLHelperTools.hasTagName( child, new String[] { "indexedInParams" } ) )
      {
        indexedInParams = unmarshalStringSet( child );
        child = XMLHelperTools.nextElement( child );
      }
      if ( XMLHelperTools.hasTagName( child, new String[] { "optionalIndexedInParams" } ) )
      {
        optionalIndexedInParams = unmarshalStringSet( child );
        child = XMLHelperTools.nextElement( child );
      }
      if ( XMLHelperTools.hasTagName( child, new String[] { "outParamUdtNames" } ) )
      {
        outParamUdtNames = unmarshalStringMap( child );
        child = XMLHelperTools.nextElement( child );
      }
      if ( XMLHelperTools.hasTagName( child, new String[] { "mandatoryOutParams" } ) )
      {
        mandatoryOutParams = unmarshalStringSet( child );
        child = XMLHelperTools.nextElement( child );
      }
      if ( XMLHelperTools.hasTagName( child, new String[] { "outputParams" } ) )
      {
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> outputParameter =
            unmarshalParameterValues( child );
        Map<String, AdeptDataType> types = outputParameter.getFirst();
        Map<String, Serializable> values = outputParameter.getSecond();

        outputParams = new HashMap<>( types.size() );
        // Iterates over the type keys rather than the value keys. A parameter marked isNull is in
        // types but not in values, so it is stored as a name mapped to null. Any non-null value
        // that is not a UDTValue fails the cast with a ClassCastException.
        for ( String name : types.keySet() )
        {
          outputParams.put( name, (UDTValue) values.get( name ) );
        }

        child = XMLHelperTools.nextElement( child );
      }
      // Each child element's text becomes one flag, in document order.
      boolean[] validated = unmarshalBooleanArray( child );
      return new DefaultIndexedAccessDataContainer( session, dataContainer, indexedInParams,
                                                    optionalIndexedInParams, outParamUdtNames,
                                                    mandatoryOutParams, outputParams, validated, logger );
    }
    finally
    {
      IoTools.closeLogged( logger, outputParams.values() );
    }
  }


  /**
   * Each savepoint element holds a name element first, followed optionally by outputParameters and
   * then optionally by sessionState. Only the value map of the output parameters is kept and the
   * type map is dropped. A savepoint without these sections gets no entry in the corresponding
   * map. A repeated name appears twice in the list, while the maps keep only the last entry.
   */
  private static Triple<List<String>, Map<String, Map<String, Serializable>>, Map<String, byte[]>>
            unmarshalSavepoints( Node node )
                throws IOException
  {
    List<String> savepoints = new ArrayList<>();
    Map<String, Map<String, Serializable>> params = new HashMap<>();
    Map<String, byte[]> sessionStates = new HashMap<>();
    for ( Element savepoint = XMLHelperTools.getElement( node.getFirstChild() ); savepoint != null; savepoint =
        XMLHelperTools.nextElement( savepoint ) )
    {
      Element child = XMLHelperTools.getElement( savepoint.getFirstChild() );
      // The first child is taken as the name without checking its tag.
      String name = child.getTextContent();
      savepoints.add( name );
      child = XMLHelperTools.nextElement( child );
      if ( XMLHelperTools.hasTagName( child, new String[] { "outputParameters" } ) )
      {
        Pair<Map<String, AdeptDataType>, Map<String, Serializable>> parameters =
            unmarshalParameterValues( child );
        params.put( name, parameters.getSecond() );
        child = XMLHelperTools.nextElement( child );
      }
      if ( XMLHelperTools.hasTagName( child, new String[] { "sessionState" } ) )
      {
        sessionStates.put( name, unmarshalByteArray( child ) );
      }
    }
    return new Triple<>( savepoints, params, sessionStates );
  }


  /**
   * Every parameter element yields an entry in types, but only non-null values reach parameters,
   * so the two maps can differ in size. With duplicate names the entries can mix. For example, "a"
   * INTEGER 5 followed by "a" with isNull true leaves types {a=INTEGER} and parameters {a=5}. A
   * null node gives two empty maps.
   */
  public static Pair<Map<String, AdeptDataType>, Map<String, Serializable>>
            unmarshalParameterValues( Node node )
                throws IOException
  {
    Map<String, AdeptDataType> types = new HashMap<>();
    Map<String, Serializable> parameters = new HashMap<>();
    if ( node != null )
    {
      for ( Element child = XMLHelperTools.getElement( node.getFirstChild() ); child != null; child =
          XMLHelperTools.nextElement( child ) )
      {
        Triple<String, AdeptDataType, Serializable> triple = unmarshalParameterValue( child );
        types.put( triple.getFirst(), triple.getSecond() );
        if ( triple.getThird() != null )
        {
          parameters.put( triple.getFirst(), triple.getThird() );
        }
      }
    }
    return new Pair<>( types, parameters );
  }


  /**
   * Reads the name, type and isNull attributes and parses the element text according to the type.
   * An unknown or missing type makes AdeptDataType.valueOf throw IllegalArgumentException. A
   * missing isNull attribute parses as false, so the value is parsed. Only STRING accepts empty
   * text and yields ""; every other listed type first demands non-empty text through checkForNull.
   */
  public static Triple<String, AdeptDataType, Serializable> unmarshalParameterValue( Element node )
      throws IOException
  {
    String name = node.getAttribute( "name" );
    AdeptDataType type = AdeptDataType.valueOf( node.getAttribute( "type" ) );
    boolean isNull = Boolean.parseBoolean( node.getAttribute( "isNull" ) );
    Serializable value = null;
    if ( !isNull )
    {
      switch ( type )
      {
        case INTEGER:
          checkForNull( name, type, node );
          value = DtmUnmarshaller.unmarshalLong( node );
          break;
        case FLOAT:
          checkForNull( name, type, node );
          value = DtmUnmarshaller.unmarshalDouble( node );
          break;
        case STRING:
          value = node.getTextContent();
          break;
        case BOOLEAN:
          checkForNull( name, type, node );
          value = DtmUnmarshaller.unmarshalBoolean( node );
          break;
        case DATE:
          checkForNull( name, type, node );
          value = DtmUnmarshaller.unmarshalDate( node );
          break;
        case URI:
          checkForNull( name, type, node );
          value = DtmUnmarshaller.unmarshalURI( node );
          break;
        case USERDEFINED:
          checkForNull( name, type, node );
          // A missing udtName attribute yields "". The value wraps a stream decoded from the
          // element's Base64 text.
          String udtName = node.getAttribute( "udtName" );
          value = new ADEPT2UDTValue( DtmUnmarshaller.unmarshalData( node ), udtName );
          break;
        // Reached by any enum constant not listed above.
        default:
          String msg = "Unsupported data type '%s'!";
          throw new IllegalArgumentException( String.format( msg, type ) );
      }
    }
    return new Triple<>( name, type, value );
  }


  /**
   * Rejects empty text for a parameter that is not marked null. The text is tested only for being
   * empty, so whitespace-only text passes this check and fails later in the type-specific parser.
   */
  private static void checkForNull( String name, AdeptDataType type, Element node )
  {
    String text = node.getTextContent();
    if ( text == null || text.length() <= 0 )
    {
      String msg = "The value '%s' of parameter '%s' is not null but it cannot be converted to type '%s'.";
      throw new IllegalArgumentException( String.format( msg, text, name, type ) );
    }
  }


  public static UUID unmarshalUUID( Node node )
  {
    // UUID.fromString throws IllegalArgumentException on malformed text.
    return UUID.fromString( node.getTextContent() );
  }


  public static boolean unmarshalBoolean( Node node )
  {
    // Only "true", in any letter case, gives true. Any other text, including " true" with
    // surrounding whitespace or an empty string, gives false and never throws.
    return Boolean.parseBoolean( node.getTextContent() );
  }


  /**
   * Collects the values into a list first because the number of child elements is not known in
   * advance, then copies them into a primitive array. No child elements yields an array of length
   * zero.
   */
  public static boolean[] unmarshalBooleanArray( Node node )
  {
    List<Boolean> list = new ArrayList<>();
    for ( Element child = XMLHelperTools.getElement( node.getFirstChild() ); child != null; child =
        XMLHelperTools.nextElement( child ) )
    {
      list.add( unmarshalBoolean( child ) );
    }
    boolean[] ret = new boolean[ list.size() ];
    for ( int i = 0; i < ret.length; i++ )
    {
      ret[ i ] = list.get( i );
    }
    return ret;
  }


  public static double unmarshalDouble( Node node )
  {
    // Double.parseDouble trims surrounding whitespace, unlike the integer parsers below.
    return Double.parseDouble( node.getTextContent() );
  }


  public static int unmarshalInteger( Node node )
  {
    return Integer.parseInt( node.getTextContent() );
  }


  public static long unmarshalLong( Node node )
  {
    // This is used for INTEGER parameters, so they hold a Long value rather than an Integer.
    return Long.parseLong( node.getTextContent() );
  }


  /**
   * Each child element contributes its key attribute mapped to its text. A missing key becomes "",
   * and for duplicate keys the last one wins.
   */
  public static Map<String, String> unmarshalStringMap( Node node )
  {
    Map<String, String> map = new HashMap<>();
    for ( Element child = XMLHelperTools.getElement( node.getFirstChild() ); child != null; child =
        XMLHelperTools.nextElement( child ) )
    {
      map.put( child.getAttribute( "key" ), child.getTextContent() );
    }
    return map;
  }


  /**
   * Duplicate texts collapse into a single entry.
   */
  public static Set<String> unmarshalStringSet( Node node )
  {
    Set<String> set = new HashSet<>();
    for ( Element child = XMLHelperTools.getElement( node.getFirstChild() ); child != null; child =
        XMLHelperTools.nextElement( child ) )
    {
      set.add( child.getTextContent() );
    }
    return set;
  }


  public static URI unmarshalURI( Node node )
  {
    // URI.create throws IllegalArgumentException on syntax errors.
    return URI.create( node.getTextContent() );
  }


  /**
   * Decodes the whole Base64 text into memory, whereas unmarshalData returns the decoded data as a
   * stream.
   */
  public static byte[] unmarshalByteArray( Node node ) throws IOException
  {
    return Base64.decode( node.getTextContent() );
  }


  public static InputStream unmarshalData( Node node ) throws IOException
  {
    return StreamTools.fromBase64( node.getTextContent() );
  }


  public static Date unmarshalDate( Node node )
  {
    // The accepted date format is whatever ConfigurationTools.parseDate accepts.
    return ConfigurationTools.parseDate( node.getTextContent() );
  }

}
