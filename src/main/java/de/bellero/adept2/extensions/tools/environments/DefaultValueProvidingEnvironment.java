/*
 * Writes a configured default value into the output parameters of the activity, picking the typed
 * getter and the matching store call by each parameter's data type. run walks the WRITE parameters
 * once, reads the "DefaultParameterValue" entry from each parameter's own configuration and stores
 * it through the session's DataContext. A mandatory parameter without that entry, or a non-string
 * entry whose typed getter yields null, ends the run with an ApplicationEnvironmentException
 * carrying one of the keys and error codes declared here. applicationClosed is signalled only
 * after the loop finishes without an exception, and close always reports success.
 */
package de.bellero.adept2.extensions.tools.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.net.URI;
import java.util.Date;

/**
 * The <code>DefaultValueProvidingEnvironment</code> stores the configured default values in the output parameters of an activity.
 */
public class DefaultValueProvidingEnvironment extends ExecutionEnvironment {

    /** Unique name of this component: "de.bellero.tools.ValueProvidingEnvironment" */
    public static final String EC_NAME = "de.bellero.tools.ValueProvidingEnvironment";

    /**
     * Error code paired with the key below; used only when a non-optional output parameter has no
     * default entry at all.
     */
    public static final long MANDATORY_CONFIGURATION_VALUE_MISSING_EC               = 192l;
    public static final String MANDATORY_CONFIGURATION_VALUE_MISSING                 = "ADEPT2:DefaultValueProvidingEnvironment:ConfigurationMandatoryValueMissing";
    /**
     * One error code shared by all six WRONG_CONFIGURATION_VALUE_TYPE keys below; each key names
     * the data type whose typed getter returned null for an entry that is present.
     */
    public static final long WRONG_CONFIGURATION_VALUE_TYPE_EC                      = 96l;
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_BOOLEAN                = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeBoolean";
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_LONG                   = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeLong";
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_DOUBLE                 = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeDouble";
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_URI                    = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeURI";
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_DATE                   = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeDate";
    public static final String WRONG_CONFIGURATION_VALUE_TYPE_UDT                   = "ADEPT2:DefaultValueProvidingEnvironment:WrongConfigurationValueTypeUDTEncoding";

    /**
     * Code paired with NO_SUCH_PARAMETER, used when a store call throws NoSuchParameterException.
     */
    public static final long NO_SUCH_PARAMETER_EC                                   = 999999999l;
    public static final String NO_SUCH_PARAMETER                                     = "ADEPT2:DefaultValueProvidingEnvironment:NoSuchParameter";

    /**
     * Code paired with INVALID_DATA_TYPE, used when a store call throws InvalidDataTypeException.
     */
    public static final long INVALID_DATA_TYPE_EC                                   = 888888888l;
    public static final String INVALID_DATA_TYPE                                     = "ADEPT2:DefaultValueProvidingEnvironment:InvalidDataType";

    /**
     * Entry name looked up in each output parameter's own configuration, not in the activity
     * configuration.
     */
    public static final String DEFAULT_PARAMETER_VALUE                               = "DefaultParameterValue" ;

    /**
     * Creates an instance of {@link DefaultValueProvidingEnvironment}.
     *
     * @param activityInstance the activity instance
     */
    public DefaultValueProvidingEnvironment(final ActivityInstance activityInstance) {
        super(activityInstance);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        // Fetched once and used for every store in the loop below.
        DataContext dataContext= sessionContext.getDataContext();

        // Parameters are handled in the order of the returned collection, and the first exception
        // stops the loop, so parameters after the failing one are not written.
        for ( ProcessModelParameter parameter : activityInstance.getParameters(ActivityConstants.AccessType.WRITE) ) {
            String parameterName = parameter.getName();
            ActivityConfiguration configuration = parameter.getConfiguration();

            // Checking the entry names first separates "no default configured" from "configured
            // but not convertible": an absent entry goes to the optional check below, while a
            // present entry whose typed getter returns null is reported as a wrong type.
            if ( configuration.getAllEntries().contains(DEFAULT_PARAMETER_VALUE) ) {
                try{
                    switch ( parameter.getDataType() ) {
                    case INTEGER: {
                        Long value = configuration.getInteger(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            dataContext.storeIntegerParameterValue(parameterName, value);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_LONG, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    case FLOAT: {
                        Double value = configuration.getFloat(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            dataContext.storeFloatParameterValue(parameterName, value);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_DOUBLE, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    case STRING:
                        // No null check here: whatever getString returns is stored as is, so a
                        // STRING parameter never raises a wrong-type error.
                        dataContext.storeStringParameterValue(parameterName, configuration.getString(DEFAULT_PARAMETER_VALUE));
                        break;

                    case BOOLEAN: {
                        Boolean value = configuration.getBoolean(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            dataContext.storeBooleanParameterValue(parameterName, value);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_BOOLEAN, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    case DATE: {
                        Date value = configuration.getDate(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            dataContext.storeDateParameterValue(parameterName, value);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_DATE, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    case URI: {
                        URI value = configuration.getURI(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            dataContext.storeURIParameterValue(parameterName, value);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_URI, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    case USERDEFINED: {
                        // The default is raw bytes; it is wrapped in an ADEPT2UDTValue under the
                        // fixed type name "UNKNOWN" before storing.
                        byte[] value = configuration.getUDT(DEFAULT_PARAMETER_VALUE);
                        if ( value != null ) {
                            UDTValue udtValue = new ADEPT2UDTValue("UNKNOWN", value);
                            dataContext.storeUDTParameterValue(parameterName, udtValue);
                        }
                        else {
                            throw new ApplicationEnvironmentException(WRONG_CONFIGURATION_VALUE_TYPE_UDT, WRONG_CONFIGURATION_VALUE_TYPE_EC);
                        }
                    } break;

                    // Any other data type fails here only when assertions are enabled with -ea;
                    // otherwise the parameter is left unwritten and the loop moves on.
                    default:
                        assert(false): parameterName;
                    }
                }
                catch (NoSuchParameterException nspe) {
                    // Both data-context exceptions are rethrown as ApplicationEnvironmentException
                    // with the original kept as cause, so callers only have to handle that one
                    // type.
                    throw new ApplicationEnvironmentException(NO_SUCH_PARAMETER, NO_SUCH_PARAMETER_EC, nspe);
                }
                catch (InvalidDataTypeException idte) {
                    throw new ApplicationEnvironmentException(INVALID_DATA_TYPE, INVALID_DATA_TYPE_EC, idte);
                }

            }
            else{
                // With no default entry, an optional parameter is simply skipped, while a
                // mandatory one ends the whole run.
                if (!parameter.isOptional()){
                    throw new ApplicationEnvironmentException(MANDATORY_CONFIGURATION_VALUE_MISSING, MANDATORY_CONFIGURATION_VALUE_MISSING_EC);
                }
            }
            // Thread.interrupted clears the interrupt flag while reading it, so one raised
            // interrupt leads to one dispatch call; the check runs once after each parameter.
            if (Thread.interrupted()){
                sessionContext.getRuntimeEnvironment().dispatch();
            }
        }
        // Reached only when every parameter was processed without an exception; each throw above
        // skips this call.
        sessionContext.getRuntimeEnvironment().applicationClosed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean close() {
        //no external/non-volatile resources are involved -> always OK
        return true;
    }

}
