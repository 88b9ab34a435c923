package de.bellero.adept2.core.runtimemanager.defaultimplementation;

import de.bellero.adept2.base.sessionmanagement.SessionToken;

/**
 * Interface of the internal application signalling. This is used to define which
 * signals must be supported by an application signalling managing component for
 * client applications.
 */
public interface InternalApplicationSignalling {

    /**
     * Notifies the managing component for client applications that a client
     * application has successfully worked through an activity and has closed.
     *
     * @param session   The session token identifying the session of the application caller.
     * @param sessionID The session ID which the application sends for client identification.
     */
    void applicationClosed(SessionToken session, String sessionID);

    /**
     * Notifies the managing component for client applications that a client
     * application has temporary suspended an activity.
     *
     * @param session   The session token identifying the session of the application caller.
     * @param sessionID The session ID which the application sends for client identification.
     */
    void applicationSuspended(SessionToken session, String sessionID);

    /**
     * Notifies the managing component for client applications that a client
     * application has temporary suspended an activity. Furthermore, the
     * activity will be resumed after the specified timeout.
     *
     * @param session   The session token identifying the session of the application caller.
     * @param sessionID The session ID which the application sends for client identification.
     * @param timeout   The time till the activity is supposed to be resumed.
     */
    void applicationSuspended(SessionToken session, String sessionID, long timeout);

    /**
     * Notifies the managing component for client applications that a client
     * application has reset an activity.
     *
     * @param session   The session token identifying the session of the application caller.
     * @param sessionID The session ID which the application sends for client identification.
     */
    void applicationReset(SessionToken session, String sessionID);

    /**
     * Notifies the managing component for client applications that a client
     * application has failed an activity, i.e. that there has been detected an
     * error in the execution of the activity.
     *
     * @param session      The session token identifying the session of the application caller.
     * @param sessionID    The session ID which the application sends for client identification.
     * @param errorCode    The errorCode which the application sends for an optional error detection.
     * @param errorMessage The errorMessage which the application sends for an optional error detection.
     * @param state        The error state which the application sends.
     */
    void applicationFailed(SessionToken session, String sessionID, String errorMessage, String state, long errorCode);

    /**
     * Notifies the managing component for client applications that a predefined
     * signal, identified by this method's parameters, has been sent by the
     * client application.
     *
     * @param session   The session token identifying the session of the application caller.
     * @param sessionID The session ID which the application sends for client identification.
     * @param signal    The signal type identifier.
     */
    void applicationSignaled(SessionToken session, String sessionID, int signal);
}
