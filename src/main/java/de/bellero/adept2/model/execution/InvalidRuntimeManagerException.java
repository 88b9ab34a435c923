/*
 * An InvalidActivityStateException that also names the activity whose runtime manager is unusable,
 * keeping the activity reference and its node state for callers to inspect.
 */
package de.bellero.adept2.model.execution;

import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;

/**
 * Thrown when the runtime manager of an activity can't be reached or is not the one the activity
 * runs on.
 */
public class InvalidRuntimeManagerException extends InvalidActivityStateException
{
	private static final long serialVersionUID = 1L;

	/** The activity. */
	private final EBPInstanceReference activity;

	/** The state of the activity's node. */
	private final NodeState nodeState;

	public InvalidRuntimeManagerException(EBPInstanceReference activity, NodeState nodeState)
	{
		// Delegates with a null cause, for failures not triggered by another exception.
		this(activity, nodeState, null);
	}

	public InvalidRuntimeManagerException(EBPInstanceReference activity, NodeState nodeState, Throwable cause)
	{
		// The node state goes to the superclass constructor as well; this class keeps its own
		// field for getNodeState.
		super("The runtime manager of the activity " + activity + " (node state " + nodeState + ") is not valid.", nodeState, cause);
		this.activity = activity;
		this.nodeState = nodeState;
	}

	/** @return the activity */
	public EBPInstanceReference getActivity()
	{
		return activity;
	}

	/** @return the state of the activity's node */
	public NodeState getNodeState()
	{
		return nodeState;
	}
}
