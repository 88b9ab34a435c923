/*
 * Keeps per-instance time contexts, time models and time model statuses in three in-memory
 * HashMaps keyed by instance UUID. Two layers of locking work together: a ReentrantReadWriteLock
 * guards each read or write of the maps, and an OptimisticObjectLockManager gives one session at a
 * time a lock per instance. That per-instance lock is shared by context, model and status, because
 * every lock and unlock method ends in lockInstanceTimeContext or unlockInstanceTimeContext. A
 * context must be created before a model can be stored, each update checks that the calling
 * session holds the lock, and statuses are copied on the way in and out.
 */
package de.bellero.adept2.core.timemanager.storage.transientstorage;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.InvalidServiceStateException;
import de.bellero.adept2.base.sessionmanagement.SessionLock;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.timemanager.storage.InstanceTimeModelStorage;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultInstanceTimeContext;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultTimeModelStatus;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUTimeModelFactory;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.locking.AcquireLockException;
import de.bellero.adept2.util.locking.ObjectLockManager;
import de.bellero.adept2.util.locking.OptimisticObjectLockManager;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stores instance time models for instances. The data is lost if the time
 * manager shuts down!
 */
public class TransientInstanceTimeModelStorage implements InstanceTimeModelStorage {

    /**
     * Keeps track of the start and finish time of a specific activity.
     * Data is stored in long type milliseconds since epoch time.
     */
    protected class ActivityTimeData {
        /**
         * Identifies the activity these times belong to and cannot change after construction.
         */
        private final int nodeID;

        /**
         * Both times hold -1 until a setter is called, so a getter returns -1 for a time that was
         * never set.
         */
        private long startTime = -1;
        private long finishTime = -1;

        /**
         * Creates a new activity time data object for the specified node id.
         * 
         * @param nodeID
         *        the node the be regarded.
         */
        public ActivityTimeData(int nodeID) {
            this.nodeID = nodeID;
        }

        /**
         * Sets the activity's <code>startTime</code>; the iteration is
         * currently ignored.
         * 
         * @param iteration
         *        the iteration.
         * @param timestamp
         *        the start time.
         */
        public void setStartTime(int iteration, long timestamp) {
            // The iteration is ignored, so each call overwrites the one stored value; after
            // setStartTime(2, t), getStartTime(1) also returns t.
            startTime = timestamp;
        }

        /**
         * Sets the activity's <code>finishTime</code> in a specific iteration.
         * 
         * @param iteration
         *        the iteration.
         * @param timestamp
         *        the finish time.
         */
        public void setFinishTime(int iteration, long timestamp) {
            // As with the start time, every iteration shares one finish time and the last call
            // wins.
            finishTime = timestamp;
        }

        /**
         * Gets the activity's <code>startTime</code> for an iteration.
         * 
         * @param iteration
         *        the iteration.
         * @return the start time.
         */
        public long getStartTime(int iteration) {
            return startTime;
        }

        /**
         * Gets the activity's <code>finishTime</code> for an iteration.
         * 
         * @param iteration
         *        the iteration.
         * @return the finish time.
         */
        public long getFinishTime(int iteration) {
            return finishTime;
        }

        /**
         * @return the nodeID
         */
        public int getNodeID() {
            return nodeID;
        }

    }

    protected final Logger logger = LoggerTools.getLogger(this);
    /**
     * Guards all three maps: readers take the read lock and writers the write lock, because
     * HashMap is not safe for concurrent modification.
     */
    protected final ReentrantReadWriteLock timeDataLock;
    /**
     * Session-level lock per instance UUID; this class always passes true as the first argument to
     * acquire, check and release.
     */
    protected final ObjectLockManager<UUID, SessionToken> lockManager;

    /**
     * A context in this map is required before updateInstanceTimeModel accepts a model for the
     * same instance.
     */
    private Map<UUID, UpdateableInstanceTimeContext> timeData;
    private Map<UUID, InstanceTimeModel> timeModels;
    private Map<UUID, ChangeableTimeModelStatus> timeModelStati;
    /**
     * Passed as the wait limit to every lock acquisition; it is set to 0 here and never changed in
     * this class.
     */
    private long timeOut;

