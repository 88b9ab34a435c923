package de.bellero.adept2.model.execution;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.globals.ProcessConstants;

/**
 * This {@link Exception} should be thrown whenever an operation cannot be executed because the state of the activity instance is invalid.
 */
public class InvalidActivityStateException extends Exception {

    /**
     * Keep this value fixed so that serialized instances stay readable across builds.
     */
    private static final long   serialVersionUID = -3116436268850841717L;

    /**
     * May be null: the message-only constructor passes no state.
     */
    protected final ProcessConstants.NodeState   activityState;
    /**
     * May be null: every constructor that omits an agent passes null here.
     */
    protected final QualifiedAgent agent;

    /**
     * Variant with a cause but no agent; it delegates with a null agent.
     */
    public InvalidActivityStateException(String msg, ProcessConstants.NodeState activityState, Throwable cause) {
        this(msg, activityState, null, cause);
    }

    /**
     * This is the only constructor that sets a cause. All other paths leave it unset, so
     * Throwable.initCause can still be called on those instances.
     */
    protected InvalidActivityStateException(String msg, ProcessConstants.NodeState activityState, QualifiedAgent agent, Throwable cause) {
        super(msg, cause);
        this.activityState = activityState;
        this.agent = agent;
    }

    /**
     * Creates a new {@link InvalidActivityStateException} object.
     * 
     * @param msg
     *            The exception's message.
     * @param activityState
     *            The invalid activity state the operation that could not be executed required.
     * @param agent
     *            The agent involved in the operation, may be null.
     */
    public InvalidActivityStateException(String msg, ProcessConstants.NodeState activityState, QualifiedAgent agent) {
        // Builds the exception without a cause, unlike the protected constructors.
        super(msg);
        this.activityState = activityState;
        this.agent = agent;
    }

    /**
     * Creates a new {@link InvalidActivityStateException} object.
     * 
     * @param msg
     *            The exception's message.
     * @param activityState
     *            The invalid activity state the operation that could not be executed required.
     */
    public InvalidActivityStateException(String msg, ProcessConstants.NodeState activityState) {
        // The cast is required. With a bare null, both this three-argument constructor and the
        // protected one taking a Throwable would apply, and the call would not compile.
        this(msg, activityState, (QualifiedAgent) null);
    }

    /**
     * Creates a new {@link InvalidActivityStateException} object.
     * 
     * @param msg
     *            The exception's message.
     */
    public InvalidActivityStateException(String msg) {
        // Both the state and the agent are null here. getActivityState and getAgent then return
        // null.
        this(msg, null, (QualifiedAgent) null);
    }

    /**
     * @return The invalid activity state the operation that could not be executed required.
     */
    public ProcessConstants.NodeState getActivityState() {
        // Null when the exception was created with a message only.
        return this.activityState;
    }
    
	/**
	 * Null unless an agent was passed to the constructor.
	 */
	public QualifiedAgent getAgent() {
		return agent;
	}

}
