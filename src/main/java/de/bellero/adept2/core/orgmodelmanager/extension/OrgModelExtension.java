package de.bellero.adept2.core.orgmodelmanager.extension;

import de.bellero.adept2.base.configuration.AbortServiceException;
import de.bellero.adept2.base.security.AFCallbackHandler;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;

import java.util.Map;
import java.util.concurrent.Future;

/**
 * Provides extension functionality to an {@link OrgModelManager}, such as authentication of users and the populating of an {@link Agent}s attributes.
 * An {@link OrgModelExtension} might query an external system, i.e. LDAP directory.
 *
 */
public interface OrgModelExtension {

    /**
     * Initialises the extension. This function should only be called by the creator/owner of the extension.
     *
     * @throws AbortServiceException
     *         if the service cannot be initialised
     */
    public void start() throws AbortServiceException;

    /**
     * Shuts this down and frees any claimed resources. This function should only be called by the creator/owner of the extension.
     */
    public void shutdown();

    /**
     * Get Id of this Extension
     *
     * @return the id of the extension
     */
    public String getId();

    /**
     * Get the authentication priority to determine the order in which extensions are checked.
     *
     * @return the priority of the extension
     */
    public int getAuthenticationPriority();

    /**
     * Returns the domain against Org-Positions that are unknown to this extension are delegated
     *
     * @return the domain for unknown Org-Positions or null if Org-Positions may not be delegated
     */
    public default String getOrgPosDomain() {
        // Returning null means Org-Positions unknown to this extension may not be delegated.
        // Extensions that allow delegation must override this.
        return null;
    }

    /**
     * Authentication of Entities.
     *
     * @param omeUid
     *            the UID of the OrgModelEntity to be authenticated
     * @param method
     *            the authentication method.
     * @param authenticationData
     *            the method dependent authentication data
     * @param callbackHandler
     *            the callbackHandler to be used when more information is needed from e.g. the client
     * @return true if the given data is enough for authentication
     * @throws AuthenticationException
     *             if an error occurred during authentication
     */
    public boolean authenticate(String omeUid, String method, byte[] authenticationData, AFCallbackHandler callbackHandler)
            throws AuthenticationException;

    /**
     * Returns the additional attributes
     *
     * @param omeUid
     *            the uid of the Org-Model-Entity
     * @param attributes
     *            the wanted attributes
     * @return the additional attributes as key value pairs
     */
    @Deprecated(since = "13.0.0", forRemoval = true)
    public default Map<String, String> getEntityAttributes(String omeUid, String... attributes) {
        // The default returns null instead of an empty map, so callers must handle null for every
        // extension that does not override this.
        return null;
    }

    /**
     * Sets the external values the given attribute keys to the given values
     *
     * @param omeUid
     *            the uid of the Org-Model-Entity
     * @param attributes
     *            the key value pairs of the attribute names and values that should be set
     */
    public void setEntityAttributes(String omeUid, Map<String, String> attributes);

    /**
     * Starts the automated synchronisation of the Org-Model with the data source connected to the extension (if any exists).
     *
     * @param session
     *            the session for data source access
     * @return a future that returns Boolean#TRUE if the synchronisation started successfully
     */
    public Future<Boolean> startSynchronisation(SessionToken session);

}
