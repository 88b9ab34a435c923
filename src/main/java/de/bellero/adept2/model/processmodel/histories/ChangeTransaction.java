/*
 * Groups ChangeOperation entries with a time stamp, a process reference, an integer id and an
 * originator string.
 */
package de.bellero.adept2.model.processmodel.histories;

import java.util.List;

public class ChangeTransaction {

	protected List<ChangeOperation> changeOperations;

	protected long timeStamp;

	protected Process process;

	protected int id;

	protected String originator;
};
