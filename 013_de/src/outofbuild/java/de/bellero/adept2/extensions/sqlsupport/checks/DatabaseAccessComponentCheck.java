/*
 * Validates activities of type de.bellero.db.SQL when they are checked. performCheckSpi first runs
 * the inherited connection checks and then dispatches on the operation name to
 * checkOp_executeStatements or checkOp_dynamicInsert; any other name is reported as a failure. For
 * executeStatements, the SQL text is split into statements, and each statement's parameter
 * references are matched against the activity's input and output parameters. A set of outputs
 * filled by stored procedure calls is built along the way and then used to judge whether every
 * output parameter gets a value. Findings go into the check report as FAILURE, WARNING or INFO,
 * while an unparsable SQL string throws instead.
 */
package de.bellero.adept2.extensions.sqlsupport.checks;

import de.bellero.adept2.base.dbaccess.SQLTools;
import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecks;
import de.bellero.adept2.extensions.sqlsupport.Constants;
import de.bellero.adept2.model.common.AbstractActivity;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.common.paramref.IOParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.paramref.ParameterRefTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.util.CheckReport.ResultType;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.configuration.Configuration;

/**
 * Checks activities of type de.bellero.db.SQL for the operations executeStatements and
 * dynamicInsert.
 */
public class DatabaseAccessComponentCheck extends AbstractDatabaseComponentCheck
{
    /**
     * Passed to the base class together with the activity type ID.
     */
    private static final String CHECK_ID = "de.bellero.db.SQL#Check";

    /**
     * Constructor
     * 
     * @param configuration
     * @param checkProvider
     */
    public DatabaseAccessComponentCheck( Configuration configuration , AllExecutableComponentChecks checkProvider )
    {
        super( checkProvider , "de.bellero.db.SQL" , CHECK_ID );
    }

    /**
     * Constructor
     * 
     * @param configuration
     * @param checkProvider
     * @param registry
     */
    public DatabaseAccessComponentCheck( Configuration configuration , AllExecutableComponentChecks checkProvider , Registry registry )
    {
        this( configuration , checkProvider );
    }

    @Override
    public void performCheckSpi( AbstractActivity activity )
    {
        // Runs the base class connection checks first, so their entries come before the
        // operation-specific ones in the report.
        super.performCheckSpi( activity );

        String opName = activity.getOperationName();
        // Operation names are matched case-sensitively, so "ExecuteStatements" lands in the
        // unknown-operation branch.
        if ( opName.equals( "executeStatements" ) )
            checkOp_executeStatements( activity );
        else if ( opName.equals( "dynamicInsert" ) )
            checkOp_dynamicInsert( activity );
        else
        {
            String msg = new StringBuilder( "Unknown operation encountered: " ).append( opName ).toString();
            addReportEntry( ResultType.FAILURE , msg );
        }
    }

