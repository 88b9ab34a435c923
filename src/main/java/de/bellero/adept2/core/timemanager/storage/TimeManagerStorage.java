package de.bellero.adept2.core.timemanager.storage;

import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.util.DataSourceException;

import java.util.Map;

/**
 * Internal interface for managing custom {@link Schedule} calendars.
 */
public interface TimeManagerStorage {
    /**
     * Returns all custom calendars of the {@link TimeManager} as string-keyed map.
     * 
     * @return All custom calendars of the {@link TimeManager} as string-keyed
     * map.
     * @throws DataSourceException 
     *         if the custom calendars can not be retrieved
     */
    public Map<String, Schedule> getAllCustomCalendars() throws DataSourceException;
    /**
     * Stores the given {@link Schedule} globally under the given ID.
     * 
     * @param id
     *        ID which is used to access this custom calendar.
     * @param calendar
     *        the custom calendar to store.
     * @throws DataSourceException 
     *         if an persistent data source is used and the given calendar cannot be stored in this data source
     */
    public void storeCustomCalendar(String id, Schedule calendar) throws DataSourceException;
    /**
     * Removes the {@link Schedule} with the given ID from the custom
     * calendars.
     * 
     * @param id
     *        ID for which to remove the {@link Schedule}.
     * @throws DataSourceException 
     *         if the custom calendar can not be retrieved
     */
    public void removeCustomCalendar(String id) throws DataSourceException;
}