    /**
     * Creates a new time model storage for time manager instance.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TransientInstanceTimeModelStorage() {
        this.timeData = new HashMap<UUID, UpdateableInstanceTimeContext>();
        this.timeModels = new HashMap<UUID, InstanceTimeModel>();
        this.timeModelStati = new HashMap<UUID, ChangeableTimeModelStatus>();

        this.timeOut = 0;

        this.timeDataLock = new ReentrantReadWriteLock();

        try {
            // Raw types are used, which is why the constructor suppresses unchecked and rawtypes
            // warnings.
            this.lockManager = new OptimisticObjectLockManager(
                    SessionLock.SubsessionLockCount.class,
                    SessionLock.class,
                    "time manager instance time storage", logger);
        }
        catch (InvocationTargetException ite) {
            String msg = "Can not instantiate object lock manager for "
                    + "synchronising storage of worklists. There were problems "
                    + "instantiating the lock count manager and/or the session " + "locks.";
            logger.log(Level.SEVERE, msg, ite);
            // Rethrows as the unchecked InternalServiceException, so construction fails rather
            // than leaving lockManager unset.
            throw new InternalServiceException(msg, ite);
        }
    }

    @Override
    public void lockInstanceTimeContext(SessionToken session, UUID instanceID) {
        logger.fine(String.format("Session '%s' aquiring lock for time data '%s'", session, instanceID));
        try {
            // The lock is keyed only by the instance ID, so locking the context also locks that
            // instance's model and status.
            this.lockManager.getLockForObject(true, session, instanceID, this.timeOut);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag; the method then returns normally instead of throwing.
            Thread.currentThread().interrupt();
        }
        catch (TimeoutException te) {
            String msg = String.format(
                    "Got a timeout while waiting to lock the time data '%s' for session '%s'. This is possibly a deadlock.",
                    instanceID, session);
            // A timeout becomes an unchecked InvalidServiceStateException, so callers see no
            // checked exception from this method.
            throw new InvalidServiceStateException(msg, te);
        }
    }

    /**
     * Creates a new {@link UpdateableInstanceTimeContext} and time model
     * status for the instance with the given ID. If the instance is already
     * being tracked, its existing {@link UpdateableInstanceTimeContext} is
     * returned. Locking has to be done by the caller.
     * 
     * @param instanceID
     *        the ID of the instance
     * @return the created or existing {@link UpdateableInstanceTimeContext}
     */
    protected UpdateableInstanceTimeContext createAndLockInstanceTimeContext(UUID instanceID) {
        // The write lock makes the check and the two puts atomic, so two threads cannot both
        // create a context and status for the same ID.
        this.timeDataLock.writeLock().lock();
        try {
            // Repeated calls return the existing context and leave its status as it is.
            if (this.timeData.containsKey(instanceID)) {
                return this.timeData.get(instanceID);
            }
            UpdateableInstanceTimeContext instanceTimeData = new DefaultInstanceTimeContext(instanceID);
            // A new instance starts with state UNKOWN and updates DISABLED.
            ChangeableTimeModelStatus timeModelStatus = new DefaultTimeModelStatus(instanceID,
                    TimeModelStatus.TimeModelState.UNKOWN, TimeModelStatus.TimeModelUpdateStatus.DISABLED);
            this.timeData.put(instanceID, instanceTimeData);
            this.timeModelStati.put(instanceID, timeModelStatus);
            return instanceTimeData;
        }
        finally {
            this.timeDataLock.writeLock().unlock();
        }
    }

    @Override
    public UpdateableInstanceTimeContext createAndLockInstanceTimeContext(SessionToken session, UUID instanceID) throws DataSourceException {
        // The session lock is taken first; the map write inside the helper happens only after this
        // session owns the instance.
        lockInstanceTimeContext(session, instanceID);
        return createAndLockInstanceTimeContext(instanceID);
    }

    @Override
    public InstanceTimeContext getInstanceTimeContextReadonly(UUID instanceID) throws DataSourceException {
        this.timeDataLock.readLock().lock();
        try {
            // Returns null when no context was created for the instance.
            InstanceTimeContext instanceTimeData = this.timeData.get(instanceID);
            return instanceTimeData;
        }
        finally {
            this.timeDataLock.readLock().unlock();
        }
    }

    @Override
    public UpdateableInstanceTimeContext getAndLockInstanceTimeContext(SessionToken session, UUID instanceID) throws DataSourceException {
        lockInstanceTimeContext(session, instanceID);
        // The cast holds because timeData stores only UpdateableInstanceTimeContext values; the
        // caller gets the stored object itself, or null if none exists.
        return (UpdateableInstanceTimeContext) getInstanceTimeContextReadonly(instanceID);
    }

    @Override
    public void updateInstanceTimeContext(SessionToken session, InstanceTimeContext instanceTimeData)
            throws DataSourceException, LockException {
        // Only checks that the session holds the instance lock. The map is not written, because
        // getAndLockInstanceTimeContext hands out the stored context object itself.
        if (!lockManager.hasLock(true, session, instanceTimeData.getInstanceID())) {
            String message = String.format("Session '%s' is not holiding any lock on time data '%s'!", session, instanceTimeData.getInstanceID());
            logger.log(Level.SEVERE, message);
            throw new AcquireLockException(instanceTimeData.getInstanceID(), session, "updateInstanceTimeContext");
        }
    }

    @Override
    public void unlockInstanceTimeContext(SessionToken session, UUID instanceID) throws LockException {
        logger.fine(String.format("Session '%s' releasing lock for time data '%s'", session, instanceID));
        // Releases the one per-instance lock, so this also ends any lock taken through the model
        // or status methods.
        this.lockManager.unlockObject(true, session, instanceID);
    }

