package de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation;

import de.bellero.adept2.core.changeoperations.ConvertActivityTemplateToActivity;
import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Activator;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ParameterMappingEntry;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.util.LoggerTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Used to store the data for a plug and play wizard
 * 
 */
public abstract class DefaultEBPPnPWizardData implements EBPPnPWizardData {

    /**
     * Null when built from a Template.
     */
    protected final ActivityTemplate activityTemplate;
    protected final Map<String, ProcessModelParameter> readParameters;
    protected final Map<String, ProcessModelParameter> writeParameters;
    /**
     * Invariant: keyed by parameter name, with one entry for every name in readParameters, and
     * writeParameterMapping likewise for writeParameters. changeParameter and getParameterMapping
     * depend on it.
     */
    protected final Map<String, ParameterMappingEntry> readParameterMapping;
    protected final Map<String, ParameterMappingEntry> writeParameterMapping;
    protected final ExecutableBusinessProcess originalEBP;
    protected final NodePnPWizardData nodeData;

    /**
     * True when built without an EBP, and after any add, real change or removal of a parameter.
     */
    protected boolean ebpChanged = false;

    protected final Logger logger = LoggerTools.getLogger(this);

    protected List<PnPWizardChangeListener> listeners = new LinkedList<PnPWizardChangeListener>();

    /**
     * Candidate pools for matching, relative to this wizard's node. An element leaves its pool
     * when mapped and returns through pushbackDataElement.
     */
    protected Set<DataElement> availableConnectedReadDataElements;
    protected Set<DataElement> availableConnectedWrittenDataElements;
    protected Set<DataElement> availableUnConnectedReadDataElements;
    protected Set<DataElement> availableUnConnectedWrittenDataElements;

    /**
     * Create a DefaultEBPPnPWizardData object for the given Activity. This means that this wizard data should be used as ABP since we are dealing with an Activity (Template)
     * 
     * @param activityTemplate
     *            the ActivityTemplate to model the ABP for
     * @param ebp
     *            an existing ExecutableBusinessProcess mapped to the activity Template
     * @param nodeData
     *            the PnPWizardData for the activity
     */
    public DefaultEBPPnPWizardData(ActivityTemplate activityTemplate, ExecutableBusinessProcess ebp, NodePnPWizardData nodeData) {
        this.activityTemplate = activityTemplate;
        this.nodeData = nodeData;
        this.originalEBP = ebp;
        readParameters = new HashMap<String, ProcessModelParameter>();
        writeParameters = new HashMap<String, ProcessModelParameter>();
        readParameterMapping = new HashMap<String, ParameterMappingEntry>();
        writeParameterMapping = new HashMap<String, ParameterMappingEntry>();

        Collection<ProcessModelParameter> readParams;
        Collection<ProcessModelParameter> writeParams;

        if (ebp != null) {
            readParams = ebp.getParameters(AccessType.READ);
            writeParams = ebp.getParameters(AccessType.WRITE);
        } else {
            readParams = new HashSet<ProcessModelParameter>();
            writeParams = new HashSet<ProcessModelParameter>();

            // Without an EBP, the parameters are derived from the activity template;
            // convertTemplateParameters fills the two empty sets.
            ProcessModelFactory pmf = Activator.getDefault().getModellingClientService().getProcessModelFactory();

            ConvertActivityTemplateToActivity.convertTemplateParameters(pmf, activityTemplate, readParams, writeParams);
        }

        // Keyed by name; a second parameter with the same name in one direction replaces the
        // first.
        for (ProcessModelParameter param : readParams) {
            readParameters.put(param.getName(), param);
        }
        for (ProcessModelParameter param : writeParams) {
            writeParameters.put(param.getName(), param);
        }

        initializeDataElementSets();
        // Must stay after initializeDataElementSets and before the addParameterMappings calls,
        // because addParameterMappings reads this flag. With no EBP, every parameter is treated as
        // unconnected, so the node's existing connections are ignored and only disabled connectors
        // keep a DISABLE entry.
        ebpChanged = ebp == null;
        // Read mappings are built before write mappings. During the read pass
        // writeParameterMapping is still empty, so checkIfMappedInOutParameter finds nothing for
        // read parameters here.
        addParameterMappings(readParameters.values(), readParameterMapping, AccessType.READ);
        addParameterMappings(writeParameters.values(), writeParameterMapping, AccessType.WRITE);
    }

