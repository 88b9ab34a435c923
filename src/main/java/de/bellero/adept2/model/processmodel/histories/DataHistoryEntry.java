/*
 * Records one data value, kept as a string, with its originator, time stamp, iteration, instance
 * and node, plus its data type and a user-defined type name; fields only, no behavior.
 */
package de.bellero.adept2.model.processmodel.histories;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;

/**
 *  This class represents a data history entry
*/
public class DataHistoryEntry {

	protected String originator;

	protected String value;

	protected long timeStamp;

	protected int iteration;

	protected Instance instance;

	protected Node node;

	protected String userDefinedType;

	protected ProcessConstants.AdeptDataType type;

}
