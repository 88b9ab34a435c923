/*
 * Converts in-memory data containers, their savepoints and invalid-container exceptions into DOM
 * XML under the dtm, cmn and bsc namespaces. getDocumentForDataContainer builds a new document and
 * hands its root to marshalDataContainer. That method either writes only the instance parameters
 * or adds the read-only flag, IDs, session state and savepoints.
 * getBytesForIndexedAccessDataContainer builds, optionally validates and serialises a separate
 * document. Every container path funnels typed values through marshalParameterValues and small
 * helpers that set text content. Each method re-declares the prefixes it uses on nsRoot, so any
 * public entry point can be called on its own.
 */
package de.bellero.adept2.model.datamanagement.defaultimplementation.xml;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Base64;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.logging.Logger;

import javax.xml.validation.Schema;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds only static methods and no fields; all state lives in the DOM nodes passed in, so calls on
 * different documents share nothing.
 */
public class DtmMarshaller {

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static Document getDocumentForDataContainer(SessionToken session, DataContainer dc) {
    // The logger is looked up on each call from the DataContainer class; the four-argument
    // overload lets callers supply their own.
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    return getDocumentForDataContainer(session, dc, lgr);
  }

  public static Document getDocumentForDataContainer(SessionToken session, DataContainer dc, Logger lgr) {
    Document doc = XMLHelperTools.createDocument();
    // The root carries no prefix; because it is later passed as both parent and nsRoot, the dtm
    // declaration and all children end up on this one element.
    Element dcElement = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dataContainer");
    doc.appendChild(dcElement);
    fillDataContainerElement(session, dcElement, dc, lgr);
    return doc;
    
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static void fillDataContainerElement(SessionToken session, Element dcElement, DataContainer dc) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    fillDataContainerElement(session, dcElement, dc, lgr);
  }

  public static void fillDataContainerElement(SessionToken session, Element dcElement, DataContainer dc, Logger lgr) {
    // Passing the same element twice makes it both the attach point for children and the holder of
    // namespace declarations.
    marshalDataContainer(session, dc, dcElement, dcElement, lgr);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static byte[] getBytesForIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Schema schema) throws XMLFormatException, IOException {
    Logger lgr = LoggerTools.getLogger(IndexedAccessDataContainer.class);
    return getBytesForIndexedAccessDataContainer(iadc, schema, lgr);
  }

