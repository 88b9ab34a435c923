/*
 * Routes execution messages to a per-session notification handler, chosen by the session ID each
 * message carries. Registering stores one handler per session ID. Dispatching looks up the handler
 * for the message's session and delegates to it, and throws when no handler is registered.
 * Termination removes the handler and then informs it. The listener hands out itself as the
 * notification, so every dispatch goes through this session lookup.
 */
package de.bellero.adept2.core.runtimeservice.messages;

import de.bellero.adept2.base.service.AbstractADEPT2Service;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageListener;
import de.bellero.adept2.core.runtimeservice.ExecutionMessageNotification;
import de.bellero.adept2.core.runtimeservice.LocalExecutionMessageNotifier;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ExecutionMessage;
import de.bellero.adept2.model.runtimeenvironment.messages.execution.ReplyMessage;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.types.SerialisablePair;

import java.net.URI;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration2.Configuration;

/**
 * This local execution message listener implementation forwards incoming messages directly to the registered Execution message notification.
 * 
 */
public class DefaultLocalExecutionMessageListener extends AbstractADEPT2Service implements LocalExecutionMessageNotifier, ExecutionMessageNotification
{
    /**
     * Keyed by session ID, with at most one handler per session; because registration uses
     * putIfAbsent, the first handler registered for a session is the one kept.
     */
    protected final ConcurrentMap<String, ExecutionMessageNotification> emns;

    /**
     * Default constructor.
     * 
     * @param config
     *            A configuration.
     * @param registry
     *            A registry.
     */
    public DefaultLocalExecutionMessageListener(Configuration config, Registry registry)
    {
        super(config, registry, ExecutionMessageListener.class);
        emns = new ConcurrentHashMap<>();
    }

    @Override
    public ExecutionMessageNotification getExecutionMessageNotification()
    {
        // Returning this means callers dispatch through dispatchTimeout below, which selects the
        // session's handler.
        return this;
    }

    @Override
    public URI[] registerExecutionMessageListener(SessionToken session, String sessionId, ExecutionMessageNotification listener)
    {
        ArgChecks.notBlank(sessionId, "sessionId");
        ArgChecks.notNull(listener, "listener");

        URI[] ret = null;
        // putIfAbsent returns null only when no handler existed, so a repeated registration for
        // the same session keeps the first handler and the call returns null instead of the URIs.
        if (emns.putIfAbsent(sessionId, listener) == null)
        {
            ret = getURIs();
        }

        return ret;
    }

    @Override
    public void unregisterExecutionMessageListener(SessionToken session, String sessionId, ExecutionMessageNotification listener)
    {
        ArgChecks.notBlank(sessionId, "sessionId");
        // Removal goes by session ID alone and the listener argument is not compared, so whatever
        // handler is registered for that session is dropped.
        emns.remove(sessionId);
    }



    /*
     * ExecutionMessageNotification functionality.
     */
    @Override
    public ReplyMessage<?> dispatch(ExecutionMessage message)
    {
        // Drops the Boolean half of the pair from dispatchTimeout and returns only the reply.
        return dispatchTimeout(message).getFirst();
    }

    @Override
    public SerialisablePair<ReplyMessage<?>, Boolean> dispatchTimeout(ExecutionMessage message)
    {
        ArgChecks.notNull(message, "message");
        SerialisablePair<ReplyMessage<?>, Boolean> ret = null;

        String sessionId = message.getSessionID();
        // ConcurrentHashMap.get throws NullPointerException for a null key, so a message without a
        // session ID fails here, before the missing-handler message is built.
        ExecutionMessageNotification emn = emns.get(sessionId);
        if (emn != null)
        {
            ret = emn.dispatchTimeout(message);
        }
        else
        {
            String msg = "No execution message listener registered for session '%s'.";
            msg = String.format(msg, sessionId);
            throw new InternalServiceException(msg);
        }

        return ret;
    }

    @Override
    public void executionTerminated(String sessionID)
    {
        // The handler is removed before it is notified, so it is told at most once per
        // registration, and later dispatches for this session throw InternalServiceException;
        // unknown IDs are ignored.
        ExecutionMessageNotification emn = emns.remove(sessionID);

        if (emn != null)
        {
            emn.executionTerminated(sessionID);
        }
    }

}
