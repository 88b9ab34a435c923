package de.bellero.adept2.model.common.systemdata;

import de.bellero.adept2.util.ArgChecks;

/**
 * <p>
 * A dependency is assigned to an input parameter of a user or system activity.
 * It specifies what was/is needed to ensure safe execution.
 * 
 */
public class Dependency {

	/**
	 * Predefined type for a dependency on a data element. The argument then names that element,
	 * e.g. its label.
	 */
	public final static Object DEPENDENCY_TYPE_DATA_ELEMENT = "Data Element";

	private final Object type;
	private final Object argument;

	/**
	 * Creates a new instance.
	 * 
	 * @param type the type, above given constants should be used when applicable, otherwise custom type ids can be chosen.
	 * @param arg argument in which the dependency type is used (e.g. the data element label)
	 */
	public Dependency(Object type, Object arg) {
		ArgChecks.checkForNull(type, "type");
		this.type = type;
		argument = arg;
	}

	/**
	 * @return the dependency type, constant provided above or custom type id
	 */
	public Object getType() {
		return type;
	}

	/**
	 * @return argument in which the dependency type is used (e.g. the data element label)
	 */
	public Object getArgument() {
		return argument;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		// Compares exact runtime classes, so an instance of a subclass never equals a plain
		// Dependency.
		if (obj.getClass().equals(getClass()) == false)
			return false;
		Dependency dep = (Dependency)obj;
		if (dep.getType().equals(this.getType()) == false)
			return false;
		// Fails when exactly one argument is null. After this check both arguments are null or
		// both are non-null.
		if (dep.getArgument() == null ^ this.getArgument() == null)
			return false;
		if (dep.getArgument() == null)
			return true;
		if (dep.getArgument().equals(this.getArgument()) == false)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// The constructor rejects a null type, so this is safe. The argument is optional and is
		// mixed in only when present, which keeps equal dependencies at equal hash codes.
		int hashCode = type.hashCode();
		if (argument != null)
			hashCode = hashCode ^ argument.hashCode();
		return hashCode;
	}

}