    private void checkOp_executeStatements( AbstractActivity activity )
    {
        ActivityConfiguration conf = activity.getConfiguration();

        // A null value means the entry is absent; it is reported as missing, but the output
        // parameter checks further down still run.
        String sqlStatementsString = conf.getString( "SQLStatements" );
        if ( sqlStatementsString == null )
            reportMissingConfEntry( "SQLStatements" );

        // keeps track of the output parameters written from stored procedure
        // call statements
        Set< String > writtenFromStoredProc = new HashSet< String >();

        // Only a present string is processed; a blank one gets its own failure and no statement is
        // parsed.
        if ( sqlStatementsString != null )
        {
            if ( sqlStatementsString.trim().equals( "" ) )
            {
                String msg = "The SQL statement is an empty or blank string!";
                addReportEntry( ResultType.FAILURE , msg );
            }
            else
            {
                List< String > rawStatements;
                try
                {
                    rawStatements = SQLTools.parseSQLStringToStatements( sqlStatementsString , null );
                }
                catch ( IOException ex )
                {
                    String msg = "The SQL statements string '%s' could not be parsed!";
                    msg = String.format( msg , sqlStatementsString );
                    // A parse failure ends the whole check with an exception rather than a report
                    // entry, and the message carries the full SQL text.
                    throw new ApplicationEnvironmentException( msg , 0L , ex );
                }

                // Starts with every input parameter name; each name referenced by any statement is
                // removed, so whatever remains at the end is reported as unused.
                Set< String > unusedInputParams = new HashSet< String >();
                for ( Parameter inParam : activity.getParameters( AccessType.READ ) )
                    unusedInputParams.add( inParam.getName() );

                // for every statement...
                for ( String rawStmt : rawStatements )
                {
                    // A statement counts as a stored procedure call only if the whole statement
                    // matches the pattern; only such statements are scanned for IOParameterRef
                    // references that can write output parameters.
                    boolean isStoredProcedureCall = Constants.STORED_PROCEDURE_CALL_PATTERN.matcher( rawStmt ).matches();
                    if ( isStoredProcedureCall )
                    {
                        // check actual parameters
                        IOParameterRef[] refs = ParameterRefTools.findIOParameterReferences( rawStmt , null );
                        // The input and output sides of every reference are validated against the
                        // declared parameters before their names are recorded.
                        checkInputParameterReferences( refs , activity );
                        checkOutputParameterReferences( refs , activity );
                        // A reference's name marks that input as used even when the check above
                        // has just reported it as nonexistent.
                        for ( IOParameterRef ref : refs )
                        {
                            // referenced input parameters are used
                            unusedInputParams.remove( ref.getName() );
                        }
                        for ( IOParameterRef ref : refs )
                        {
                            String outName = ref.getOutputName();
                            // Output names are tracked across all statements, so each write after
                            // the first gives one failure; e.g. three procedure parameters writing
                            // 'x' give two failures.
                            if ( outName != null )
                            {
                                // an output parameter must not be written by more than one stored procedure parameter
                                if ( writtenFromStoredProc.contains( outName ) )
                                {
                                    String msg = "The output parameter '%s' is written at least twice!";
                                    msg = String.format( msg , outName );
                                    addReportEntry( ResultType.FAILURE , msg );
                                }
                                else
                                    writtenFromStoredProc.add( outName );
                            }
                        }
                    }
                    else
                    {
                        // check parameters
                        ParameterRef[] refs = ParameterRefTools.findParameterReferences( rawStmt , null );
                        // A plain statement is only scanned for input references, so only those
                        // are validated.
                        checkInputParameterReferences( refs , activity );
                        for ( ParameterRef ref : refs )
                        {
                            // referenced input parameters are used
                            unusedInputParams.remove( ref.getName() );
                        }
                    }
                }

                // Unused inputs are reported as INFO, not as failures.
                for ( String unusedInputParam : unusedInputParams )
                {
                    String msg = "The input parameter '%s' is never used!";
                    msg = String.format( msg , unusedInputParam );
                    addReportEntry( ResultType.INFO , msg );
                }
            }
        }

        checkInputParameters( activity );

        // Boolean.parseBoolean yields false for a missing entry or any value other than "true" in
        // any letter case, so the column-mapping branch is the default.
        boolean serialiseResultSet = Boolean.parseBoolean( conf.getString( "SerialiseResultSet" ) );
        Collection< ? extends Parameter > outputParams = activity.getParameters( AccessType.WRITE );
        if ( !serialiseResultSet )
        {
            // check output parameters
            for ( Parameter outputParam : outputParams )
            {
                String columnIndexString = outputParam.getConfiguration().getString( "ColumnIndex" );
                String columnName = outputParam.getConfiguration().getString( "ColumnName" );

                // Setting both column fields gives one failure, yet the index is still validated
                // below.
                if ( columnIndexString != null && columnName != null )
                {
                    String msg = "Only one of the activity type parameter configuration fields '%s' and '%s' may be set for the output parameter '%s'!";
                    msg = String.format( msg , "ColumnIndex" , "ColumnName" , outputParam.getName() );
                    addReportEntry( ResultType.FAILURE , msg );
                }

                if ( columnIndexString != null )
                {
                    try
                    {
                        // The index is parsed as a plain int: "0" passes, "-1" is reported as
                        // negative, and "abc" or "1.5" is reported as not an integer.
                        int index = Integer.parseInt( columnIndexString );
                        if ( index < 0 )
                        {
                            String msg = "The activity type parameter configuration field '%s' of the output parameter '%s' has a negative value! The index must be a non-negative number.";
                            msg = String.format( msg , "ColumnIndex" , outputParam.getName() );
                            addReportEntry( ResultType.FAILURE , msg );
                        }
                    }
                    catch ( NumberFormatException e )
                    {
                        String msg = "The activity type parameter configuration field '%s' of the output parameter '%s' doesn't have a valid integer value! The index must be a non-negative number.";
                        msg = String.format( msg , "ColumnIndex" , outputParam.getName() );
                        addReportEntry( ResultType.FAILURE , msg );
                    }
                }

                else if ( columnName == null && !writtenFromStoredProc.contains( outputParam.getName() ) )
                {
                    // Reached when neither column field is set and no stored procedure writes the
                    // parameter, so nothing supplies its value; an optional parameter only draws a
                    // warning, a mandatory one a failure.
                    if ( outputParam.isOptional() )
                    {
                        String msg = "The optional output parameter '%s' is never written!";
                        msg = String.format( msg , outputParam.getName() );
                        addReportEntry( ResultType.WARNING , msg );
                    }
                    else
                    {
                        String msg = "For the output parameter '%s' a value is neither supplied from a result set nor from the output parameter of stored procedure!";
                        msg = String.format( msg , outputParam.getName() );
                        addReportEntry( ResultType.FAILURE , msg );
                    }
                }

                // A parameter mapped to a result set column and also written by a stored procedure
                // draws only a warning.
                if ( ( columnIndexString != null || columnName != null ) && writtenFromStoredProc.contains( outputParam.getName() ) )
                {
                    String msg = "The value of output parameter '%s' is supplied from the result set and (at least) one output parameter of a stored procecure call. So it's written at least twice.";
                    msg = String.format( msg , outputParam.getName() );
                    addReportEntry( ResultType.WARNING , msg );
                }
            }
        }
        else
        {
            // In serialising mode the output list must hold exactly one parameter; zero or two
            // outputs give the same message as a wrong type below.
            if ( outputParams.size() != 1 )
            {
                String msg = "With '%s' set to 'true' exactly one output parameter must exist and it must have the data type %s and the UDT name 'java.sql.ResultSet'!";
                msg = String.format( msg , "SerialiseResultSet" , AdeptDataType.USERDEFINED );
                addReportEntry( ResultType.FAILURE , msg );
            }
            else
            {
                Parameter outputParam = outputParams.iterator().next();
                // The data type is tested first, so getUDTName is consulted only for user-defined
                // parameters, and the name must equal "java.sql.ResultSet" exactly.
                if ( outputParam.getDataType() != AdeptDataType.USERDEFINED || !outputParam.getUDTName().equals( "java.sql.ResultSet" ) )
                {
                    String msg = "With '%s' set to 'true' exactly one output parameter must exist and it must have the data type %s and the UDT name 'java.sql.ResultSet'!";
                    msg = String.format( msg , "SerialiseResultSet" , AdeptDataType.USERDEFINED );
                    addReportEntry( ResultType.FAILURE , msg );
                }
                else if ( outputParam.getConfiguration().getAllEntries().size() != 0 )
                {
                    // Any configuration entry on the single output parameter, such as ColumnIndex,
                    // is not validated in this mode and only draws a warning.
                    String msg = "The single output parameter '%s' does not need anyactivity type parameter configuration!";
                    msg = String.format( msg , outputParam.getName() );
                    addReportEntry( ResultType.WARNING , msg );
                }
            }
        }
    }

