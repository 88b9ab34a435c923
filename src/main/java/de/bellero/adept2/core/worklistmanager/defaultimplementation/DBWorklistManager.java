/*
 * Adds only the choice of storage to AbstractWorklistManager: worklists and items live in a
 * DBWorklistManagerStorage created with a fixed lock timeout.
 */
package de.bellero.adept2.core.worklistmanager.defaultimplementation;

import de.bellero.adept2.base.configuration.ConfigurationException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.storage.WorklistManagerStorage;
import de.bellero.adept2.core.worklistmanager.storage.dbstorage.DBWorklistManagerStorage;

import org.apache.commons.configuration2.Configuration;

/**
 * Worklist manager based on {@link AbstractWorklistManager} that stores its worklists and worklist items in the
 * database.
 */
public class DBWorklistManager extends AbstractWorklistManager
{
    /** Lock timeout (ms) of the worklist and worklist item storages. */
    protected static final long LOCK_TIMEOUT = 60 * 1000L;

    public DBWorklistManager( Configuration config, Registry registry ) throws ConfigurationException
    {
        super( config, registry );
    }

    /**
     * Creates a {@link DBWorklistManagerStorage}.
     *
     * @throws ServiceNotKnownException if a model factory the storage needs is not registered
     */
    @Override
    protected WorklistManagerStorage createStorageFacility( SessionToken st, Configuration config ) throws ServiceNotKnownException, ConfigurationException
    {
        // The registry field, this manager and a timeout of 60 * 1000L = 60000 ms (one minute) go
        // to the storage. The config parameter is not used.
        return new DBWorklistManagerStorage( st, registry, this, LOCK_TIMEOUT );
    }
}
