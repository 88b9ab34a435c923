package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.systemdata.Dependency;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a string that some data element consumes ({@link ConsumerString#string}) and the parameter
 * bindings that bind parameters from the consumer node ({@link ConsumerString#parameterBindings})
 * to (data) elements.
 */
public class ConsumerString {
	/**
	 * The string.
	 */
	private String string;
	/**
	 * Maps parameter ids from the execution node of the consumer to a {@link Dependency}.
	 */
	private Map<String, Dependency> parameterBindings;

	/**
	 * Constructor of {@link ConsumerString}
	 * 
	 * @param string
	 *            The string.
	 * @param parameterBindings
	 *            The parameters that belong to the string.
	 */
	public ConsumerString(String string, Map<String, Dependency> parameterBindings) {
		this.string = string;
		// Copies the bindings so later changes by the caller do not affect this object. A null map
		// throws NullPointerException.
		this.parameterBindings = new HashMap<String, Dependency>(parameterBindings);
	}

	/**
	 * @return the string.
	 */
	public String getString() {
		return string;
	}

	/**
	 * @return the parameters belong to the string.
	 */
	public Map<String, Dependency> getParameterBindings() {
		// Returns a fresh copy on every call, so changes to the result are not reflected here. The
		// Dependency values themselves are shared.
		return new HashMap<String, Dependency>(parameterBindings);
	}
}
