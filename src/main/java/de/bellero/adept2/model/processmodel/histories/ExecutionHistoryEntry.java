package de.bellero.adept2.model.processmodel.histories;

import de.bellero.adept2.model.processmodel.Instance;

/**
 *  This is a generic class which represents a execution history entry
*/
public class ExecutionHistoryEntry {

	/**
	 * These fields are inherited by every state change and structural change entry.
	 */
	protected long timeStamp;

	protected int id;

	protected String originator;

	protected Instance instance;

}
