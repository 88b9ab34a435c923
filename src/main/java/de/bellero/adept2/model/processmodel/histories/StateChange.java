package de.bellero.adept2.model.processmodel.histories;

import de.bellero.adept2.model.processmodel.Node;

/**
 *  This is a class for state change history entries
*/
public class StateChange extends ExecutionHistoryEntry {

	/**
	 * Iteration and node tie each state change subclass to one node.
	 */
	protected int iteration;

	protected Node node;

}
