/*
 * Holds one data element of a process instance for archiving: the instance and element IDs, its
 * type, the values written by nodes and the values set from outside. All fields are final and set
 * once in the constructor. The two value lists are handed out only as iterators.
 */
package de.bellero.adept2.core.datamanager.archive.dbimplementation;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * A data element of an instance with all its values and external values, as it is handed to
 * the archive.
 */
public class DbArchiveDataElement {

	private final UUID instanceID;
	private final int dataElementID;
	private final AdeptDataType type;
	private final String userDefinedType;
	private final List<DbArchiveDataValue> dataValues;
	private final List<DbArchiveExternalValue> externalValues;

	public DbArchiveDataElement(UUID instanceID, int dataElementID, AdeptDataType type, String userDefinedType,
			List<DbArchiveDataValue> dataValues, List<DbArchiveExternalValue> externalValues) {
		this.instanceID = instanceID;
		this.dataElementID = dataElementID;
		this.type = type;
		this.userDefinedType = userDefinedType;
		// The lists are stored as given, not copied, so later changes the caller makes to them
		// show up in the iterators.
		this.dataValues = dataValues;
		this.externalValues = externalValues;
	}

	public UUID getInstanceID() {
		return instanceID;
	}

	public int getDataElementID() {
		return dataElementID;
	}

	public AdeptDataType getType() {
		return type;
	}

	/** @return the name of the user defined type, null for all other types */
	public String getUserDefinedType() {
		return userDefinedType;
	}

	public Iterator<DbArchiveDataValue> getDataValues() {
		return dataValues.iterator();
	}

	public Iterator<DbArchiveExternalValue> getExternalValues() {
		return externalValues.iterator();
	}
}
