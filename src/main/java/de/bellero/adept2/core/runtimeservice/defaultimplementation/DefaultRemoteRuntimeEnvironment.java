package de.bellero.adept2.core.runtimeservice.defaultimplementation;

import de.bellero.adept2.base.service.AbortTransactionException;
import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.AbstractSubService;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.commonimplementation.ApplicationSignalling;
import de.bellero.adept2.core.runtimemanager.tools.TerminationTools;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.DataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext;
import de.bellero.adept2.model.runtimeenvironment.UnknownSessionException;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.LockException;
import de.bellero.adept2.util.types.Pair;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * The default implementation of the {@link RemoteRuntimeEnvironment}.
 */
public class DefaultRemoteRuntimeEnvironment extends AbstractSubService<AbstractADEPT2Service> implements RemoteRuntimeEnvironment
{
    /** The last used consecutive message identifier. */
    private static AtomicLong   lastUsedMessageID   = new AtomicLong();

    /** The collected data containers by execution session id. */
    protected final Map<String, Pair<Collection<? extends Parameter>, DataContainer>>  dataContainers  = new ConcurrentHashMap<>();

    /** The message exchange with the runtime environment. */
    protected final Map<String, ExecutionMessageReceiver>   messageExchange  = new ConcurrentHashMap<>();

    /** Keeps track of the most recently set execution modes of the managed execution sessions. */
    protected final Map<String, ExecutionMode> execModes        = new ConcurrentHashMap<>();

    /** Keeps track of the most recently set {@link ActivityInstance}s. */
    protected final Map<String, ActivityInstance> localisedActInsts = new ConcurrentHashMap<>();

    /** Synchronisation of the execution sessions. */
    protected final SessionSynchronisation sessionChecker;

    /** The notifiers managing a thread pool to notify registered {@link ExecutionMessageNotification} handlers. */
    protected final ExecutorService                                         notifiers;

    /** The {@link ApplicationSignalling} our calls are forwarded to. */
    protected final ApplicationSignalling   signalling;


    /**
     * Creates a new {@link DefaultRemoteRuntimeEnvironment} and the underlying component structures.
     * 
     * @param service
     *      the parent service owning this subservice
     * @param sessionChecker
     *      provides synchronisation over execution sessions
     * @param notifiers
     *      the executors and notifiers for push based message exchange
     * @param signalling
     *      the {@link ApplicationSignalling} our calls are forwarded to
     */
    protected DefaultRemoteRuntimeEnvironment(
            AbstractADEPT2Service service,
            SessionSynchronisation sessionChecker,
            ExecutorService  notifiers,
            ApplicationSignalling signalling)
    {
        super(service);
        this.sessionChecker = sessionChecker;
        this.notifiers = notifiers;
        this.signalling = signalling;
    }

    /**
     * Gets the next consecutive message identifier.
     * 
     * @return the next message identifier
     */
    public long getNextMessageID()
    {
        // getAndIncrement returns the value before incrementing, so the first ID is 0 and every
        // call gets a distinct one. The counter is static, so IDs are unique across all instances
        // in the JVM. After Long.MAX_VALUE it wraps to Long.MIN_VALUE.
        return lastUsedMessageID.getAndIncrement();
    }

    /**
     * Retrieves the message exchange related to the given execution session id or throws a UnknownSessionException
     * if no message receiver can be retrieved.
     * 
     * @param sessionID the execution session id
     * @return the retrieved {@link ExecutionMessageReceiver}
     * @throws UnknownSessionException
     *      if no execution session was found for the given identifier
     */
    protected ExecutionMessageReceiver getMessageReceiverOrThrowUSE(String sessionID) throws UnknownSessionException
    {
        ExecutionMessageReceiver ret = this.messageExchange.get(sessionID);
        if (null == ret)
        {
            String msg = "No message receiver available for the execution session '%s'.";
            throw new UnknownSessionException(sessionID, String.format(msg, sessionID));
        }
        
        return ret;
    }

