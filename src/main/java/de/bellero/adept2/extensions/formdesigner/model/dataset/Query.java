package de.bellero.adept2.extensions.formdesigner.model.dataset;

import java.util.UUID;

/** Interface for a Query of a DataSet */
public interface Query {
	/** Every query has an ID */
	UUID getID();

	/** Every query has a name */
	String getName();
}
