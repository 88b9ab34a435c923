/*
 * Carries one changed mapping entry, the kind of change and the changed properties from
 * MappingDataList.mappingDataChanged to each registered listener.
 */
package de.bellero.adept2.ui.processediting.model;

public class MappingDataListChangedEvent
{

	private MappingData								changedMappingData	= null;
	private final MappingDataProperty[]				properties;
	private ChangeType changeType;

	public MappingDataListChangedEvent(MappingData changedMappingData, ChangeType changeType, MappingDataProperty... properties)
	{
		this.changedMappingData = changedMappingData;
		this.changeType = changeType;

		// Null becomes an empty array; copying here and in getChangedProperties keeps callers from
		// sharing the stored array.
		if (properties != null)
			this.properties = properties.clone();
		else
			this.properties = new MappingDataProperty[0];
	}

	public Object getSource()
	{
		return changedMappingData;
	}

	public MappingDataProperty[] getChangedProperties()
	{
		return properties.clone();
	}
	
	public ChangeType getChangeType()
	{
		return changeType;
	}
	
	public enum ChangeType {
		ADDED,MODIFIED,REMOVED;
	}

}
