package de.bellero.adept2.extensions.formdesigner.model.dataset;

import java.util.UUID;

/** Interface for a DataSet */
public interface DataSet {
	/** Every DataSet has an ID */
	UUID getID();

	/** Every DataSet has a name */
	String getName();
}
