/*
 * Checked exception for a worklist item whose state forbids the requested operation. It can carry
 * that state, so callers can react to it without parsing the message.
 */
package de.bellero.adept2.model.worklistmodel;

import de.bellero.adept2.model.globals.WorklistConstants;

/**
 * Thrown when an operation is not allowed in the current state of a worklist item.
 */
public class InvalidWorklistItemStateException extends Exception
{
	private static final long serialVersionUID = 1L;

	/** The state of the item, {@code null} if not known. */
	private final WorklistConstants.WorklistItemState state;

	public InvalidWorklistItemStateException(String message)
	{
		super(message);
		// A bare message leaves the state unknown, so getState returns null for exceptions built
		// this way.
		this.state = null;
	}

	public InvalidWorklistItemStateException(WorklistConstants.WorklistItemState state)
	{
		super("The operation is not allowed in the worklist item state " + state + ".");
		this.state = state;
	}

	/** @return the state of the item, {@code null} if not known */
	public WorklistConstants.WorklistItemState getState()
	{
		return state;
	}
}
