package de.bellero.adept2.base.globalregistry.abstractimplementation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SecurityTokenIntegrityException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.base.sessionmanagement.SignedSecurityToken;
import de.bellero.adept2.util.ArgChecks;

import java.net.URI;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Describes services published by a component together with the credentials of the publisher, which are used to check
 * access authorisation.
 */
public class PublishedServiceInformation {

    private UUID securityTokenId;

    // description of the agent responsible for publishing a service
    protected final QualifiedAgent publishingAgent;

    // description of the component publishing a service
    protected final URI[] publishingComponent;

    // URIs of the service in the local service category
    protected final List<URI> localServiceUris;

    // URIs of the service in the global service category
    protected final List<URI> globalServiceUris;

    private boolean published;


    /**
     * Creates the entry from a live session. It records the security token ID, which the
     * credential check later requires, and the entry starts unpublished.
     */
    public PublishedServiceInformation(List<URI> localServiceUris, List<URI> globalServiceUris, SessionToken session,
            PublicKey key) throws SecurityTokenIntegrityException {
        ArgChecks.notEmpty(localServiceUris, "localServiceUris");
        ArgChecks.notEmpty(globalServiceUris, "globalServiceUris");
        ArgChecks.notNull(session, "session");
        ArgChecks.notNull(key, "key");

        // Defensive, unmodifiable copies, so later changes to the argument lists do not affect
        // this entry.
        this.localServiceUris = Collections.unmodifiableList(new ArrayList<URI>(localServiceUris));
        this.globalServiceUris = Collections.unmodifiableList(new ArrayList<URI>(globalServiceUris));
        this.published = false;

        SignedSecurityToken secToken = session.getSecurityToken();
        securityTokenId = secToken.getID(key);
        this.publishingAgent = secToken.getQualifiedAgent(key);
        // Cloned so that the stored component does not change with the session's array.
        this.publishingComponent = session.getChildCallingComponent().clone();
    }

    /**
     * Creates an entry without a security token ID, which is marked published at once. With a null
     * ID the token check passes for any session, and system roles are accepted in place of the
     * publishing agent.
     */
    public PublishedServiceInformation(QualifiedAgent publishingAgent, List<URI> publishingComp, List<URI> localServUris,
            List<URI> globalServUris) {
        ArgChecks.notNull(publishingAgent, "publishingAgent");
        ArgChecks.notEmpty(publishingComp, "publishingComp");
        ArgChecks.notEmpty(localServUris, "localServUris");
        ArgChecks.notEmpty(globalServUris, "globalServUris");

        this.securityTokenId = null;
        this.publishingAgent = publishingAgent;
        this.publishingComponent = publishingComp.toArray(new URI[publishingComp.size()]);
        this.localServiceUris = Collections.unmodifiableList(new ArrayList<URI>(localServUris));
        this.globalServiceUris = Collections.unmodifiableList(new ArrayList<URI>(globalServUris));
        this.published = true;
    }

    public List<URI> getLocalServiceUris() {
        return this.localServiceUris;
    }

    public List<URI> getGlobalServiceUris() {
        return this.globalServiceUris;
    }

    public QualifiedAgent getPublishingAgent() {
        return this.publishingAgent;
    }

    public URI[] getPublishingComponent() {
        // Returns a copy, so callers cannot modify the stored component.
        return this.publishingComponent.clone();
    }

    public void publish() {
        this.published = true;
    }

    public boolean isPublished() {
        return this.published;
    }

    /**
     * Checks the credentials of the given session against the ones of the publisher, without override and logging.
     * 
     * @param session the session whose credentials are checked
     * @param key the key for reading the security token of the session
     * 
     * @return true if the credentials of the session match the ones of the publisher
     * 
     * @throws SecurityTokenIntegrityException if the security token of the session cannot be read
     */
    public boolean checkCredentials(SessionToken session, PublicKey key) throws SecurityTokenIntegrityException {
        return checkCredentials(session, key, null, null);
    }

    /**
     * Checks the credentials of the given session against the ones of the publisher.
     * 
     * @param session the session whose credentials are checked
     * @param key the key for reading the security token of the session
     * @param override can be null. Otherwise, if it equals the child calling component of <code>session</code>, this
     *            returns true.
     * @param logger optional, for trace purposes. If not null, log what is checked and what has matched or not.
     * 
     * @return true if the security token is valid, the agent is a system role (without stored security token) or the
     *         publishing agent, and the child calling component is the publishing component; or if the override matches
     * 
     * @throws SecurityTokenIntegrityException if the security token of the session cannot be read
     */
    public boolean checkCredentials(SessionToken session, PublicKey key, URI[] override, Logger logger)
            throws SecurityTokenIntegrityException {
        //get credentials from session token
        SignedSecurityToken secToken = session.getSecurityToken();
        UUID currentSecTokenId = secToken.getID(key);
        QualifiedAgent currentAgent = secToken.getQualifiedAgent(key);
        URI[] childCallComp = session.getChildCallingComponent();

        // Holding either the "LocalSystemRole" or the "SystemRole" capability counts as a system
        // role.
        boolean systemRole = secToken.hasOneCapability(key, "LocalSystemRole", "SystemRole");

        //check credentials
        boolean secTokenValid = this.securityTokenId == null || this.securityTokenId.equals(currentSecTokenId);
        boolean systemRoleFound = this.securityTokenId == null && systemRole;
        boolean publishingAgentFound = this.publishingAgent.equals(currentAgent);
        boolean publishingComponentFound = Arrays.equals(this.publishingComponent, childCallComp);

        // The explicit null check is needed because Arrays.equals would treat a null override and
        // a null component as equal.
        boolean overrideSetAndAllowed = override != null && Arrays.equals(override, childCallComp);
        // The message is only formatted when FINE logging is enabled.
        if (logger != null && logger.isLoggable(Level.FINE)) {
            String msg = "Result of checking credentials of session token (ID: %s (%s), calling component: %s (%s), qualified agent: %s, security token ID: %s): "
                    +
                    "secTokenValid: %s, systemRoleFound: %s, publishingAgentFound: %s, publishingComponentFound: %s, overrideSetAndAllowed: %s";
            msg = String.format(msg,
                    session.getSessionID(), session.getChildSessionID(),
                    Arrays.toString(session.getCallingComponent()), Arrays.toString(childCallComp),
                    currentAgent, currentSecTokenId,
                    secTokenValid, systemRoleFound, publishingAgentFound, publishingComponentFound, overrideSetAndAllowed);
            logger.fine(msg);
        }
        if (
        (
        // normal case: credentials of session token match previously saved ones
        secTokenValid && (systemRoleFound || publishingAgentFound) && publishingComponentFound)
        ||
        // override case
        overrideSetAndAllowed) {
            return true;
        }
        return false;
    }

    /**
     * Clears the stored token ID. From then on, credentials are checked as for an entry without a
     * token: any token ID passes, and system roles are accepted.
     */
    public void securityManagerChanged() {
        this.securityTokenId = null;
    }
}
