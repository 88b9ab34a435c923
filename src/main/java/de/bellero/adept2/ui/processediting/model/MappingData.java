/*
 * Holds the mapping of one process parameter to a data element, together with the choices offered
 * for it. When built from a template and activity, initialise gathers the compliant connected and
 * unconnected data elements. It then builds a display label for each element plus the special
 * choices, and keeps lookups in both directions between label and element. The mapping type
 * decides which label getDataElementName reports. Status and the change flag are plain values set
 * by callers.
 */
package de.bellero.adept2.ui.processediting.model;

import de.bellero.adept2.core.changeoperations.ChangeOperationTools;
import de.bellero.adept2.model.common.tools.CommonTools;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingData {

  private ProcessModelParameter   parameter         = null;
  private DataElement             dataElement       = null;
  private DataElement[]           dataElements      = null;
  /**
   * Both sets start empty and are replaced by initialise. The getters return these sets directly,
   * not copies, so caller changes affect this object.
   */
  private Set <DataElement>       compliantConnectedDataElements     = new HashSet <DataElement>();
  private Set <DataElement>       compliantUnConnectedDataElements    = new HashSet <DataElement>();
  private String[]                dataElementNames  = null;
  /**
   * Maps a label to its element. The special labels map to null, and lookups of unknown labels
   * also return null.
   */
  private Map  <String,DataElement>  nameIDToDataElement   = new HashMap<String,DataElement>();
  /**
   * Maps an element ID to its label; getDataElementName uses it for DATAELEMENT mappings.
   */
  private Map  <Integer,String>      dataElementIDToName   = new HashMap<Integer,String>();
  /**
   * Defaults to a .gif resource path; callers may replace it with any string.
   */
  private String                  status            = "/images/misc/info_tsk.gif";
  private ProcessConstants.DataMappingType dataMappingType = ProcessConstants.DataMappingType.NEW_DATAELEMENT;
  /**
   * Changed only through setChangeStatus.
   */
  private boolean                 changed           = false;

  /**
   * Leaves dataElements and the label list null; getDataElementNames still returns an empty array.
   */
  public MappingData () {
  }
  
  public MappingData (Template wf, int actID, ProcessModelParameter parameter, ActivityConstants.AccessType accessType) {
    setParameter(parameter);
    // Must come after setParameter because initialise reads the parameter field.
    initialise(wf, accessType, actID);
  }

  public MappingData (  Template wf,
                        int actID,
                        ProcessModelParameter parameter, 
                        ActivityConstants.AccessType accessType, 
                        DataElement dataElement,
                        ProcessConstants.DataMappingType mappingType,
                        String status) {
    setParameter(parameter);
    initialise(wf, accessType, actID);
    setDataElement(dataElement);
    setDataMappingType(mappingType);
    setStatus(status);
  }

  public MappingData (  ProcessModelParameter parameter, 
                        DataElement data,
                        DataElement[] dataElements,
                        ProcessConstants.DataMappingType mappingType,
                        String status) {
    // This variant skips initialise, so no labels are built and getDataElementName returns "" for
    // a DATAELEMENT mapping.
    setParameter(parameter);
    setDataElement(data);
    setDataElements(dataElements);
    setDataMappingType(mappingType);
    setStatus(status);
  }

  private void initialise (Template wf, ActivityConstants.AccessType accessType, int actID) {
    List <String>   dataElementNameList     = new LinkedList<String>();
    DataElement[]   compliantArray;
    int               counter               = 0;
    int               i                     = 0;
    String            name                  = null;

    compliantConnectedDataElements         = ChangeOperationTools.getCompliantConnectedDataElementsForParameter(parameter, wf, actID, accessType);
    compliantUnConnectedDataElements        = 
      ChangeOperationTools.getCompliantUnConnectedDataElementsForParameter(parameter, wf, actID, accessType);
    // Array order is connected elements first, then unconnected ones. It is not sorted and does
    // not line up with dataElementNames.
    dataElements                      = new DataElement [compliantConnectedDataElements.size () + compliantUnConnectedDataElements.size ()];
    
    compliantArray                    = compliantConnectedDataElements.toArray(new DataElement [0]);
    for (i = 0; i < compliantArray.length; i++) {
      dataElements[counter] = compliantArray[i];
      // A leading "* " marks connected elements and makes them sort first.
      name  = "* " + compliantArray[i].getName() + "  (ID: " + compliantArray[i].getID() + ")";
      dataElementNameList.add(name);
      nameIDToDataElement.put(name, dataElements[counter]);
      dataElementIDToName.put(dataElements [counter].getID(), name);
      counter++;
    }
    
    compliantArray                    = compliantUnConnectedDataElements.toArray(new DataElement [0]);
    for (i = 0; i < compliantArray.length; i++) {
      dataElements[counter] = compliantArray[i];
      name  = compliantArray[i].getName() + "  (ID: " + compliantArray[i].getID() + ")";
      dataElementNameList.add(name);
      nameIDToDataElement.put(name, dataElements[counter]);
      dataElementIDToName.put(dataElements [counter].getID(), name);
      counter++;
    }
    
    // The special choices map to null, so callers tell them apart by label rather than by element.
    dataElementNameList.add("<CONNECT LATER>");
    nameIDToDataElement.put("<CONNECT LATER>", null);
    // Disabling is offered only for optional parameters or for write access.
    if (parameter.isOptional () || accessType == ActivityConstants.AccessType.WRITE) {
      dataElementNameList.add("<DISABLE>");
      nameIDToDataElement.put("<DISABLE>", null);
    }
    dataElementNameList.add("<NEW DATAELEMENT>");
    nameIDToDataElement.put("<NEW DATAELEMENT>", null);
    // Sorts in natural string order. With a connected element Amount (ID 3) and an unconnected
    // element Total (ID 5), the result is "* Amount  (ID: 3)", "<CONNECT LATER>", "<DISABLE>",
    // "<NEW DATAELEMENT>", "Total  (ID: 5)", because '*' sorts before '<', which sorts before
    // letters.
    Collections.sort(dataElementNameList);
    dataElementNames                  = dataElementNameList.toArray(new String[0]);
  }

  
  public void setParameter (ProcessModelParameter parameter) {
    this.parameter = parameter;
  }
  
  public void setDataElement (DataElement dataElement) {
    this.dataElement = dataElement;
  }

  /**
   * Stores a copy, and turns null into an empty array.
   */
  public void setDataElements (DataElement[] dataElements) {
    if (dataElements != null) {
      this.dataElements = dataElements.clone();
    }
    else {
      this.dataElements = new DataElement[0];
    }
  }

  public void setStatus (String status) {
    this.status = status;
  }

  public void setDataMappingType (ProcessConstants.DataMappingType type) {
    this.dataMappingType = type;
  }

  public DataElement getDataElement () {
    return dataElement;
  }

  public DataElement getDataElementForName (String name) {
    return nameIDToDataElement.get(name);
  }
  
  public String getDataElementName () {
    String stringValue = "";

    // For DATAELEMENT, looks up the label by the current element's ID and returns "" when no label
    // was built for it. The other types return their fixed special label.
    switch (dataMappingType) {
      case DATAELEMENT:
        stringValue = dataElementIDToName.get (dataElement.getID());
        if (stringValue == null) {
          stringValue = "";
        }
        break;
      case NEW_DATAELEMENT:
        stringValue = "<NEW DATAELEMENT>";
        break;
      case DISABLE:
        stringValue = "<DISABLE>";
        break;
      case CONNECT_LATER:
        stringValue = "<CONNECT LATER>";
        break;
      default:
        // Any other enum constant that reaches here throws.
        throw new RuntimeException ("DataMappingType not supported");
    }

    return stringValue;
  }

  public DataElement[] getDataElements () {
    // Returns a copy, so callers cannot change the stored array.
    return dataElements.clone();
  }

  public String[] getDataElementNames () {
    if (dataElementNames != null) {
      return dataElementNames.clone();
    }
    else {
      return new String[0];
    }
  }

  public ProcessModelParameter getParameter () {
    return parameter;
  }

  /**
   * The label has the form "name (type)", with the type text built by CommonTools from the data
   * type and UDT name.
   */
  public String getParameterName () {
    return parameter.getName() + " (" 
           + CommonTools.getTypeAsString(parameter.getDataType(), parameter.getUDTName())
           + ")";
  }

  public String getStatus () {
    return status;
  }

  public ProcessConstants.DataMappingType getDataMappingType () {
    return dataMappingType;
  }

  public boolean hasChanged () {
    return changed;
  }

  public void setChangeStatus (boolean changed) {
    this.changed = changed;
  }

  public Set <DataElement> getCompliantConnectedDataElements () {
    return compliantConnectedDataElements;
  }

  public Set <DataElement> getCompliantUnConnectedDataElements () {
    return compliantUnConnectedDataElements;
  }

}//MappingData