    /**
     * Create a DefaultEBPPnPWizardData object for the given Template. This means that this wizard data should be used as EBP since we are dealing with a subprocess.
     * 
     * @param template
     *            the Template to model the EBP for
     * @param ebp
     *            an existing ExecutableBusinessProcess mapped to the task Template
     * @param nodeData
     *            the PnPWizardData for the task
     */
    public DefaultEBPPnPWizardData(Template template, ExecutableBusinessProcess ebp, NodePnPWizardData nodeData) {
        // This constructor has no activity template, so getActivityTemplate returns null.
        this.activityTemplate = null;
        this.nodeData = nodeData;
        this.originalEBP = ebp;
        readParameters = new HashMap<String, ProcessModelParameter>();
        writeParameters = new HashMap<String, ProcessModelParameter>();
        readParameterMapping = new HashMap<String, ParameterMappingEntry>();
        writeParameterMapping = new HashMap<String, ParameterMappingEntry>();

        Collection<ProcessModelParameter> readParams;
        Collection<ProcessModelParameter> writeParams;

        if (ebp != null) {
            readParams = ebp.getParameters(AccessType.READ);
            writeParams = ebp.getParameters(AccessType.WRITE);
        } else {
            // Without an EBP, the template's own parameters are used.
            readParams = template.getParameters(AccessType.READ);
            writeParams = template.getParameters(AccessType.WRITE);
        }

        for (ProcessModelParameter param : readParams) {
            readParameters.put(param.getName(), param);
        }
        for (ProcessModelParameter param : writeParams) {
            writeParameters.put(param.getName(), param);
        }

        initializeDataElementSets();
        // Same ordering rule as in the other constructor: the flag must be set before
        // addParameterMappings reads it.
        ebpChanged = ebp == null;
        addParameterMappings(readParameters.values(), readParameterMapping, AccessType.READ);
        addParameterMappings(writeParameters.values(), writeParameterMapping, AccessType.WRITE);
    }

    /**
     * Initialize the sets of already connected and un-connected data elements
     */
    protected void initializeDataElementSets() {
        availableConnectedReadDataElements = new HashSet<DataElement>();
        availableConnectedWrittenDataElements = new HashSet<DataElement>();
        availableUnConnectedReadDataElements = new HashSet<DataElement>();
        availableUnConnectedWrittenDataElements = new HashSet<DataElement>();

        Template processTemplate = nodeData.getProcessTemplate();
        Node node = nodeData.getNode();

        for (int id : processTemplate.getDataElementsForNode(node.getID(), AccessType.READ)) {
            availableConnectedReadDataElements.add(processTemplate.getDataElement(id));
        }

        for (int id : processTemplate.getDataElementsForNode(node.getID(), AccessType.WRITE)) {
            availableConnectedWrittenDataElements.add(processTemplate.getDataElement(id));
        }

        // Elements connected to the node in either direction are left out of both unconnected
        // pools. An element the node only reads is therefore not offered as an unconnected write
        // candidate.
        for (DataElement data : processTemplate.getDataElements()) {
            if (!availableConnectedReadDataElements.contains(data)
                    && !availableConnectedWrittenDataElements.contains(data)) {
                availableUnConnectedReadDataElements.add(data);
                availableUnConnectedWrittenDataElements.add(data);
            }
        }
    }

    /**
     * Pushes an (detached/disconnected) data element back to the list of available data elements. This is necessary if you e.g. delete a parameter and the data element was mapped to this parameter.
     * The data element can only be of type read or write. If its another type, an exception is thrown.
     * 
     * @param element
     *            the data element to be pushed back
     * @param type
     *            the access type of the mapping entry, this can only have activity related values (READ, WRITE), since this method is only used in this context
     */
    protected void pushbackDataElement(DataElement element, AccessType type) {
        Set<DataElement> connectedSet;
        Set<DataElement> unconnectedSet;
        int[] connectedElements;
        Template processTemplate = nodeData.getProcessTemplate();
        Node node = nodeData.getNode();

        switch (type) {
        case READ:
            connectedSet = availableConnectedReadDataElements;
            unconnectedSet = availableUnConnectedReadDataElements;
            connectedElements = processTemplate.getDataElementsForNode(node.getID(), AccessType.READ);
            break;
        case WRITE:
            connectedSet = availableConnectedWrittenDataElements;
            unconnectedSet = availableUnConnectedWrittenDataElements;
            connectedElements = processTemplate.getDataElementsForNode(node.getID(), AccessType.WRITE);
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", type);
            throw new IllegalArgumentException(message);
        }
        default:
            // Guards against AccessType constants not handled by the cases above.
            throw new AssertionError("An unknown access type was found!");
        }

        // Decides only by this node's connectors for the same direction. An element connected in
        // the other direction goes to this direction's unconnected pool.
        for (int id : connectedElements) {
            if (element.getID() == id) {
                connectedSet.add(element);
                return;
            }
        }

