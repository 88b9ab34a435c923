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

/**
 * A class handling the input parameters from ADEPT2.
 *
 */
public class InputParameterManager {
	
	private final RuntimeContext rc;
	/**
	 * Filled from the constructor of the owning component; duplicates collapse by
	 * ProcessModelParameter equality.
	 */
	private Set<ProcessModelParameter> adeptInputParameters;
	private Map<String, String> inputParameterValues;
	
	/**
	 * Creates a new {@link InputParameterManager}.
	 * 
	 * @param rc The current {@link RuntimeContext}
	 */
	public InputParameterManager(RuntimeContext rc) {
		this.rc = rc;
		adeptInputParameters = new HashSet<ProcessModelParameter>();
		inputParameterValues = new HashMap<String, String>();
	}
	
	/**
	 * Transfer the ADEPT2 input parameters to the {@link InputParameterManager}.
	 * 
	 * @param inputParameters The ADEPT2 input parameters
	 */
	public void addParameters(Set<ProcessModelParameter> inputParameters) {
		adeptInputParameters.addAll(inputParameters);
	}
	
	public Set<ProcessModelParameter> getParameters() {
		// Returns the live set, so changes made by the caller affect later calls to createValues.
		return adeptInputParameters;
	}
	
	/**
	 * Get the values of the input parameters and create a {@link Map} object from the parameter names as key and the
	 * corresponding parameter values as value string representation.
	 * 
	 * @return A {@link Map} object, associating the names of the input parameters with the corresponding value string
	 *         representations
	 * @throws IOException, if reading an input value fails
	 */
	public Map<String, String> createValues() throws IOException{
		ActivityData activityData = rc.getActivityData();
		// A fresh map on each call keeps values from an earlier call from lingering.
		// getInputParameterValue reads whatever the latest call produced.
		inputParameterValues = new HashMap<String, String>();
		Iterator<ProcessModelParameter> it = adeptInputParameters.iterator();
		while (it.hasNext()) {
			ProcessModelParameter pmp = it.next();
			String name = pmp.getName();
			// Every parameter gets an entry, so a parameter without an input value maps to "".
			String value = "";
			if (activityData.hasInputValue(name)) {
				switch (pmp.getDataType()) {
				case BOOLEAN:
					value = String.valueOf(activityData.readInputBoolean(name));
					break;
				case FLOAT:
					value = rc.getValueConverter().formatFloat(null, activityData.readInputFloat(name));
					break;
				case INTEGER:
					value = String.valueOf(activityData.readInputInteger(name));
					break;
				case STRING:
					value = activityData.readInputString(name);
					break;
				case URI:
					value = activityData.readInputURI(name).toString();
					break;
				case DATE:
					// DATE and USERDEFINED values go to their managers instead, so their map entry
					// stays "".
					rc.getDateManager().setInputDate(name, activityData.readInputDate(name));
					break;
				case USERDEFINED:
					// UDT names are compared case-insensitively; UDTs named anything else are
					// skipped.
					if ("container".equalsIgnoreCase(pmp.getUDTName())) {
						rc.getUDTManager().createExistingContainer(name,
								activityData.readInputUDT(name).getBytes());
					} else if ("subtable".equalsIgnoreCase(pmp.getUDTName())) {
						rc.getUDTManager().createExistingSubtable(name,
								activityData.readInputUDT(name).getBytes());
					}
					break;
				default:
					value = "";
					break;
				}
			}
			// A null read, for example from readInputString, is normalised so the map never holds
			// null.
			if (value == null) {
				value = "";
			}
			inputParameterValues.put(name, value);
		}
		return inputParameterValues;
	}
	
	/**
	 * Return the string representation of the value of the given input parameter name.
	 * 
	 * @param inputParameterName The name of the input parameter
	 * @return The string representation of the parameter's value
	 */
	public String getInputParameterValue(String inputParameterName) {
		// Unknown names yield "", the same as parameters without a value.
		String inputValue = "";
		if (inputParameterValues.containsKey(inputParameterName)) {
			inputValue = inputParameterValues.get(inputParameterName);
		}
		return inputValue;
	}
	
	/**
	 * For a given field name described by the "fieldname" attribute of an input element, return the corresponding data
	 * type of the input parameter.
	 * 
	 * @param fieldName The value of the "fieldname" attribute of an input element
	 * @return The {@link ProcessConstants.AdeptDataType} of the input parameter associated with the field name
	 */
	public ProcessConstants.AdeptDataType getDataType(String fieldName) {
		for (ProcessModelParameter pmp : adeptInputParameters) {
			String name = pmp.getName();
			if (name.equals(fieldName)) {
				return pmp.getDataType();
			}
		}
		// No parameter with this name. With duplicate names, the first one in the set's
		// unspecified iteration order wins.
		return null;
	}

}