    private void checkOp_dynamicInsert( AbstractActivity activity )
    {
        ActivityConfiguration conf = activity.getConfiguration();

        // Both base class helpers must pass before the value is read; the name is then rejected if
        // it is blank or contains a space, e.g. "my table" fails while "my_table" passes.
        if ( checkConfEntrySet( conf , "TableName" ) && checkConfValueAvailable( conf , "TableName" ) )
        {
            String tableName = conf.getString( "TableName" );
            if ( tableName.trim().equals( "" ) || tableName.contains( " " ) )
            {
                String msg = "The table name in the activity configuration field '%s' must not be blank or contain spaces!";
                msg = String.format( msg , "TableName" );
                addReportEntry( ResultType.FAILURE , msg );
            }
        }
    }

    /**
     * For each reference with a non-null name, that name must match a READ parameter of the
     * activity, and the reference's data type must equal the parameter's; references with a null
     * name are skipped.
     */
    private void checkInputParameterReferences( ParameterRef[] paramRefs , AbstractActivity activity )
    {
        for ( ParameterRef ref : paramRefs )
        {
            if ( ref.getName() != null )
            {
                Parameter param = activity.getParameter( ref.getName() , AccessType.READ );
                if ( param == null )
                {
                    String msg = "The input parameter '%s' referenced in the SQL statement(s) does not exist!";
                    msg = String.format( msg , ref.getName() );
                    addReportEntry( ResultType.FAILURE , msg );
                }
                else if ( ref.getDataType() != param.getDataType() )
                {
                    String msg = "The reference to input parameter '%s' has a different data type (%s) than the parameter itself (%s)!";
                    msg = String.format( msg , ref.getName() , ref.getDataType() , param.getDataType() );
                    addReportEntry( ResultType.FAILURE , msg );
                }
            }
        }
    }

    /**
     * Applies the same rule to the output side of stored procedure references, matched against
     * WRITE parameters through getOutputName; since the reference has a single getDataType, its
     * input and output sides are held to the same type.
     */
    private void checkOutputParameterReferences( IOParameterRef[] paramRefs , AbstractActivity activity )
    {
        for ( IOParameterRef ref : paramRefs )
        {
            if ( ref.getOutputName() != null )
            {
                Parameter param = activity.getParameter( ref.getOutputName() , AccessType.WRITE );
                if ( param == null )
                {
                    String msg = "The output parameter '%s' referenced in the SQL statement(s) does not exist!";
                    msg = String.format( msg , ref.getOutputName() );
                    addReportEntry( ResultType.FAILURE , msg );
                }
                else if ( ref.getDataType() != param.getDataType() )
                {
                    String msg = "The reference to output parameter '%s' has a different data type (%s) than the parameter itself (%s)!";
                    msg = String.format( msg , ref.getOutputName() , ref.getDataType() , param.getDataType() );
                    addReportEntry( ResultType.FAILURE , msg );
                }
            }
        }
    }

    private void checkInputParameters( AbstractActivity activity )
    {
        // currently no checks necessary
    }

}
