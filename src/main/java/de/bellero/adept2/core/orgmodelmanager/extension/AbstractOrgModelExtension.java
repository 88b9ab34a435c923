package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.configuration.ConfigurationDescription;
import de.bellero.adept2.base.configuration.Property;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.apache.commons.configuration2.Configuration;

/**
 * This can be used as base class to easily create OrgModelExtensions.
 */
@ConfigurationDescription(properties =
{
    @Property(name = AbstractOrgModelExtension.CONF_AUTH_PRIORITY, type = Property.Type.INT,
                    defaultValue = "100", description = "The priority to use this org model extension relative to other org model extensions. "
                                    + "Extensions with higher priority will be preferred. "
                                    + "Use a negative value to disable authentication at the extension.")
})
public abstract class AbstractOrgModelExtension implements OrgModelExtension
{
    /** The identifier of the extension. */
    protected final String extensionId;

    /**
     * The logger for this extension.
     */
    protected final Logger logger;

    /** The authentication priority of this extension. */
    private final int authPrio;

    /** To distinguish which update came from the org model manager and which from a change in the org model. */
    protected final ThreadLocal<Queue<String>> ignoredUids;

    /**
     * The configuration parameter name for the authentication priority of this org model extension. <br>
     * The priority to use this org model extension relative to other org model extensions. Extensions with higher priority will be preferred.<br>
     * Use a negative value to disable authentication at the extension.
     */
    public static final String CONF_AUTH_PRIORITY = "AuthenticationPriority";

    /**
     * Instantiates a new abstract org model extension.
     * 
     * @param id
     *            The extension identifier.
     * @param cfg
     *            The configuration.
     * @param logServ
     *            The log service.
     * @param registry
     *            The registry.
     */
    public AbstractOrgModelExtension(String id, Configuration cfg, LogService logServ, Registry registry)
    {
        // The id is stored as given and returned unchanged by getId, which authenticate also uses
        // in its error message.
        this.extensionId = id;
        this.logger = logServ.getClassSpecificJulLogger(getClass());
        // Read once at construction, so a configuration change only takes effect for a new
        // instance.
        this.authPrio = cfg.getInt(CONF_AUTH_PRIORITY);
        // Each thread gets its own queue. Uids ignored on one thread never suppress updates
        // arriving on another.
        this.ignoredUids = new ThreadLocal<>();
    }

    /**
     * Authenticates the user (or component) at the org model. Fails if authentication is disabled for this
     * extension (negative priority).
     *
     * @param agentName
     *            The agent name provided by the user (or component).
     * @param method
     *            Identifier of the method to be used to authenticate the user (or component).
     * @param authenticationData
     *            The authentication data (e.g. a password token) provided by the user (or component).
     * @param callbackHandler
     *            The handler for challenge response authentication.
     * @return True if the authentication was successful, false otherwise.
     * @throws AuthenticationException
     *             Thrown when authentication is disabled for this extension or an error occurs during authentication.
     */
    @Override
    public final boolean authenticate(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
                    throws AuthenticationException
    {
        // Only negative values disable authentication; zero still allows it. authenticate_ is
        // never reached while disabled.
        if (this.authPrio < 0)
        {
            String msg = String.format("Authentication for extension %s is not activated!", getId());
            throw new AuthenticationException(msg, false);
        }
        return authenticate_(agentName, method, authenticationData, callbackHandler);
    }

    /**
     * Authenticates the user (or component) at the org model.
     *
     * @param agentName
     *            The agent name provided by the user (or component).
     * @param method
     *            Identifier of the method to be used to authenticate the user (or component).
     * @param authenticationData
     *            The authentication data provided by the user (or component).
     * @param callbackHandler
     *            The handler for challenge response authentication.
     * @return True if the authentication was successful, false otherwise.
     * @throws AuthenticationException
     *             Thrown when an error occurs during authentication.
     */
    protected abstract boolean authenticate_(String agentName, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
                    throws AuthenticationException;

    /**
     * Gets the id of this extension.
     * 
     * @return The id.
     */
    @Override
    public String getId()
    {
        return this.extensionId;
    }

    /**
     * Gets the priority of this org model extension to be used during authentication
     * 
     * @return The priority to use this org model extension relative to other org model extensions. Extensions with higher priority will be preferred.<br>
     *         A negative value means authentication at the extension is disabled.
     */
    @Override
    public int getAuthenticationPriority()
    {
        return this.authPrio;
    }

    /**
     * Starts this extension.
     */
    @Override
    public void start() throws AbortServiceException
    {}

    /**
     * Shuts down this extension.
     */
    @Override
    public void shutdown()
    {}

    // Extensions that support synchronisation must override this. The default always throws.
    @Override
    public Map<String, String> getEntityAttributes(String uid, String... args)
    {
        throw new UnsupportedOperationException("This extension does not support synchronisation.");
    }

    @Override
    public void setEntityAttributes(String uid, Map<String, String> attributes)
    {
        // A null queue means this thread has no ignored uids, so every update is passed on.
        Queue<String> q = this.ignoredUids.get();
        // Only the head of the queue is compared. A uid ignored behind another one is still
        // applied, and nothing is removed here; the caller must call unignoreUpdate.
        if (q == null || !uid.equals(q.peek())) updateAttributesFromOrgModel(uid, attributes);
    }

    /**
     * Updates the attributes in this extension. This method should use ignoreUpdate and unignoreUpdate to avoid circular references.
     * 
     * @param uid
     *            The entity's unique id.
     * @param attributes
     *            The new attributes.
     */
    protected void updateAttributesFromOrgModel(String uid, Map<String, String> attributes)
    {
        throw new UnsupportedOperationException("This extension does not support synchronisation.");
    }

    /**
     * Starts the synchronisation.
     * 
     * @param session
     *            The session to use for submitting the updates.
     * @return The future for the started operation. If null is returned, no asynchronous start is possible.
     */
    @Override
    public Future<Boolean> startSynchronisation(SessionToken session)
    {
        // Returning null tells the caller that no asynchronous start is possible.
        return null;
    }

    /**
     * Adds the given entity uid to the ignored updates for the current thread.
     * @param uid The entity uid.
     */
    public void ignoreUpdate(String uid)
    {
        // The queue is created lazily, so threads that never ignore anything hold no queue.
        Queue<String> q = this.ignoredUids.get();
        if (q == null)
        {
            q = new LinkedList<>();
            this.ignoredUids.set(q);
        }

        // Duplicates are kept in FIFO order. Each ignoreUpdate needs a matching unignoreUpdate in
        // the same order, or the head blocks later uids.
        q.add(uid);
    }

    /**
     * Removes the first ignored entity uid for this thread if it is equal to the given one.
     * @param uid The entity uid.
     */
    public void unignoreUpdate(String uid)
    {
        Queue<String> q = this.ignoredUids.get();
        if (q != null)
        {
            // A uid that is not at the head leaves the queue unchanged, so out-of-order calls
            // remove nothing.
            if (uid.equals(q.peek())) q.poll();
            // Dropping the empty queue avoids leaving state on pooled threads and lets
            // setEntityAttributes take its null fast path.
            if (q.isEmpty()) this.ignoredUids.remove();
        }
    }
}
