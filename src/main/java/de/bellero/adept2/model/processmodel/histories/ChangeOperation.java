/*
 * Bundles applied ChangePrimitive entries with a time stamp and a type string.
 */
package de.bellero.adept2.model.processmodel.histories;

import java.util.List;

public class ChangeOperation {

	protected List<ChangePrimitive> appliedChangePrimitives;

	protected long timeStamp;

	protected String operationType;

};
