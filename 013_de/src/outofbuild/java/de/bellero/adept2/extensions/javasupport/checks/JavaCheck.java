/*
 * Checks an activity that is set up as a static Java call. Each problem is added as a FAILURE or
 * INFO entry through the inherited addReportEntry, so one run can report many problems.
 * performCheckSpi checks these in turn: the GUI context, the class name, and each read and write
 * parameter's native type against its ADEPT2 type. It then checks parameter positions. Read
 * positions must form 1..n. A write parameter at a nonzero position must pair with a USERDEFINED
 * read parameter at that same position, with the same type names.
 */
package de.bellero.adept2.extensions.javasupport.checks;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration.Configuration;

/**
 * Java specific activity checks.
 */
public class JavaCheck extends AbstractExecutableComponentCheck {

	private final static String CHECK_ID = "Java Activity Check";

	/**
	 * Creates a new instance of this class.
	 * 
	 * @param conf
	 *            not used
	 * @param allChecks
	 *            not used
	 */
	public JavaCheck(Configuration conf, AllExecutableComponentChecks allChecks) {
		// conf and allChecks are ignored; the superclass gets only the fixed call string and
		// CHECK_ID.
		super("de.bellero.java.StaticJavaCall", CHECK_ID);
	}
	
	/**
	 * Creates a new instance of this class.
	 * 
	 * @param conf
	 *            not used
	 * @param allChecks
	 *            not used
	 * @param registry
	 * 		      not used
	 */
	public JavaCheck(Configuration conf, AllExecutableComponentChecks allChecks, Registry registry) {
		// The registry argument is dropped; this builds the same check as the two-argument
		// constructor.
		this(conf, allChecks);
	}

	@Override
	public void performCheckSpi(AbstractActivity activity) {
		// The boolean result is ignored here; the mismatch is already reported. A null context ID
		// throws a NullPointerException inside checkGUIContext.
		checkGUIContext(activity.getGUIContextID());

		ActivityConfiguration actConf = activity.getConfiguration();
		// A missing key is passed on as is; isValidClassName reports both null and empty values.
		String className = actConf.getString("ClassName");
		isValidClassName(className);

		// Each read parameter is checked on its own, and a missing NativeDataType arrives as null.
		for (Parameter in : activity.getParameters(ActivityConstants.AccessType.READ)) {
			String nativeDataType = in.getConfiguration().getString("NativeDataType");
			checkDataType(ActivityConstants.AccessType.READ, in.getName(), in.getDataType(), nativeDataType);
		}

		for (Parameter out : activity.getParameters(ActivityConstants.AccessType.WRITE)) {
			String nativeDataType = out.getConfiguration().getString("NativeDataType");
			checkDataType(ActivityConstants.AccessType.WRITE, out.getName(), out.getDataType(), nativeDataType);
		}

		// positions
		Map<Integer, Parameter> readByPosition = new TreeMap<Integer, Parameter>();
		// A TreeMap keeps keys sorted, so the loop below sees read positions in ascending order.
		// Parameters with a missing, unparsable or duplicate position are left out of the map and
		// reported separately.
		getAndCheckParameterPositions(ActivityConstants.AccessType.READ, activity.getParameters(ActivityConstants.AccessType.READ), readByPosition);
		
		// Read positions must be exactly 1, 2, 3 and so on. Example: keys {1,2,4} pass 1 and 2,
		// then key 4 meets pos 3, so one failure names the parameter at 4. Keys {0,1} fail at
		// once, because 0 is not 1.
		int pos = 1;
		
		for (int paramPos : readByPosition.keySet()) {
			if (paramPos != pos) {
				String message = String.format("The parameter positions are not connected. Expected position %s for parameter '%s' but found position %s"
						, pos, readByPosition.get(paramPos).getName(), paramPos);
				addReportEntry(CheckReport.ResultType.FAILURE, message);
				// Only the first gap is reported, since every later position would be off too.
				break;
			}
			pos++;
		}
		
		
		// checks that might affect multiple parameters
		
		Map<Integer, Parameter> writtenByPosition = new TreeMap<Integer, Parameter>();
		// Write positions are collected in the same way and then matched by number against
		// readByPosition.
		getAndCheckParameterPositions(ActivityConstants.AccessType.WRITE, activity.getParameters(ActivityConstants.AccessType.WRITE), writtenByPosition);
		
		for (int paramPos : writtenByPosition.keySet()) {
			// A write parameter at position 0 is exempt from the side-effect pairing checks below.
			if (paramPos == 0) {
				continue;
			}
			
			Parameter output = writtenByPosition.get(paramPos);
			
			// Each failing check in this loop ends with continue, so later steps never read a
			// missing or mismatched input.
			if (output.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				String message = String.format("Output parameter '%s' is intended to be altered via side effects, but is not of type USERDEFINED (only mutable objects are allowed).", writtenByPosition.get(paramPos).getName());
				addReportEntry(CheckReport.ResultType.FAILURE, message);
				continue;
			}
			
			// Pairing is by equal position number, e.g. write position 2 needs a read parameter at
			// position 2.
			Parameter input = readByPosition.get(paramPos);

			if (input == null) {
				String message = String.format("Output parameter '%s' is intended to be altered via side effects, but there is no corresponding input parameter at the same position.", output.getName());
				addReportEntry(CheckReport.ResultType.FAILURE, message);
				continue;
			}

			if (input.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) {
				String message = String.format("Output parameter '%s' is intended to be altered via side effects, but its corresponding input parameter is not of type USERDEFINED (only mutable objects are allowed).", writtenByPosition.get(paramPos).getName());
				addReportEntry(CheckReport.ResultType.FAILURE, message);
				continue;
			}
			
			// No continue follows this check, so the native types are still compared and one
			// parameter can get two failures.
			if (!input.getUDTName().equals(output.getUDTName())) {
				String message = String.format("Output parameter '%s' is intended to be altered via side effects, its user defined type is not matching the user defined type of its corresponding input parameter.", writtenByPosition.get(paramPos).getName());
				addReportEntry(CheckReport.ResultType.FAILURE, message);
			}
			
			String inputNativeDataType = input.getConfiguration().getString("NativeDataType");
			String outputNativeDataType = output.getConfiguration().getString("NativeDataType");
			
			if (!inputNativeDataType.equals(outputNativeDataType)) {
				String message = String.format("Output parameter '%s' is intended to be altered via side effects, its native data type is not matching the native data type of its corresponding input parameter.", writtenByPosition.get(paramPos).getName());
				addReportEntry(CheckReport.ResultType.FAILURE, message);
			}
			
		}
	}

