package de.bellero.adept2.ui.processediting.model;

import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.model.MappingDataListChangedEvent.ChangeType;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.EBPPnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.ParameterMappingEntry;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Model class for knowing the resulting status for a single mapping 
 *
 */
public class MappingDataList
{

	private Template								template			= null;

	private Node									node				= null;

	protected AccessType							type				= null;

	protected List<MappingData>						mappingDataList		= new ArrayList<MappingData>();

	private Set<MappingDataListChangeListener>		changeListeners		= new HashSet<MappingDataListChangeListener>();
	
	private Set<MappingChangeEffectListener>		changeEffectListeners		= new HashSet<MappingChangeEffectListener>();

	/**
	 * Orders entries by parameter name; a null name throws. Both initializers sort once, but
	 * entries added later by addMappingData are appended at the end, not sorted in.
	 */
	protected final static Comparator<MappingData>	mappingDataComparator	= new Comparator<MappingData>()
																			{
																				public int compare(MappingData md1, MappingData md2)
																				{
																					String one = md1.getParameterName();
																					String two = md2.getParameterName();
																					return one.compareTo(two);
																				}
																			};

	/**
	 * Creates a new mapping data model class for the bound data mapping info and
	 * the template editor
	 * 
	 * @param template
	 *            template model
	 * @param access
	 *            access type
	 * @param node
	 *            activity node
	 * @param mappingWithExistentDataElements
	 *            mapping info
	 * @param mappingWithoutExistentDataElements
	 *            mapping types of the parameters without data element
	 */
	public MappingDataList(ChangeableTemplate template, AccessType access, Node node, Map<ProcessModelParameter, DataElement> mappingWithExistentDataElements, Map<ProcessModelParameter, DataMappingType> mappingWithoutExistentDataElements)
	{
		this.template = template;
		this.node = node;
		this.type = access;

		initData(mappingWithExistentDataElements, mappingWithoutExistentDataElements);
	}

	/**
	 * Creates a new mapping data model class for the bound data mapping info and
	 * the wizard data
	 * 
	 * @param ebpData
	 *            wizard data
	 * @param access
	 *            access type
	 */
	public MappingDataList(EBPPnPWizardData ebpData, AccessType access)
	{
		this.template = ebpData.getNodeData().getProcessTemplate();
		this.node = ebpData.getNodeData().getNode();
		this.type = access;

		initData(ebpData);
	}

	/**
	 * Creates the initial data structure {@link #mappingDataList} for this
	 * model taken from the editor
	 * 
	 * @param mappingWithExistentDataElements
	 *            mapping info
	 * @param mappingWithoutExistentDataElements
	 *            mapping types of the parameters without data element
	 */
	private void initData(Map<ProcessModelParameter, DataElement> mappingWithExistentDataElements, Map<ProcessModelParameter, DataMappingType> mappingWithoutExistentDataElements)
	{
		// Parameters that already have a data element are all tagged DATAELEMENT and get no status
		// icon.
		Iterator<Entry<ProcessModelParameter, DataElement>> iter = mappingWithExistentDataElements.entrySet().iterator();

		// first add mapping data with the existent data elements
		while (iter.hasNext())
		{
			Entry<ProcessModelParameter, DataElement> entry = iter.next();

			DataElement data = entry.getValue();
			String status = null;

			MappingData mData = new MappingData(this.template, this.node.getID(), entry.getKey(), type, data, DataMappingType.DATAELEMENT, status);
			mappingDataList.add(mData);
		}

		// now add mapping data for the remaining parameters
		Iterator<Entry<ProcessModelParameter, DataMappingType>> iter2 = mappingWithoutExistentDataElements.entrySet().iterator();

		while (iter2.hasNext())
		{
			Entry<ProcessModelParameter, DataMappingType> entry = iter2.next();
			DataMappingType mappingType = entry.getValue();

			String status = null;

			// Icon table: NEW_DATAELEMENT and DISABLE show info, CONNECT_LATER a warning, any
			// other type none. A null mapping type throws NullPointerException here.
			switch (mappingType)
			{
			case NEW_DATAELEMENT:
			case DISABLE:
				status = "/images/misc/info_tsk.gif";
				break;
			case CONNECT_LATER:
				status = "/images/misc/warning_tsk.gif";
				break;
			default:
				break;
			}

			MappingData mData = new MappingData(this.template, this.node.getID(), entry.getKey(), type, null, mappingType, status);
			mappingDataList.add(mData);
		}

		// Sorting after both loops interleaves the entries from the two maps by parameter name.
		Collections.sort(mappingDataList, mappingDataComparator);
	}

