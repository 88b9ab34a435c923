package de.bellero.adept2.model.common.paramref;

import de.bellero.adept2.model.common.i18n.LocalisationFactory;
import de.bellero.adept2.model.common.i18n.LocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.StringTools;

import java.io.Serializable;
import java.util.Locale;

/**
 * Represents a reference to a parameter.
 */
public class ParameterRef implements Serializable, LocalisedString {

	private static final long serialVersionUID = -7795758251894311020L;

	protected final String name;
	protected final ProcessConstants.AdeptDataType dataType;
	/**
	 * A blank name becomes null so that equals and hashCode treat it like no user defined type.
	 */
	protected final String udtName;

	/**
	 * The constructor.
	 *
	 * @param dataType the {@link ProcessConstants.AdeptDataType}
	 * @param name     name of primitive data variable with specified data type
	 */
	public ParameterRef(ProcessConstants.AdeptDataType dataType, String name) {
		this(name, dataType, null, false);
		// Checked after this(...) because Java requires that call first. The protected constructor
		// lets null names through; the public ones do not.
		ArgChecks.notNull(name, "name");
	}

	/**
	 * The constructor.
	 *
	 * @param dataType the {@link ProcessConstants.AdeptDataType}
	 * @param name     name of primitive data variable with specified data type
	 * @param udtName  name of user defined data type (if dataType is "User defined type")
	 */
	public ParameterRef(String name, ProcessConstants.AdeptDataType dataType, String udtName) {
		this(name, dataType, udtName, false);
		ArgChecks.notNull(name, "name");
	}

	/**
	 * The constructor.
	 *
	 * @param dataType the {@link ProcessConstants.AdeptDataType}
	 * @param name     name of primitive data variable with specified data type, may be <code>null</code>
	 * @param udtName  name of user defined data type (if dataType is "User defined type")
	 * @param ignore   ignored, only distinguishes this constructor from the public one
	 */
	protected ParameterRef(String name, ProcessConstants.AdeptDataType dataType, String udtName, boolean ignore) {
		// name may be null, but if given it must not be blank.
		ArgChecks.notNull(dataType, "dataType");
		if (name != null)
			ArgChecks.notBlank(name, "name");
		if ((udtName != null) && (StringTools.trim(udtName).length() <= 0)) {
			udtName = null;
		}

		this.dataType = dataType;
		this.name = name;
		this.udtName = udtName;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the dataType
	 */
	public ProcessConstants.AdeptDataType getDataType() {
		return dataType;
	}

	/**
	 * @return the udtname
	 */
	public String getUdtName() {
		return udtName;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// The user defined type name is left out, and a null name prints as "null".
		sb.append('%').append(ParameterRefTools.toTypeKey(dataType)).append(':').append(name).append('%');
		return sb.toString();
	}

	/**
	 * @see de.bellero.adept2.model.common.i18n.LocalisedString#toLocalisedString(de.bellero.adept2.model.common.i18n.LocalisationFactory,
	 *      java.util.Locale)
	 */
	@Override
	public String toLocalisedString(LocalisationFactory locFac, Locale loc) {
		// "%%" produces a literal percent sign, giving for example "'%<type key>:x%'" in single
		// quotes.
		return String.format("'%%%1$s:%2$s%%'", ParameterRefTools.toTypeKey(getDataType()), getName());
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Includes the class so that hash codes agree with the exact-class test in equals.
		return new HashCalc(getClass()).feed(name).feed(dataType).feed(udtName).hashCode();
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;

		ParameterRef other = (ParameterRef) obj;
		if (!StringTools.equal(name, other.name))
			return false;
		if (dataType != other.dataType)
			return false;
		if (!StringTools.equal(udtName, other.udtName))
			return false;

		return true;
	}
}
