/*
 * Holds two independent statuses of one instance, migration and execution, each with a long date
 * and a comment. InvalidInstanceStateException carries one of these two status kinds.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.ProcessConstants.InstanceExecutionStatus;
import de.bellero.adept2.model.globals.ProcessConstants.InstanceMigrationStatus;

import java.io.Serializable;
import java.util.UUID;

/**
 * The migration and execution status of an instance, each with the time it was set and a comment.
 */
public interface InstanceStatus extends Serializable {

	UUID getInstanceID();

	InstanceMigrationStatus getMigrationStatus();

	long getMigrationStatusDate();

	String getMigrationStatusComment();

	InstanceExecutionStatus getExecutionStatus();

	long getExecutionStatusDate();

	String getExecutionStatusComment();
}
