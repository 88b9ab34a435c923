/*
 * Receives the events that MappingDataList sends to each registered listener when an entry
 * changes.
 */
package de.bellero.adept2.ui.processediting.model;

public interface MappingDataListChangeListener
{

	public void modelChanged(MappingDataListChangedEvent event);
}
