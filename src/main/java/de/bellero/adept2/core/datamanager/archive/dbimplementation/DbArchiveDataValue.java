/*
 * Extends the external value record with the node, iteration and validity of a value written by a
 * process node. All its own fields are set once through the constructor.
 */
package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import java.sql.Timestamp;

/**
 * A value of a data element written by a node in an iteration, as it is read from the data
 * manager's tables and written to the archive.
 */
public class DbArchiveDataValue extends DbArchiveExternalValue {

	private final int nodeID;
	private final int iteration;
	private final boolean valid;

	public DbArchiveDataValue(int nodeID, int iteration, Timestamp createTime, int agent, int orgPosition, boolean isNull,
			boolean valid, Object value) {
		// The constructor takes nodeID and iteration first and valid just before value, so its
		// argument order differs from the superclass constructor.
		super(createTime, agent, orgPosition, isNull, value);
		this.nodeID = nodeID;
		this.iteration = iteration;
		this.valid = valid;
	}

	public int getNodeID() {
		return nodeID;
	}

	public int getIteration() {
		return iteration;
	}

	public boolean isValid() {
		return valid;
	}
}