    /**
     * Retrieves the data pair related to the given execution session id or throws a UnknownSessionException.
     * 
     * @param sessionID the execution session id
     * @return a {@link Pair} of the set of {@link Parameter} that are expected as output
     *      and the {@link DataContainer} to store the output data
     * @throws UnknownSessionException
     *      if no execution session was found for the given identifier
     */
    protected Pair<Collection<? extends Parameter>, DataContainer> getDataPairOrThrowUSE(String sessionID) throws UnknownSessionException
    {
        Pair<Collection<? extends Parameter>, DataContainer> ret = this.dataContainers.get(sessionID);
        if (null == ret)
        {
            String msg = "No data container available for the execution session '%s'.";
            throw new UnknownSessionException(sessionID, String.format(msg, sessionID));
        }

        return ret;
    }

    /**
     * Retrieves the data container related to the given execution session id or throws a UnknownSessionException.
     * 
     * @param sessionID the execution session id
     * @return the {@link DataContainer} storing the output data
     * @throws UnknownSessionException
     *      if no execution session was found for the given identifier
     */
    protected DataContainer getDataContainerOrThrowUSE(String sessionID) throws UnknownSessionException
    {
        // Throws for an unknown session just like the pair lookup. The container returned is the
        // one given to add.
        return this.getDataPairOrThrowUSE(sessionID).getSecond();
    }

    /**
     * Extracts the output parameters from the {@link SerialisableDataContext} and stores them in the {@link DataContainer}.
     * 
     * @param token
     *      the transaction context
     * @param sessionID
     *      the execution session identifier
     * @param context
     *      the data context given to provide the found output
     * @param container
     *      the data container to store the output wrt. the execution session
     */
    protected void storeOutputParameters(SessionToken token, String sessionID, SerialisableDataContext context, DataContainer container)
    {
        String nspeMsg = "Could not store the output parameter '%s' of the execution session '%s'. "
                + "It is in the data context provided by the execution session but not in the corresponding data container. "
                + "Ignoring parameter but this may lead to inconsistent data when validating the written values.";
        String idteMsg = "Could not store the output parameter '%s' of the execution session '%s'. "
                + "It is of type '%s' in the data context provided by the execution session but of type '%s' in the corresponding data container. "
                + "Ignoring parameter but this may lead to inconsistent data when validating the written values.";

        // A null context stores nothing and leaves the container untouched.
        if (null != context)
        {
            // Every store of one context into this container happens under the container's
            // monitor, so concurrent calls of this method for the same container do not interleave
            // their parameters.
            synchronized (container)
            {
                // Each parameter is stored on its own. A failure is logged and the loop moves on,
                // so the container may end up holding only part of the outputs.
                for (Entry<String, AdeptDataType> entry : context.getOutputParameters().entrySet())
                {
                    String name = entry.getKey();
                    try
                    {
                        switch (entry.getValue())
                        {
                            case INTEGER:
                                // An ignored value is marked as ignored in the container instead
                                // of being stored. The same check precedes every type below.
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeInteger(token, name, context.storedIntegerParameterValue(name));
                                break;
                            case FLOAT:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeFloat(token, name, context.storedFloatParameterValue(name));
                                break;
                            case STRING:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeString(token, name, context.storedStringParameterValue(name));
                                break;
                            case BOOLEAN:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeBoolean(token, name, context.storedBooleanParameterValue(name));
                                break;
                            case DATE:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeDate(token, name, context.storedDateParameterValue(name));
                                break;
                            case URI:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeURI(token, name, context.storedURIParameterValue(name));
                                break;
                            case USERDEFINED:
                                if (context.ignoredValue(name))
                                    container.ignoreValue(token, name);
                                else
                                    container.storeUDT(token, name, context.storedUDTParameterValue(name));
                                break;
                            default:
                                // A type without a case here is raised as InvalidDataTypeException
                                // with a null expected type. It is caught below and only logged,
                                // so the parameter is skipped rather than failing the call.
                                throw new InvalidDataTypeException(name, (AdeptDataType) null, entry.getValue());
                        }
                    }
                    catch (NoSuchParameterException nspe)
                    {
                        // The context names an output that the container does not know. The result
                        // is only a warning.
                        String msg = String.format(nspeMsg, name, sessionID);
                        logger.log(Level.WARNING, msg, nspe);
                    }
                    catch (InvalidDataTypeException idte)
                    {
                        // Both types come from the exception; for the default case above the
                        // expected type is null.
                        String msg = String.format(idteMsg, name, sessionID, idte.getExpectedDataType(), idte.getActualDataType());
                        logger.log(Level.WARNING, msg, idte);
                    }
                }
            }
        }
    }

