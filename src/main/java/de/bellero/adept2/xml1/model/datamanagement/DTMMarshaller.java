/*
 * Converts in-memory data containers, indexed-access data containers and invalid-data-container
 * exceptions into DOM elements in the "dtm" namespace. Each marshal method declares the dtm prefix
 * on nsRoot, creates elements in the owner document of parent and appends them to parent, mostly
 * only when the source collection is non-empty. Value encoding is delegated to CMNMarshaller and
 * BasicMarshaller. The deprecated overloads without a Logger fetch one from LoggerTools and
 * forward to the Logger overload. The class has no fields, so calls share no state beyond the DOM
 * nodes passed in.
 */
package de.bellero.adept2.xml1.model.datamanagement;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.IndexedAccessDataContainer;
import de.bellero.adept2.model.datamanagement.InputDataContainer;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.datamanagement.defaultimplementation.AbstractMemoryBasedDataContainer;
import de.bellero.adept2.model.datamanagement.defaultimplementation.DefaultIndexedAccessDataContainer;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.xml1.model.common.CMNMarshaller;
import de.bellero.adept2.xml1.util.BasicMarshaller;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers only: the caller owns the DOM and passes both the element that receives children
 * (parent) and the element that receives the namespace declaration (nsRoot).
 */
public class DTMMarshaller {

   @Deprecated( since = "15.0.0", forRemoval = true )
   public static void marshalInputDataContainer(InputDataContainer idc, Node parent, Element nsRoot) {
      // With no logger supplied, one keyed to the InputDataContainer class is fetched, so log
      // output from this path is attributed to that class.
      Logger lgr = LoggerTools.getLogger( InputDataContainer.class );
      marshalInputDataContainer( idc, parent, nsRoot, lgr );
   }