	/**
	 * Creates the initial data structure {@link #mappingDataList} for this
	 * model taken from the wizard
	 * 
	 * @param ebpData
	 *            wizard data
	 */
	private void initData(final EBPPnPWizardData ebpData)
	{
		// Only parameters of this list's access type are taken from the wizard.
		Map<ProcessModelParameter, ParameterMappingEntry> params = ebpData.getParameterMapping(this.type);
		Iterator<Entry<ProcessModelParameter, ParameterMappingEntry>> iter = params.entrySet().iterator();

		while (iter.hasNext())
		{
			Entry<ProcessModelParameter, ParameterMappingEntry> entry = iter.next();
			addMappingData(entry.getKey(), entry.getValue().element, entry.getValue().type);
		}

		Collections.sort(mappingDataList, mappingDataComparator);

		// add a listener to handle the changes from the wizard

		PnPWizardChangeListener changeListener = new PnPWizardChangeListener()
		{
			public void changeNotify(PnPWizardChangeType changeType, Object affectedObject)
			{
				switch (changeType)
				{
				case READ_PARAMETER_ADDED:
				case WRITE_PARAMETER_ADDED:

					// The cast happens before the access type is checked, so both added events
					// must carry a ProcessModelParameter.
					ProcessModelParameter param = (ProcessModelParameter) affectedObject;

					// first test if the parameter is a read parameter and we
					// have to handle read parameters or vice versa. If that's
					// the case add the data and send an notification about the
					// added data

					if ((changeType == PnPWizardChangeType.READ_PARAMETER_ADDED && type == AccessType.READ) || (changeType == PnPWizardChangeType.WRITE_PARAMETER_ADDED && type == AccessType.WRITE))
					{
						// The wizard mapping must already hold the parameter; otherwise mapData is
						// null and the next line throws.
						ParameterMappingEntry mapData = ebpData.getParameterMapping(type).get(param);

						MappingData mData = addMappingData(param, mapData.element, mapData.type);
						// All properties are reported because the entry is new. It is appended at
						// the end, not placed in name order.
						mappingDataChanged(mData, ChangeType.ADDED, MappingDataProperty.values());
					}

					break;

				case READ_PARAMETER_REMOVED:
				case WRITE_PARAMETER_REMOVED:

					// first test if the parameter is a read parameter and we
					// have to handle read parameters or vice versa. If that's
					// the case remove the data and send a notification about
					// the removed data

					if ((changeType == PnPWizardChangeType.READ_PARAMETER_REMOVED && type == AccessType.READ) || (changeType == PnPWizardChangeType.WRITE_PARAMETER_REMOVED && type == AccessType.WRITE))
					{
						param = (ProcessModelParameter) affectedObject;

						// Returns null when no entry has this name, and the REMOVED event then
						// carries a null source.
						MappingData mData = removeMappingDataFor(param.getName());

						mappingDataChanged(mData, ChangeType.REMOVED);
					}
					break;

				case READ_PARAMETER_CHANGED:
				case WRITE_PARAMETER_CHANGED:

					// test if the parameter is a read parameter and we have to
					// handle read parameters or vice versa. If that's the case
					// change the data in the internal datastructure and send a
					// notification about the changed data

					if ((changeType == PnPWizardChangeType.READ_PARAMETER_CHANGED && type == AccessType.READ) || (changeType == PnPWizardChangeType.WRITE_PARAMETER_CHANGED && type == AccessType.WRITE))
					{
						// Index 0 is the old parameter and index 1 its replacement. The change is
						// done as a removal plus an addition, so listeners get a REMOVED and then
						// an ADDED event, and the new entry moves to the end of the list.
						ProcessModelParameter[] params = (ProcessModelParameter[]) affectedObject;

						MappingData mData = removeMappingDataFor(params[0].getName());
						mappingDataChanged(mData, ChangeType.REMOVED);

						ParameterMappingEntry mapData = ebpData.getParameterMapping(type).get(params[1]);

						mData = addMappingData(params[1], mapData.element, mapData.type);
						mappingDataChanged(mData, ChangeType.ADDED, MappingDataProperty.values());
					}

					break;

				case READ_PARAMETER_MAPPING_CHANGED:
				case WRITE_PARAMETER_MAPPING_CHANGED:
					// test if the parameter is a read parameter and we have to
					// handle read parameters or vice versa. If that's the case
					// change the data in the internal datastructure and send a
					// notification about the changed data

					if ((changeType == PnPWizardChangeType.READ_PARAMETER_MAPPING_CHANGED && type == AccessType.READ) || (changeType == PnPWizardChangeType.WRITE_PARAMETER_MAPPING_CHANGED && type == AccessType.WRITE))
					{
						// The entry is found by parameter name, but the wizard mapping is looked
						// up by the parameter object itself.
						MappingData mData = findMappingDataFor(((ProcessModelParameter) affectedObject).getName());
						ParameterMappingEntry mapData = ebpData.getParameterMapping(type).get(affectedObject);

						// The entry is updated in place and only DATA_ELEMENT and
						// DATA_MAPPING_TYPE are reported; its status is not recomputed here.
						mData.setDataMappingType(mapData.type);
						mData.setDataElement(mapData.element);

						mappingDataChanged(mData, ChangeType.MODIFIED, MappingDataProperty.DATA_ELEMENT, MappingDataProperty.DATA_MAPPING_TYPE);
					}

				default:
					break;
				}

			}
		};

		ebpData.addChangeListener(changeListener);
	}

