package de.bellero.adept2.extensions.sqlsupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;
import static de.bellero.adept2.util.StringTools.hasValue;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseAccessTools;
import de.bellero.adept2.extensions.sqlsupport.common.DatabaseComponentHelpers;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.IOParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

/**
 * Component check for the elementary database access component. Checks the configured SQL statements, the
 * parameter references within them and the configuration of the input and output parameters.
 */
public class DatabaseAccessComponentCheck extends AbstractDatabaseComponentCheck {

	// ########## Members, constants, etc. ###############################################

	private static final String BUNDLE = "de.bellero.adept2.extensions.sqlsupport.checks.SQLSCBundle";

	private static final String CHECK_ID = "de.bellero.db.SQL#Check";

	// ########## Constructors ##################################################

	public DatabaseAccessComponentCheck( //
			Configuration configuration, //
			AllExecutableComponentChecks checkProvider) {

		super(checkProvider, "de.bellero.db.SQL", CHECK_ID);
	}

	public DatabaseAccessComponentCheck( //
			Configuration configuration, //
			AllExecutableComponentChecks checkProvider, //
			Registry registry) {

		this(configuration, checkProvider);
	}

	@Override
	public void performCheckSpi(AbstractActivity activity) {
		// The connection entries are checked for every operation, including unknown ones.
		super.performCheckSpi(activity);
		String opName = activity.getOperationName();
		// Operation names must match exactly (case-sensitive); anything else is reported as a
		// failure.
		if (opName.equals("executeStatements")) {
			checkOp_executeStatements(activity);
		} else if (opName.equals("dynamicInsert")) {
			checkOp_dynamicInsert(activity);
		} else {
			addReportEntry(ResultType.FAILURE, "UnknownOperationEncountered", BUNDLE, nonLoc(opName));
		}
	}

	// #########################################################################
	// Internal helpers
	// #########################################################################

	/**
	 * Checks the property key "TableName" used by "dynamicInsert".
	 *
	 * @param activity context for error reports
	 */
	private void checkOp_dynamicInsert(AbstractActivity activity) {
		ActivityConfiguration conf = activity.getConfiguration();

		// "TableName"
		if (checkConfEntrySet(conf, "TableName")) {
			if (checkConfValueAvailable(conf, "TableName")) {
				String tableName = conf.getString("TableName");

				// Table names that are blank or contain spaces are rejected.
				if (!hasValue(tableName) || "".equals(tableName.trim()) || tableName.contains(" ")) {
					addReportEntry(ResultType.FAILURE, "TableNameNotBlankOrContainsNoSpaces", BUNDLE, nonLoc("TableName"));
				}
			}
		}
	}

