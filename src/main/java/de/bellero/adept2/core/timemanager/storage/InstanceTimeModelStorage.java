package de.bellero.adept2.core.timemanager.storage;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.timemodel.ChangeableTimeModelStatus;
import de.bellero.adept2.model.timemodel.InstanceTimeContext;
import de.bellero.adept2.model.timemodel.InstanceTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelStatus;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeContext;
import de.bellero.adept2.model.timemodel.UpdateableInstanceTimeModel;
import de.bellero.adept2.util.DataSourceException;
import de.bellero.adept2.util.LockException;

import java.util.UUID;

/**
 * Instances of this interface can store instance time models for instances.
 */
public interface InstanceTimeModelStorage {
    /**
     * Gets the {@link TimeModelStatus} for the given instance.
     * 
     * @param instanceID
     *        the ID of the instance
     * @return the {@link TimeModelStatus} of the instance
     * @throws DataSourceException
     *         if the {@link TimeModelStatus} can not be retrieved
     */
    public TimeModelStatus getTimeModelStatusReadonly(UUID instanceID) throws DataSourceException;

    /**
     * Gets the {@link ChangeableTimeModelStatus} for the given instance. This
     * acquires the lock for the given instance of the storage. Locks must be
     * acquired before changing data as they are needed to coordinate the access
     * of multiple sessions.
     * 
     * @param session
     *        the session that acquires this lock
     * @param instanceID
     *        the ID of the instance
     * @return a changeable version of the instance's {@link TimeModelStatus}
     * @throws DataSourceException
     *         if the {@link ChangeableTimeModelStatus} can not be retrieved
     */
    public ChangeableTimeModelStatus getAndLockTimeModelStatus(SessionToken session, UUID instanceID)
            throws DataSourceException;

    /**
     * Overwrites the {@link TimeModelStatus} for the given instance in the
     * storage. This operation requires the corresponding lock on the instance
     * to be held by the given session.
     * 
     * @param session
     *        the session which has the lock on the {@link TimeModelStatus} to
     *        update
     * @param status
     *        the new {@link TimeModelStatus}
     * @throws DataSourceException
     *         if the {@link TimeModelStatus} can not be updated
     * @throws LockException
     *         if the session hasn't got a corresponding lock
     */
    public void updateTimeModelStatus(SessionToken session, TimeModelStatus status) throws DataSourceException,
            LockException;

    /**
     * Unlocks the {@link TimeModelStatus} for the given instance.
     * 
     * @param session
     *        the session that releases this lock
     * @param instanceID
     *        the ID of the instance
     * @throws LockException
     *         if the session has not got a corresponding lock
     */
    public void unlockTimeModelStatus(SessionToken session, UUID instanceID) throws LockException;

    /**
     * Gets the {@link TimeModel} for the given instance. This <em>does not</em>
     * acquire the lock for the given instance of the storage. Locks need not be
     * acquired before reading data to save time.
     * 
     * @param instanceID
     *        the ID of the instance whose {@link TimeModel} to retrieve
     * @return the {@link TimeModel} for the given instance
     * @throws DataSourceException
     *         if the {@link TimeModel} can not be retrieved
     */
    public InstanceTimeModel getInstanceTimeModelReadonly(UUID instanceID) throws DataSourceException;

    /**
     * Gets the instance's {@link TimeModel} and acquires the lock for the
     * instance whose data is retrieved. Each session must acquire the lock
     * before it can start changing the data to ensure consistency.
     * 
     * @param session
     *        the session that acquires the lock for the instance whose data is
     *        retrieved
     * @param instanceID
     *        the ID of the instance
     * @return a changeable version of the instance's {@link TimeModel}
     * @throws DataSourceException
     *         if the {@link TimeModel} can not be retrieved
     */
    public UpdateableInstanceTimeModel getAndLockInstanceTimeModel(SessionToken session, UUID instanceID)
            throws DataSourceException;

    /**
     * Updates the instance's {@link TimeModel} stored in the given storage to
     * <code>timeModel</code>.
     * 
     * @param session
     *        the session which has the lock on this time modelto update
     * @param instanceID
     *        the ID of the instance
     * @param timeModel
     *        the new {@link TimeModel} for the given instance
     * @throws DataSourceException
     *         if the {@link TimeModel} can not be updated
     * @throws LockException
     *         if the session hasn't got a corresponding lock
     */
    public void updateInstanceTimeModel(SessionToken session, UUID instanceID, InstanceTimeModel timeModel)
            throws DataSourceException, LockException;

