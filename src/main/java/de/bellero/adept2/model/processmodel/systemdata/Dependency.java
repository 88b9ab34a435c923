package de.bellero.adept2.model.processmodel.systemdata;

import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.util.ArgChecks;

import java.util.UUID;

/**
 * Provides the information about specific system data dependencies.
 *
 */
public class Dependency {

	/**
	 * Enumeration which contains all available system data providers.
	 * 
	 */
	public enum SystemDataProvider {
		/**
		 * A dependency on an arbitrary data element.
		 */
		ARBITRARY_DATA_ELEMENT("Data Element"); //$NON-NLS-1$

		private final String name;

		SystemDataProvider(String displayName) {
			name = displayName;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see Enum#toString()
		 */
		@Override
		public String toString() {
			return this.name;
		}
	}

	/**
	 * Holds the enum constant name, not the enum, so one field covers both SystemDataProvider and
	 * SystemDataProducer. getType maps it back, so constant names must never be shared between the
	 * two enums.
	 */
	private final String type;
	private final int argID;
	private final String argName;
	private final AdeptDataType argDataType;
	protected final String argUdtName;
	private final UUID argIdentifierID;

	/**
	 * Constructor for a {@link SystemDataProvider#ARBITRARY_DATA_ELEMENT} dependency.
	 * 
	 * @param dataElement
	 *            the corresponding data element
	 */
	public Dependency(DataElement dataElement) {
		ArgChecks.notNull(dataElement, "dataElement"); //$NON-NLS-1$
		// Uses name() rather than toString(). toString() returns the display text "Data Element",
		// which valueOf in getType would not accept.
		type = SystemDataProvider.ARBITRARY_DATA_ELEMENT.name();
		argID = dataElement.getID();
		argName = dataElement.getName();
		argDataType = dataElement.getDataType();
		argUdtName = dataElement.getUDTName();
		argIdentifierID = dataElement.getIdentifierID();
	}

	/**
	 * Constructor for a system data producer dependency.
	 * 
	 * @param type
	 *            the corresponding {@link SystemDataProducer}
	 * @param id
	 *            the corresponding node ID
	 * @param name
	 *            the corresponding node name
	 */
	public Dependency(SystemDataProducer type, int id, String name) {
		ArgChecks.notNull(type, "type"); //$NON-NLS-1$
		ArgChecks.notNull(name, "name"); //$NON-NLS-1$
		this.type = type.name();
		argID = id;
		argName = name;
		argDataType = type.getParameterProperties().getDataType();
		// Producer dependencies never carry a user defined type name.
		argUdtName = null;
		argIdentifierID = type.getParameterProperties().getIdentifierID();
	}

	/**
	 * @return the type (either a {@link SystemDataProvider} or a
	 *         {@link SystemDataProducer}).
	 */
	public Object getType() {
		// Provider names are tried first. A name unknown to both enums makes the second valueOf
		// throw IllegalArgumentException.
		try {
			return SystemDataProvider.valueOf(this.type);
		} catch (IllegalArgumentException e) {
			return SystemDataProducer.valueOf(this.type);
		}
	}

	/**
	 * @return either the ID of the corresponding system data or the ID of the
	 *         node which produces this system data
	 */
	public int getArgumentID() {
		return argID;
	}

	/**
	 * @return either the name of the corresponding system data or the name of
	 *         the node which produces this system data
	 */
	public String getArgumentName() {
		return argName;
	}

	/**
	 * @return the data type of the corresponding system data if this is
	 *         available, {@code null} otherwise
	 */
	public AdeptDataType getArgumentDataType() {
		return argDataType;
	}

	/**
	 * @return {@code null} if this dependency is not a data element class or a
	 *         user defined type, otherwise the value of the corresponding user
	 *         defined type
	 */
	public String getArgumentUdtName() {
		return this.argUdtName;
	}

	/**
	 * @return the identifier id of this dependency
	 */
	public UUID getArgumentIdentifierID() {
		return argIdentifierID;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Requires the exact same class, so a subclass instance is never equal to a plain
		// Dependency.
		if (!obj.getClass().equals(this.getClass())) {
			return false;
		}
		Dependency dep = (Dependency) obj;

		// argUdtName is left out of the comparison. Two dependencies differing only in their UDT
		// name are equal.
		if (!this.type.equals(dep.type)) {
			return false;
		}
		if (this.argID != dep.argID) {
			return false;
		}
		if (!this.argName.equals(dep.argName)) {
			return false;
		}

		if (this.argDataType != dep.argDataType) {
			return false;
		}
		if (this.argIdentifierID.equals(dep.argIdentifierID)) {
			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// XORs the same five fields that equals compares, so equal dependencies always get equal
		// hashes.
		return this.type.hashCode() ^ this.argID ^ this.argName.hashCode() ^ this.argDataType.hashCode() ^ this.argIdentifierID.hashCode();
	}

}