    /**
     * Registers an execution session with its expected output parameters, its data container and
     * a push (listener given) or pull (no listener) message exchange.
     */
    public void add(SessionToken token, String sessionID, ExecutionMode execMode, Collection<? extends Parameter> outputParameters,
                    DataContainer container, ExecutionMessageNotification listener, ActivityInstance localisedActInst)
    {
        // Only the token, the session ID and the container are checked. execMode,
        // outputParameters, listener and localisedActInst are not checked.
        ArgChecks.notNull(token, "token");
        ArgChecks.notEmpty(sessionID, "sessionID");
        ArgChecks.notNull(container, "container");

        // Every sessionActive is paired with sessionFinished in the finally, also when locking or
        // registering throws.
        super.sessionActive(token);
        try
        {
            ExecutionMessageReceiver receiver;
            // A listener selects push delivery on the shared notifier pool. Without one, messages
            // are kept for polling through getUnrepliedRequests and replyMessage.
            if (null != listener)
                receiver = new PushMessageExchange(listener, this.notifiers);
            else
                receiver = new PullMessageExchange();

            // the whole process execution execSession is registered atomically,
            //  -- an execution execSession must not sneak out in between
            lockExecutionSessionUnchecked(token, true, sessionID);
            // Unlike the interface methods, registration locks through lockSession without the
            // session check. The write lock keeps all readers out until the four entries are in
            // place.
            try
            {
                Pair<Collection<? extends Parameter>, DataContainer> pair;
                pair = new Pair<>(outputParameters, container);
                // All four maps are written under the write lock, so readers holding the read lock
                // see either none or all of a session's entries. A repeated add with the same ID
                // replaces the earlier entries.
                this.dataContainers.put(sessionID, pair);
                this.messageExchange.put(sessionID, receiver);
                if (null != execMode)
                    this.execModes.put(sessionID, execMode);
                else
                    this.execModes.remove(sessionID);
                // ConcurrentHashMap rejects null values, so a null execMode or localisedActInst
                // leaves no entry for the session.
                if (null != localisedActInst)
                    this.localisedActInsts.put(sessionID, localisedActInst);
                else
                    this.localisedActInsts.remove(sessionID);
            }
            finally
            {
                // Released in finally, so a failing put does not leave the session write-locked.
                unlockExecutionSession(true, sessionID);
            }

            String msg = "Added execution session '%s' with %s message exchange to remote runtime environment.";
            msg = String.format(msg, sessionID, ((null != listener) ? "push" : "pull"));
            logger.fine(msg);
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /**
     * Removes all data registered for the given execution session.
     */
    public void remove(SessionToken token, String sessionID)
    {
        ArgChecks.notNull(token, "token");
        ArgChecks.notEmpty(sessionID, "sessionID");

        super.sessionActive(token);
        try
        {
            // the whole process execution execSession is removed atomically,
            //  -- an execution execSession must not sneak out in between
            lockExecutionSessionUnchecked(token, true, sessionID);
            try
            {
                // Removing an unknown session ID is a no-op. Later calls for it get
                // UnknownSessionException from the lookup helpers.
                this.dataContainers.remove(sessionID);
                this.messageExchange.remove(sessionID);
                this.execModes.remove(sessionID);
                this.localisedActInsts.remove(sessionID);
            }
            finally
            {
                unlockExecutionSession(true, sessionID);
            }

            String msg = "Removed execution session '%s' from remote runtime environment.";
            logger.fine(String.format(msg, sessionID));
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /**
     * Gets the message exchange of the given execution session.
     */
    public ExecutionMessageReceiver getMessageReceiver(SessionToken token, String sessionID) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the message exchange of this user execSession must not disappear while receiving
            lockExecutionSessionUnchecked(token, false, sessionID);
            // This locks without the session check, so only a missing receiver raises
            // UnknownSessionException. The read lock covers only the lookup; the returned receiver
            // is used after the lock has been released.
            try
            {
                return getMessageReceiverOrThrowUSE(sessionID);
            }
            finally
            {
                unlockExecutionSession(false, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#getLocalisedActivityInstance(SessionToken, String)
     */
    @Override
    public ActivityInstance getLocalisedActivityInstance(SessionToken token, String sessionId) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the data of this user execSession must not disappear while reading
            lockExecutionSession(token, false, sessionId);
            try
            {
                // Returns null when the session has no activity instance entry.
                return localisedActInsts.get(sessionId);
            }
            finally
            {
                unlockExecutionSession(false, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#getUnrepliedRequests(SessionToken, String)
     */
    @Override
    public List<ExecutionMessage> getUnrepliedRequests(SessionToken token, String sessionID) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // message exchange of this session must not disappear while interacting
            lockExecutionSession(token, false, sessionID);
            try
            {
                // Only a pull exchange keeps unreplied requests; for a push exchange the result is
                // null.
                List<ExecutionMessage> ret = null;
                ExecutionMessageReceiver receiver = getMessageReceiverOrThrowUSE(sessionID);
                if (receiver instanceof PullMessageExchange)
                    ret = ((PullMessageExchange)receiver).getUnrepliedRequests();

                return ret;
            }
            finally
            {
                unlockExecutionSession(false, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#replyMessage(
     *          SessionToken, de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage)
     */
    @Override
    public boolean replyMessage(SessionToken token, ReplyMessage<?> reply) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // The session ID is taken from the reply itself, so the lock and the lookup use the ID
            // the reply carries. A null reply fails here with a NullPointerException.
            String sessionId = reply.getSessionID();

            // message exchange of this session must not disappear while interacting
            lockExecutionSession(token, false, sessionId);
            try
            {
                // Only a pull exchange can take a reply; for push this returns false without
                // consulting the receiver.
                boolean ret = false;
                ExecutionMessageReceiver receiver = getMessageReceiverOrThrowUSE(sessionId);
                if (receiver instanceof PullMessageExchange)
                    ret = ((PullMessageExchange)receiver).replyMessage(reply);

                return ret;
            }
            finally
            {
                unlockExecutionSession(false, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#getApplicationState(SessionToken, String, String)
     */
    @Override
    public byte[] getApplicationState(SessionToken token, String sessionId, String savepoint) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the user execSession may be closed in between, no other writing should take place in between, either.
            lockExecutionSession(token, false, sessionId);
            try
            {
                // Reading the saved state needs only the read lock, whereas setApplicationState
                // and setSavepoint take the write lock.
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                return container.restoreSessionState(token, savepoint);
            }
            finally
            {
                unlockExecutionSession(false, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#getLastSavepoint(SessionToken, String)
     */
    @Override
    public String getLastSavepoint(SessionToken token, String sessionId) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the user execSession may be closed in between, no other writing should take place in between, either.
            lockExecutionSession(token, false, sessionId);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                return container.getLastSavepoint(token);
            }
            finally
            {
                unlockExecutionSession(false, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#setApplicationState(SessionToken, String, byte[])
     */
    @Override
    public void setApplicationState(SessionToken token, String sessionId, byte[] applicationState) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the user execSession may be closed in between, no other writing should take place in between, either.
            lockExecutionSession(token, true, sessionId);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                container.storeSessionState(token, applicationState);
            }
            finally
            {
                unlockExecutionSession(true, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#setSavepoint(SessionToken, String, String, boolean,
     *          SerialisableDataContext)
     */
    @Override
    public void setSavepoint(SessionToken token, String sessionId, String savepoint, boolean flush, SerialisableDataContext context) throws UnknownSessionException
    {
        // The savepoint name is validated before sessionActive, so an empty name fails without
        // touching the session.
        ArgChecks.notEmpty(savepoint, "savepoint");
        super.sessionActive(token);
        try
        {
            // the user execSession may be closed in between, no other reading should take place in between, either.
            lockExecutionSession(token, true, sessionId);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                // Outputs are stored before the savepoint is set, so the savepoint includes them.
                storeOutputParameters(token, sessionId, context, container);
                container.setSavepoint(token, savepoint);
            }
            finally
            {
                unlockExecutionSession(true, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationSuspended(SessionToken, String,
     *          de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationSuspended(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            // the user execSession may be closed in between, no other reading should take place in between, either.
            lockExecutionSession(token, true, sessionID);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionID);
                // Outputs are stored before the suspension is signalled, under the same write
                // lock.
                storeOutputParameters(token, sessionID, context, container);
                this.signalling.applicationSuspended(token, sessionID);
            }
            finally
            {
                unlockExecutionSession(true, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationReset(SessionToken, String,
     *          de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationReset(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            lockExecutionSession(token, true, sessionID);
            try
            {
                // output of view-only executions is not stored
                ExecutionMode execMode = this.execModes.get(sessionID);
                // Outputs are dropped only for VIEW_ONLY. A session without a recorded mode stores
                // them like any other.
                if (null == execMode || ExecutionMode.VIEW_ONLY != execMode)
                {
                    DataContainer container = getDataContainerOrThrowUSE(sessionID);
                    storeOutputParameters(token, sessionID, context, container);
                }

                // Signalled regardless of the execution mode.
                this.signalling.applicationReset(token, sessionID);
            }
            finally
            {
                unlockExecutionSession(true, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationResetTo(SessionToken, String, String,
     *          de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationResetTo(SessionToken token, String sessionId, String savepoint, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            lockExecutionSession(token, true, sessionId);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                storeOutputParameters(token, sessionId, context, container);

                // Passes true here, whereas applicationResetToPreviousSavepoint passes false.
                this.signalling.applicationResetTo(token, sessionId, savepoint, true);
            }
            finally
            {
                unlockExecutionSession(true, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationResetToPreviousSavepoint(SessionToken, String,
     *          de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationResetToPreviousSavepoint(SessionToken token, String sessionId, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            lockExecutionSession(token, true, sessionId);
            try
            {
                DataContainer container = getDataContainerOrThrowUSE(sessionId);
                storeOutputParameters(token, sessionId, context, container);
                // The last savepoint is read after the outputs have been stored, and the reset
                // targets that savepoint.
                String sp = container.getLastSavepoint(token);

                this.signalling.applicationResetTo(token, sessionId, sp, false);
            }
            finally
            {
                unlockExecutionSession(true, sessionId);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationClosed(SessionToken, String,
     *          de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationClosed(SessionToken token, String sessionID, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            lockExecutionSession(token, true, sessionID);
            try
            {
                Pair<Collection<? extends Parameter>, DataContainer> pair = getDataPairOrThrowUSE(sessionID);

                // As in applicationReset, only VIEW_ONLY skips storing and checking the outputs.
                ExecutionMode execMode = this.execModes.get(sessionID);
                if (null == execMode || ExecutionMode.VIEW_ONLY != execMode)
                {
                    storeOutputParameters(token, sessionID, context, pair.getSecond());
                    // throws ApplicationFailedException if mandatory parameters are missing
                    try
                    {
                        // Checked only after the context has been stored, so outputs delivered
                        // with this close count towards the mandatory ones. View-only sessions
                        // skip the check entirely.
                        TerminationTools.checkMandatoryOutputParams(pair.getFirst(), pair.getSecond());
                    }
                    catch(ApplicationFailedException afe)
                    {
                        // The failure is signalled while this thread still holds the session's
                        // write lock. The call takes the same write lock twice more on its way to
                        // uncheckedApplicationFailed, so this relies on SessionSynchronisation
                        // letting a thread re-take a write lock it already holds. On this path the
                        // outputs are stored a second time.
                        applicationFailed(token, sessionID, afe, context);
                        // Rethrown after the failure has been signalled, so
                        // signalling.applicationClosed is never reached and the caller still sees
                        // the missing mandatory outputs.
                        throw afe;
                    }
                }

                // Reached only when the mandatory check passed or the session is view-only.
                this.signalling.applicationClosed(token, sessionID);
            }
            finally
            {
                unlockExecutionSession(true, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationFailed(
     *          SessionToken, String, String, String, long, de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, String errorMessage, String state,
                                  long errorCode, SerialisableDataContext context) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            lockExecutionSession(token, true, sessionID);
            try
            {
                // Locks the session again inside; see uncheckedApplicationFailed.
                uncheckedApplicationFailed(token, sessionID, errorMessage, state, errorCode, context);
            }
            finally
            {
                unlockExecutionSession(true, sessionID);
            }
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationFailed(
     *          SessionToken, String, de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException, de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, ApplicationFailedException excpt, SerialisableDataContext dataContext) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            String msg = "The execution session '%s' signalled failed with an ApplicationFailedException.";
            msg = String.format(msg, sessionID);
            logger.log(Level.INFO, msg, excpt);
    
            // The complete stack trace is forwarded as the error message, and this overload takes
            // the write lock itself.
            applicationFailed(token, sessionID, excpt.getCompleteStackTrace(), excpt.getState(), excpt.getErrorCode(), dataContext);
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /* (non-Javadoc)
     * @see de.bellero.adept2.core.runtimeservice.RemoteRuntimeEnvironment#applicationFailed(
     *          SessionToken, String, de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException, de.bellero.adept2.model.runtimeenvironment.SerialisableDataContext)
     */
    @Override
    public void applicationFailed(SessionToken token, String sessionID, ApplicationEnvironmentException excpt, SerialisableDataContext dataContext) throws UnknownSessionException
    {
        super.sessionActive(token);
        try
        {
            String msg = "The execution session '%s' signalled failed with an ApplicationEnvironmentException.";
            msg = String.format(msg, sessionID);
            logger.log(Level.INFO, msg, excpt);
    
            // A fixed state string marks failures reported through an
            // ApplicationEnvironmentException.
            applicationFailed(token, sessionID, excpt.getCompleteStackTrace(),
                              "ADEPT2:RuntimeService:ApplicationEnvironmentException",
                              excpt.getErrorCode(), dataContext);
        }
        finally
        {
            super.sessionFinished(token);
        }
    }

    /**
     * Provides the unchecked failing of the application.
     * 
     * @param token
     *      the transaction context
     * @param sessionID
     *      the execution session identifier
     * @param errorMessage
     *      the error message describing why the application failed
     * @param state
     *      the state of the application
     * @param errorCode
     *      the error code simplifying an identification of the error
     * @param context
     *      the data context given to provide the found output
     * @throws UnknownSessionException
     *      if there is no data container for the given {@code sessionID}
     */
    protected void uncheckedApplicationFailed(SessionToken token, String sessionID, String errorMessage, String state,
                                              long errorCode, SerialisableDataContext context) throws UnknownSessionException
    {
        // Callers already hold this write lock through lockExecutionSession. This nested lock goes
        // through lockSession without the session check and is released by its own finally, so
        // acquisitions and releases stay balanced.
        lockExecutionSessionUnchecked(token, true, sessionID);
        try
        {
            DataContainer container = getDataContainerOrThrowUSE(sessionID);
            storeOutputParameters(token, sessionID, context, container);

            // Outputs are stored before the failure is signalled, so whatever the application
            // produced is kept.
            this.signalling.applicationFailed(token, sessionID, errorMessage, state, errorCode);
        }
        finally
        {
            unlockExecutionSession(true, sessionID);
        }
    }

    /**
     * @see SessionSynchronisation#lockSession(boolean, String)
     */
    protected void lockExecutionSessionUnchecked(SessionToken token, boolean writeLock, String sessionId)
    {
        try
        {
            this.sessionChecker.lockSession(writeLock, sessionId);
        }
        catch (InterruptedException ie)
        {
            // Callers do not declare InterruptedException, so an interrupted wait for the lock
            // aborts the token's transaction instead.
            throw new AbortTransactionException(token, ie);
        }
    }

    /**
     * @see SessionSynchronisation#lockAndCheckSession(SessionToken, boolean, String)
     */
    protected void lockExecutionSession(SessionToken token, boolean writeLock, String sessionId) throws UnknownSessionException
    {
        try
        {
            // Besides locking, this may reject the session with UnknownSessionException.
            this.sessionChecker.lockAndCheckSession(token, writeLock, sessionId);
        }
        catch (InterruptedException ie)
        {
            throw new AbortTransactionException(token, ie);
        }
    }

    /**
     * @see SessionSynchronisation#unlockSession(boolean, String)
     */
    protected void unlockExecutionSession(boolean writeLock, String sessionId)
    {
        try
        {
            // A LockException means this thread does not hold the lock it is releasing; it is
            // turned into an InternalServiceException.
            this.sessionChecker.unlockSession(writeLock, sessionId);
        }
        catch (LockException le)
        {
            String msg = "Unlocking execution sesison '%s' failed, it is not %s locked by the current thread "
                                                + "although the current thread has locked it recently. This is an implementation problem.";
            msg = String.format(msg, sessionId, (writeLock ? "write" : "read"));
            throw new InternalServiceException(msg, le);
        }
    }
}
