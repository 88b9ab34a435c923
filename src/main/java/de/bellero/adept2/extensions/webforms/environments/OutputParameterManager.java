/*
 * Holds the process-model output parameters of a web-form activity and answers per field name
 * whether a value may be omitted and which data type it has, by scanning the collected set.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class OutputParameterManager {

	private Set<ProcessModelParameter>	adeptOutputParameters;
	private final RuntimeContext			rc;

	public OutputParameterManager(RuntimeContext rc) {
		this.rc = rc;
		this.adeptOutputParameters = new HashSet<ProcessModelParameter>();
	}

	public void addParameters(Set<ProcessModelParameter> outputParameters) {
		adeptOutputParameters.addAll(outputParameters);
	}

	public Set<ProcessModelParameter> getParameters() {
		return this.adeptOutputParameters;
	}

	/**
	 * True if any parameter with this name is optional or no parameter has the name; false only
	 * when the name exists and every match is mandatory. Example: one mandatory "amount" gives
	 * false, an unknown "foo" gives true.
	 */
	public boolean isOptional(String fieldName) {

		boolean nameExists = false;

		Iterator<ProcessModelParameter> it = adeptOutputParameters.iterator();
		while (it.hasNext()) {

			ProcessModelParameter pmp = it.next();
			String name = pmp.getName();

			if (name.equals(fieldName) && pmp.isOptional()) {
				return true;
			} else if (name.equals(fieldName)) {
				nameExists = true;
			}
		}

		if (!nameExists)
			return true; // no output parameter with this name, so it may be omitted

		return false;
	}

	/**
	 * Returns the data type of the output parameter (defined in the ADEPT process model).
	 *
	 */
	public ProcessConstants.AdeptDataType getDataType(String parameterName) {

		// Returns the type of the first name match, or null for an unknown name.
		Iterator it = adeptOutputParameters.iterator();
		while (it.hasNext()) {

			ProcessModelParameter pmp = (ProcessModelParameter) it.next();
			String name = pmp.getName();

			if (name.equals(parameterName))
				return pmp.getDataType();
		}

		return null; // parameter does not exist!
	}

}
