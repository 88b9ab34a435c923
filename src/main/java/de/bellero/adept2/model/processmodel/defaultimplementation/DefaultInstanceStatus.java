/*
 * Stores the migration status and the execution status of one process instance, each with its date
 * in milliseconds and a comment, all fixed at construction. The short constructor stamps both
 * dates with the current time and hands everything to the full constructor. Equality compares
 * every field; the hash leaves out the two comments.
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;
import de.bellero.adept2.model.processmodel.InstanceStatus;

import java.util.Objects;
import java.util.UUID;

/**
 * The default implementation of the status of a process instance: its migration and its execution
 * status, each with the date (in milliseconds) it was set and a comment.
 */
public class DefaultInstanceStatus implements InstanceStatus
{

	private static final long				serialVersionUID	= -1902763170364815539L;

	private final UUID						instanceID;
	private final InstanceMigrationStatus	migrationStatus;
	private final long						migrationStatusDate;
	private final String					migrationStatusComment;
	private final InstanceExecutionStatus	executionStatus;
	private final long						executionStatusDate;
	private final String					executionStatusComment;

	/**
	 * Both status dates are set to the current time.
	 */
	public DefaultInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus, String migrationStatusComment,
			InstanceExecutionStatus executionStatus, String executionStatusComment)
	{
		// currentTimeMillis is called twice. If the clock ticks between the calls, the two dates
		// differ by a millisecond or more, so code must not assume they are equal.
		this(instanceID, migrationStatus, System.currentTimeMillis(), migrationStatusComment, executionStatus, System.currentTimeMillis(),
				executionStatusComment);
	}

	public DefaultInstanceStatus(UUID instanceID, InstanceMigrationStatus migrationStatus, long migrationStatusDate,
			String migrationStatusComment, InstanceExecutionStatus executionStatus, long executionStatusDate, String executionStatusComment)
	{
		this.instanceID = instanceID;
		this.migrationStatus = migrationStatus;
		this.migrationStatusDate = migrationStatusDate;
		this.migrationStatusComment = migrationStatusComment;
		this.executionStatus = executionStatus;
		this.executionStatusDate = executionStatusDate;
		this.executionStatusComment = executionStatusComment;
	}

	@Override
	public UUID getInstanceID()
	{
		return instanceID;
	}

	@Override
	public InstanceMigrationStatus getMigrationStatus()
	{
		return migrationStatus;
	}

	@Override
	public long getMigrationStatusDate()
	{
		return migrationStatusDate;
	}

	@Override
	public String getMigrationStatusComment()
	{
		return migrationStatusComment;
	}

	@Override
	public InstanceExecutionStatus getExecutionStatus()
	{
		return executionStatus;
	}

	@Override
	public long getExecutionStatusDate()
	{
		return executionStatusDate;
	}

	@Override
	public String getExecutionStatusComment()
	{
		return executionStatusComment;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// Uses instanceof against this class, so instances of subclasses can also compare equal.
		if (!(obj instanceof DefaultInstanceStatus))
			return false;
		DefaultInstanceStatus other = (DefaultInstanceStatus) obj;
		// Dates are compared exactly. Two statuses built by the short constructor one millisecond
		// apart are therefore unequal, even with identical statuses and comments.
		return Objects.equals(instanceID, other.instanceID) && migrationStatus == other.migrationStatus
				&& migrationStatusDate == other.migrationStatusDate && Objects.equals(migrationStatusComment, other.migrationStatusComment)
				&& executionStatus == other.executionStatus && executionStatusDate == other.executionStatusDate
				&& Objects.equals(executionStatusComment, other.executionStatusComment);
	}

	@Override
	public int hashCode()
	{
		// The comments are compared in equals but not hashed, which still keeps equal objects on
		// equal hashes. Statuses that differ only in their comments collide.
		return Objects.hash(instanceID, migrationStatus, migrationStatusDate, executionStatus, executionStatusDate);
	}

	@Override
	public String toString()
	{
		// Dates and comments are left out of the text.
		return String.format("%s [%s, %s, %s]", getClass().getSimpleName(), instanceID, migrationStatus, executionStatus);
	}
}
