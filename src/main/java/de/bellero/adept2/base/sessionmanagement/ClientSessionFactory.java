/*
 * Gives an authenticated client its agent and issues session tokens for it. The token calls come
 * in pairs, with and without additional attributes. The calls without a calling component rely on
 * the client URIs, so setClientURIs has to be called before them. The interface extends
 * Serializable, so a factory can be passed on in serialized form.
 */
package de.bellero.adept2.base.sessionmanagement;

import java.io.Serializable;
import java.net.URI;
import java.util.Map;

/**
 * What a client gets when it authenticates: the authenticated agent and the means to create sessions for it.
 */
public interface ClientSessionFactory extends Serializable {

    /**
     * @return The agent this factory creates sessions for.
     */
    RichAgent getAuthenticatedAgent();

    /**
     * Sets the URIs of the client once; they are used by the session tokens created without calling component.
     */
    void setClientURIs(URI[] clientURIs);

    /**
     * @param callingComponent
     *        The URIs of the calling component.
     * @return A new top-level session.
     */
    SessionToken getSessionToken(URI[] callingComponent);

    /**
     * @param additionalAttributes
     *        Attributes of the session, or <tt>null</tt>.
     */
    SessionToken getSessionToken(URI[] callingComponent, Map<String, String> additionalAttributes);

    /**
     * @return A new top-level session for the client URIs.
     */
    SessionToken getSessionToken();

    /**
     * The attribute-taking overload of the call without a calling component; as in the
     * two-argument overload, the attributes may be null.
     */
    SessionToken getSessionToken(Map<String, String> additionalAttributes);
}