   public static void marshalInputDataContainer(InputDataContainer idc,
                                                Node parent,
                                                Element nsRoot,
                                                Logger logger) {
      // The type check runs before any DOM change, so a rejected container leaves parent and
      // nsRoot untouched and the caller gets a RuntimeException.
      if ( !(idc instanceof AbstractMemoryBasedDataContainer) ) {
         throw new RuntimeException( "At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!" );
      }
      Document doc = parent.getOwnerDocument();
      // Writing xmlns:dtm on every call sets the same attribute to the same value, so calling
      // several methods here against one nsRoot, including the nested calls between them, leaves a
      // single declaration.
      nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                             "xmlns:dtm",
                             "http://bellero.de/adept2/xml1/model/datamanagement" );
      AbstractMemoryBasedDataContainer adc = (AbstractMemoryBasedDataContainer) idc;
      Map< String, ProcessConstants.AdeptDataType> inParamTypes = adc.getInputParameterTypes();
      Element child;
      // When no input types are declared, no inputParameters element is written at all rather than
      // an empty one.
      if ( inParamTypes.size() > 0 ) {
         // <inputParameters>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:inputParameters" );
         // The five-argument CMNMarshaller overload is fed the type map, the container's
         // null-input-parameter collection and the value map, and fills child before child is
         // attached to parent.
         CMNMarshaller.marshalParameterValues( inParamTypes, adc.getNullInputParameters(), adc.getInputParameterValues(), child, nsRoot );
         parent.appendChild( child );
         // </inputParameters>
      }
   }

   @Deprecated( since = "15.0.0", forRemoval = true)
   public static void marshalDataContainer(SessionToken session, DataContainer dc, Element parent, Element nsRoot) {
      Logger lgr = LoggerTools.getLogger( DataContainer.class );
      marshalDataContainer( session, dc, parent, nsRoot, lgr );
   }

   /**
    * Instance containers take only the instance path and so get no xsi:type, readOnly, IDs,
    * session state or savepoints. Other memory-based containers get the parameter sections
    * followed by readOnly, instanceID, nodeID, nodeIteration, an optional currentSessionState and
    * optional savepoints, in that order.
    */
   public static void marshalDataContainer(SessionToken session,
                                           DataContainer dc,
                                           Element parent,
                                           Element nsRoot,
                                           Logger logger) {
      if ( !(dc instanceof AbstractMemoryBasedDataContainer) ) {
         throw new RuntimeException( "At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!" );
      }
      // This branch is reached only after the memory-based check, so the InstanceDataContainer
      // overload it calls repeats a check that has already passed.
      if ( dc instanceof InstanceDataContainer ) {
         marshalInstanceDataContainer( (InstanceDataContainer) dc, parent, nsRoot, logger );
      } else {
         Document doc = parent.getOwnerDocument();
         nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                                "xmlns:dtm",
                                "http://bellero.de/adept2/xml1/model/datamanagement" );
         // The type attribute goes on parent itself, not on a child element, marking the whole
         // element as a dtm:DataContainer.
         parent.setAttributeNS( "http://www.w3.org/2001/XMLSchema-instance",
                                "xsi:type",
                                "dtm:DataContainer" );
         Element child;
         // Casting picks the protected overload that takes AbstractMemoryBasedDataContainer, so
         // the parameter and user-attribute elements come before readOnly and the ID elements in
         // parent.
         marshalInstanceDataContainer( (AbstractMemoryBasedDataContainer) dc, parent, nsRoot, logger );
         // <readOnly>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:readOnly" );
         BasicMarshaller.marshalBoolean( dc.isReadOnly(), child );
         parent.appendChild( child );
         // </readOnly>
         // <instanceID>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:instanceID" );
         // Here the instance ID is written unconditionally, unlike the exception path below, which
         // skips a null ID.
         BasicMarshaller.marshalUUID( dc.getInstanceID(), child );
         parent.appendChild( child );
         // </instanceID>
         // <nodeID>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:nodeID" );
         BasicMarshaller.marshalInteger( dc.getNodeID(), child );
         parent.appendChild( child );
         // </nodeID>
         // <nodeIteration>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:nodeIteration" );
         BasicMarshaller.marshalInteger( dc.getNodeIteration(), child );
         parent.appendChild( child );
         // </nodeIteration>
         byte[] sessionState = dc.restoreSessionState( session, null );
         if ( sessionState != null ) {
            // <currentSessionState>
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:currentSessionState" );
            BasicMarshaller.marshalByteArray( sessionState, child );
            parent.appendChild( child );
            // </currentSessionState>
         }
         List< String> savepoints = dc.getSavepoints( session );
         // Both a null list and an empty list skip the savepoints element.
         if ( savepoints != null && savepoints.size() > 0 ) {
            // <savepoints>
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:savepoints" );
            // The savepoints element is filled completely before it is appended to parent.
            marshalSavepoints( session, savepoints, dc, child, nsRoot, logger );
            parent.appendChild( child );
            // </savepoints>
         }
      }
   }

   @Deprecated( since = "15.0.0", forRemoval = true)
   protected static void marshalSavepoints(SessionToken session,
                                           List< String> savepoints,
                                           DataContainer dc,
                                           Element parent,
                                           Element nsRoot) {
      Logger lgr = LoggerTools.getLogger( DataContainer.class );
      marshalSavepoints( session, savepoints, dc, parent, nsRoot, lgr );
   }

   /**
    * Builds one savepoint element per name, in list order, each with a name child, an optional
    * outputParameters child holding that savepoint's unsaved values and an optional sessionState
    * child. A name listed twice yields two savepoint elements.
    */
   protected static void marshalSavepoints(SessionToken session,
                                           List< String> savepoints,
                                           DataContainer dc,
                                           Element parent,
                                           Element nsRoot,
                                           Logger logger) {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                             "xmlns:dtm",
                             "http://bellero.de/adept2/xml1/model/datamanagement" );
      for ( String sp : savepoints ) {
         Element savepoint = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:savepoint" );
         // <name>
         Element child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:name" );
         child.setTextContent( sp );
         savepoint.appendChild( child );
         // </name>
         Map< String, ProcessConstants.AdeptDataType> types = dc.getUnsavedTypes();
         Map< String, Serializable> values = dc.getUnsavedValues( sp );
         // A savepoint with no unsaved values, or a null value map, still gets its name element
         // but no outputParameters.
         if ( values != null && values.size() > 0 ) {
            // <outputParameters>
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:outputParameters" );
            // Unlike the input and output parameter sections, this uses the four-argument
            // overload, with no extra null or ignored parameter collection.
            CMNMarshaller.marshalParameterValues( types, values, child, nsRoot );
            savepoint.appendChild( child );
            // </outputParameters>
         }
         // Session state is looked up per savepoint name here, whereas marshalDataContainer passes
         // null to get the current state.
         byte[] sessionState = dc.restoreSessionState( session, sp );
         if ( sessionState != null ) {
            // <sessionState>
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:sessionState" );
            BasicMarshaller.marshalByteArray( sessionState, child );
            savepoint.appendChild( child );
            // </sessionState>
         }
         // Each savepoint is attached only after all its children are added, so parent receives
         // them in the order of the savepoints list.
         parent.appendChild( savepoint );
      }
   }

   @Deprecated( since = "15.0.0", forRemoval = true)
   protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot) {
      Logger lgr = LoggerTools.getLogger( DataContainer.class );
      marshalInstanceDataContainer( dc, parent, nsRoot, lgr );
   }

   /**
    * Writes up to three sections in fixed order: inputParameters, outputParameters,
    * userAttributes. The input and output sections are skipped on an empty type map, not an empty
    * value map, so declared parameters are written even when no value is set. Every container path
    * in this class except marshalIndexedAccessDataContainer passes through here.
    */
   protected static void marshalInstanceDataContainer(AbstractMemoryBasedDataContainer dc, Node parent, Element nsRoot, Logger logger) {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                             "xmlns:dtm",
                             "http://bellero.de/adept2/xml1/model/datamanagement" );
      Element child;
      Map< String, ProcessConstants.AdeptDataType> inParamTypes = dc.getInputParameterTypes();
      if ( inParamTypes.size() > 0 ) {
         // <inputParameters>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:inputParameters" );
         CMNMarshaller.marshalParameterValues( inParamTypes, dc.getNullInputParameters(), dc.getInputParameterValues(), child, nsRoot );
         parent.appendChild( child );
         // </inputParameters>
      }
      Map< String, ProcessConstants.AdeptDataType> outParamTypes = dc.getOutputParameterTypes();
      if ( outParamTypes.size() > 0 ) {
         // <outputParameters>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:outputParameters" );
         // Output values are paired with the container's ignored-output-parameter collection,
         // where the input section uses its null-input-parameter collection.
         CMNMarshaller.marshalParameterValues( outParamTypes, dc.getIgnoredOutputParameters(), dc.getOutputParameterValues(), child, nsRoot );
         parent.appendChild( child );
         // </outputParameters>
      }
      Map< String, String> userAttributes = dc.getUserAttributes();
      if ( userAttributes.size() > 0 ) {
         // <userAttributes>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:userAttributes" );
         // User attributes are plain string pairs, so BasicMarshaller's string-map encoding is
         // used instead of the typed parameter encoding.
         BasicMarshaller.marshalStringMap( userAttributes, child, nsRoot );
         parent.appendChild( child );
         // </userAttributes>
      }
   }

   @Deprecated( since = "15.0.0", forRemoval = true)
   public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot) {
      Logger lgr = LoggerTools.getLogger( InstanceDataContainer.class );
      marshalInstanceDataContainer( idc, parent, nsRoot, lgr );
   }

   public static void marshalInstanceDataContainer(InstanceDataContainer idc, Node parent, Element nsRoot, Logger logger) {
      // Same precondition as the other container paths: any other implementation raises
      // RuntimeException before any DOM change.
      if ( !(idc instanceof AbstractMemoryBasedDataContainer) ) {
         throw new RuntimeException( "At the moment we could only marshal data containers based on the AbstractMemoryBasedDataContainer!" );
      }
      marshalInstanceDataContainer( (AbstractMemoryBasedDataContainer) idc, parent, nsRoot, logger );
   }

   @Deprecated( since = "15.0.0", forRemoval = true)
   public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot) {
      Logger lgr = LoggerTools.getLogger( IndexedAccessDataContainer.class );
      marshalIndexedAccessDataContainer( iadc, parent, nsRoot, lgr );
   }

   /**
    * Requires DefaultIndexedAccessDataContainer. Writes indexedInParams, optionalIndexedInParams,
    * outParamUdtNames, mandatoryOutParams and outputParams, each only when non-empty, and then
    * always writes validated last.
    */
   public static void marshalIndexedAccessDataContainer(IndexedAccessDataContainer iadc, Node parent, Element nsRoot, Logger logger) {
      if ( !(iadc instanceof DefaultIndexedAccessDataContainer) ) {
         throw new RuntimeException( "At the moment we could only marshal indexed access data containers based on the DefaultIndexedAccessDataContainer!" );
      }
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                             "xmlns:dtm",
                             "http://bellero.de/adept2/xml1/model/datamanagement" );
      DefaultIndexedAccessDataContainer diadc = (DefaultIndexedAccessDataContainer) iadc;
      Element child;
      Set< String> indexedInputParameter = diadc.getIndexedInputParameter();
      if ( indexedInputParameter.size() > 0 ) {
         // <indexedInParams>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:indexedInParams" );
         // A set of names is written with the string-list encoding, so its element order follows
         // the set's iteration order.
         BasicMarshaller.marshalStringList( indexedInputParameter, child, nsRoot );
         parent.appendChild( child );
         // </indexedInParams>
      }
      Set< String> optIndexedInputParameter = diadc.getOptionalIndexedInputParameter();
      if ( optIndexedInputParameter.size() > 0 ) {
         // <optionalIndexedInParams>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:optionalIndexedInParams" );
         BasicMarshaller.marshalStringList( optIndexedInputParameter, child, nsRoot );
         parent.appendChild( child );
         // </optionalIndexedInParams>
      }
      Map< String, String> outParamUdtNames = diadc.getOutputParameterUdtNames();
      if ( outParamUdtNames.size() > 0 ) {
         // <outParamUdtNames>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:outParamUdtNames" );
         BasicMarshaller.marshalStringMap( outParamUdtNames, child, nsRoot );
         parent.appendChild( child );
         // </outParamUdtNames>
      }
      Set< String> mandOutputParameter = diadc.getMandatoryOutputParameter();
      if ( mandOutputParameter.size() > 0 ) {
         // <mandatoryOutParams>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:mandatoryOutParams" );
         BasicMarshaller.marshalStringList( mandOutputParameter, child, nsRoot );
         parent.appendChild( child );
         // </mandatoryOutParams>
      }
      Map< String, UDTValue> outParamValues = diadc.getOutputParameterValues();
      try {
         if ( !outParamValues.isEmpty() ) {
            // <outputParams>
            child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:outputParams" );
            // All indexed output values are UDTValues, so each name is typed USERDEFINED; for
            // values {a, b} the type map becomes {a: USERDEFINED, b: USERDEFINED}. The map is
            // presized to the value count.
            Map< String, ProcessConstants.AdeptDataType> paramTypes = new HashMap<>( outParamValues.size() );
            for ( String paramName : outParamValues.keySet() ) {
               paramTypes.put( paramName, ProcessConstants.AdeptDataType.USERDEFINED );
            }
            CMNMarshaller.marshalParameterValues( paramTypes, outParamValues, child, nsRoot );
            parent.appendChild( child );
            // </outputParams>
         }
      } finally {
         // The finally block hands every output value to IoTools.closeLogged with the supplied
         // logger, on success, on a marshalling exception, and also when the map is empty.
         IoTools.closeLogged( logger, outParamValues.values() );
      }
      // Unlike the sections above, validated has no emptiness check and is written on every call.
      boolean[] validated = diadc.getValidated();
      // <validated>
      child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:validated" );
      BasicMarshaller.marshalBooleanArray( validated, child, nsRoot );
      parent.appendChild( child );
      // </validated>
   }

   /**
    * Writes only the exception fields that are set: a null parameter name or instance ID is
    * omitted, and Integer.MIN_VALUE marks an unset node ID or iteration. Elements follow the order
    * name, instanceID, nodeID, nodeIteration.
    */
   public static void marshalInvalidDataContainerException(InvalidDataContainerException idce, Node parent, Element nsRoot) {
      Document doc = parent.getOwnerDocument();
      nsRoot.setAttributeNS( "http://www.w3.org/2000/xmlns/",
                             "xmlns:dtm",
                             "http://bellero.de/adept2/xml1/model/datamanagement" );
      Element child;
      if ( idce.getInvalidParameterName() != null ) {
         // <invalidParameterName>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:invalidParameterName" );
         // The parameter name is written directly as text content rather than through
         // BasicMarshaller.
         child.setTextContent( idce.getInvalidParameterName() );
         parent.appendChild( child );
         // </invalidParameterName>
      }
      if ( idce.getInstanceID() != null ) {
         // <instanceID>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:instanceID" );
         BasicMarshaller.marshalUUID( idce.getInstanceID(), child );
         parent.appendChild( child );
         // </instanceID>
      }
      // Only the exact sentinel is skipped: a node ID of 0 or -1 is written, while
      // Integer.MIN_VALUE produces no nodeID element.
      if ( idce.getNodeID() != Integer.MIN_VALUE ) {
         // <nodeID>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:nodeID" );
         BasicMarshaller.marshalInteger( idce.getNodeID(), child );
         parent.appendChild( child );
         // </nodeID>
      }
      // Same sentinel rule as nodeID, checked independently, so either element may appear without
      // the other.
      if ( idce.getNodeIteration() != Integer.MIN_VALUE ) {
         // <nodeIteration>
         child = doc.createElementNS( "http://bellero.de/adept2/xml1/model/datamanagement", "dtm:nodeIteration" );
         BasicMarshaller.marshalInteger( idce.getNodeIteration(), child );
         parent.appendChild( child );
         // </nodeIteration>
      }
   }

}