	/**
	 * Adds a new mapping data instance for the given parameter to the internal
	 * collection
	 * 
	 * @param param
	 *            parameter for the new mapping data
	 * @param data
	 *            data element mapped to the parameter
	 * @param type
	 *            datamappingtype
	 * @return the added mapping data
	 */
	protected MappingData addMappingData(ProcessModelParameter param, DataElement data, DataMappingType type)
	{
		// Same icon table as in initData; an unlisted type gives a null status.
		String status;

		switch (type)
		{
		case NEW_DATAELEMENT:
		case DISABLE:
			status = "/images/misc/info_tsk.gif";
			break;
		case CONNECT_LATER:
			status = "/images/misc/warning_tsk.gif";
			break;
		default:
			status = null;
			break;
		}

		MappingData mData = new MappingData(this.template, this.node.getID(), param, this.type, data, type, status);
		mappingDataList.add(mData);

		return mData;
	}

	/**
	 * Removes only the first entry whose parameter name matches and returns it, or null if none
	 * matches.
	 */
	protected MappingData removeMappingDataFor(String paramName)
	{
		ListIterator<MappingData> listIterator = mappingDataList.listIterator();

		while (listIterator.hasNext())
		{
			MappingData mData = listIterator.next();

			if (mData.getParameter().getName().equals(paramName))
			{
				listIterator.remove();
				return mData;

			}
		}

		return null;
	}

	/**
	 * First entry whose parameter name matches, or null if none does.
	 */
	protected MappingData findMappingDataFor(String paramName)
	{
		ListIterator<MappingData> listIterator = mappingDataList.listIterator();

		while (listIterator.hasNext())
		{
			MappingData mData = listIterator.next();

			if (mData.getParameter().getName().equals(paramName))
				return mData;

		}

		return null;
	}

	/**
	 * Returns the status / the resulting image that represent the status for
	 * the mapped data and parameters
	 * 
	 * @param mData
	 *            mapping data object, that is changed
	 * @param newDataElement
	 *            new data element, that is assigned to the changed mapping data
	 *            object
	 * @param newType
	 *            new datamappingtype, that determines mapping and access of
	 *            parameter to the data element
	 * @return the status for the changed mapping data
	 */
	public String calculateStatus(MappingData mData, DataElement newDataElement, DataMappingType newType)
	{
		// Returns an icon path or null and does not set mData's own status. It can change the
		// status of other entries and fire events for them. A null old type throws
		// NullPointerException at the switch; an unlisted old type throws
		// IllegalArgumentException.
		String status = null;
		DataMappingType oldType = mData.getDataMappingType();

		/*
		 * Calculate the status for change types
		 * 
		 * If mData is changed from or to a mapping with a dataelement then
		 * additional techniques for finding out the status have to be used
		 */
		switch (oldType)
		{
		case DATAELEMENT:
			switch (newType)
			{
			// Both helpers run. The first updates entries that still share the old element, and
			// the second checks the new element; the returned status is the second result.
			case DATAELEMENT:
				// are there constraints by data element id and structure
				status = calculateStatusForDataElementToSystemValueChange(mData, newType);
				// are there constraints by parameter id and access
				status = calculateStatusForSystemValueToDataElementChange(mData, newDataElement);
				break;
			case NEW_DATAELEMENT:
			case DISABLE:
			case CONNECT_LATER:
				status = calculateStatusForDataElementToSystemValueChange(mData, newType);
				break;
			default:
				break;
			}
			break;
		case NEW_DATAELEMENT:
		case DISABLE:
		case CONNECT_LATER:
			switch (newType)
			{
			case DATAELEMENT:
				status = calculateStatusForSystemValueToDataElementChange(mData, newDataElement);
				break;
			case NEW_DATAELEMENT:
				status = "/images/misc/info_tsk.gif";
				break;
			case DISABLE:
				status = "/images/misc/info_tsk.gif";
				break;
			case CONNECT_LATER:
				status = "/images/misc/warning_tsk.gif";
				break;
			default:
				break;
			}
			break;
		default:
			throw new IllegalArgumentException("Data mapping type not supported");
		}

		return status;

	}

