package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

/**
 * The interface for the synchronisation of attributes in the Org-Model with the data source.
 *
 */
public interface SyncService {

    /**
     * Synchronises the data source with the Org-Model as fast as possible. All atributes set to be written back to the data source are
     * written back first and the information taken from the data source is filled into the Org-Model second.
     * <p>
     * It is guaranteed that only one synchronisation run is running at a time! A second call to this method while a synchronisation is running
     * (or queued) is simply ignored!
     *
     * @param session
     *            a session for the Org-Model to be inserted into the Org-Model
     * @param shut
     *            true if it is the last synchronisation run (triggered by Org-Model shutdown)
     * @return a future containing Boolean#TRUE, if the synchronisation finished without any (major) error
     */
    public Future<Boolean> startSync(SessionToken session, boolean shut);

    /**
     * This method only exists to give the Org-Model an easy way for asynchronous refreshs trying to not start multiple asynchronous syncs with
     * minimal delay. Synchronises the data source with the Org-Model as fast as possible. All atributes set to be written back to the data
     * source are written back first and the information taken from the data source is filled into the Org-Model second.
     * <p>
     * It is guaranteed that only one synchronisation run is running at a time! A second call to this method (if at least one is already up
     * running) will always fullfill the ultimatum given below!
     *
     * @param session
     *            a session for the Org-Model to be inserted into the Org-Model
     * @param ultimatum
     *            the latest point in time, when the first synchronisation run must have been started regardless of the running synchronisation!
     * @param shut
     *            true if it is the last synchronisation run (triggered by the shutting down of the Org-Model)
     * @param delayed
     *            whether to synchronise delayed
     * @return the scheduled future of the synchronisation
     */
    public ScheduledFuture<?> startDelayedSync(SessionToken session, long ultimatum, boolean shut, boolean delayed);
}