	/**
	 * This check requires that an SQL statement be configured. So that's where it starts. The following properties in the
	 * Configuration determines what further configuration is necessary. It is also checked.
	 */
	private void checkOp_executeStatements(AbstractActivity activity) {
		ActivityConfiguration conf = activity.getConfiguration();

		//// The SQL statement(s) to be executed.
		String sqlStatementsString = conf.getString("SQLStatements");
		if (!hasValue(sqlStatementsString)) {
			reportMissingConfEntry("SQLStatements");
		}

		// We'll need this to catch OUT parameter written twice for stored procedure calls:
		final Set<String> writtenFromStoredProc = new HashSet<>();

		// When the statements are missing or blank, writtenFromStoredProc stays empty. Every
		// output parameter without ColumnIndex or ColumnName is then reported as never written.
		if (hasValue(sqlStatementsString)) {
			if ("".equals(sqlStatementsString.trim())) {
				addReportEntry(ResultType.FAILURE, "SqlStatementIsEmptyOrBlankString", BUNDLE);
			} else {
				List<String> rawStatements = DatabaseAccessTools.parseSQLStringToStatements(sqlStatementsString, null);

				// Check that the configured JDBC types of the input parameters are known
				for (Parameter inParam : activity.getParameters(AccessType.READ)) {
					String typeString = inParam.getConfiguration().getString("Type");
					// Only parameters that configure a Type are validated; a parameter without a
					// Type is not reported here.
					if (!hasValue(typeString))
						continue;

					// The following line can create the Exception that we catch; the type is parsed!
					try {
						DatabaseComponentHelpers.stringToTypeCode(typeString);
					} catch (IllegalArgumentException ex) {
						addReportEntry(ResultType.FAILURE, "JdbcTypeNotRecognised", BUNDLE, inParam, nonLoc(typeString));
					}
				}

				// Now check input parameter references and collect the input parameters that are never referenced.
				Map<String, Parameter> unusedInputParams = new HashMap<>();
				// Every READ parameter starts out as unused. A reference in any statement removes
				// it for good.
				for (Parameter inParam : activity.getParameters(AccessType.READ)) {
					unusedInputParams.put(inParam.getName(), inParam);
				}
				for (String rawStmt : rawStatements) {
					boolean isStoredProcedureCall = DatabaseAccessTools.isStoredProcedureCall(rawStmt);
					if (isStoredProcedureCall) {
						// Check references
						IOParameterRef[] refs = ParameterRefTools.findIOParameterReferences(rawStmt, null);
						checkInputParameterReferences(refs, activity);
						checkOutputParameterReferences(refs, activity);

						// Which IN parameter we touched ...
						for (IOParameterRef ref : refs) {
							// Output-only references have a null name. HashMap.remove(null) simply
							// returns null.
							unusedInputParams.remove(ref.getName());
						}

						// For the OUT parameter check below if it is written twice
						for (IOParameterRef ref : refs) {
							String outName = ref.getOutputName();
							if (null != outName) {
								// The first stored procedure that writes an OUT name records it.
								// Any later write to that name, in the same or another statement,
								// is reported against the later reference.
								if (writtenFromStoredProc.contains(outName)) {
									addReportEntry(ResultType.FAILURE, "OutputParameterIsWrittenTwice", BUNDLE, ref);
								} else {
									writtenFromStoredProc.add(outName);
								}
							}
						}
					} else {
						// Check references
						ParameterRef[] refs = ParameterRefTools.findParameterReferences(rawStmt, null);
						checkInputParameterReferences(refs, activity);

						// Which IN parameter we need ...
						for (ParameterRef ref : refs) {
							unusedInputParams.remove(ref.getName());
						}
					}
				}

				// Remaining ones are the unused IN parameters
				for (Parameter unusedInputParam : unusedInputParams.values()) {
					// Unused inputs are only INFO, never a failure.
					addReportEntry(ResultType.INFO, "InputParameterNeverUsed", BUNDLE, unusedInputParam);
				}
			}
		}

		// Check the input parameter configurations
		checkInputParameters(activity);

		// parseBoolean yields false for null or anything other than "true" (in any case). A
		// missing entry therefore selects the column-mapping checks below.
		boolean serialiseResultSet = Boolean.parseBoolean(conf.getString("SerialiseResultSet"));
		Collection<? extends Parameter> outputParams = activity.getParameters(AccessType.WRITE);
		if (serialiseResultSet) {
			// Exactly one output parameter is allowed. Zero and two both give the same failure.
			if (outputParams.size() != 1) {
				addReportEntry(ResultType.FAILURE, "MustHaveElements", BUNDLE, nonLoc("SerialiseResultSet"), nonLoc(AdeptDataType.USERDEFINED));
			} else {
				Parameter outputParam = outputParams.iterator().next();
				if (outputParam.getDataType() != AdeptDataType.USERDEFINED || !outputParam.getUDTName().equals("java.sql.ResultSet")) {
					addReportEntry(ResultType.FAILURE, "MustHaveElements", BUNDLE, nonLoc("SerialiseResultSet"), nonLoc(AdeptDataType.USERDEFINED));
				} else {
					// Any parameter-level configuration on the result set parameter is only a
					// warning.
					if (outputParam.getConfiguration().getAllEntries().size() != 0) {
						addReportEntry(ResultType.WARNING, "NoActivityTypeParamConfiguration", BUNDLE, outputParam);
					}
				}
			}
		} else {
			// Check output parameter conf.
			for (Parameter outputParam : outputParams) {
				String columnIndexString = outputParam.getConfiguration().getString("ColumnIndex");
				String columnName = outputParam.getConfiguration().getString("ColumnName");
				// Both set is a failure, but checking continues, so ColumnIndex is still validated
				// below.
				if (hasValue(columnIndexString) && hasValue(columnName)) {
					addReportEntry(ResultType.FAILURE, "OnlyOneofActTypeParamConfigFields", BUNDLE, outputParam, nonLoc("ColumnIndex"), nonLoc("ColumnName"));
				}
				if (hasValue(columnIndexString)) {
					try {
						int index = Integer.parseInt(columnIndexString);
						// 0 is accepted and only negatives fail, e.g. "-1". Non-integers such as
						// "1.5" or "abc" fail below as invalid.
						if (index < 0) {
							addReportEntry(ResultType.FAILURE, "ATPCFHasNegativeValue", BUNDLE, outputParam, nonLoc("ColumnIndex"));
						}
					} catch (NumberFormatException ex) {
						addReportEntry(ResultType.FAILURE, "ATPCFHasInvalidIntegerValue", BUNDLE, outputParam, nonLoc("ColumnIndex"));
					}
				} else if (!hasValue(columnName) && !writtenFromStoredProc.contains(outputParam.getName())) {
					// We have not been configured, i.e. this output parameter never gets a value.
					// Optional parameters only get a warning, mandatory ones a failure.
					if (outputParam.isOptional()) {
						addReportEntry(ResultType.WARNING, "OptionalOutputParamNeverWritten", BUNDLE, outputParam);
					} else {
						addReportEntry(ResultType.FAILURE, "NoValueIsSupplied", BUNDLE, outputParam);
					}
				}

				// Column configuration combined with a stored procedure write is allowed, but
				// warned about.
				if ((hasValue(columnIndexString) || hasValue(columnName)) && writtenFromStoredProc.contains(outputParam.getName())){
					// Also, if we have been configured via ATPCF, but at the same time, the output parameter has been touched by
					// IOParameterRef statements, we must again note but allow.
					addReportEntry(ResultType.WARNING, "ValueOfOutputParamIsWrittenTwice", BUNDLE, outputParam);
				}
			}
		}
	}