        unconnectedSet.add(element);
    }

    /**
     * Adds the parameter mappings for a set of parameters
     * 
     * @param parameters
     *            the parameter set which will be mapped
     * @param mapping
     *            map to store the mapping in
     * @param type
     *            the access type of the mapping entry, this can only have activity related values (READ, WRITE), since this method is only used in this context
     */
    protected void addParameterMappings(Collection<ProcessModelParameter> parameters,
            Map<String, ParameterMappingEntry> mapping, AccessType type) {
        Set<DataElement> connectedSet;
        Set<DataElement> unconnectedSet;
        Template processTemplate = nodeData.getProcessTemplate();
        Node node = nodeData.getNode();

        switch (type) {
        case READ:
            connectedSet = availableConnectedReadDataElements;
            unconnectedSet = availableUnConnectedReadDataElements;
            break;
        case WRITE:
            connectedSet = availableConnectedWrittenDataElements;
            unconnectedSet = availableUnConnectedWrittenDataElements;
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", type);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }

        List<ProcessModelParameter> unconnectedParameters = new ArrayList<ProcessModelParameter>();

        int[] disabledConnectors = processTemplate.getDisabledConnectors(node.getID(), type);
        // Arrays.binarySearch below requires a sorted array; this sorts the returned array in
        // place.
        Arrays.sort(disabledConnectors);

        for (ProcessModelParameter param : parameters) {
            String pName = param.getName();

            int connectorID = node.getConnector(pName, type);

            DataElement dataElement = processTemplate.getDataElement(node.getID(), connectorID);

            // With ebpChanged set, every parameter takes this branch, so even connected elements
            // are matched again from scratch.
            if (dataElement == null || ebpChanged) {

                // A disabled connector keeps a DISABLE entry carrying the parameter's identifier
                // and never enters the matching passes.
                if (Arrays.binarySearch(disabledConnectors, connectorID) >= 0) {
                    // connector is disabled
                    mapping.put(pName,
                            new ParameterMappingEntry(null, DataMappingType.DISABLE, param.getIdentifierID()));
                    continue;
                }

                // element not connected or ebp changed => unconnect all
                unconnectedParameters.add(param);

            } else {
                // element is connected
                mapping.put(pName, new ParameterMappingEntry(dataElement, DataMappingType.DATAELEMENT,
                        param.getIdentifierID()));

                // remove from available connected data elements
                connectedSet.remove(dataElement);
            }
        }

        // Entries for connected and disabled parameters are already in the map, and the remaining
        // ones are added only here. So while createMappingForUnconnectedParams runs, the
        // exclusivity scan in checkIfParameterIsMappable sees the connected entries but not the
        // ones being decided in that call.
        mapping.putAll(createMappingForUnconnectedParams(type, connectedSet, unconnectedSet, unconnectedParameters));
    }

    /**
     * Create mapping for unconnected parameters. We follow several steps:
     * <ul>
     * <li>check, if we have an InOutParameter handled in this way. If we have a readParameter and a writeParameter with same name backed by an existing parameter mapping, we assume they
     * are also mapped in the same fashion
     * <li>check, if we find connected data elements with exact name match => map to this element
     * <li>check, if we find unconnected data elements with exact name match => map to this element
     * <li>same steps for identifier match
     * <li>same steps for any mappable data element
     * </ul>
     * If no step is succesfull the parameter is marked as NEW_DATAELEMENT
     * 
     * @param type
     *            the access type of the mapping entry, this can only have activity related values (READ, WRITE), since this method is only used in this context
     * @param connectedSet
     *            set of already connected dataelements
     * @param unconnectedSet
     *            set of all unconnected data elements
     * @param unconnectedParameters
     *            list of unconnected parameters
     * @return mapping for the given parameters
     */
    private Map<String, ParameterMappingEntry> createMappingForUnconnectedParams(AccessType type,
            Set<DataElement> connectedSet, Set<DataElement> unconnectedSet,
            List<ProcessModelParameter> unconnectedParameters) {

        // Passes run from strict to loose. Each pass removes mapped parameters from
        // unconnectedParameters, so later passes see only leftovers. An element taken by one
        // parameter leaves its pool, so the iteration order of unconnectedParameters decides which
        // parameter gets a contested element.
        Map<String, ParameterMappingEntry> mapping = new HashMap<String, ParameterMappingEntry>();

        Set<DataElement> dataElementSet;

        Iterator<ProcessModelParameter> parameterIterator = unconnectedParameters.iterator();
        ProcessModelParameter param;
        DataElement dataElement;

        // map all unconnected parameters that were mapped as IN/OUT parameter
        while (parameterIterator.hasNext()) {
            param = parameterIterator.next();

            // The shared element stays in connectedSet and unconnectedSet; the mapDataElement call
            // below only prunes the local one-element set.
            dataElement = checkIfMappedInOutParameter(param, type);

            if (dataElement != null) {
                dataElementSet = new HashSet<DataElement>();
                dataElementSet.add(dataElement);
                mapDataElement(dataElementSet, param);
                mapping.put(param.getName(),
                        new ParameterMappingEntry(dataElement, DataMappingType.DATAELEMENT));

                // remove from unconnected parameters list
                parameterIterator.remove();
            }
        }

        // map the unconnected parameters by exact name, connected data elements first
        parameterIterator = unconnectedParameters.iterator();
        while (parameterIterator.hasNext()) {
            param = parameterIterator.next();
            // A fresh copy per parameter is needed because mapWithExactName prunes the set it is
            // given. connectedSet itself loses only the element finally chosen.
            dataElementSet = new HashSet<DataElement>(connectedSet);

            // find the correct data element for this parameter
            dataElement = mapWithExactName(dataElementSet, param);

            if (dataElement == null) {
                dataElementSet = new HashSet<DataElement>(unconnectedSet);
                dataElement = mapWithExactName(dataElementSet, param);

                if (dataElement != null) {
                    unconnectedSet.remove(dataElement);
                }
            } else {
                connectedSet.remove(dataElement);
            }

            if (dataElement != null) {

                mapping.put(param.getName(),
                        new ParameterMappingEntry(dataElement, DataMappingType.DATAELEMENT));

                // remove from unconnected parameters list
                parameterIterator.remove();
            }
        }

        // map the unconnected parameters by exact identifier, connected data elements first
        parameterIterator = unconnectedParameters.iterator();
        while (parameterIterator.hasNext()) {
            param = parameterIterator.next();
            dataElementSet = new HashSet<DataElement>(connectedSet);

            // find the correct data element for this parameter
            dataElement = mapWithExactIdentifier(dataElementSet, param);

            if (dataElement == null) {
                dataElementSet = new HashSet<DataElement>(unconnectedSet);
                dataElement = mapWithExactIdentifier(dataElementSet, param);

                if (dataElement != null) {
                    unconnectedSet.remove(dataElement);
                }
            } else {
                connectedSet.remove(dataElement);
            }

            if (dataElement != null) {
                mapping.put(param.getName(),
                        new ParameterMappingEntry(dataElement, DataMappingType.DATAELEMENT));
                parameterIterator.remove();
            }
        }

        // map the unconnected parameters to any mappable data element,
        // connected data elements first
        parameterIterator = unconnectedParameters.iterator();
        while (parameterIterator.hasNext()) {
            param = parameterIterator.next();
            dataElementSet = new HashSet<DataElement>(connectedSet);

            // find the correct data element for this parameter
            dataElement = mapWithoutSpecialProperty(dataElementSet, param);

            if (dataElement == null) {
                dataElementSet = new HashSet<DataElement>(unconnectedSet);
                dataElement = mapWithoutSpecialProperty(dataElementSet, param);

                if (dataElement != null) {
                    unconnectedSet.remove(dataElement);
                }
            } else {
                connectedSet.remove(dataElement);
            }

            if (dataElement != null) {
                mapping.put(param.getName(),
                        new ParameterMappingEntry(dataElement, DataMappingType.DATAELEMENT));
                parameterIterator.remove();

            } else {
                // map to new data element
                mapping.put(param.getName(),
                        new ParameterMappingEntry(null, DataMappingType.NEW_DATAELEMENT));
            }
        }
        return mapping;
    }

    /**
     * Adds a new parameter mapping
     * 
     * @param connectedDataElements
     *            all connected data elements
     * @param unconnectedDataElements
     *            all unconnected data elements
     * @param param
     *            the parameter which will be mapped
     * @param type
     *            the access type of the mapping entry, this can only have activity related values (READ, WRITE), since this method is only used in this context
     * @return the mapping entry for the parameter
     */
    protected ParameterMappingEntry createMappingForNewParameter(Set<DataElement> connectedDataElements,
            Set<DataElement> unconnectedDataElements, ProcessModelParameter param, AccessType type) {

        DataElement dataEl;
        Set<DataElement> dataElementSet;

        // An in-out match returns the shared element without taking it out of either pool.
        dataEl = checkIfMappedInOutParameter(param, type);

        if (dataEl != null) {
            dataElementSet = new HashSet<DataElement>();
            dataElementSet.add(dataEl);
            mapDataElement(dataElementSet, param);
            return new ParameterMappingEntry(dataEl, DataMappingType.DATAELEMENT);
        }

        // Connected elements are preferred. Within each set, name, identifier and then
        // any-mappable matching are tried.
        dataEl = mapDataElement(connectedDataElements, param);

        if (dataEl == null) {
            dataEl = mapDataElement(unconnectedDataElements, param);
        }

        if (dataEl == null) {
            // map to new data element
            return new ParameterMappingEntry(null, DataMappingType.NEW_DATAELEMENT);
        }

        return new ParameterMappingEntry(dataEl, DataMappingType.DATAELEMENT);

    }

    /**
     * Maps the parameter to a data element of the given set, trying exact name match, exact identifier match and any mappable data element in this order.
     * 
     * @param dataElements
     *            the data element set <b>which will be changed</b>. If the parameter's mapping is successful, the data element will be deleted from this set
     * @param parameter
     *            the parameter which will be mapped
     * @return the correct data element for this parameters or <code>null</code> if no suitable mapping partner was found.
     * 
     * @see #mapWithExactName(Set, ProcessModelParameter)
     * @see #mapWithExactIdentifier(Set, ProcessModelParameter)
     * @see #mapWithoutSpecialProperty(Set, ProcessModelParameter)
     */
    protected DataElement mapDataElement(Set<DataElement> dataElements, ProcessModelParameter parameter) {
        DataElement dataElement;
        // The copy is shared by all three steps. Pruning removes only elements that fail
        // checkIfParameterIsMappable, and that check does not depend on name or identifier, so
        // later steps lose no usable candidate. The caller's set loses only the returned element.
        Set<DataElement> tempDataElements = new HashSet<DataElement>(dataElements);

        // find exact match
        dataElement = mapWithExactName(tempDataElements, parameter);

        if (dataElement != null) {
            dataElements.remove(dataElement);
            return dataElement;
        }

        dataElement = mapWithExactIdentifier(tempDataElements, parameter);

        if (dataElement != null) {
            dataElements.remove(dataElement);
            return dataElement;
        }

        dataElement = mapWithoutSpecialProperty(tempDataElements, parameter);

        if (dataElement != null) {
            dataElements.remove(dataElement);
            return dataElement;
        }

        return null;
    }

    /**
     * Checks, if the given parameter is an InOutParameter
     * 
     * @param param
     *            the parameter which will be checked
     * @param type
     *            the access type of the mapping entry, this can only have activity related values (READ, WRITE), since this method is only used in this context
     * @return the dataElement if the parameter is an InOutParameter, else it returns <code>null</code>
     */
    private DataElement checkIfMappedInOutParameter(ProcessModelParameter param, AccessType type) {
        ProcessModelParameter otherParam;
        String pName = param.getName();
        AccessType reqType;

        // Looks in the opposite direction; any type other than READ is treated as WRITE here.
        if (type == AccessType.READ) {
            reqType = AccessType.WRITE;
        } else {
            reqType = AccessType.READ;
        }

        otherParam = getParameter(pName, reqType);

        if (otherParam != null) {
            // The shared entry is taken from the opposite direction's mapping. It counts only when
            // both parameters have equal data type and identifier and the entry holds an element.
            ParameterMappingEntry entry = (reqType == AccessType.READ ? readParameterMapping
                    : writeParameterMapping).get(pName);

            if (entry != null) {
                if (entry.element != null && param.getDataType().equals(otherParam.getDataType())
                        && param.getIdentifierID().equals(otherParam.getIdentifierID())) {
                    // parameters share a mapping, which means its an inout parameter
                    return entry.element;
                }
            }
        }

        return null;
    }

    /**
     * private method to differentiate between two different input sets (connected and unconnected data elements) with a common mapping technique. This method returns the first data element of the set
     * which is mappable to the parameter, regardless of name and identifier match.
     * 
     * @param dataElements
     *            the data element set <b>which will be changed</b>. Data elements which are not mappable are deleted from this set
     * @param parameter
     *            the parameter which will be mapped
     * @return the correct data element for this parameters or <code>null</code> if no suitable mapping partner was found.
     */
    private DataElement mapWithoutSpecialProperty(Set<DataElement> dataElements, ProcessModelParameter parameter) {

        Iterator<DataElement> dataElementIterator = dataElements.iterator();
        DataElement data;

        while (dataElementIterator.hasNext()) {
            data = dataElementIterator.next();

            // Returns the first mappable element in HashSet iteration order, so when several
            // qualify, which one wins is unspecified.
            if (checkIfParameterIsMappable(parameter, data)) {
                return data;
            } else {
                // remove a false match
                dataElementIterator.remove();
            }
        }
        return null;
    }

    /**
     * private method to differentiate between two different input sets (connected and unconnected data elements) with a common mapping technique. This method returns a mappable data element (if there is
     * one existing) if the identifiers of the parameter and the data element are the same.
     * 
     * @param dataElements
     *            the data element set <b>which will be changed</b>. Data elements with the same identifier which are not mappable are deleted from this set
     * @param parameter
     *            the parameter which will be mapped
     * @return the correct data element for this parameters or <code>null</code> if no suitable mapping partner was found.
     */
    private DataElement mapWithExactIdentifier(Set<DataElement> dataElements, ProcessModelParameter parameter) {

        Iterator<DataElement> dataElementIterator = dataElements.iterator();
        DataElement data;

        while (dataElementIterator.hasNext()) {
            data = dataElementIterator.next();

            if (parameter.getIdentifierID().equals(data.getIdentifierID())) {
                // search for properties
                if (checkIfParameterIsMappable(parameter, data)) {
                    return data;
                } else {
                    // remove a false match
                    dataElementIterator.remove();
                }
            }
        }

        return null;
    }

    /**
     * private method to differentiate between two different input sets (connected and unconnected data elements) with a common mapping technique. This method returns a mappable data element (if there is
     * one existing) if the name of the parameter and the data element are the same.
     * 
     * @param dataElements
     *            the data element set <b>which will be changed</b>. Data elements with the same name which are not mappable are deleted from this set
     * @param parameter
     *            the parameter which will be mapped
     * @return the correct data element for this parameters or <code>null</code> if no suitable mapping partner was found.
     */
    private DataElement mapWithExactName(Set<DataElement> dataElements, ProcessModelParameter parameter) {

        Iterator<DataElement> dataElementIterator = dataElements.iterator();
        DataElement data;

        while (dataElementIterator.hasNext()) {
            data = dataElementIterator.next();

            if (parameter.getName().equals(data.getName())) {
                // search for properties
                if (checkIfParameterIsMappable(parameter, data)) {
                    return data;
                } else {
                    // remove a false match
                    dataElementIterator.remove();
                }
            }
        }

        return null;
    }

    /**
     * Checks, if the given paramater and the given data element can be mapped, i.e. the two fulfill the conditions:
     * <ul>
     * <li>same data type</li>
     * <li>same special property (virtual, ...)</li>
     * <li>same identifier AND no already existing(!) mapping with other exclusive(!) identifier</li>
     * </ul>
     * why we check: a.) same identifier and b.) no other mapping with another identifier: For example, we have a de.bellero.Document and a de.bellero.EPK (which are both exclusive) and a data
     * elements (with unspecified identifier id). If we first map the data element with de.bellero.Document, we cant subsequently map the parameter with de.bellero.EPK.
     * 
     * @param param
     *            the parameter to check
     * @param data
     *            the data element to check
     * @return <code>true</code> if both can be mapped, else <code>false</code>
     */
    private boolean checkIfParameterIsMappable(ProcessModelParameter param, DataElement data) {
        // same datatype and same special property
        if (param.getDataType() == data.getDataType() && param.isVirtual() == data.isVirtual()) {

            // check identifier (same identifier or one of them is general)
            if (param.getIdentifierID().equals(data.getIdentifierID())
                    || ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(data.getIdentifierID())
                    || ProcessConstants.IDENTIFIER_NOT_SET.equals(data.getIdentifierID())) {

                // check udt
                if (param.getDataType() == AdeptDataType.USERDEFINED) {
                    // A parameter without a UDT name never matches, not even a data element whose
                    // UDT name is also null.
                    if (param.getUDTName() == null) {
                        // the udt name is not set, so it can't be matched
                        return false;
                    }
                    if (!param.getUDTName().equals(data.getUDTName())) {
                        return false;
                    }
                }

                // check if this data element is connected to a parameter with other identifer. This is only necessary if the data element has a specific identifier
                if (!ProcessConstants.IDENTIFIER_NOT_SET.equals(data.getIdentifierID())
                        && !ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(param.getIdentifierID())) {

                    // Skipped when the data element's identifier is not set or the parameter's is
                    // universal. Both maps are scanned whatever the direction, and elements are
                    // compared by identity. Example: an element with UNIVERSAL_IDENTIFIER_ID is
                    // already mapped by a read parameter with identifier A. A write parameter with
                    // identifier B passes the identifier test above, but this scan finds the entry
                    // with A, which is neither universal nor B, and rejects the element. A write
                    // parameter with A, or a universal one, is accepted.
                    for (ParameterMappingEntry entry : readParameterMapping.values()) {
                        if (entry.type == DataMappingType.DATAELEMENT
                                && entry.element == data
                                && !ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(entry.paramIdentifierId)
                                && !param.getIdentifierID().equals(entry.paramIdentifierId)) {
                            return false;
                        }
                    }

                    for (ParameterMappingEntry entry : writeParameterMapping.values()) {
                        if (entry.type == DataMappingType.DATAELEMENT
                                && entry.element == data
                                && !ProcessConstants.UNIVERSAL_IDENTIFIER_ID.equals(entry.paramIdentifierId)
                                && !param.getIdentifierID().equals(entry.paramIdentifierId)) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }

        // Reached when data type or virtual flag differ, or the identifier test fails. A universal
        // identifier on the parameter gives no leeway; only the data element's identifier is
        // checked for UNIVERSAL_IDENTIFIER_ID or IDENTIFIER_NOT_SET.
        return false;
    }

    @Override
    public ProcessModelParameter getParameter(String name, AccessType accessType) {
        switch (accessType) {
        case READ:
            return readParameters.get(name);
        case WRITE:
            return writeParameters.get(name);
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }
    }

    @Override
    public Set<ProcessModelParameter> getParameters(AccessType accessType) {
        switch (accessType) {
        case READ:
            // Returns a copy; changes to the returned set do not affect this object.
            return new HashSet<ProcessModelParameter>(readParameters.values());
        case WRITE:
            return new HashSet<ProcessModelParameter>(writeParameters.values());
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }
    }

    @Override
    public void addParameter(ProcessModelParameter p, AccessType accessType) {
        String pName = p.getName();
        Map<String, ProcessModelParameter> paramMap;
        Map<String, ParameterMappingEntry> paramMappingMap;
        Set<DataElement> connectedSet;
        Set<DataElement> unconnectedSet;
        switch (accessType) {
        case READ:
            paramMap = readParameters;
            paramMappingMap = readParameterMapping;
            connectedSet = availableConnectedReadDataElements;
            unconnectedSet = availableUnConnectedReadDataElements;
            break;
        case WRITE:
            paramMap = writeParameters;
            paramMappingMap = writeParameterMapping;
            connectedSet = availableConnectedWrittenDataElements;
            unconnectedSet = availableUnConnectedWrittenDataElements;
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }
        // Both maps are keyed by name, so a second parameter with the same name and direction is
        // rejected.
        if (paramMap.containsKey(pName)) {
            throw new IllegalArgumentException("Parameter " + pName + " already exists!");
        }

        // If the duplicate check throws, nothing has changed. createMappingForNewParameter takes
        // the chosen element out of connectedSet or unconnectedSet, so it is not offered to later
        // parameters.
        paramMappingMap.put(pName, createMappingForNewParameter(connectedSet, unconnectedSet, p, accessType));
        paramMap.put(pName, p);

        ebpChanged = true;
        // This switch only selects the event; SYSTEM access types were already rejected by the
        // first switch.
        switch (accessType) {
        case READ:
            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.READ_PARAMETER_ADDED, p);
            break;
        case WRITE:
            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_ADDED, p);
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
           throw new AssertionError("Unreachable code"); //these cases should already be caught at start of method 
        default:
            throw new AssertionError("An unknown access type was found!");
        }

    }

    @Override
    public void changeParameter(ProcessModelParameter oldParam, ProcessModelParameter newParam,
            AccessType accessType) {
        Map<String, ProcessModelParameter> paramMap;
        Map<String, ParameterMappingEntry> paramMappingMap;
        switch (accessType) {
        case READ:
            paramMap = readParameters;
            paramMappingMap = readParameterMapping;
            break;
        case WRITE:
            paramMap = writeParameters;
            paramMappingMap = writeParameterMapping;
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }

        String oldParamName = oldParam.getName();
        String newParamName = newParam.getName();

        if (!paramMap.containsKey(oldParamName)) {

            throw new IllegalArgumentException(String.format("Parameter '%1$s' does not exist!", oldParamName));
        }

        // Equal parameters leave everything untouched: no event fires and ebpChanged is not set.
        if (!oldParam.equals(newParam)) {

            ebpChanged = true;

            // get old entry
            ParameterMappingEntry oldMapping = paramMappingMap.remove(oldParamName);

            // now we can check if the old parameter was not mapped at all (in this case we don't care about the new parameter)
            if (oldMapping.type != DataMappingType.DATAELEMENT) {

                // if old parameter was disabled or user wants a new data element, we don't care about the old parameter
                paramMappingMap.put(newParamName, oldMapping);

            } else if (oldParam.getDataType() != newParam.getDataType()
                    || (AdeptDataType.USERDEFINED == oldParam.getDataType()
                    && (oldParam.getUDTName() == null || !oldParam.getUDTName().equals(newParam.getUDTName())))
                    || !oldParam.getIdentifierID().equals(newParam.getIdentifierID())
                    || oldParam.isVirtual() != newParam.isVirtual()) {

                // if the old data element is no longer of use with the new parameter, we need to create a new mapping and push
                // back the already connected data

                Set<DataElement> connectedSet;
                Set<DataElement> unconnectedSet;
                switch (accessType) {
                case READ:
                    connectedSet = availableConnectedReadDataElements;
                    unconnectedSet = availableUnConnectedReadDataElements;
                    break;
                case WRITE:
                    connectedSet = availableConnectedWrittenDataElements;
                    unconnectedSet = availableUnConnectedWrittenDataElements;
                    break;
                case SYSTEM_READ:
                case SYSTEM_WRITE:
                   throw new AssertionError("Unreachable code"); //these cases should already be caught at start of method 
                default:
                    throw new AssertionError("An unknown access type was found!");
                }

                // Reached when data type, identifier or virtual flag differ, or the UDT name
                // differs; a null old UDT name always counts as changed. The old element goes back
                // to its pool before remapping so the new parameter can pick it again. Its entry
                // was already removed above, so the exclusivity scan no longer counts it.
                pushbackDataElement(oldMapping.element, accessType);

                paramMappingMap.put(newParamName, createMappingForNewParameter(connectedSet,
                        unconnectedSet, newParam, accessType));
            } else {

                // if old data element can be used again, we can use the old mapping

                paramMappingMap.put(newParamName, oldMapping);
            }

            // Put before the conditional remove. When the name is unchanged, the put replaces the
            // entry and the remove is skipped; removing would delete the new parameter.
            paramMap.put(newParamName, newParam);
            if (!oldParamName.equals(newParamName)) {
                paramMap.remove(oldParamName);
            }

            switch (accessType) {
            case READ:
                fireEvent(PnPWizardChangeListener.PnPWizardChangeType.READ_PARAMETER_CHANGED,
                        new ProcessModelParameter[] { oldParam, newParam });
                break;
            case WRITE:
                fireEvent(PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_CHANGED,
                        new ProcessModelParameter[] { oldParam, newParam });
                break;
            case SYSTEM_READ:
            case SYSTEM_WRITE:
               throw new AssertionError("Unreachable code"); //these cases should already be caught at start of method 
            default:
                throw new AssertionError("An unknown access type was found!");
            }
        }
    }

    @Override
    public ProcessModelParameter removeParameter(String name, AccessType accessType) {
        ebpChanged = true;
        switch (accessType) {
        case READ: {
            ProcessModelParameter param = readParameters.get(name);
            if (param == null) {
                throw new IllegalArgumentException("Parameter " + name + " does not exist!");
            }
            // remove entry in mapping
            ParameterMappingEntry oldMapping = readParameterMapping.remove(name);
            // Only elements actually mapped return to a pool; DISABLE and NEW_DATAELEMENT entries
            // carry no element. The entry is removed first, so the exclusivity scan no longer sees
            // it.
            if (oldMapping.type == DataMappingType.DATAELEMENT && oldMapping.element != null) {
                pushbackDataElement(oldMapping.element, accessType);
            }
            //if old data element was no mapping, we need no pushback

            // remove parameter
            readParameters.remove(name);

            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.READ_PARAMETER_REMOVED, param);
            return param;
        }
        case WRITE: {
            ProcessModelParameter param = writeParameters.get(name);
            if (param == null) {
                throw new IllegalArgumentException("Parameter " + name + " does not exist!");
            }

            // remove entry in mapping
            ParameterMappingEntry oldMapping = writeParameterMapping.remove(name);
            // Same rule as for read parameters: only a real DATAELEMENT mapping returns its
            // element to a pool.
            if (oldMapping.type == DataMappingType.DATAELEMENT && oldMapping.element != null) {
                pushbackDataElement(oldMapping.element, accessType);
            }
            //if old data element was no mapping, we need no pushback

            // remove parameter
            writeParameters.remove(name);

            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_REMOVED, param);
            return param;
        }
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }
    }

    @Override
    public ActivityTemplate getActivityTemplate() {
        return activityTemplate;
    }

    @Override
    public Map<ProcessModelParameter, ParameterMappingEntry> getParameterMapping(AccessType type) {
        Map<String, ParameterMappingEntry> mapping;
        switch (type) {
        case READ:
            mapping = readParameterMapping;
            break;
        case WRITE:
            mapping = writeParameterMapping;
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", type);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }

        Map<ProcessModelParameter, ParameterMappingEntry> ret = new HashMap<ProcessModelParameter, ParameterMappingEntry>(
                mapping.size());

        for (Entry<String, ParameterMappingEntry> entry : mapping.entrySet()) {
            // Keys come from getParameter, so an entry without a matching parameter would get a
            // null key. The map is rebuilt on each call and is an unmodifiable snapshot.
            ret.put(getParameter(entry.getKey(), type), entry.getValue());
        }

        return Collections.unmodifiableMap(ret);

    }

    @Override
    public void addChangeListener(PnPWizardChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeChangeListener(PnPWizardChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fireEvent(PnPWizardChangeType type, Object data) {
        // Iterates the live list; a listener that adds or removes listeners inside changeNotify
        // causes a ConcurrentModificationException.
        for (PnPWizardChangeListener listener : listeners) {
            listener.changeNotify(type, data);
        }
    }

    @Override
    public boolean isExistingEBP() {
        // True only when constructed with a non-null EBP; isChangedEBP can still be true in that
        // case.
        if (this.originalEBP != null) {
            return true;
        }
        return false;
    }

    @Override
    public void changeMapping(ProcessModelParameter param, DataElement mapping, DataMappingType mappingType,
            AccessType accessType) {
        String pName = param.getName();
        Map<String, ParameterMappingEntry> paramMappingMap;
        switch (accessType) {
        case READ:
            paramMappingMap = readParameterMapping;
            if (!paramMappingMap.containsKey(pName)) {
                throw new IllegalArgumentException("Parameter does not exist!");
            }
            // The entry is replaced directly: the previous element is not pushed back, and the new
            // one is not taken from any pool.
            paramMappingMap.put(pName, new ParameterMappingEntry(mapping, mappingType));
            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.READ_PARAMETER_MAPPING_CHANGED, param);
            break;
        case WRITE:
            paramMappingMap = writeParameterMapping;
            if (!paramMappingMap.containsKey(pName)) {
                throw new IllegalArgumentException("Parameter does not exist!");
            }

            paramMappingMap.put(pName, new ParameterMappingEntry(mapping, mappingType));
            fireEvent(PnPWizardChangeListener.PnPWizardChangeType.WRITE_PARAMETER_MAPPING_CHANGED, param);
            break;
        case SYSTEM_READ:
        case SYSTEM_WRITE:
        {
            String message = String
                    .format("Only activity related values are allowed here, %s may not be used for activities", accessType);
            throw new IllegalArgumentException(message);
        }
        default:
            throw new AssertionError("An unknown access type was found!");
        }

    }

    @Override
    public ExecutableBusinessProcess getOriginalEBP() {
        return originalEBP;
    }

    @Override
    public boolean isChangedEBP() {
        return ebpChanged;
    }

    @Override
    public NodePnPWizardData getNodeData() {
        return nodeData;
    }

}
