/*
 * Maps handler IDs to descriptive references for two kinds of update handlers, fixed-date and
 * time-lag, and creates fresh handler instances from them by reflection. Static initializers fill
 * each map once with one entry, keyed by the handler's class name, and the code here only reads
 * the maps afterwards.
 */
package de.bellero.adept2.model.processmodel.timemodel.updatehandlers;

import de.bellero.adept2.model.processmodel.timemodel.FixedDateUpdateHandler;
import de.bellero.adept2.model.processmodel.timemodel.TimeLagUpdateHandler;
import de.bellero.adept2.util.LoggerTools;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Registry knowing all available update Handlers
 * 
 * 
 */
public class UpdateHandlerRegistry
{
    private static Logger logger = LoggerTools.getLogger(UpdateHandlerRegistry.class);

    /**
     * 
     * Small Data Structure representing an UpdateHandlerReference
     * 
     * 
     */
    public static class UpdateHandlerReference
    {
        /**
         * Immutable holder: all four fields are final and set only in the constructor. clazz is
         * the type that the registry's factory methods instantiate.
         */
        private final String id;
        private final String name;
        private final String description;
        private final Class<?> clazz;

        public UpdateHandlerReference(String id, String name, String description, Class<?> clazz)
        {
            this.id = id;
            this.name = name;
            this.description = description;
            this.clazz = clazz;
        }

        public String getHandlerID()
        {
            return this.id;
        }

        public String getName()
        {
            return this.name;
        }

        public Class<?> getClazz()
        {
            return this.clazz;
        }
        
        public String getDescription()
        {
            return this.description;
        }
    }

    /**
     * Keyed by handler ID. The key and the reference's own id are the same constant, so a lookup
     * with getHandlerID finds its entry.
     */
    private static Map<String, UpdateHandlerReference> fixedDateHandlers;
    static
    {
        fixedDateHandlers = new HashMap<String, UpdateHandlerReference>();
        fixedDateHandlers.put(DataElementFixedDateUpdateHandler.ID, new UpdateHandlerReference(DataElementFixedDateUpdateHandler.ID, "Read from Data Element", "Reads the value of the Fixed Date from a Data Element of the Process.",DataElementFixedDateUpdateHandler.class));
    }
    

    private static Map<String, UpdateHandlerReference> timeLagHandlers;
    static
    {
        timeLagHandlers = new HashMap<String, UpdateHandlerReference>();
        timeLagHandlers.put(DataElementTimeLagUpdateHandler.ID, new UpdateHandlerReference(DataElementTimeLagUpdateHandler.ID, "Read form Data Element", "Reads the value of the Time Lag from a Data Element of the Process.",DataElementTimeLagUpdateHandler.class));
    }

    /**
     * Returns fixedDateUpdateHandlers
     * 
     * @return fixedDateUpdateHandlers
     */
    public static Collection<UpdateHandlerReference> getFixedDateUpdateHandlers()
    {
        // The returned collection is a read-only view backed by the map's values, not a copy. Its
        // iteration order follows the HashMap.
        return Collections.unmodifiableCollection(fixedDateHandlers.values());
    }

    /**
     * Returns timeLagUpdateHandlers
     * 
     * @return timeLagUpdateHandlers
     */
    public static Collection<UpdateHandlerReference> getTimeLagUpdateHandlers()
    {
        return Collections.unmodifiableCollection(timeLagHandlers.values());
    }

    /**
     * Returns a new instance of the updateHandler
     * 
     * @return new instance of the updateHandler
     */
    public static FixedDateUpdateHandler getFixedDateUpdateHandler(String id )
    {
        // An id with no entry leaves reference null, so the getClazz call below throws
        // NullPointerException, which neither catch block handles.
        UpdateHandlerReference reference = fixedDateHandlers.get(id);
        FixedDateUpdateHandler updateHandler = null;
        try
        {
            // Class.newInstance needs an accessible no-argument constructor, and each call builds
            // a new handler object.
            updateHandler = (FixedDateUpdateHandler) reference.getClazz().newInstance();
        }
        catch (InstantiationException e)
        {
            logger.log(Level.SEVERE, "InstantiationException occcurred", e);
        }
        catch (IllegalAccessException e)
        {
            logger.log(Level.SEVERE, "IllegalAccessException occcurred", e);
        }
        // Null is returned when instantiation fails, and the cause is only logged at SEVERE level.
        return updateHandler;
    }

    /**
     * Returns a new instance of the updateHandler
     * 
     * @return new instance of the updateHandler
     */
    public TimeLagUpdateHandler getTimeLagUpdateHandler(String id)
    {
        // Unlike the fixed-date factory this is an instance method, but it reads the same kind of
        // static map. The same missing-id and failure behavior applies.
        UpdateHandlerReference reference = timeLagHandlers.get( id ) ;
        TimeLagUpdateHandler updateHandler = null;
        try
        {
            updateHandler = (TimeLagUpdateHandler) reference.getClazz().newInstance();
        }
        catch (InstantiationException e)
        {
            logger.log(Level.SEVERE, "InstantiationException occcurred", e);
        }
        catch (IllegalAccessException e)
        {
            logger.log(Level.SEVERE, "IllegalAccessException occcurred", e);
        }
        return updateHandler;
    }
}
