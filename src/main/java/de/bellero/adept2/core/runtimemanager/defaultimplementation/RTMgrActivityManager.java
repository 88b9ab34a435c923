package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityContext;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ActivityManager;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.TerminatedActivityState;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.Pair;

import java.util.concurrent.locks.Lock;

/**
 * Activity manager for the runtime manager. In addition to the default activity manager it keeps the message
 * receiving executor of each activity.
 */
public class RTMgrActivityManager
    extends ActivityManager
{
    
    /**
     * Creates a new activity manager.
     * 
     * @param registry
     *            A registry for accessing global services.
     * @param service
     *            The service corresponding to this activity manager for authentication processes.
     * @param corePoolSize
     *            The minimum number of threads configured in the pool.
     * @param maxPoolSize
     *            The maximum number of threads configured in the pool.
     */
    public RTMgrActivityManager(Registry registry, AbstractADEPT2Service service,
        int corePoolSize, int maxPoolSize)
    {
        // The pool sizes are passed through unchanged; no check is made here that corePoolSize is
        // at most maxPoolSize.
        super(registry, service, corePoolSize, maxPoolSize);
    }
    
    
    /**
     * Indicates the initialising of an activity, by storing the corresponding message executor.
     * 
     * @param session
     *            The session which is used to start the component thread; it will be stored in the activity context!
     * @param sessionID
     *            The ID of the session which is used to start the component thread; it will be used as activity
     *            context ID.
     * @param guiContext
     *            The current GUI context of the user.
     * @param componentThread
     *            The message receiving and executing component thread configured and started for receiving messages and
     *            executing the activity.
     */
    public void activityInitialising(SessionToken session, String sessionID, GUIContext guiContext,
        MessageReceivingExecutor componentThread)
    {
        // Check argument
        ArgChecks.notNull(
            componentThread,
            "componentThread");
        // Get write lock for storing runtime manager specific session-to-activity mapping
        Lock writeLock = this.rwLock.writeLock();
        writeLock.lock();
        // Inside the write lock, super registers the context under sessionID and computeIfPresent
        // then wraps it with the thread. No reader sees the unwrapped context in between. If super
        // stored nothing for sessionID, the thread is not recorded and getMessageReceiver later
        // returns null.
        try
        {
            // Let activity manager do his work
            super.activityInitialising(
                session,
                sessionID,
                guiContext);
            // Store context
            this.activityDetails.computeIfPresent(
                sessionID,
                (s, ac) -> new RTManagerActivityContext(
                    ac,
                    componentThread));
        }
        finally
        {
            writeLock.unlock();
        }
    }
    
    
    /**
     * Retrieves a message executor belonging to the given activity instance identifier.
     * 
     * @param activity
     *            The identifier of the activity the message receiver is sought for.
     * @return Returns the corresponding message executor or <code>null</code> if no one could be found.
     */
    public MessageReceivingExecutor getMessageReceiver(EBPInstanceReference activity)
    {
        // Get read lock for querying runtime manager specific session-to-activity mapping
        Lock readLock = this.rwLock.readLock();
        readLock.lock();
        try
        {
            MessageReceivingExecutor ret = null;
            // Get session id of corresponding activity
            String sessionId = this.knownSessions.get(activity);
            // An activity without a known session yields null rather than an exception.
            if (sessionId != null)
            {
                // Takes the read lock again while it is already held; the String overload locks on
                // its own.
                ret = this.getMessageReceiver(sessionId);
            }
            return ret;
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    
    /**
     * Retrieves a message executor belonging to the given session identifier.
     * 
     * @param sessionId
     *            The identifier of the session the message receiver is sought for.
     * @return Returns the corresponding message executor or <code>null</code> if no one could be found.
     */
    public MessageReceivingExecutor getMessageReceiver(String sessionId)
    {
        // Get read lock for querying runtime manager specific session-to-activity mapping
        Lock readLock = this.rwLock.readLock();
        readLock.lock();
        try
        {
            MessageReceivingExecutor ret = null;
            // retrieve context
            ActivityContext context = this.activityDetails.get(sessionId);
            // A context stored without a component thread is not an RTManagerActivityContext and
            // yields null.
            if (context != null && context instanceof RTManagerActivityContext)
            {
                ret = ((RTManagerActivityContext) context).getComponentThread();
            }
            return ret;
        }
        finally
        {
            readLock.unlock();
        }
    }
    
    
    /**
     * Enhances the termination process of activities with cleaning up the corresponding component executor. The super
     * class implementation is called first, afterwards the executor of the activity is cleaned up.
     * 
     * @param sessionId
     *            The session identifier of the terminated activity.
     * @param taState
     *            The terminated activity state itself and the reason for termination.
     * @return Returns a pair of the instance identifier and the terminated state.
     */
    @Override
    protected Pair<EBPInstanceReference, ActivityState> adaptTerminated(String sessionId,
        TerminatedActivityState taState)
    {
        // Lock instruction for access on knownSessions (+activityDetails)
        Lock writeLock = this.rwLock.writeLock();
        writeLock.lock();
        try
        {
            // This takes the read lock while the write lock is held, so it relies on rwLock
            // letting the write holder also acquire the read lock. The executor is fetched before
            // super runs, so it is still found even if super removes the session's context.
            MessageReceivingExecutor executor = this.getMessageReceiver(sessionId);
            try
            {
                // Standard termination stuff
                return super.adaptTerminated(
                    sessionId,
                    taState);
            }
            finally
            {
                // Extended termination stuff
                if (executor != null)
                {
                    // This runs in finally, so the executor is cleaned up even when the super
                    // class throws, and always under the write lock.
                    executor.cleanup();
                }
            }
        }
        finally
        {
            writeLock.unlock();
        }
        
    }
    
}