    @Override
    public InstanceTimeModel getInstanceTimeModelReadonly(UUID instanceID) throws DataSourceException {
        this.timeDataLock.readLock().lock();
        try {
            // Returns null until updateInstanceTimeModel has stored a model for this instance.
            InstanceTimeModel timeModel = this.timeModels.get(instanceID);
            return timeModel;
        }
        finally {
            this.timeDataLock.readLock().unlock();
        }
    }

    @Override
    public UpdateableInstanceTimeModel getAndLockInstanceTimeModel(SessionToken session, UUID instanceID) throws DataSourceException {
        this.lockInstanceTimeModel(session, instanceID);

        TimeModelFactory tmf = new CSTNUTimeModelFactory();
        tmf.setCreateChangeable(true);
        // The stored model is cast and returned directly, without copying; if no model is stored
        // the result is null.
        InstanceTimeModel ret = this.getInstanceTimeModelReadonly(instanceID);
        return (UpdateableInstanceTimeModel) ret;
    }

    @Override
    public void lockInstanceTimeModel(SessionToken session, UUID instanceID) {
        // Models share the context lock, so locking a model blocks other sessions from the
        // instance's context and status too.
        lockInstanceTimeContext(session, instanceID);
    }

    @Override
    public void updateInstanceTimeModel(SessionToken session, UUID instanceID, InstanceTimeModel timeModel)
            throws DataSourceException, LockException {
        // The session-lock check comes before the map lock, so a rejected call never blocks other
        // readers.
        if (!lockManager.hasLock(true, session, instanceID)) {
            String message = String.format("Session '%s' is not holiding any lock on time data '%s'!", session, instanceID);
            logger.log(Level.SEVERE, message);
            throw new AcquireLockException(instanceID, session, "updateInstanceTimeModel");
        }
        this.timeDataLock.writeLock().lock();
        try {
            InstanceTimeContext data = this.timeData.get(instanceID);
            // A model can only be stored once a context exists, for example after
            // createAndLockInstanceTimeContext; otherwise DataSourceException is thrown.
            if (data == null) {
                throw new DataSourceException();
            }
            this.timeModels.put(instanceID, timeModel);
        }
        finally {
            this.timeDataLock.writeLock().unlock();
        }
    }

    @Override
    public void unlockInstanceTimeModel(SessionToken session, UUID instanceID) throws LockException {
        // Delegates to the shared per-instance unlock.
        this.unlockInstanceTimeContext(session, instanceID);
    }

    @Override
    public TimeModelStatus getTimeModelStatusReadonly(UUID instanceID) {
        this.timeDataLock.readLock().lock();
        try {
            // Returns a fresh copy, so changes a caller makes to the result do not reach the
            // stored status until updateTimeModelStatus is called.
            return copyTimeModelStatus(this.timeModelStati.get(instanceID));
        }
        finally {
            this.timeDataLock.readLock().unlock();
        }
    }

    @Override
    public ChangeableTimeModelStatus getAndLockTimeModelStatus(SessionToken session, UUID instanceID) {
        lockInstanceTimeContext(session, instanceID);
        // The cast holds because copyTimeModelStatus builds a ChangeableTimeModelStatus; edits to
        // it must be stored with updateTimeModelStatus.
        return (ChangeableTimeModelStatus) getTimeModelStatusReadonly(instanceID);
    }

    @Override
    public void updateTimeModelStatus(SessionToken session, TimeModelStatus status) throws LockException {
        if (!lockManager.hasLock(true, session, status.getInstanceID())) {
            String message = String.format("Session '%s' is not holiding any lock on time data '%s'!",
                    session, status.getInstanceID());
            logger.log(Level.SEVERE, message);
            throw new AcquireLockException(status.getInstanceID(), session, "updateTimeModelStatus");
        }
        this.timeDataLock.writeLock().lock();
        try {
            // Stores a copy keyed by the status's own instance ID, so later changes to the
            // caller's object do not alter the stored status.
            timeModelStati.put(status.getInstanceID(), copyTimeModelStatus(status));
        }
        finally {
            this.timeDataLock.writeLock().unlock();
        }
    }

    @Override
    public void unlockTimeModelStatus(SessionToken session, UUID instanceID) throws LockException {
        this.unlockInstanceTimeContext(session, instanceID);
    }

    private ChangeableTimeModelStatus copyTimeModelStatus(TimeModelStatus status) {
        // All four fields are copied, including the update status comment.
        ChangeableTimeModelStatus timeModelStatus = new DefaultTimeModelStatus(status.getInstanceID(),
                status.getTimeModelStatus(), status.getTimeModelUpdateStatus(),
                status.getTimeModelUpdateStatusComment());
        return timeModelStatus;
    }

    @Override
    public boolean hasTimeModelForInstance(UUID instanceID) throws DataSourceException {
        // Returns true only after updateInstanceTimeModel has stored a model; an instance with
        // just a context or status gives false.
        if (this.getInstanceTimeModelReadonly(instanceID) != null) {
            return true;
        }
        return false;
    }
}
