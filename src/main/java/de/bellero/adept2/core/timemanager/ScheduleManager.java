/*
 * Declares a store of custom calendars, each a Schedule kept under a name, where every operation
 * may fail with DataSourceException.
 */
package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.util.DataSourceException;

import java.util.Map;

/**
 * Manages custom calendars.
 */
public interface ScheduleManager
{
	public Map<String, Schedule> getKnownCustomCalendars() throws DataSourceException;

	public void addCustomCalendar(String name, Schedule schedule) throws DataSourceException;

	public void removeCustomCalendar(String name) throws DataSourceException;
}
