/*
 * Checked communication-stack exception that records, next to its message, the callback identifier
 * for which no callback object is registered.
 */
package de.bellero.adept2.model.communication;

import java.net.URI;

/**
 * Thrown on the server side when a callback message arrives for a callback identifier that has no
 * (or no longer a) registered callback object.
 */
public class CallbackObjectNotRegistered extends CommunicationStackException
{
    private static final long serialVersionUID = 1L;

    /** The identifier of the callback that is not registered. */
    protected final URI callbackURI;

    public CallbackObjectNotRegistered(String message, URI callbackURI)
    {
        super(message);
        // The URI is stored without a check and is returned unchanged by the getter, so it may be
        // null.
        this.callbackURI = callbackURI;
    }

    /**
     * @return The identifier of the callback that is not registered.
     */
    public URI getCallbackURI()
    {
        return callbackURI;
    }
}
