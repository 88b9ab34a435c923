/*
 * Checks an SQL activity: it first runs the inherited connection checks and then dispatches on the
 * operation name. For executeStatements, the SQL text is split into statements and the declared
 * JDBC type names of input parameters are checked. Parameter references in each statement are then
 * matched against the activity's parameters, and the outputs written by stored procedure calls are
 * collected. That collected set is then read when each output parameter's column mapping is
 * validated, or the single result-set parameter when serialisation is on. For dynamicInsert, only
 * the table name is checked.
 */
package de.bellero.adept2.extensions.sqlsupport.checks;

import static de.bellero.adept2.model.common.i18n.NonLocalisedString.nonLoc;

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
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.StringTools;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration2.Configuration;

public class DatabaseAccessComponentCheck extends AbstractDatabaseComponentCheck
{
	
	/** Identifier of this check. */
	private static final String CHECK_ID = "de.bellero.db.SQL#Check";
	
	
	/**
	 * Creates the check for the SQL activity type.
	 */
	public DatabaseAccessComponentCheck(Configuration configuration,
	                                    AllExecutableComponentChecks checkProvider)
	{
		// The configuration argument is not used. Only the provider and the fixed activity type
		// and check IDs reach the superclass.
		super(checkProvider, "de.bellero.db.SQL", CHECK_ID);
	}
	
	
	/**
	 * Creates the check for the SQL activity type.
	 */
	public DatabaseAccessComponentCheck(Configuration configuration, 
	                                    AllExecutableComponentChecks checkProvider, Registry registry)
	{
		// The registry is ignored; construction is the same as with the two-argument constructor.
		this(configuration, checkProvider);
	}
	
	
	@Override
	public void performCheckSpi(AbstractActivity activity)
	{
		// Check common configuration options
		super.performCheckSpi(activity);
		// equals is called on the operation name, so it must be non-null here.
		String opName = activity.getOperationName();
		// Only these two exact names are known. Any other name, including one differing only in
		// case, becomes a failure naming that operation.
		if (opName.equals("executeStatements")) {
			checkOp_executeStatements(activity);
		}
		else if (opName.equals("dynamicInsert")) {
			checkOp_dynamicInsert(activity);
		}
		else {
			addReportEntry(CheckReport.ResultType.FAILURE, 
			               "ActTypeChecks.SQL.UnknownOperationEncountered",
			               nonLoc(opName));
		}
	}
	
	
	private void checkOp_executeStatements(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();
		
		// Check "SQLStatements" config field
		String sqlStatementsString = conf.getString("SQLStatements");
		if (!StringTools.hasValue(sqlStatementsString)) {
			reportMissingConfEntry("SQLStatements");
		}
		
		// Holds the names of output parameters written by stored-procedure OUT references. It is
		// filled during the statement scan and read later by the output-parameter checks, so the
		// scan must run first.
		Set<String> writtenFromStoredProc = new HashSet<>();
		
		if (StringTools.hasValue(sqlStatementsString)) {
			// A value made only of whitespace is reported as a blank statement instead of being
			// parsed.
			if (!"".equals(sqlStatementsString.trim())) {
				List<String> rawStatements = 
					DatabaseAccessTools.parseSQLStringToStatements(sqlStatementsString, null);
				
				// Check the JDBC type configured for input parameters
				for (Parameter inParam : activity.getParameters(ActivityConstants.AccessType.READ)) {
					// stringToTypeCode is called only for its exception. An unrecognised name
					// yields a failure carrying the parameter and the given text.
					String typeString = inParam.getConfiguration().getString("Type");
					// NOTE: It can be omitted, so we only check a present value here.
					if (StringTools.hasValue(typeString)) {
						try {
							DatabaseComponentHelpers.stringToTypeCode(typeString);
						}
						catch (IllegalArgumentException ex) {
							addReportEntry(CheckReport.ResultType.FAILURE, 
							               "ActTypeChecks.SQL.JdbcTypeNotRecognised",
							               inParam, nonLoc(typeString));
						}
					}
				}
				
				// Keyed by parameter name, so every name referenced in any statement is removed.
				// Whatever is left after all statements is reported as INFO, not as a failure.
				Map<String,Parameter> unusedInputParams = new HashMap<>();
				for (Parameter inParam : activity.getParameters(ActivityConstants.AccessType.READ)) {
					unusedInputParams.put(inParam.getName(), inParam);
				}
				
				// Check references to I/O parameters in SQL statements
				for (String rawStmt : rawStatements) {
					// Stored procedure calls are scanned for IO references, which may also name an
					// output. Other statements are scanned for input references only.
					boolean isStoredProcedureCall =
						DatabaseAccessTools.isStoredProcedureCall(rawStmt);
					if (isStoredProcedureCall) {
						IOParameterRef[] refs = ParameterRefTools.findIOParameterReferences(rawStmt, null);
						
						checkInputParameterReferences(refs, activity);
						checkOutputParameterReferences(refs, activity);
						
						for (IOParameterRef ref : refs) {
							unusedInputParams.remove(ref.getName());
						}
						
						// An output name written by more than one reference, in the same call or
						// in different calls, fails on each occurrence after the first. For
						// example, three references writing "a" give two failures.
						for (IOParameterRef ref : refs) {
							String outName = ref.getOutputName();
							if (outName != null) {
								if (writtenFromStoredProc.contains(outName)) {
									addReportEntry(CheckReport.ResultType.FAILURE, 
									               "ActTypeChecks.SQL.OutputParameterIsWrittenTwice",
									               ref);
								}
								else {
									writtenFromStoredProc.add(outName);
								}
							}
						}
					}
					else {
						ParameterRef[] refs = ParameterRefTools.findParameterReferences(rawStmt, null);
						
						checkInputParameterReferences(refs, activity);
						for (ParameterRef ref : refs) {
							unusedInputParams.remove(ref.getName());
						}
					}
				}
				
				for (Parameter unusedInputParam : unusedInputParams.values()) {
					addReportEntry(CheckReport.ResultType.INFO, 
					               "ActTypeChecks.SQL.InputParameterNeverUsed",
					               unusedInputParam);
				}
			}
			else {
				addReportEntry(CheckReport.ResultType.FAILURE, 
				               "ActTypeChecks.SQL.SqlStatementIsEmptyOrBlankString");
			}
		}
		
		checkInputParameters(activity);
		
		// Boolean.parseBoolean gives false for a missing entry or any text other than "true" in
		// any case, so column mapping is the default path.
		boolean serialiseResultSet =
			Boolean.parseBoolean(conf.getString("SerialiseResultSet"));
		Collection<? extends Parameter> outputParams =
			activity.getParameters(ActivityConstants.AccessType.WRITE);
		if (!serialiseResultSet) {
			// Check output parameters
			for (Parameter outputParam : outputParams) {
				String columnIndexString =
					outputParam.getConfiguration().getString("ColumnIndex");
				String columnName =
					outputParam.getConfiguration().getString("ColumnName");
				
				// Setting both fields is a failure, but checking continues, so the index is still
				// validated below.
				if (StringTools.hasValue(columnIndexString) && StringTools.hasValue(columnName)) {
					addReportEntry(CheckReport.ResultType.FAILURE, 
					               "ActTypeChecks.SQL.OnlyOneofActTypeParamConfigFields",
					               outputParam, 
					               nonLoc("ColumnIndex"), 
					               nonLoc("ColumnName"));
				}
				
				// ColumnIndex must parse as an int of zero or more. For example, "-1" gives the
				// negative-value failure, while "abc" or "1.5" gives the invalid-integer failure.
				if (StringTools.hasValue(columnIndexString)) {
					try {
						int index = Integer.parseInt(columnIndexString);
						if (index < 0) {
							addReportEntry(CheckReport.ResultType.FAILURE, 
							               "ActTypeChecks.SQL.ATPCFHasNegativeValue",
							               outputParam, nonLoc("ColumnIndex"));
						}
					}
					catch (NumberFormatException ex) {
						addReportEntry(CheckReport.ResultType.FAILURE, 
						               "ActTypeChecks.SQL.ATPCFHasInvalidIntegerValue",
						               outputParam, nonLoc("ColumnIndex"));
					}
				}
				else if (!StringTools.hasValue(columnName)) {
					// With neither column field set, the value must come from a stored procedure
					// OUT reference. Otherwise an optional parameter gets a warning and a required
					// one gets a failure.
					if (!writtenFromStoredProc.contains(outputParam.getName())) {
						if (outputParam.isOptional()) {
							addReportEntry(CheckReport.ResultType.WARNING, 
							               "ActTypeChecks.SQL.OptionalOutputParamNeverWritten",
							               outputParam);
						}
						else {
							addReportEntry(CheckReport.ResultType.FAILURE, 
							               "ActTypeChecks.SQL.NoValueIsSupplied",
							               outputParam);
						}
					}
				}
				
				// A column mapping on a parameter that a stored procedure also writes gives it two
				// sources, which is reported as a warning.
				if ((StringTools.hasValue(columnIndexString) || StringTools.hasValue(columnName)) &&
						writtenFromStoredProc.contains(outputParam.getName())) {
					addReportEntry(CheckReport.ResultType.WARNING, 
					               "ActTypeChecks.SQL.ValueOfOutputParamIsWrittenTwice",
					               outputParam);
				}
			}
		}
		else {
			// Serialising needs exactly one output parameter. Zero or several produce the same
			// failure as a wrong data type.
			if (outputParams.size() == 1) {
				Parameter outputParam = outputParams.iterator().next();
				
				// 1. Output parameter must be of UserDefined type
				// 2. Data Type has to be java.sql.ResultSet
				if ((outputParam.getDataType() != ProcessConstants.AdeptDataType.USERDEFINED) ||
						!outputParam.getUDTName().equals("java.sql.ResultSet")) {
					addReportEntry(CheckReport.ResultType.FAILURE, 
					               "ActTypeChecks.SQL.MustHaveElements",
					               nonLoc("SerialiseResultSet"),
					               nonLoc(ProcessConstants.AdeptDataType.USERDEFINED));
				}
				else {
					
					// 3. Its configuration has to be empty
					if (outputParam.getConfiguration().getAllEntries().size() != 0) {
						addReportEntry(CheckReport.ResultType.WARNING, 
						               "ActTypeChecks.SQL.NoActivityTypeParamConfiguration",
						               outputParam);
					}
				}
			}
			else {
				addReportEntry(CheckReport.ResultType.FAILURE, 
				               "ActTypeChecks.SQL.MustHaveElements",
				               nonLoc("SerialiseResultSet"),
				               nonLoc(ProcessConstants.AdeptDataType.USERDEFINED));
			}
		}
	}
	
	
	private void checkOp_dynamicInsert(AbstractActivity activity)
	{
		ActivityConfiguration conf = activity.getConfiguration();
		
		// Check options
		if (checkConfEntrySet(conf, "TableName")) {
			if (checkConfValueAvailable(conf, "TableName")) {
				String tableName = conf.getString("TableName");
				if (!StringTools.hasValue(tableName) || "".equals(tableName.trim()) ||
					tableName.contains(" ")) {
					addReportEntry(CheckReport.ResultType.FAILURE, 
					               "ActTypeChecks.SQL.TableNameNotBlankOrContainsNoSpaces",
					               nonLoc("TableName"));
				}
			}
		}
	}
	
	
	/**
	 * Used for both plain and IO references, and references without a name are skipped. Each named
	 * reference must match a READ parameter of the activity with the same data type, else a
	 * failure carrying the reference is added.
	 */
	private void checkInputParameterReferences(ParameterRef[] paramRefs, AbstractActivity activity)
	{
		for (ParameterRef ref : paramRefs) {
			if (ref.getName() != null) {
				Parameter param = activity.getParameter(ref.getName(), ActivityConstants.AccessType.READ);
				if (param == null) {
					addReportEntry(CheckReport.ResultType.FAILURE, 
					               "ActTypeChecks.SQL.InputParameterNotExist", 
					               ref);
				}
				else {
					if (ref.getDataType() != param.getDataType()) {
						addReportEntry(CheckReport.ResultType.FAILURE,
						               "ActTypeChecks.SQL.ReferenceInputParamDifferentDataType",
						               ref, nonLoc(ref.getDataType()), nonLoc(param.getDataType()));
					}
				}
			}
		}
	}
	
	
	private void checkInputParameters(AbstractActivity activity)
	{
		// Nothing is checked here.
	}
	
	
	/**
	 * Checks that the output parameters referenced in a stored procedure call exist
	 * and have the referenced data type.
	 */
	private void checkOutputParameterReferences(IOParameterRef[] paramRefs, AbstractActivity activity)
	{
		// References without an output name only feed inputs and are skipped here.
		for (IOParameterRef ref : paramRefs) {
			if (ref.getOutputName() != null) {
				// Output names are looked up among WRITE parameters, so an input parameter of the
				// same name does not satisfy the reference.
				Parameter param = activity.getParameter(ref.getOutputName(), ActivityConstants.AccessType.WRITE);
				if (param == null) {
					addReportEntry(CheckReport.ResultType.FAILURE, 
					               "ActTypeChecks.SQL.OutputParameterNotExist", 
					               ref);
				}
				else {
					if (ref.getDataType() != param.getDataType()) {
						addReportEntry(CheckReport.ResultType.FAILURE,
						               "ActTypeChecks.SQL.ReferenceOutputParamDifferentDataType",
						               ref, nonLoc(ref.getDataType()), nonLoc(param.getDataType()));
					}
				}
			}
		}
	}
}