	/**
	 * Checks that each referenced input parameter exists and has the referenced data type.
	 */
	private void checkInputParameterReferences(ParameterRef[] paramRefs, AbstractActivity activity) {
		// References without an input name (output-only) are skipped.
		for (ParameterRef ref : paramRefs) {
			if (ref.getName() != null) {
				Parameter param = activity.getParameter(ref.getName(), AccessType.READ);
				if (param == null) {
					addReportEntry(ResultType.FAILURE, "InputParameterNotExist", BUNDLE, ref);
				} else {
					// The data type must match the parameter's exactly.
					if (ref.getDataType() != param.getDataType()) {
						addReportEntry(ResultType.FAILURE, "ReferenceInputParamDifferentDataType", BUNDLE, ref, nonLoc(ref.getDataType()), nonLoc(param.getDataType()));
					}
				}
			}
		}
	}

	/**
	 * Checks that each referenced output parameter exists and has the referenced data type.
	 */
	private void checkOutputParameterReferences(IOParameterRef[] paramRefs, AbstractActivity activity) {
		for (IOParameterRef ref : paramRefs) {
			if (ref.getOutputName() != null) {
				// Output names are looked up among WRITE parameters only. An input parameter with
				// the same name does not satisfy the reference.
				Parameter param = activity.getParameter(ref.getOutputName(), AccessType.WRITE);
				if (param == null) {
					addReportEntry(ResultType.FAILURE, "OutputParameterNotExist", BUNDLE, ref);
				} else {
					if (ref.getDataType() != param.getDataType()) {
						addReportEntry(ResultType.FAILURE, "ReferenceOutputParamDifferentDataType", BUNDLE, ref, nonLoc(ref.getDataType()), nonLoc(param.getDataType()));
					}
				}
			}
		}
	}

	private void checkInputParameters(AbstractActivity activity) {
	}
}
