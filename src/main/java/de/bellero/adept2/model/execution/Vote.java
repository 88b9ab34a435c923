package de.bellero.adept2.model.execution;

/**
 * The vote of a participant of a two-phase commit.
 */
public enum Vote
{
	/** The participant can commit. */
	COMMIT,
	/** The participant requests a rollback. */
	ROLLBACK
}