	/**
	 * Returns the parameter of an activity by position and checks that the positions
	 * are fine
	 * @param accessType the access type
	 * @param params all parameters of the provided type
	 * @param byPosition map for all parameters referenced by the position, must be empty initially
	 */
	protected void getAndCheckParameterPositions(ActivityConstants.AccessType accessType, Collection<? extends Parameter> params, Map<Integer,Parameter> byPosition) {
        // Each parameter either goes into byPosition or produces exactly one failure.
        for (Parameter p : params) {
        	String positionString = p.getConfiguration().getString("position");
        	
        	if (positionString != null && !positionString.equals("")) {
        		
        		// The -1 is only a placeholder; parseInt either replaces it or the catch skips the
        		// parameter.
        		int position = -1;
        		try {
        			// parseInt accepts a leading sign, so "-3" is stored as -3. "1.0" or " 2"
        			// throws and is reported as invalid.
        			position = Integer.parseInt(positionString);
        		} catch (NumberFormatException e) {
        			String message = String.format("%s Parameter '%s' has an invalid position value in the activity type parameter configuration.", accessType, p.getName());
            		addReportEntry(CheckReport.ResultType.FAILURE, message);
            		continue;
        		}
        		
        		// The first parameter to claim a position keeps it; later ones are reported and
        		// left out of the map.
        		if (byPosition.containsKey(position)) {
        			String message = String.format("%s Parameter '%s' has position which is used by another parameter.", accessType, p.getName());
            		addReportEntry(CheckReport.ResultType.FAILURE, message);
            		continue;
        		}
        		byPosition.put(position, p);
        	}
        	else {
        		String message = String.format("%s Parameter '%s' missing the position in the activity type parameter configuration.", accessType, p.getName());
        		addReportEntry(CheckReport.ResultType.FAILURE, message);
        	}
        }
		
	}

