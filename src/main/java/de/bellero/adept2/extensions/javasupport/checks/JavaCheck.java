package de.bellero.adept2.extensions.javasupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.model.globals.ActivityConstants.AccessType.READ;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AbstractExecutableComponentCheck;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.configuration2.Configuration;

/**
 * Runs various workflow model checks for activities implemented in Java.
 */
public class JavaCheck extends AbstractExecutableComponentCheck {

	/**
	 * The check ID.
	 */
	private final static String	CHECK_ID	= "Java Activity Check";

	/**
	 * Instantiates a new java check.
	 *
	 * @param configuration the configuration
	 */
	public JavaCheck(Configuration configuration, AllExecutableComponentChecks checkProvider) {
		super("de.bellero.java.StaticJavaCall", CHECK_ID, checkProvider);
	}

	public JavaCheck(Configuration configuration, AllExecutableComponentChecks checkProvider, Registry registry) {
		this(configuration, checkProvider);
	}

	@Override
	public void performCheckSpi(AbstractActivity activity) {
		// The returned flag is not needed here because checkGUIContext reports its own failure.
		// The remaining checks always run, whatever the context.
		checkGUIContext(activity.getGUIContextID());

		ActivityConfiguration conf = activity.getConfiguration();

		// 1. Is a valid class name defined?
		String className = conf.getString("ClassName");
		// A missing or invalid class name is only reported, so the parameter checks below still
		// run and can add their own entries.
		isValidClassName(className);

		// 2. Check input parameters
		for (Parameter parameter : activity.getParameters(AccessType.READ)) {
			String nativeDataType = parameter.getConfiguration().getString("NativeDataType");

			checkDataType(AccessType.READ, parameter, nativeDataType);
		}

		// 3. Check output parameters
		for (Parameter parameter : activity.getParameters(AccessType.WRITE)) {
			String nativeDataType = parameter.getConfiguration().getString("NativeDataType");

			checkDataType(AccessType.WRITE, parameter, nativeDataType);
		}

		// 4. Are all parameter positions correctly defined?
		Map<Integer, Parameter> readByPosition = new TreeMap<>();

		// The TreeMap keeps positions in ascending order, and the continuity loop below relies on
		// that. Parameters with a missing, non-numeric or duplicate position are reported here and
		// left out of the map.
		getAndCheckParameterPositions(AccessType.READ, activity.getParameters(AccessType.READ), readByPosition);

		// Check continuity on input parameter positions
		int pos = 1;
		// Input positions must run 1, 2, 3 without gaps. Only the first gap is reported. For
		// example, {1, 2, 4} reports position 4 where 3 was expected, and {0, 1} fails at 0. An
		// empty map reports nothing.
		for (int paramPos : readByPosition.keySet()) {
			if (paramPos != pos) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.ParameterPositionsNotConnected", //$NON-NLS-1$
						readByPosition.get(paramPos), nonLoc(pos), nonLoc(paramPos));
				break;
			}
			pos++;
		}

		Map<Integer, Parameter> writtenByPosition = new TreeMap<>();

		getAndCheckParameterPositions(AccessType.WRITE, activity.getParameters(AccessType.WRITE), writtenByPosition);

		// 5. Every positioned output parameter has to match the input parameter with the same position

		for (int paramPos : writtenByPosition.keySet()) {
			// An output at position 0 is not paired with any input.
			if (paramPos == 0) {
				continue;
			}

			Parameter output = writtenByPosition.get(paramPos);
			// A positioned output must be user defined before its UDT and native type are compared
			// with the input at the same position.
			if (output.getDataType() != AdeptDataType.USERDEFINED) {
				addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.OutputParamNotOfTypeUserdefined", //$NON-NLS-1$
						writtenByPosition.get(paramPos));
			} else {
				Parameter input = readByPosition.get(paramPos);
				// A missing input at this position counts as one that is not user defined.
				if (input == null || input.getDataType() != AdeptDataType.USERDEFINED) {
					addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.InputParamNotOfTypeUserdefined", //$NON-NLS-1$
							writtenByPosition.get(paramPos));
					// The UDT and native type comparisons only apply when both sides are user
					// defined.
					continue;
				}

				// Check user defined data types
				if (!input.getUDTName().equals(output.getUDTName())) {
					addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.UDTsFromOutputAndInputParametersNotMatch", //$NON-NLS-1$
							writtenByPosition.get(paramPos));
				}

				// Check native data types
				String inputNativeDataType = input.getConfiguration().getString("NativeDataType");
				String outputNativeDataType = output.getConfiguration().getString("NativeDataType");
				// Objects.equals counts two missing native types as matching.
				if (!Objects.equals(inputNativeDataType, outputNativeDataType)) {
					addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.NDTsFromOutputAndInputParametersNotMatch", //$NON-NLS-1$
							writtenByPosition.get(paramPos));
				}
			}
		}
	}

	/**
	 * Fills a map where the position of a parameter points to the parameter having this position
	 * and checks if for all parameters in the parameter list such a position is defined.
	 *
	 * @param accessType the access type of the parameters
	 * @param parameters the parameters to check
	 * @param byPosition the map receiving the parameters by their position
	 */
	protected void getAndCheckParameterPositions(AccessType accessType, Collection<? extends Parameter> parameters,
			Map<Integer, Parameter> byPosition) {

		for (Parameter parameter : parameters) {
			String positionString = parameter.getConfiguration().getString("position"); //$NON-NLS-1$

			if (positionString == null || positionString.equals("")) { //$NON-NLS-1$
				String msg;
				if (READ == accessType) {
					msg = "ActTypeChecks.Java.InputParameterPositionIsMissing"; //$NON-NLS-1$
				} else {
					msg = "ActTypeChecks.Java.OutputParameterPositionIsMissing"; //$NON-NLS-1$
				}
				addReportEntry(CheckReport.ResultType.FAILURE, msg, parameter);
				continue;
			}

			int position;
			try {
				// Leading signs are accepted, so "+3" becomes 3 and "-1" becomes -1. Text outside
				// the int range fails the same way as non-numeric text.
				position = Integer.parseInt(positionString);
			} catch (NumberFormatException e) {
				String msg;
				if (READ == accessType) {
					msg = "ActTypeChecks.Java.InvalidInputParameterPositionValue"; //$NON-NLS-1$
				} else {
					msg = "ActTypeChecks.Java.InvalidOutputParameterPositionValue"; //$NON-NLS-1$
				}
				addReportEntry(CheckReport.ResultType.FAILURE, msg, parameter);
				continue;
			}

			// The first parameter to claim a position keeps it. Later ones are reported and left
			// out of the map.
			if (byPosition.containsKey(position)) {
				String msg;
				if (READ == accessType) {
					msg = "ActTypeChecks.Java.InputParameterPositionAlreadyUsed"; //$NON-NLS-1$
				} else {
					msg = "ActTypeChecks.Java.OutputParameterPositionAlreadyUsed"; //$NON-NLS-1$
				}
				addReportEntry(CheckReport.ResultType.FAILURE, msg, parameter);
				continue;
			}
			byPosition.put(position, parameter);
		}

	}

	/**
	 * Checks if the java class name is present and valid and reports a failure otherwise.
	 *
	 * @param className the qualified class name
	 */
	protected void isValidClassName(String className) {
		// A missing name is reported under its own key, separate from a malformed one.
		if (className == null || className.equals("")) {
			addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.NoClassName");
			return;
		}
		boolean valid = JavaCheckTools.isValidTypeName(className, logger);
		if (!valid) {
			addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.NoValidQualifiedClassName");
		}

	}

	/**
	 * Check that for a parameter the native data type and ADEPT data type are supported and
	 * compatible.
	 *
	 * @param accessType the access type
	 * @param param the parameter to check
	 * @param nativeDataType the native data type configured for the parameter
	 */
	public void checkDataType(AccessType accessType, Parameter param, String nativeDataType) {
		AdeptDataType dataType = param.getDataType();

		// STRING and URI accept any native type, including none.
		if (dataType == AdeptDataType.STRING || dataType == AdeptDataType.URI) {
			return;
		}
		// For other types, a missing native type only gives INFO, not a failure.
		if (dataType != AdeptDataType.USERDEFINED && (nativeDataType == null || nativeDataType.equals(""))) {
			String msg;

			if (READ == accessType) {
				msg = "ActTypeChecks.Java.NoNativeDataTypeInput"; //$NON-NLS-1$
			} else {
				msg = "ActTypeChecks.Java.NoNativeDataTypeOutput"; //$NON-NLS-1$
			}
			addReportEntry(CheckReport.ResultType.INFO, msg, param);
			return;
		}

		if (nativeDataType != null && !nativeDataType.equals("")) {
			if (dataType == AdeptDataType.USERDEFINED) {
				// The native type of a user defined parameter must be a qualified type name. Array
				// suffixes are allowed, for example "java.lang.String[]".
				isValidClassName(nativeDataType);
				return;
			}
			if (dataType == AdeptDataType.URI || dataType == AdeptDataType.STRING) {
				return;
			}
			String[] allowedTypes;

			// Matching is exact string equality. For example, INTEGER accepts "Long" but not
			// "java.lang.Long".
			switch (dataType) {
			case INTEGER:
				allowedTypes = new String[] { "boolean", "Boolean", "char", "Character", "byte", "Byte", "int", //$NON-NLS-1$
						"Integer", "long", "Long" };
				break;
			case BOOLEAN:
				allowedTypes = new String[] { "boolean", "Boolean" };
				break;
			case FLOAT:
				allowedTypes = new String[] { "float", "Float", "double", "Double" };
				break;
			case DATE:
				allowedTypes = new String[] { "long", "Long", "java.util.Date", "java.util.Calendar" };
				break;
			case STRING:
			case URI:
			case USERDEFINED:
				// These types returned earlier. With assertions disabled, the empty set makes any
				// native type fail.
				assert false : "Unreachable code";
				allowedTypes = new String[0];
				break;
			default:
				assert false : "Unkknown data type: " + dataType;
				allowedTypes = new String[0];
			}

			Set<String> typeSet = new HashSet<>(allowedTypes.length);
			Collections.addAll(typeSet, allowedTypes);
			if (!typeSet.contains(nativeDataType)) {
				addReportEntry(CheckReport.ResultType.FAILURE,
						READ == accessType ? "ActTypeChecks.Java.NativeDataTypeInputNotCompatible"
								: "ActTypeChecks.Java.NativeDataTypeOutputNotCompatible",
						param, nonLoc(nativeDataType), nonLoc(dataType));
			}
		} else {
			// This is reached only for USERDEFINED with no native type, because every other type
			// returned earlier.
			addReportEntry(CheckReport.ResultType.FAILURE,
					READ == accessType ? "ActTypeChecks.Java.NoValidParameterTypeInput"
							: "ActTypeChecks.Java.NoValidParameterTypeOutput", param);
		}
	}

	/**
	 * Check if GUI context present is correct
	 *
	 * @param guiContextID the full qualified class name of the GUI context
	 * @return true, if the GUI context is correct
	 */
	public boolean checkGUIContext(String guiContextID) {
		boolean allOK = true;
		// The only accepted context is exactly "NullContext". guiContextID must not be null.
		if (!guiContextID.equals("NullContext")) {
			allOK = false;
			addReportEntry(CheckReport.ResultType.FAILURE, "ActTypeChecks.Java.WrongContextUsed", nonLoc("NullContext"),
					nonLoc(guiContextID));
		}
		return allOK;
	}
}
