/*
 * Gathers the process-model input parameters of a web-form activity and, once createValues runs,
 * reads their current values from the runtime context's activity data. Scalar values are cached as
 * strings by name, while dates go to the date manager and container or subtable UDTs to the UDT
 * manager. Parameters must be added before createValues, and getInputParameterValue only sees
 * values from the latest createValues call.
 */
package de.bellero.adept2.extensions.webforms.environments;

import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InputParameterManager {

	private Set<ProcessModelParameter>	adeptInputParameters;

	private final RuntimeContext			rc;

	/**
	 * Map with entries:
	 * <p>
	 * - key: name of the input parameter
	 * <br>
	 * - value: value of the input parameter as string
	 */
	private Map<String, String>			inputParameterValues;

	public InputParameterManager(RuntimeContext rc) {
		this.rc = rc;
		this.adeptInputParameters = new HashSet<ProcessModelParameter>();
		this.inputParameterValues = new HashMap<String, String>();
	}

	public void addParameters(Set<ProcessModelParameter> inputParameters) {
		adeptInputParameters.addAll(inputParameters);
	}

	/**
	 * Returns the live set, so changes made by the caller affect later createValues calls.
	 */
	public Set<ProcessModelParameter> getParameters() {
		return this.adeptInputParameters;
	}

	/**
	 * Reads the values of all input parameters. Parameters of the "special" UDTs (containers and
	 * subtables) are processed separately.
	 */
	public Map<String, String> createValues() throws IOException {

		final ActivityData activityData = this.rc.getActivityData();
		// A fresh map on every call drops the values of an earlier run.
		this.inputParameterValues = new HashMap<String, String>();

		Iterator<ProcessModelParameter> it = adeptInputParameters.iterator();
		while (it.hasNext()) {

			ProcessModelParameter pmp = it.next();
			String name = pmp.getName();

			// A parameter without an input value keeps "" and is still stored.
			String value = "";

			if (activityData.hasInputValue(name)) {
				switch (pmp.getDataType()) {
				case INTEGER:
					value = String.valueOf(activityData.readInputInteger(name));
					break;
				case FLOAT:
					// Floats go through the context's value converter instead of String.valueOf.
					value = this.rc.getValueConverter().formatFloat(null, activityData.readInputFloat(name));
					break;
				case STRING:
					value = activityData.readInputString(name);
					break;
				case BOOLEAN:
					value = String.valueOf(activityData.readInputBoolean(name));
					break;
				case DATE:
					// Dates are handed to the date manager; the cached value stays "".
					this.rc.getDateManager().setInputDate(name, activityData.readInputDate(name));
					break;
				case URI:
					value = activityData.readInputURI(name).toString();
					break;
				case USERDEFINED:

					/*
					 * case distinction for special UDTs
					 */

					if ("container".equalsIgnoreCase(pmp.getUDTName())) {
						// Only UDTs named "container" or "subtable" (in any case) are read, as raw
						// bytes for the UDT manager; other UDTs are skipped, and all of them cache
						// "".
						this.rc.getUDTManager().createExistingContainer(name, activityData.readInputUDT(name).getBytes());
					} else if ("subtable".equalsIgnoreCase(pmp.getUDTName())) {
						this.rc.getUDTManager().createExistingSubtable(name, activityData.readInputUDT(name).getBytes());
					}

					break;

				default:
					value = "";
				}
			}

			if (value == null)
				value = "";

			inputParameterValues.put(name, value);
		}

		return this.inputParameterValues;
	}

	/**
	 * Unknown names, and any name before createValues has run, give "" rather than null.
	 */
	public String getInputParameterValue(String inputParameterName) {

		String inputValue = "";

		if (inputParameterValues.containsKey(inputParameterName))
			inputValue = inputParameterValues.get(inputParameterName);

		return inputValue;
	}

	/**
	 * Returns the data type of the input parameter (defined in the ADEPT process model).
	 *
	 */
	public ProcessConstants.AdeptDataType getDataType(String fieldName) {

		// Linear scan returning the type of the first parameter with an equal name, or null when
		// none matches.
		Iterator it = adeptInputParameters.iterator();
		while (it.hasNext()) {

			ProcessModelParameter pmp = (ProcessModelParameter) it.next();
			String name = pmp.getName();

			if (name.equals(fieldName))
				return pmp.getDataType();
		}

		return null; // parameter does not exist!
	}

}