	/**
	 * Check for a valid class name.
	 * @param className the class name string
	 */
	protected void isValidClassName(String className) {
		// Both null and the empty string count as missing, and only one of the two failures can be
		// added per call.
		if (className == null || className.equals("")) {
			String message = String.format("There is no class name provided for the activity.");
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}
		else if (!JavaCheckTools.isValidTypeName(className)) {
			String message = String.format("The class name provided for the activity is not a valid qualified class name.");
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}
	}

	/**
	 * Checks whether the native data type matches the provided data type in ADEPT2.
	 * @param accessType Whether this is an input or output parameter.
	 * @param name the parameter name
	 * @param dataType ADEPT2 data type
	 * @param nativeDataType native Java data type
	 */
	public void checkDataType(ActivityConstants.AccessType accessType, String name, ProcessConstants.AdeptDataType dataType,
			String nativeDataType) {
		// STRING and URI parameters accept any native type, or none, with no report.
		if (dataType == ProcessConstants.AdeptDataType.STRING || dataType == ProcessConstants.AdeptDataType.URI) {
			return;
		}

		// For the other built-in types a missing native type is only INFO, not a failure.
		if (dataType != ProcessConstants.AdeptDataType.USERDEFINED && (nativeDataType == null || nativeDataType.equals(""))) {
			String message = String.format("No native data type is provided for %s parameter '%s'. Hint: the native data type may be required for overloaded methods.", accessType, name);
			addReportEntry(CheckReport.ResultType.INFO, message);
			return;
		}

		// Only USERDEFINED can reach this point with an empty native type, and for it the native
		// type is required.
		if (nativeDataType == null || nativeDataType.equals("")) {
			String message = String.format("No native data type is provided for %s parameter '%s'. The The parameter is of type user defined, providing the native data type is required.", accessType, name);
			addReportEntry(CheckReport.ResultType.FAILURE, message);
			return;
		}

		if (dataType == ProcessConstants.AdeptDataType.USERDEFINED) {
			// The native type is checked as a class name, so its failure messages speak of the
			// activity's class name. Array forms such as "a.B[]" pass, because the brackets are
			// removed first.
			this.isValidClassName(nativeDataType);
			return;
		}

		if (dataType == ProcessConstants.AdeptDataType.URI || dataType == ProcessConstants.AdeptDataType.STRING) {
			return;
		}

		
		String[] allowedArr;
		
		// Each ADEPT2 type maps to the exact Java spellings it allows. The match is case-sensitive
		// and literal, so INTEGER rejects "java.lang.Integer" and DATE rejects a bare "Date".
		switch (dataType) {
		case INTEGER:
			allowedArr = new String[] {"boolean", "Boolean", "char", "Character", "byte", "Byte", "int", "Integer", "long", "Long"};
			break;
		case FLOAT:
			allowedArr = new String[] {"float", "Float", "double", "Double"};
			break;
		case STRING:
		case URI:
		case USERDEFINED:
			assert false : "Unreachable code";
			allowedArr = new String[] {};
			break;
		case BOOLEAN:
			allowedArr = new String[] {"boolean", "Boolean"};
			break;
		case DATE:
			allowedArr = new String[] {"long", "Long", "java.util.Date", "java.util.Calendar"};
			break;
		// With assertions disabled, a type not listed here gets an empty set, so any native type
		// is reported as incompatible.
		default:
			assert false : "Unkknown data type: " + dataType;
			allowedArr = new String[] {};
		}

		Set<String> allowed = new HashSet<String>(allowedArr.length);
		Collections.addAll(allowed, allowedArr);
		
		// Example: FLOAT with "int" is not in {float, Float, double, Double}, so a failure names
		// both types.
		if (!allowed.contains(nativeDataType)) {
			String message = String.format("The native data type '%s' provided for %s parameter '%s' is incompatible with its ADEPT2 data type %s.", nativeDataType, accessType, name, dataType);
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}
	}

	/**
	 * Checks whether the guicontext is equals to 'NullContext'.
	 * @param guiContextID the guicontext id
	 * 
	 * @return true if 'NullContext' otherwise false
	 */
	public boolean checkGUIContext(String guiContextID) {
		// Only the exact, case-sensitive ID "NullContext" passes; any other ID gives one failure
		// and a false result.
		boolean allOK = true;
		if (!guiContextID.equals("NullContext")) {
			allOK = false;
			String message = String.format("The Java environment only supports the %s context, but the context %s is used.", "NullContext", guiContextID);
			addReportEntry(CheckReport.ResultType.FAILURE, message);
		}
		return allOK;
	}
}