  public static byte[] getBytesForIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Schema schema, Logger lgr) throws XMLFormatException, IOException {
    Document doc = XMLHelperTools.createDocument();
    Element dcElement = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:indexedAccessDataContainer");
    // The dtm declaration is also set by marshalIndexedAccessDataContainer; setAttributeNS with
    // the same namespace and name replaces the value, so the repeat is harmless.
    dcElement.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    doc.appendChild(dcElement);
    marshalIndexedAccessDataContainer(iadc, dcElement, dcElement, lgr);
    // Only validate if xsd is available
    if (schema != null) {
      // Validation runs on the finished tree, so an invalid tree fails before any bytes are
      // produced.
      XMLHelperTools.validateDocument(doc, schema);
    }
    return XMLHelperTools.getByteArrayForDocument(doc);
  }

  //Common methods for InputDataContainer, DataContainer, IndexedAccessDataContainer and InstanceDataContainer
  @Deprecated(since = "15.0.0", forRemoval = true)
  public static void marshalInputDataContainer(InputDataContainer idc, Node parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    marshalInputDataContainer(idc, parent, nsRoot, lgr);
  }

  public static void marshalInputDataContainer(InputDataContainer idc, Node parent, Element nsRoot, Logger lgr) {
    // instanceof is false for null, so a null container also ends in this RuntimeException, just
    // like any other implementation type.
    if (!(idc instanceof AbstractMemoryBasedDataContainer))
      throw new RuntimeException("At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!");

    // Elements must come from the parent's own document, or appendChild would reject them.
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    Element child;
    AbstractMemoryBasedDataContainer adc = (AbstractMemoryBasedDataContainer) idc;

    // input parameters
    Map<String, AdeptDataType> inParamTypes = adc.getInputParameterTypes();
    // A null or empty type map writes no inputParameters element at all, rather than an empty one.
    if (inParamTypes != null && inParamTypes.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:inputParameters");
      // The container's null-parameter collection is passed so those names get isNull="true" even
      // if a value is stored for them.
      marshalParameterValues(inParamTypes, adc.getNullInputParameters(), adc.getInputParameterValues(), child, nsRoot);
      parent.appendChild(child);
    }
  }
  

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static void marshalDataContainer(SessionToken session, DataContainer dc, Element parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    marshalDataContainer(session, dc, parent, nsRoot, lgr);
  }

  public static void marshalDataContainer(SessionToken session, DataContainer dc, Element parent, Element nsRoot, Logger lgr) {
    // Same type check as the input path; a null container fails here too.
    if (!(dc instanceof AbstractMemoryBasedDataContainer))
      throw new RuntimeException("At the moment we could only marshal data " + "containers based on the " + "AbstractMemoryBasedDataContainer!");

    // Instance data containers skip everything below, so their XML has no xsi:type, readOnly, IDs,
    // session state or savepoints.
    if ((dc instanceof InstanceDataContainer)) {
      marshalInstanceDataContainer((InstanceDataContainer) dc, parent, nsRoot, lgr);
    } else {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
      // The xsi:type attribute preserves the concrete type of the data container for restoring it.
      parent.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "xsi:type", "dtm:DataContainer");

      // The cast on the next call selects the protected overload, so input, output and
      // user-attribute children come before readOnly in element order.
      Element child;
      // instance data container
      marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) dc, parent, nsRoot, lgr);

      // read only flag
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:readOnly");
      marshalBoolean(dc.isReadOnly(), child);
      parent.appendChild(child);

      // Other attributes
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:instanceID");
      // marshalUUID calls toString on the ID, so getInstanceID must not return null here.
      marshalUUID(dc.getInstanceID(), child);
      parent.appendChild(child);

      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:nodeID");
      // Node ID and iteration are written as-is, even Integer.MIN_VALUE, unlike the exception
      // marshaller, which skips that value.
      marshalInteger(dc.getNodeID(), child);
      parent.appendChild(child);

      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:nodeIteration");
      marshalInteger(dc.getNodeIteration(), child);
      parent.appendChild(child);

      // A null savepoint name is passed here, while marshalSavepoints passes each savepoint's
      // name; this result is stored as currentSessionState, and a null result writes no element.
      byte[] sessionState = dc.restoreSessionState(session, null);
      if (sessionState != null) {
        child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:currentSessionState");
        // The state bytes are Base64 text, so arbitrary binary content survives as XML character
        // data.
        marshalByteArray(sessionState, child);
        parent.appendChild(child);
      }

      // savepoints
      List<String> savepoints = dc.getSavepoints(session);
      // A null or empty savepoint list writes no savepoints element.
      if (savepoints != null && savepoints.size() > 0) {
        child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:savepoints");
        marshalSavepoints(session, savepoints, dc, child, nsRoot, lgr);
        parent.appendChild(child);
      }
    }
  }
  
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected static void marshalSavepoints(SessionToken session, List<String> savepoints, DataContainer dc, Element parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    marshalSavepoints(session, savepoints, dc, parent, nsRoot, lgr);
  }

  protected static void marshalSavepoints(SessionToken session, List<String> savepoints, DataContainer dc, Element parent, Element nsRoot, Logger lgr) { 
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    Element child;
    // Savepoints are written in list order, one dtm:savepoint each, with name first, then optional
    // output parameters and session state.
    for (String sp : savepoints) {
      Element savepoint = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:savepoint");

      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:name");
      child.setTextContent(sp);
      savepoint.appendChild(child);

      // The type map is fetched without a savepoint name, so every savepoint is written against
      // the same types; only the values differ per savepoint.
      Map<String, AdeptDataType> types = dc.getUnsavedTypes();
      Map<String, Serializable> values = dc.getUnsavedValues(sp);
      // When a savepoint has values, every name in the type map is written, and names with no
      // value in this savepoint get isNull="true".
      if (values != null && values.size() > 0) {
        child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:outputParameters");
        marshalParameterValues(types, values, child, nsRoot);
        savepoint.appendChild(child);
      }

      // session state
      byte[] sessionState = dc.restoreSessionState(session, sp);
      if (sessionState != null) {
        child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:sessionState");
        marshalByteArray(sessionState, child);
        savepoint.appendChild(child);
      }

      // The savepoint is attached only after its children are built, so a failure midway leaves no
      // partial savepoint under parent.
      parent.appendChild(savepoint);
    }
  }

  //Specific methods for Instancedatacontainer, dataContainer and IndexedAccessDataContainer
  @Deprecated(since = "15.0.0", forRemoval = true)
  protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    marshalInstanceDataContainer(dc, parent, nsRoot, lgr);
  }

  protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot, Logger lgr) {
    Document doc = parent.getOwnerDocument();
    // This overload does no type check; the public InstanceDataContainer overload and
    // marshalDataContainer do it before calling here.
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    Element child;
    
    // input parameters
    Map<String, AdeptDataType> inParamTypes = dc.getInputParameterTypes();
    if (inParamTypes != null && inParamTypes.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:inputParameters");
      // Input parameters honour the explicit null list; output parameters below use the overload
      // without one, so only missing or null values are flagged.
      marshalParameterValues(inParamTypes, dc.getNullInputParameters(), dc.getInputParameterValues(), child, nsRoot);
      parent.appendChild(child);
    }

    // output parameters
    Map<String, AdeptDataType> outParamTypes = dc.getOutputParameterTypes();
    if (outParamTypes != null && outParamTypes.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:outputParameters");
      marshalParameterValues(outParamTypes, dc.getOutputParameterValues(), child, nsRoot);
      parent.appendChild(child);
    }

    // user attributes
    Map<String, String> userAttributes = dc.getUserAttributes();
    if (userAttributes != null && userAttributes.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:userAttributes");
      // User attributes are written as bsc:entry elements sorted by key.
      marshalStringMap(userAttributes, child, nsRoot);
      parent.appendChild(child);
    }

     
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(DataContainer.class);
    marshalInstanceDataContainer(idc, parent, nsRoot, lgr);
  }

  public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot, Logger lgr) {
    // Null or non-memory-based containers throw before the cast below.
    if (!(idc instanceof AbstractMemoryBasedDataContainer))
      throw new RuntimeException("At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!");

    marshalInstanceDataContainer((AbstractMemoryBasedDataContainer) idc, parent, nsRoot, lgr);
  }

  @Deprecated(since = "15.0.0", forRemoval = true)
  public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot) {
    Logger lgr = LoggerTools.getLogger(IndexedAccessDataContainer.class);
    marshalIndexedAccessDataContainer(iadc, parent, nsRoot, lgr);
  }

  public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot, Logger lgr) {
    // Only DefaultIndexedAccessDataContainer is accepted; null also fails this check.
    if (!(iadc instanceof DefaultIndexedAccessDataContainer))
      throw new RuntimeException("At the moment we could only marshal indexed " + "access data containers based on the " + "DefaultIndexedAccessDataContainer!");

    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    Element child;

    DefaultIndexedAccessDataContainer diadc = (DefaultIndexedAccessDataContainer) iadc;

    // indexed input parameters
    Set<String> indexedInputParameter = diadc.getIndexedInputParameter();
    if (indexedInputParameter != null && indexedInputParameter.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:indexedInParams");
      // Sets go through marshalStringList, which keeps the set's own iteration order; maps in this
      // class are sorted by key instead.
      marshalStringList(indexedInputParameter, child, nsRoot);
      parent.appendChild(child);
    }

    // optional indexed input parameters
    Set<String> optIndexedInputParameter = diadc.getOptionalIndexedInputParameter();
    if (optIndexedInputParameter != null && optIndexedInputParameter.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:optionalIndexedInParams");
      marshalStringList(optIndexedInputParameter, child, nsRoot);
      parent.appendChild(child);
    }

    // udt names for output params
    Map<String, String> outParamUdtNames = diadc.getOutputParameterUdtNames();
    if (outParamUdtNames != null && outParamUdtNames.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:outParamUdtNames");
      marshalStringMap(outParamUdtNames, child, nsRoot);
      parent.appendChild(child);
    }

    // mandatory output parameters
    Set<String> mandOutputParameter = diadc.getMandatoryOutputParameter();
    if (mandOutputParameter != null && mandOutputParameter.size() > 0) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:mandatoryOutParams");
      marshalStringList(mandOutputParameter, child, nsRoot);
      parent.appendChild(child);
    }

    // output parameters for IndexedAccessDataContainer
    Map<String, UDTValue> outParamValues = diadc.getOutputParameterValues();
    // The finally block closes every output UDT value once marshalling is done, even if encoding
    // one of them throws.
    try {
      if (outParamValues != null && !outParamValues.isEmpty()) {
        child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:outputParams");
        // The values map holds only UDTValue, so every name is typed USERDEFINED to route each
        // through marshalUDTValue.
        Map<String, AdeptDataType> paramTypes = new HashMap<String, AdeptDataType>(outParamValues.size());
        for (String paramName : outParamValues.keySet())
          paramTypes.put(paramName, AdeptDataType.USERDEFINED);
        marshalParameterValues(paramTypes, outParamValues, child, nsRoot);
        parent.appendChild(child);
      }
    } finally {
      if (outParamValues != null)
        IoTools.closeLogged(lgr, outParamValues.values());
    }

    // validated flags
    boolean[] validated = diadc.getValidated();
    child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:validated");
    marshalBooleanArray(validated, child, nsRoot);
    parent.appendChild(child);
  }
  
  //Marshalling other objects
  
  public static void marshalInvalidDataContainerException(InvalidDataContainerException idce, Node parent, Element nsRoot){
    // Writes only the fields that carry a value: null strings and IDs are skipped, and
    // Integer.MIN_VALUE counts as an unset node ID or iteration.
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:dtm", "http://bellero.de/adept2/model/datamanagement");
    Element child;
    
    if (idce.getInvalidParameterName() != null) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:invalidParameterName");
      child.setTextContent(idce.getInvalidParameterName());
      parent.appendChild(child);
    }
       
    if (idce.getInstanceID() != null) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:instanceID");
      marshalUUID(idce.getInstanceID(), child);
      parent.appendChild(child);
    }
    // For example, a nodeID of 7 writes dtm:nodeID with text 7, while Integer.MIN_VALUE writes
    // nothing.
    if (idce.getNodeID() != Integer.MIN_VALUE) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:nodeID");
      marshalInteger(idce.getNodeID(), child);
      parent.appendChild(child);
    }
    if (idce.getNodeIteration() != Integer.MIN_VALUE) {
      child = doc.createElementNS("http://bellero.de/adept2/model/datamanagement", "dtm:nodeIteration");
      marshalInteger(idce.getNodeIteration(), child);
      parent.appendChild(child);
    }
  }



  //Marshalling methods for different objects

  /**
   * Writes data into a XML structure. <code>parent</code> points to the root
   * where the child could be attached to. In other words: The Node marshalling
   * methods want to attach child XML structures to the parent XML structure
   * node.
   */
  public static void marshalParameterValues(Map<String, AdeptDataType> types, Map<String, ? extends Serializable> values, Node parent, Element nsRoot) {
    // Passing null for nullValues means only names whose value is missing or null get
    // isNull="true".
    marshalParameterValues(types, null, values, parent, nsRoot);
  };

  /**
   * Writes data into a XML structure. <code>parent</code> points to the root
   * where the child could be attached to. In other words: The Node marshalling
   * methods want to attach child XML structures to the parent XML structure
   * node.
   */
  public static void marshalParameterValues(Map<String, AdeptDataType> types, Collection<String> nullValues, Map<String, ? extends Serializable> values, Node parent, Element nsRoot) {
    // Names come from types, not values, sorted in natural String order. For types {b:INTEGER,
    // a:STRING} and values {a:"x"}, the output is parameter a of type STRING with text x, then
    // parameter b of type INTEGER with isNull="true". Values without a type entry are skipped, and
    // a null type or null key would throw.
    Document doc = parent.getOwnerDocument();
    // Parameter elements live in the common namespace, so the cmn prefix is declared on nsRoot as
    // well.
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cmn", "http://bellero.de/adept2/model/common");
    Element child;
    AdeptDataType type;
    for (String name : new TreeSet<String>(types.keySet())) {
      child = doc.createElementNS("http://bellero.de/adept2/model/common", "cmn:parameter");
      child.setAttributeNS(null, "name", name);
      type = types.get(name);
      // The enum constant name is the type attribute, for example INTEGER or USERDEFINED.
      child.setAttributeNS(null, "type", type.name());
      // Add look up if value of the list of null contents is null.
      if (nullValues != null && nullValues.contains(name)) {
        // Add this by marshalling the string to "true" and add this as attribute to the
        // element (along with the name of the input parameter)
        child.setAttributeNS(null, "isNull", Boolean.toString(true));
      } else if (values.get(name) == null) {
        // Same as above. If the value is null, but it isn't in the list of null
        // contents, then add it as null content.
        child.setAttributeNS(null, "isNull", Boolean.toString(true));
      } else {
        // Default cases if no null conditions are met.
        switch (type) {
          // INTEGER values must be Long and FLOAT values Double; any other class throws
          // ClassCastException at the cast.
          case INTEGER:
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
          // UDT values become a udtName attribute plus Base64 text of the value stream.
          case USERDEFINED:
            marshalUDTValue((UDTValue) values.get(name), child, nsRoot);
            break;
          // Any data type constant outside the seven handled above ends here with
          // IllegalArgumentException, leaving the child unattached.
          default:
            String msg = String.format("Unsupported data type '%s'!", type);
            throw new IllegalArgumentException(msg);
        }
      }
      // The child is attached only after its attributes and content are set.
      parent.appendChild(child);
    }
  }

  /**
   * Sets the UDT name and the Base64-encoded UDT value on the given node.
   * 
   * @param udt
   * @param node
   */
  private static void marshalUDTValue(UDTValue udt, Element node, Element nsRoot) {
    // BASIC algorithm: Get InputStream, base64 encode it, done.
    // udtName
    node.setAttributeNS(null, "udtName", udt.getUserDefinedType());
    
    // The value stream is read and Base64-encoded in one call; an IOException is rethrown
    // unchecked with the UDT name in the message, so callers need no throws clause.
    try{
      node.setTextContent(StreamTools.toBase64(udt.getInputStream(), false));
    } catch (IOException ioe){
      String msg = "Marshalling value of UDT '%1$s' failed when serialising/Base64-encoding value.";
      msg = String.format(msg, udt.getUserDefinedType());
      throw new UncheckedIOException(msg, ioe);
    }
  }

  public static void marshalUUID(UUID uuid, Node node) {
    // A null UUID throws NullPointerException at toString.
    node.setTextContent(uuid.toString());
  }

  public static void marshalBoolean(boolean b, Node node) {
    node.setTextContent(Boolean.toString(b));
  }

  /**
   * Each array element becomes one bsc:boolean in index order, so position carries the meaning; an
   * empty array adds no children.
   */
  public static void marshalBooleanArray(boolean[] b, Node parent, Element nsRoot) {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/basic");
    Element child;
    for (boolean value : b) {
      child = doc.createElementNS("http://bellero.de/adept2/basic", "bsc:boolean");
      marshalBoolean(value, child);
      parent.appendChild(child);
    }
  }

  public static void marshalDouble(double d, Node node) {
    // Double.toString output is written verbatim, for example 1.0E10 for ten billion or NaN.
    node.setTextContent(Double.toString(d));
  }

  public static void marshalInteger(int i, Node node) {
    // Written in plain decimal, so Integer.MIN_VALUE appears as -2147483648.
    node.setTextContent(Integer.toString(i));
  }

  public static void marshalLong(long l, Node node) {
    node.setTextContent(Long.toString(l));
  }

  /**
   * Entries keep the collection's iteration order; no sorting happens here.
   */
  public static void marshalStringList(Collection<String> strings, Node parent, Element nsRoot) {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/basic");
    for (String string : strings) {
      Element child = doc.createElementNS("http://bellero.de/adept2/basic", "bsc:entry");
      child.setTextContent(string);
      parent.appendChild(child);
    }
  }

  public static void marshalStringMap(Map<String, String> map, Node parent, Element nsRoot) {
    Document doc = parent.getOwnerDocument();
    nsRoot.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:bsc", "http://bellero.de/adept2/basic");
    Element child;
    // Keys are sorted with StringTools.NullableStringComparator, so the same map always yields the
    // same element order regardless of the map's own iteration order.
    TreeSet<String> treeSet = new TreeSet<String>(new StringTools.NullableStringComparator());
    treeSet.addAll(map.keySet());
    for (String key : treeSet) {
      child = doc.createElementNS("http://bellero.de/adept2/basic", "bsc:entry");
      // The key is an attribute and the mapped string is the text content of each bsc:entry.
      child.setAttributeNS(null, "key", key);
      child.setTextContent(map.get(key));
      parent.appendChild(child);
    }
  }

  public static void marshalURI(URI uri, Node node) {
    node.setTextContent(uri.toString());
  }

  public static void marshalByteArray(byte[] bytes, Node node) {
    // Used for session state; the encoded text is the whole content of the node.
    node.setTextContent(Base64.encodeBytes(bytes));
  }  
  
  public static void marshalDate(Date date, Node node){
    // The date's text form comes from ConfigurationTools, so readers must parse it with the
    // matching format.
    node.setTextContent(ConfigurationTools.toString(date));
  }
}
