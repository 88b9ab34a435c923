package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;

/**
 * An user tries to access a highLevelObject that is not managed on this server.
 */
public class WrongAgentException extends IllegalArgumentException {

    /**
     * Keep this value fixed so that serialized instances stay readable across builds.
     */
    private static final long serialVersionUID = 1614658418486762334L;

    /**
     * The agent the got called to act for
     */
    public final QualifiedAgent callerAgent;
    
    /**
     * The agent the previously acted for
     */
    public final QualifiedAgent expectedAgent;

    /**
     * The staff assignment rule the caller does not satisfy (null if an agent was expected)
     */
    public final String expectedSar;

    /**
     * Constructor to set the qualifiedAgent.
     * 
     * @param message
     *            the message to be displayed
     * @param expectedAgent
     *            The agent the got contacted for
     * @param callerAgent
     *            The agent which now contacted this agent
     */
    public WrongAgentException(String message, QualifiedAgent expectedAgent, QualifiedAgent callerAgent) {
        // This is an IllegalArgumentException, so it is unchecked and callers do not have to
        // declare it.
        super(message);

        // The constructor takes the expected agent before the caller agent. Swapping the arguments
        // silently swaps the meaning of the two public fields.
        this.expectedAgent = expectedAgent;
        this.callerAgent = callerAgent;
        this.expectedSar = null;
    }

    /**
     * @param message
     *            the message to be displayed
     * @param callerAgent
     *            The agent which now contacted this agent
     * @param expectedSar
     *            The staff assignment rule the caller does not satisfy
     */
    public WrongAgentException(String message, QualifiedAgent callerAgent, String expectedSar) {
        super(message);
        this.expectedAgent = null;
        this.callerAgent = callerAgent;
        this.expectedSar = expectedSar;
    }

    public QualifiedAgent getCallingAgent() {
        return callerAgent;
    }

    public QualifiedAgent getExpectedAgent() {
        return expectedAgent;
    }

    public String getExpectedSar() {
        return expectedSar;
    }

}
