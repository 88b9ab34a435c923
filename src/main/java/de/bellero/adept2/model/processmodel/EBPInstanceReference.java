/*
 * Identifies one execution by instance ID, log ID, base template, node ID and iteration, and
 * carries manager URIs; only the runtime manager URIs can be set.
 */
package de.bellero.adept2.model.processmodel;

import de.bellero.adept2.model.globals.EBPType;

import java.io.Serializable;
import java.net.URI;
import java.util.UUID;

/**
 * References the execution of an executable business process: a node (in an iteration) of an instance.
 */
public interface EBPInstanceReference extends Serializable {

	EBPType getType();

	UUID getInstanceID();

	UUID getInstanceLogId();

	UUID getBaseTemplateID();

	int getNodeID();

	int getNodeIteration();

	URI[] getExecutionManagerURIs();

	URI[] getRuntimeManagerURIs();

	void setRuntimeManagerURIs(URI[] runtimeManagerURIs);
}
