/*
 * Reports an operation refused on an instance together with the status that refused it. Each
 * constructor sets either the execution status or the migration status and leaves the other null,
 * so at most one of them is non-null. getPreventingState turns whichever was set into its constant
 * name.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;

import java.util.UUID;

/**
 * Thrown when an operation is not allowed in the current execution or migration status of an instance.
 */
public class InvalidInstanceStateException extends Exception {

	private static final long serialVersionUID = -2870551658130420935L;

	private final UUID instanceID;

	private final InstanceExecutionStatus instanceExecutionStatus;

	private final InstanceMigrationStatus instanceMigrationStatus;

	/**
	 * A literal null status matches both constructors and does not compile, so a null must be cast
	 * to one of the status types.
	 */
	public InvalidInstanceStateException(UUID instanceID, InstanceExecutionStatus executionStatus, String message) {
		super(message);
		this.instanceID = instanceID;
		this.instanceExecutionStatus = executionStatus;
		this.instanceMigrationStatus = null;
	}

	public InvalidInstanceStateException(UUID instanceID, InstanceMigrationStatus migrationStatus, String message) {
		super(message);
		this.instanceID = instanceID;
		this.instanceExecutionStatus = null;
		this.instanceMigrationStatus = migrationStatus;
	}

	/**
	 * @return the ID of the instance
	 */
	public UUID getInstanceID() {
		return instanceID;
	}

	/**
	 * @return the execution status that forbids the operation, <code>null</code> if the migration status forbids it
	 */
	public InstanceExecutionStatus getInstanceExecutionStatus() {
		return instanceExecutionStatus;
	}

	/**
	 * @return the migration status that forbids the operation, <code>null</code> if the execution status forbids it
	 */
	public InstanceMigrationStatus getInstanceMigrationStatus() {
		return instanceMigrationStatus;
	}

	/**
	 * @return the name of the execution or migration status that forbids the operation
	 */
	public String getPreventingState() {
		// The execution status takes precedence, but since only one status is ever set, this picks
		// the one the constructor received; e.g. a migration-status exception yields the migration
		// constant.
		Enum<?> state = instanceExecutionStatus != null ? instanceExecutionStatus : instanceMigrationStatus;
		// This returns null if the constructor got a null status, and otherwise Enum.name(), which
		// is the constant name and not a localised text.
		return state == null ? null : state.name();
	}
}
