package de.bellero.adept2.extensions.scripting.engines.groovy;

import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.model.datamanagement.UDTValue;

import groovy.lang.Script;

/**
 * Custom script base class containing additional methods that are injected into
 * all Groovy scripts.
 */
public abstract class ExtendedScript extends Script {

	/**
	 * Deserialises a user defined type into a POJO and that can be worked with in
	 * the script.
	 * 
	 * @param udtValue The serialised instance of the UDT.
	 * @return The POJO bean with all getters and setters of the member variables.
	 */
	public Object unpack(UDTValue udtValue) {
		// Scripts can call this as unpack($param) because the adapter sets this class as the
		// script base class.
		return ScriptingUtils.deserializeUdt(udtValue);
	}

}