	/**
	 * Calculates the resulting status for a mapping data, if there is a change
	 * from data mapping type DATAELEMENT to another (NEW_DATAELEMENT, DISABLE,
	 * CONNECTLATER)
	 * 
	 */
	private String calculateStatusForDataElementToSystemValueChange(MappingData mData, DataMappingType newType)
	{
		// mData must still be mapped to its old data element, because its ID is read. If exactly
		// one other entry keeps that element, it is rechecked by the effect listeners and its
		// status replaced; null clears an earlier error. If none remains, the effect listeners are
		// told with a null element. With two or more, nothing changes.
		String status = null;
		// find all mappings for the old data element and decide which status
		// for them
		// if there is only one mapping left, then set the status (ready)
		// if there are more then there must be another calculation to find the
		// status

		List<MappingData> sameData = new LinkedList<MappingData>();

		for (MappingData otherMData : getMappingDataList())
			if (!otherMData.equals(mData) && otherMData.getDataMappingType() == DataMappingType.DATAELEMENT && otherMData.getDataElement().getID() == mData.getDataElement().getID())
				sameData.add(otherMData);

		if (sameData.size() == 1)
		{
			String sameDataState = fireChangeEffectEvent(sameData.get(0), sameData.get(0).getDataElement());
			sameData.get(0).setStatus(sameDataState);
			mappingDataChanged(sameData.get(0), MappingDataProperty.STATUS);
		}
		else if (sameData.size() == 0)
			fireChangeEffectEvent(mData, null);

		// find status for the new mapping
		switch (newType)
		{
		case NEW_DATAELEMENT:
			status = "/images/misc/info_tsk.gif";
			break;
		case DISABLE:
			status = "/images/misc/info_tsk.gif";
			break;
		case CONNECT_LATER:
			status = "/images/misc/warning_tsk.gif";
			break;
		default:
			break;
		}

		return status;
	}

	/**
	 * Calculates the resulting status for a mapping data, if there is a change
	 * from data mapping types (NEW_DATAELEMENT, DISABLE, CONNECTLATER) to data
	 * mapping type DATAELEMENT
	 * 
	 */
	private String calculateStatusForSystemValueToDataElementChange(MappingData mData, DataElement newDataElement)
	{
		// newDataElement must not be null. Every other DATAELEMENT entry that already uses it is
		// marked as an error and reported. The effect listeners are asked only when no such clash
		// is found in this list.
		String status = null;

		for (MappingData otherMData : getMappingDataList())
		{
			// first test if the data element is already used (data element id)

			if (!otherMData.equals(mData) && otherMData.getDataMappingType() == DataMappingType.DATAELEMENT && otherMData.getDataElement().getID() == newDataElement.getID())
			{
				status = "/images/misc/error_tsk.gif";
				// mark the existing mapping as erroneous
				otherMData.setStatus(status);
				mappingDataChanged(otherMData, MappingDataProperty.STATUS);
			}
		}

		// only if there are no errors found in the datalist already, test if
		// the new data element is valid the connection between the parameter
		// and the data element

		if (status == null)
			status = fireChangeEffectEvent(mData, newDataElement);

		return status;
	}