    /**
     * Locks the {@link InstanceTimeModel} and {@link TimeModelStatus} by
     * another session. Unlock must be called later in this case.
     * 
     * @param session
     *        the session of the resource that retained the lock
     * @param instanceID
     *        the ID of the instance where the objects belog to
     */
    public void lockInstanceTimeModel(SessionToken session, UUID instanceID);

    /**
     * Releases the lock on the {@link InstanceTimeModel} and the
     * {@link TimeModelStatus} of the given instance.
     * 
     * @param session
     *        the session that has locked the {@link InstanceTimeModel}
     * @param instanceID
     *        the ID of the instance
     * @throws LockException
     *         if the {@link InstanceTimeModel} hasn't been locked by that
     *         session
     */
    public void unlockInstanceTimeModel(SessionToken session, UUID instanceID) throws LockException;

    /**
     * Checks if the given instance has a time model.
     * 
     * @param instanceID
     *        the ID of the instance to check
     * @return <code>true</code> if the instance has a time model,
     *         <code>false</code> otherwise
     * @throws DataSourceException
     *         if information from the data source couldn't be retrieved
     */
    public boolean hasTimeModelForInstance(UUID instanceID) throws DataSourceException;

    /**
     * Creates, locks and returns the {@link UpdateableInstanceTimeContext} for
     * the given instance. Locks must be acquired before changing data as they
     * are needed to coordinate the access of multiple sessions.
     * 
     * @param session
     *        the session that acquires this lock
     * @param instanceID
     *        the ID of the instance
     * @return a changeable version of the instance's {@link InstanceTimeContext}
     * @throws DataSourceException
     *         if the {@link InstanceTimeContext} can not be retrieved
     */
    public UpdateableInstanceTimeContext createAndLockInstanceTimeContext(SessionToken session, UUID instanceID)
            throws DataSourceException;

    /**
     * Gets the {@link InstanceTimeContext} for the given instance. This
     * <em>does not</em> acquire the lock for the given instance of the storage.
     * Locks need not be acquired before reading data to save time.
     * 
     * @param instanceID
     *        the ID of the instance whose {@link InstanceTimeContext} to
     *        retrieve
     * @return the {@link InstanceTimeContext} for the given instance
     * @throws DataSourceException
     *         if the {@link InstanceTimeContext} can not be retrieved
     */
    public InstanceTimeContext getInstanceTimeContextReadonly(UUID instanceID) throws DataSourceException;

    /**
     * Gets the {@link UpdateableInstanceTimeContext} for the given instance.
     * This acquires the lock for the given instance of the storage. Locks must
     * be acquired before changing data as they are needed to coordinate the
     * access of multiple sessions.
     * 
     * @param session
     *        the session that acquires this lock
     * @param instanceID
     *        the ID of the instance
     * @return a changeable version of the instance's
     *         {@link UpdateableInstanceTimeContext}
     * @throws DataSourceException
     *         if the {@link UpdateableInstanceTimeContext} can not be retrieved
     */
    public UpdateableInstanceTimeContext getAndLockInstanceTimeContext(SessionToken session, UUID instanceID)
            throws DataSourceException;

    /**
     * Updates the instance's {@link InstanceTimeContext} stored in the given
     * storage to <code>data</code>.
     * 
     * @param session
     *        the session which has the lock on the {@link InstanceTimeContext}
     *        to update
     * @param data
     *        the new {@link InstanceTimeContext} for the given instance
     * @throws DataSourceException
     *         if the {@link InstanceTimeContext} can not be updated
     * @throws LockException
     *         if the session hasn't got a corresponding lock
     */
    public void updateInstanceTimeContext(SessionToken session, InstanceTimeContext data) throws DataSourceException,
            LockException;

    /**
     * Locks the {@link InstanceTimeContext} by another session. Unlock must be
     * called later in this case.
     * 
     * @param session
     *        the session of the resource that retained the lock
     * @param instanceID
     *        the ID of the instance where the object belongs to
     */
    public void lockInstanceTimeContext(SessionToken session, UUID instanceID);

    /**
     * Releases the lock on the {@link UpdateableInstanceTimeContext} of the
     * given instance.
     * 
     * @param session
     *        the session that has locked the
     *        {@link UpdateableInstanceTimeContext}
     * @param instanceID
     *        the ID of the instance
     * @throws LockException
     *         if the {@link UpdateableInstanceTimeContext} hasn't been locked by
     *         that session
     */
    public void unlockInstanceTimeContext(SessionToken session, UUID instanceID) throws LockException;

}