	/**
	 * The counts include mData itself. With a null new element, mData must still hold its old one;
	 * if it is the only holder, that entry's status is cleared, and null is always returned. With
	 * a new element, a single holder is an error only when the identifier IDs differ and neither
	 * is UNIVERSAL_IDENTIFIER_ID. For example, IDs A and B give an error, while A and the
	 * universal ID give null. Two or more holders return an error but leave the entries unchanged.
	 */
	public String checkEffectsOfDataMappingChange(MappingData mData, DataElement newDataElement)
	{
		String status = null;

		if (newDataElement == null)
		{
			// find data mapping that mapped the old data element
			List<MappingData> sameData = new LinkedList<MappingData>();

			for (MappingData otherMData : getMappingDataList())
			{
				if (otherMData.getDataMappingType() == DataMappingType.DATAELEMENT && otherMData.getDataElement().getID() == mData.getDataElement().getID())
				{

					sameData.add(otherMData);
				}
			}

			if (sameData.size() == 1)
			{
				sameData.get(0).setStatus(null);

				mappingDataChanged(sameData.get(0), MappingDataProperty.STATUS);
			}

			return status;
		}
		else
		{
			// first search for other mappings that contain the given dataelement
			// then decide what to do
			List<MappingData> sameData = new LinkedList<MappingData>();

			for (MappingData otherMData : getMappingDataList())
				if (otherMData.getDataMappingType() == DataMappingType.DATAELEMENT && otherMData.getDataElement().getID() == newDataElement.getID())
					sameData.add(otherMData);

			if (sameData.size() == 1)
			{
				// if the parameter ids differ and neither is identified as
				// UNIVERSAL_IDENTIFIER
				MappingData otherMData = sameData.get(0);

				// getIdentifierID of the existing entry must not be null, since equals is called
				// on it.
				if (!otherMData.getParameter().getIdentifierID().equals(mData.getParameter().getIdentifierID()))
				{
					if (!otherMData.getParameter().getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID) && !mData.getParameter().getIdentifierID().equals(ProcessConstants.UNIVERSAL_IDENTIFIER_ID))
					{
						// set status error
						status = "/images/misc/error_tsk.gif";
						otherMData.setStatus(status);
					}
				}
				// STATUS is reported even when the status was left unchanged.
				mappingDataChanged(otherMData, MappingDataProperty.STATUS);
			}
			else if (sameData.size() > 1)
				status = "/images/misc/error_tsk.gif";

			return status;
		}

	}

	/**
	 * Returns the live list, not a copy; edits through it skip sorting and fire no events.
	 */
	public List<MappingData> getMappingDataList()
	{
		return this.mappingDataList;
	}

	/**
	 * Fires a optimized mapping data list changed event
	 * 
	 * @param newMData
	 *            the changed mapping data
	 * @param changeType
	 *            the type of the change
	 * @param properties
	 *            the changed properties (changed data)
	 */
	public void mappingDataChanged(MappingData newMData, ChangeType changeType, MappingDataProperty... properties)
	{
		// A single event is shared by all listeners, which are called synchronously in HashSet
		// order, so the order is unspecified.
		MappingDataListChangedEvent event = new MappingDataListChangedEvent(newMData, changeType, properties);

		for (MappingDataListChangeListener listener : changeListeners)
		{
			listener.modelChanged(event);
		}
	}

	/**
	 * Fires a optimized mapping data list changed event
	 * 
	 * @param newMData
	 *            the changed mapping data
	 * @param properties
	 *            the changed properties (changed data)
	 */
	public void mappingDataChanged(MappingData newMData, MappingDataProperty... properties)
	{
		// Shorthand for a MODIFIED change.
		mappingDataChanged(newMData, ChangeType.MODIFIED, properties);
	}

	public void addChangeListener(MappingDataListChangeListener listener)
	{
		changeListeners.add(listener);
	}

	public void removeChangeListener(MappingDataListChangeListener listener)
	{
		changeListeners.remove(listener);
	}
	
	public void addChangeEffectListener(MappingChangeEffectListener listener){
		changeEffectListeners.add(listener);
	}
	
	public void removeChangeEffectListener(MappingChangeEffectListener listener){
		changeEffectListeners.remove(listener);
	}
	
	/**
	 * Every listener is asked, even after an error. Only the error icon is passed on; info,
	 * warning or null results give null, as does having no listeners.
	 */
	protected String fireChangeEffectEvent(MappingData mData, DataElement newDataElement){
		String status = null;
		
		for (MappingChangeEffectListener listener : changeEffectListeners)
		{
			String tempStatus = listener.checkEffectsOnOtherMappingDataLists(mData, newDataElement, this);
			if (tempStatus == "/images/misc/error_tsk.gif")
				status = tempStatus;
		}
		
		return status;
	}
	
	public AccessType getType()
	{
		return type;
	}
}
