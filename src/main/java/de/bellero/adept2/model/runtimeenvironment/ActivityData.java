/*
 * Reads and writes the process data of one activity. Parameters are resolved through the
 * ActivityInstance by name and AccessType (READ for inputs, WRITE for outputs). The DataContext is
 * then queried or updated with the typed retrieve, stored or store call that matches the
 * parameter's AdeptDataType. Overridable hook methods translate between data-context values and
 * native Java values in both directions. Positional methods map parameters to method arguments by
 * each parameter's "position" configuration entry. Objects that conversions create are collected
 * in closeables and closed when close() runs the cleanup registered at construction.
 */
package de.bellero.adept2.model.runtimeenvironment;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.model.common.Configuration;
import de.bellero.adept2.model.common.Parameter;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.io.IoTools;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Provides access to the input and output parameters as well as the configuration of the corresponding
 * activity. {@link AutoCloseable}s created while accessing the data are closed when this object is closed.
 */
public class ActivityData implements Closeable
{
    /**
     * The logger used by the corresponding activity.
     */
    protected final Logger logger;

    /**
     * The activity instance of the corresponding activity.
     */
    protected final ActivityInstance activityInstance;

    /**
     * The data context in which the corresponding activity resides.
     */
    protected final DataContext dataContext;

    /**
     * The {@link AutoCloseable}s created during the current access of the activity data.
     */
    protected final Collection<AutoCloseable> closeables;

    /**
     * The cleanup to ensure that {@link #closeables} are closed.
     */
    protected final Cleanup<RuntimeException> cleanup;

    /**
     * Marker object to distinguish a missing configuration entry from a {@code null} default value.
     */
    private final Object NULL_OBJECT = new Object();

    /**
     * Creates new access to the activity relevant data.
     * 
     * @param activityInstance
     *            The activity instance of the corresponding activity. Must not be {@code null}.
     * @param dataContext
     *            The data context in which the corresponding activity resides. Must not be {@code null}.
     * @param logger
     *            The logger used by the corresponding activity. Must not be {@code null}.
     */
    public ActivityData(ActivityInstance activityInstance, DataContext dataContext, Logger logger)
    {
        // Each collaborator passes through ArgChecks.notNull before it is stored, so a null
        // argument fails at construction rather than at the first data access. Every later method
        // reads these three fields without checking them again.
        this.activityInstance = ArgChecks.notNull(activityInstance, "activityInstance");
        this.dataContext = ArgChecks.notNull(dataContext, "dataContext");
        this.logger = ArgChecks.notNull(logger, "logger");

        // The registry of owned AutoCloseables is wrapped with Collections.synchronizedCollection,
        // so each add, contains and remove made by conversions, objectToUserdefined, closeUnknown
        // and closeIfCreated is atomic on its own. It must exist before the cleanup is registered,
        // because the collection-close task added next receives this very collection object. That
        // task therefore sees everything that is added later.
        this.closeables = Collections.synchronizedCollection(CollectionTools.<AutoCloseable> identitySet());

        // .. and register for cleanup ..
        this.cleanup = Cleanup.register(this);

        // .. that is to close all created Autoclosables that we do not return (anymore) ..
        this.cleanup.addTask(
                new Cleanup.CollectionCloseTask("InternalAutoCloseableClosing", logger, this.closeables));
    }

    /**
     * Creates a new instance for the activity instance, data context and logger of the given instance. The
     * closeables are not shared.
     * 
     * @param actData
     *            The instance to be copied. Must not be {@code null}.
     */
    public ActivityData(ActivityData actData)
    {
        // Only the three collaborators are copied. The delegated constructor builds a fresh
        // closeables collection and its own cleanup, so closing either instance leaves the objects
        // registered by the other alone. The null check is folded into the first argument because
        // a this(...) call must be the first statement of a constructor.
        this(ArgChecks.notNull(actData, "actData").activityInstance, actData.dataContext, actData.logger);
    }

    /**
     * @param parameter
     *            The parameter, for which the type should be found out.
     * @param output
     *            Whether {@code parameter} is an output parameter.
     * 
     * @return The corresponding Java type of the given parameter.
     */
    public Class<?> getCorrespondingJavaClass(Parameter parameter, boolean output)
    {
        Class<?> correspondingClass = null;
        // Maps the model data type to a Java class. INTEGER, FLOAT and BOOLEAN map to the
        // primitive classes long, double and boolean, so a signature built from these classes
        // matches methods declaring primitives, not the Long, Double or Boolean wrappers. The
        // remaining simple types map to their library classes.
        switch (parameter.getDataType()) {
            case INTEGER:
                correspondingClass = long.class;
                break;
            case FLOAT:
                correspondingClass = double.class;
                break;
            case STRING:
                correspondingClass = String.class;
                break;
            case BOOLEAN:
                correspondingClass = boolean.class;
                break;
            case DATE:
                correspondingClass = Date.class;
                break;
            case URI:
                correspondingClass = URI.class;
                break;
            case USERDEFINED: {
                // ADEPT2 LIST Type
                if (isListUdt(parameter)) {
                    correspondingClass = ListUdt.class;
                }
                else {
                    correspondingClass = Object.class;
                }
                break;
            }
            // Any AdeptDataType constant without a mapping above ends in an
            // ApplicationEnvironmentException, so callers never receive a null class for a
            // declared parameter type.
            default: {
                String msg = "Unsupported data type '%s' of parameter '%s'.";
                msg = String.format(msg, parameter.getDataType(), parameter.getName());
                throw new ApplicationEnvironmentException(msg, -401001L);
            }
        }

        return correspondingClass;
    }

    /**
     * @return {@link #getInputParams()} mapped to their {@code name} and returned as a {@link List}.
     */
    List<String> getInputParamNames()
    {
        // The names keep the iteration order of getInputParams. Two parameters with the same name
        // both appear in this list, whereas getInputParamsMap keeps only one of them.
        Collection<ProcessModelParameter> params = getInputParams();
        List<String> paramNames = new ArrayList<>(params.size());
        for (ProcessModelParameter param : params) {
            paramNames.add(param.getName());
        }

        return paramNames;
    }

    /**
     * @return All INPUT {@link ProcessModelParameter}s of the corresponding activity.
     */
    public Collection<ProcessModelParameter> getInputParams()
    {
        // Inputs are exactly the parameters the activity instance returns for AccessType.READ.
        // Every input lookup in this class goes through this call or through getInputParam with
        // the same access type.
        return activityInstance.getParameters(AccessType.READ);
    }

    /**
     * @return All INPUT {@link ProcessModelParameter}s of the corresponding activity mapped by their name.
     */
    Map<String, ProcessModelParameter> getInputParamsMap()
    {
        // The map is rebuilt from getInputParams on every call. If two parameters share a name,
        // the one iterated last wins, because HashMap.put overwrites the earlier entry.
        Map<String, ProcessModelParameter> result = new HashMap<>();
        for (ProcessModelParameter parameter : getInputParams()) {
            result.put(parameter.getName(), parameter);
        }
        return result;
    }

    /**
     * @param parameterName
     *            The name of the requested input parameter. Must not be {@code null}.
     * 
     * @return The input {@link ProcessModelParameter} of the corresponding activity specified by
     *         {@code parameterName} or {@code null}, if the corresponding parameter does not exist.
     */
    public ProcessModelParameter getInputParam(String parameterName)
    {
        // A null name fails fast here. An unknown name makes the lookup return null, and
        // requireInputParam turns that null into an exception.
        ArgChecks.notNull(parameterName, "parameterName");

        return activityInstance.getParameter(parameterName, AccessType.READ);
    }

    /**
     * @param parameterName
     *            The name of the requested input parameter. Must not be {@code null}.
     * 
     * @return The input {@link ProcessModelParameter} of the corresponding activity specified by
     *         {@code parameterName}.
     * 
     * @throws ApplicationEnvironmentException
     *             In case the corresponding input parameter does not exist.
     */
    public ProcessModelParameter requireInputParam(String parameterName)
    {
        ProcessModelParameter parameter = getInputParam(parameterName);
        // This is where every mandatory input access reports an unknown name.
        // getInputValue(String) and getParamConfValue with READ rely on it instead of checking for
        // null themselves.
        if (parameter == null) {
            String msg = "The required input parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            throw new ApplicationEnvironmentException(msg, -401000L);
        }

        return parameter;
    }

    /**
     * @param parameterName
     *            The name of the requested parameter. Must not be {@code null}.
     * @param accessType
     *            The {@link AccessType} of the requested parameter.
     * 
     * @return Whether the corresponding activity has the requested parameter as specified by the given
     *         parameters.
     */
    public boolean hasParam(String parameterName, AccessType accessType)
    {
        ArgChecks.notNull(parameterName, "parameterName");

        // The caller's access type is passed through unchanged, so READ asks about inputs and
        // WRITE about outputs. Only the parameter declaration is consulted, never the data
        // context, so true says nothing about whether a value is present.
        if (activityInstance.getParameter(parameterName, accessType) != null) {
            return true;
        }

        return false;
    }

    /**
     * @param parameterName
     *            The name of the requested input parameter. Must not be {@code null}.
     * 
     * @return Whether the corresponding activity has the requested input parameter.
     */
    public boolean hasInputParam(String parameterName)
    {
        ArgChecks.notNull(parameterName, "parameterName");

        // Only the activity's declared READ parameters are consulted. Whether a value is actually
        // present for the name is answered separately by hasInputValue.
        if (getInputParam(parameterName) != null) {
            return true;
        }

        return false;
    }

    /**
     * @param parameterName
     *            The (required) name of the requested input parameter. Must not be {@code null}.
     * @param dataType
     *            The (required) type of the requested input parameter. Must not be {@code null}.
     * @param udtName
     *            The UDT name the requested input parameter must have. If this is {@code null}, this value
     *            is ignored.
     * 
     * @return Whether the corresponding activity has the requested input parameter with the given name,
     *         data type and UDT name.
     */
    boolean hasInputParam(String parameterName, AdeptDataType dataType, String udtName)
    {
        ArgChecks.notNull(parameterName, "parameterName");
        ArgChecks.notNull(dataType, "dataType");

        // The three conditions are checked in order and the first mismatch returns false. An
        // unknown name, a different data type and a different UDT name all give the same answer.
        ProcessModelParameter param = getInputParam(parameterName);
        if (param == null) {
            return false;
        }
        if (param.getDataType() != dataType) {
            return false;
        }

        // A null udtName skips this comparison, so the call then checks only the name and the data
        // type. equals is invoked on udtName, which makes a parameter with a null UDT name simply
        // fail to match a non-null udtName.
        if (udtName != null && !udtName.equals(param.getUDTName())) {
            return false;
        }

        // everything matches
        return true;
    }

    /**
     * Checks, if the corresponding activity has an input parameter with the given name that is of type
     * {@link AdeptDataType#USERDEFINED} and contains a list. If a type of the list content is given, the
     * parameter must be a list of the corresponding type. If no such type is given, the parameter may
     * contain a list of any type.
     * 
     * @param parameterName
     *            The (required) name of the requested input parameter.
     * @param elementDataType
     *            The (optional) type of the elements in the list. If the list may contain elements of any
     *            datatype (including UDTs), this may be {@code null}.
     * 
     * @return Whether the corresponding activity has a list-typed input parameter with the given name (and
     *         elements of a specific datatype).
     * 
     * @see SystemDataConstants#getUdtNameListOfSimpleType(AdeptDataType)
     * @see SystemDataConstants#getUdtNameListUdtOfSimpleType(AdeptDataType)
     */
    public boolean hasInputListParam(String parameterName, AdeptDataType elementDataType)
    {
        boolean ret = false;

        // getInputParam rejects a null name, so parameterName is effectively required even though
        // it is not checked at the top of this method.
        ProcessModelParameter param = getInputParam(parameterName);
        if (param != null) {
            if (param.getDataType() == AdeptDataType.USERDEFINED) {
                if (elementDataType == null) {
                    // Without an element type, any UDT name starting with "java.util.List" or
                    // "List" qualifies. This is the same prefix test that readInputList and
                    // requireInputList apply before they decode a value.
                    ret = param.getUDTName().startsWith("java.util.List")
                            || param.getUDTName().startsWith("List");
                }
                else {
                    // With an element type, the UDT name must equal one of the two names
                    // SystemDataConstants derives for that element type. A list declared for
                    // INTEGER elements therefore does not match a request for FLOAT elements, and
                    // a merely prefixed name is not enough.
                    ret = param.getUDTName()
                            .equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType))
                            || param.getUDTName()
                            .equals(SystemDataConstants.getUdtNameListUdtOfSimpleType(elementDataType));
                }
            }
        }

        return ret;
    }

    /**
     * @return The classes of the INPUT {@link ProcessModelParameter}s of the corresponding activity as an
     *         array. The position of each element is defined by the corresponding parameter's position
     *         configuration.
     */
    public Class<?>[] getInputTypes()
    {
        // The array has one slot per input. Each type lands at its 1-based "position" minus one,
        // so the result lines up with the order of a method's declared parameters. Example with
        // three inputs at positions "2", "1" and "3": their types land at indices 1, 0 and 2.
        Collection<ProcessModelParameter> inputParameters = getInputParams();

        // Get types of input parameters for reflective method invocation (stored in array)
        Class<?>[] parameterTypes = new Class[inputParameters.size()];
        for (ProcessModelParameter parameter : inputParameters) {
            Configuration conf = parameter.getConfiguration();
            String pos = conf.getString("position");
            // An input without a position leaves its slot null and is only logged at info level.
            // getInputValues skips such inputs the same way, so both arrays keep matching indices.
            if (pos != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric position. The
                // exception is not caught and leaves this method.
                int posI = Integer.parseInt(pos);
                // Valid positions run from 1 to the number of inputs. An out-of-range value, such
                // as "0" or "4" with three inputs, only logs a warning and leaves its slot null.
                // getInputValues throws for the same configuration.
                if (posI > 0 && posI <= inputParameters.size()) {
                    parameterTypes[posI - 1] = getCorrespondingJavaClass(parameter, false);
                }
                else {
                    String msg = "Position of Parameter %s not set correctly!";
                    logger.warning(String.format(msg, parameter.getName()));
                }
            }
            else {
                String msg = "No position set for parameter %s.";
                logger.info(String.format(msg, parameter.getName()));
            }
        }

        return parameterTypes;
    }

    /**
     * Returns whether a non-{@code null} value is available for the given input parameter.
     * 
     * @param paramName
     *            The name of an input parameter of the activity.
     * @return Whether there is a non-null value for the {@code paramName} of the corresponding activity. If
     *         there is no such parameter in the data context, {@code false} is returned.
     */
    public boolean hasInputValue(String paramName)
    {
        boolean ret = false;
        try {
            // Only the data context is asked, not the activity's parameter declaration. A
            // NoSuchParameterException means the data context does not know the name; it is logged
            // at info level and reported as false instead of being thrown.
            ret = !this.dataContext.isNull(paramName);
        }
        catch (NoSuchParameterException e) {
            String msg = "There is no input parameter of name '%1$s' in the data context of activity '%2$s'.";
            msg = String.format(msg, paramName, this.activityInstance.getName());
            this.logger.info(msg);
        }
        return ret;
    }

    /**
     * @param parameterName
     *            The name of an input parameter of the activity.
     * 
     * @return The (converted) value of the input parameter {@code parameterName} or the native
     *         representation of {@code null}, if there is no value.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding input parameter does not exist or its value cannot be retrieved.
     */
    public Object getInputValue(String parameterName) throws ApplicationEnvironmentException
    {
        // requireInputParam throws for an unknown name before the data context is touched. The
        // value is converted with the hooks, and a missing value yields toNativeNull instead of an
        // exception.
        return getInputValue(requireInputParam(parameterName), true, false);
    }

    /**
     * Does the same as {@link #getInputValue(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The (converted) value of the given parameter or the native representation of {@code null}, if
     *         there is no value.
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context or its value cannot be retrieved.
     */
    public Object getInputValue(ProcessModelParameter parameter) throws ApplicationEnvironmentException
    {
        // The given parameter is used as an input without checking it against the activity's READ
        // parameters. Its name is looked up directly in the data context.
        return getInputValue(parameter, true, false);
    }

    /**
     * Does the same as {@link #getInputValue(String)} but defines whether the input must have a value.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @param mandatory
     *            Defines whether the input parameter must have a value.
     * @return The (converted) value of the input parameter {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the corresponding input parameter does not exist, the parameter is mandatory but its
     *             value is missing or its value cannot be retrieved.
     */
    public Object getInputValue(String parameterName, boolean mandatory) throws ApplicationEnvironmentException
    {
        // Same path as getInputValue(String), but with the caller's mandatory flag. When the flag
        // is true, a null value in the data context throws instead of producing the native null
        // representation.
        return getInputValue(requireInputParam(parameterName), true, mandatory);
    }

    /**
     * Does the same as {@link #getInputValue(String, boolean)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param mandatory
     *            Defines whether the input parameter must have a value.
     * @return The (converted) value of the given parameter.
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context, the parameter is mandatory but its
     *             value is missing or its value cannot be retrieved.
     */
    public Object getInputValue(ProcessModelParameter parameter,
            boolean mandatory) throws ApplicationEnvironmentException
    {
        // Conversion stays on; only the mandatory flag is passed through from the caller.
        return getInputValue(parameter, true, mandatory);
    }

    /**
     * Retrieves the value of the {@code parameterName}-parameter of the given type.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the parameter. If {@code null}, the type is
     *            not checked.
     * @param convert
     *            Whether the value should be converted to its native representation.
     * @param mandatory
     *            Defines whether the input parameter must exist and have a value.
     * 
     * @return The value of the given parameter or {@code null}, if a non-mandatory parameter does not exist.
     * 
     * @throws ApplicationEnvironmentException
     *             If a mandatory input parameter does not exist or has no value, if its data type is
     *             different from {@code expDt} or its value cannot be retrieved.
     */
    protected Object getInputValue(String parameterName, AdeptDataType expDt, boolean convert,
            boolean mandatory) throws ApplicationEnvironmentException
    {
        ProcessModelParameter param;
        // Mandatory reads fail on an unknown name through requireInputParam. Non-mandatory reads
        // get null and return it at once. This is why the readInputX methods answer null both for
        // an undeclared parameter and for a missing value.
        if (mandatory) {
            param = requireInputParam(parameterName);
        }
        else {
            param = getInputParam(parameterName);
        }

        if (param == null) {
            return null;
        }

        // check if parameter actually is of expected type (in case someone provided a wrong type)
        if (expDt != null && param.getDataType() != expDt) {
            // The declared type is compared before any retrieval. Asking for INTEGER on a STRING
            // parameter therefore fails without touching the data context. A null expDt skips this
            // check.
            String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
            msg = String.format(msg, parameterName, param.getDataType(), expDt);
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // The resolved parameter is handed on with both flags unchanged. The overload below does
        // all data-context access and conversion.
        return getInputValue(param, convert, mandatory);
    }

    /**
     * Does the same as {@link #getInputValue(String, AdeptDataType, boolean, boolean)} but the parameter is
     * already resolved.
     * 
     * @param param
     *            The parameter to be retrieved. Must not be {@code null}.
     * @param convert
     *            Whether the value should be converted to its native representation.
     * @param mandatory
     *            Defines whether the input parameter must have a value.
     * 
     * @return The value of the given parameter. If there is no value, {@code null} is returned without
     *         conversion, otherwise the native representation of {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context, if the value of a mandatory input
     *             parameter is missing or if the parameter has an unexpected data type in the data context.
     */
    public Object getInputValue(final ProcessModelParameter param, boolean convert,
            boolean mandatory) throws ApplicationEnvironmentException
    {
        // Unlike the name-based variants, param is not checked against the activity's READ
        // parameters. Only its name and declared type are used below.
        ArgChecks.notNull(param, "param");

        String paramName = param.getName();
        AdeptDataType type = param.getDataType();

        Object value = null;

        try {
            // Presence is tested before the switch, because the typed retrieve calls run only for
            // present values. An absent value never reaches the retrieval code.
            if (this.dataContext.isNull(paramName)) {
                // A mandatory input with no value fails here even when conversion is off. The
                // exception is not caught by the handlers below, because it is not one of their
                // types.
                if (mandatory) {
                    String msg = "The expected value of mandatory input parameter '%s' is missing.";
                    msg = String.format(msg, paramName);
                    throw new ApplicationEnvironmentException(msg, -401002L);
                }

                // Without conversion the result stays plain null. With conversion the toNativeNull
                // hook decides the result, and anything AutoCloseable it returns is registered,
                // because this object produced it.
                if (convert) {
                    value = toNativeNull(param, false);

                    if (value instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)value);
                    }
                }
            }
            else {
                // Each case fetches the raw value with the getter for the declared type. If
                // conversion is requested, it also builds a lambda that hands the captured raw
                // value to the matching toNative hook. Applying the lambda once after the switch
                // keeps the ownership check in one place. dcValue is assigned exactly once on
                // every path, which keeps it effectively final for capture.
                BiFunction<ProcessModelParameter, Boolean, Object> conversion = null;

                Object dcValue;

                // The getter chosen here must match the type the data context itself holds for the
                // name. A mismatch surfaces as InvalidDataTypeException and is rewrapped in the
                // catch block below.
                switch (type) {
                    case INTEGER: {
                        dcValue = this.dataContext.retrieveIntegerParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> integerToNativeTypedValue((Long)dcValue, p, b);
                        }
                        break;
                    }
                    case FLOAT: {
                        dcValue = this.dataContext.retrieveFloatParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> floatToNativeTypedValue((Double)dcValue, p, b);
                        }
                        break;
                    }
                    case STRING: {
                        dcValue = this.dataContext.retrieveStringParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> stringToNativeTypedValue((String)dcValue, p, b);
                        }
                        break;
                    }
                    case BOOLEAN: {
                        dcValue = this.dataContext.retrieveBooleanParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> booleanToNativeTypedValue((Boolean)dcValue, p, b);
                        }
                        break;
                    }
                    case DATE: {
                        dcValue = this.dataContext.retrieveDateParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> dateToNativeTypedValue((Date)dcValue, p, b);
                        }
                        break;
                    }
                    case URI: {
                        dcValue = this.dataContext.retrieveURIParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> uriToNativeTypedValue((URI)dcValue, p, b);
                        }
                        break;
                    }
                    case USERDEFINED: {
                        dcValue = this.dataContext.retrieveUDTParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> userdefinedToNativeTypedValue((UDTValue)dcValue, p, b);
                        }
                        break;
                    }
                    // AdeptDataType constants not listed above are rejected before any
                    // data-context call is made.
                    default: {
                        String msg = "Unsupported data type '%s' of parameter '%s'.";
                        msg = String.format(msg, type, paramName);
                        throw new ApplicationEnvironmentException(msg, -401001L);
                    }
                }

                // With no conversion requested, the raw data-context object is returned as is and
                // is not registered. close() therefore never closes objects that the data context
                // handed out.
                if (conversion == null) {
                    value = dcValue;
                }
                else {
                    // The false argument tells the hook it is handling an input value;
                    // getStoredValue passes true for outputs.
                    value = conversion.apply(param, false);

                    // A result is registered only when the hook produced a different object. If
                    // the hook returned the raw value unchanged, as the default hooks do, the data
                    // context's object stays unregistered. userdefinedToNativeTypedValue also
                    // registers its own result, so for UDT values this add repeats that
                    // registration.
                    if ((dcValue != value) && value instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)value);
                    }
                }
            }
        }
        catch (NoSuchParameterException nspe) {
            // Raised when the activity declares the name but the data context has no entry for it.
            // The original exception is kept as the cause.
            String msg = "There is no input parameter of name '%1$s' in the data context of activity '%2$s'.";
            msg = String.format(msg, paramName, this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401000L, nspe);
        }
        catch (InvalidDataTypeException idte) {
            // Raised when the typed getter does not match the data context's stored type for the
            // name. The message reports the actual type taken from the exception.
            String msg = "The input parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.";
            msg = String.format(msg, paramName, idte.getActualDataType(), this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401001L, idte);
        }

        return value;
    }

    /**
     * Retrieves the (converted) values of all INPUT parameters ordered by their position configuration.
     * Parameters without position are skipped.
     * 
     * @return The values of the INPUT parameters.
     * @throws ApplicationEnvironmentException
     *             If a parameter has an invalid position or its value cannot be retrieved.
     */
    public Object[] getInputValues()
    {
        // Unlike getInputTypes, an out-of-range position throws here. There is one slot per input,
        // indexed by position minus one. Example: with inputs A at "2" and B at "1", the result is
        // [value of B, value of A].
        Collection<ProcessModelParameter> inParams = getInputParams();

        // Get values of input parameters ..
        Object[] paramValues = new Object[inParams.size()];

        for (ProcessModelParameter param : inParams) {
            String paramName = param.getName();

            Configuration conf = param.getConfiguration();
            String pos = conf.getString("position");

            if (pos != null) {
                int posI = Integer.parseInt(pos);
                if (posI > 0 && posI <= inParams.size()) {
                    // Each value is fetched by name, so the parameter is resolved again with
                    // requireInputParam and the value is converted. A missing value gives
                    // toNativeNull, never an exception.
                    paramValues[posI - 1] = getInputValue(paramName);
                }
                else {
                    String msg = "%,d is not a valid position for input parameter '%s'."
                            + " Only 1 to %,d are allowed.";
                    msg = String.format(msg, posI, paramName, inParams.size());
                    // A bad position aborts the whole call and the partly filled array is dropped.
                    // Conversions already made by earlier iterations stay registered in closeables
                    // until close().
                    throw new ApplicationEnvironmentException(msg, -6003L);
                }
            }
            else {
                // An input without a position is skipped, so any slot no parameter claims remains
                // null.
                String msg = "No position set for input parameter %s.";
                logger.info(String.format(msg, paramName));
            }
        }

        return paramValues;
    }

    /**
     * Tries to find an input parameter with the given parameter {@code name}. If such a parameter exists, it
     * must be of the given {@link AdeptDataType type} and the value is read from the parameter.
     * <p>
     * If the parameter does not exist or has no value, this tries to retrieve the given {@code name} as a
     * configuration entry with the given {@code type}.
     * <p>
     * If both an input parameter and a configuration entry exist with the same name, the input parameter has
     * precedence.
     *
     * @param <T>
     *            The type to which the read value should be cast.
     * @param name
     *            The (required) name of the parameter/configuration to be retrieved. Must not be
     *            {@code null}.
     * @param type
     *            The (required) data type of the input parameter/configuration to be retrieved. Must not be
     *            {@code null}.
     * @param valueType
     *            The (required) expected type of the value that shall be returned. Must not be {@code null}.
     * @return The value of the retrieved input parameter/configuration with the given {@code name} as an
     *         instance of type {@code T}. Might be {@code null} if no such value exists.
     *
     * @see #readInputBoolean(String)
     * @see #readInputInteger(String)
     * @see #readInputFloat(String)
     * @see #readInputString(String)
     * @see #readInputDate(String)
     * @see #readInputURI(String)
     * @see #readInputUDT(String)
     * @see #readInputList(String)
     */
    public <T> T getDualInputValue(String name, AdeptDataType type, Class<T> valueType)
    {
        // All three arguments are required, because the method both looks up and casts the value.
        ArgChecks.notNull(name, "name");
        ArgChecks.notNull(type, "type");
        ArgChecks.notNull(valueType, "valueType");

        // check input parameters first (have precedence)
        Object value = null;
        // Inputs take precedence over configuration. The configuration is consulted only when
        // there is no such input or when its value comes back null.
        ProcessModelParameter inParam = getInputParam(name);
        if (inParam != null) {
            // !since we have to retrieve it and know the desired type, let's be sure it has the correct type
            if (inParam.getDataType() != type) {
                // A declared input with a different type is a caller error. It throws
                // IllegalArgumentException instead of falling back to a configuration entry of the
                // right type.
                String msg = "The input parameter '%s' is not of type %s!";
                throw new IllegalArgumentException(String.format(msg, name, type));
            }

            // getInputValue(String) converts the value, so the input path returns the toNative
            // hook's result. A missing value yields toNativeNull, and only a null result from that
            // hook lets the configuration be consulted.
            value = getInputValue(name);
        }

        // now try configuration
        if (value == null) {
            // The configuration lookup is non-required with a null default, so a missing or
            // unparsable entry yields null rather than an exception. This path returns the parsed
            // types of getConfValue, for example a byte[] for USERDEFINED, whereas the input path
            // returns a converted object.
            value = getActInstConfValue(name, type, false, null);
        }

        // Class.cast throws ClassCastException when the value is not a valueType, and it passes
        // null through. When both the input and the entry are absent, the result is null.
        return valueType.cast(value);
    }

    /**
     * Reads the value of the BOOLEAN input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The boolean value of the input parameter named {@code parameterName}. Returns {@code null} if
     *         there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type BOOLEAN or its value cannot be retrieved.
     */
    public Boolean readInputBoolean(String parameterName)
    {
        // The read is non-mandatory and unconverted, so an unknown name and a missing value both
        // give null. A declared type other than BOOLEAN throws before retrieval.
        return (Boolean)getInputValue(parameterName, AdeptDataType.BOOLEAN, false, false);
    }

    /**
     * Does the same as {@link #readInputBoolean(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The boolean value of the given parameter. Returns {@code null} if the parameter value is
     *         missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Boolean readInputBoolean(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.BOOLEAN != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type BOOLEAN.");

        // After the type guard, the value is read unconverted and non-mandatory, so a missing
        // value in the data context gives null rather than an exception.
        return (Boolean)getInputValue(parameter, false, false);
    }

    /**
     * Reads the value of the INTEGER input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The integer (aka long) value of the input parameter named {@code parameterName}. Returns
     *         {@code null} if there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type INTEGER or its value cannot be retrieved.
     */
    public Long readInputInteger(String parameterName)
    {
        // INTEGER values come back as the Long wrapper, while getCorrespondingJavaClass maps the
        // same type to primitive long.
        return (Long)getInputValue(parameterName, AdeptDataType.INTEGER, false, false);
    }

    /**
     * Does the same as {@link #readInputInteger(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The integer (aka long) value of the given parameter. Returns {@code null} if the parameter
     *         value is missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Long readInputInteger(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.INTEGER != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type INTEGER.");

        // The unconverted read returns the data context's Long directly; the instance keeps no
        // reference to it.
        return (Long)getInputValue(parameter, false, false);
    }

    /**
     * Reads the value of the FLOAT input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The float (aka double) value of the parameter {@code parameterName}. Returns {@code null} if
     *         there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type FLOAT or its value cannot be retrieved.
     */
    public Double readInputFloat(String parameterName)
    {
        // FLOAT values come back as Double. A null result does not tell an undeclared parameter
        // from a missing value; hasInputParam and hasInputValue separate the two.
        return (Double)getInputValue(parameterName, AdeptDataType.FLOAT, false, false);
    }

    /**
     * Does the same as {@link #readInputFloat(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The float (aka double) value of the given parameter. Returns {@code null} if the parameter
     *         value is missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Double readInputFloat(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.FLOAT != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type FLOAT.");

        // The read is unconverted, so the toNative hooks of subclasses are bypassed here.
        return (Double)getInputValue(parameter, false, false);
    }

    /**
     * Reads the value of the STRING input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The {@code java.lang.String} of the input parameter named {@code parameterName}. Returns
     *         {@code null} if there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type STRING or its value cannot be retrieved.
     */
    public String readInputString(String parameterName)
    {
        // The data context's String is returned directly, and the toNative hook is not applied.
        return (String)getInputValue(parameterName, AdeptDataType.STRING, false, false);
    }

    /**
     * Does the same as {@link #readInputString(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The {@code java.lang.String} of the given parameter. Returns {@code null} if the parameter
     *         value is missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public String readInputString(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.STRING != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type STRING.");

        // A missing value gives null, the same result as an absent value in the name-based
        // variant.
        return (String)getInputValue(parameter, false, false);
    }

    /**
     * Reads the value of the DATE input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The {@code java.util.Date} of the input parameter named {@code parameterName}. Returns
     *         {@code null} if there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type DATE or its value cannot be retrieved.
     */
    public Date readInputDate(String parameterName)
    {
        // The Date from the data context is returned as is, without converting or registering it.
        return (Date)getInputValue(parameterName, AdeptDataType.DATE, false, false);
    }

    /**
     * Does the same as {@link #readInputDate(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The {@code java.util.Date} of the given parameter. Returns {@code null} if the parameter value
     *         is missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Date readInputDate(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.DATE != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type DATE.");

        // No conversion and no registration: the returned Date is the object the data context
        // supplied.
        return (Date)getInputValue(parameter, false, false);
    }

    /**
     * Reads the value of the URI input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The {@code java.net.URI} of the input parameter named {@code parameterName}. Returns
     *         {@code null} if there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type URI or its value cannot be retrieved.
     */
    public URI readInputURI(String parameterName)
    {
        // The URI from the data context is returned as is, without going through the toNative
        // hook.
        return (URI)getInputValue(parameterName, AdeptDataType.URI, false, false);
    }

    /**
     * Does the same as {@link #readInputURI(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The {@code java.net.URI} of the given parameter. Returns {@code null} if the parameter value is
     *         missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public URI readInputURI(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.URI != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type URI.");

        // Read unconverted and non-mandatory, like all readInput methods that take a parameter.
        return (URI)getInputValue(parameter, false, false);
    }

    /**
     * Reads the {@link UDTValue} of the USERDEFINED input parameter named {@code parameterName} without
     * conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The {@link UDTValue} of the input parameter named {@code parameterName}. Returns {@code null}
     *         if there is no such parameter or if the parameter value is missing.
     * @throws ApplicationEnvironmentException
     *             If the input parameter is not of type USERDEFINED or its value cannot be retrieved.
     */
    public UDTValue readInputUDT(String parameterName)
    {
        // The raw UDTValue is returned without deserialisation and without registration, so
        // closing this object does not close it.
        return (UDTValue)getInputValue(parameterName, AdeptDataType.USERDEFINED, false, false);
    }

    /**
     * Does the same as {@link #readInputUDT(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The {@link UDTValue} of the given parameter. Returns {@code null} if the parameter value is
     *         missing.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public UDTValue readInputUDT(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type USERDEFINED.");

        // The raw UDTValue is returned unregistered, exactly as in the name-based variant.
        return (UDTValue)getInputValue(parameter, false, false);
    }

    /**
     * <p>
     * Does the same as {@link #readInputUDT(String)}.
     * <p>
     * Asserts, however, that the {@link UDTValue#getUserDefinedType()} is {@code udtName} and throws an
     * {@link ApplicationEnvironmentException} otherwise.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @param udtName
     *            The name of the expected user-defined type
     * @return The {@link UDTValue} of the input parameter named {@code parameterName}. Returns {@code null}
     *         if there is no such parameter or if the parameter value is missing.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved or does not have the expected UDT name.
     */
    UDTValue readInputUDT(String parameterName, String udtName)
    {
        // Read UDT parameter
        UDTValue value = this.readInputUDT(parameterName);

        // Expected UDT name?
        if (value != null && !value.getUserDefinedType().equals(udtName)) {
            // A null value skips the name check, so a missing parameter or value returns null. A
            // present value must carry exactly udtName, compared with equals on the value's own
            // UDT name.
            String msg = "The USERDEFINED value of input parameter '%s' does not have "
                    + "the expected UDT name '%s' but '%s'.";
            msg = String.format(msg, parameterName, udtName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        return value;
    }

    /**
     * {@link #readInputList(String, UDTValue, String)} based on {@code parameterName}, no mandatory value,
     * no conversion.
     * 
     * @param <T>
     *            The type of the elements of the retrieved list.
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return an unspecific {@link List} whose elements are cast to the expected major type {@code T}, or
     *         {@code null} if the list was not set.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved, is not a list or cannot be deserialised.
     */
    public <T extends Serializable> List<T> readInputList(String parameterName)
    {
        List<T> ret = null;

        // any List could be stored as UDT value, so we retrieve the input parameter value as UDT value
        UDTValue value = this.readInputUDT(parameterName);
        if (value != null) {
            // The list is decoded using the UDT name carried by the value, not the name declared
            // on the parameter. The stored value therefore decides between the serialised and the
            // ListUdt format.
            ret = this.readInputList(parameterName, value, value.getUserDefinedType());
        }

        return ret;
    }

    /**
     * {@link #readInputList(String, UDTValue, String)} based on the given parameter, no mandatory value, no
     * conversion.
     * 
     * @param <T>
     *            The type of the elements of the retrieved list.
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return an unspecific {@link List} whose elements are cast to the expected major type {@code T}, or
     *         {@code null} if the list was not set.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved, is not a list or cannot be deserialised.
     */
    public <T extends Serializable> List<T> readInputList(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Input parameter '%1$s' needs to be of type USERDEFINED.");

        // any List could be stored as UDT value, so we retrieve the input parameter value as UDT value
        UDTValue value = this.readInputUDT(parameter);
        // A missing value short-circuits to null before any format check or decoding.
        if (value == null) {
            return null;
        }
        // The value's own UDT name is passed, just as in the name-based overload.
        return this.readInputList(parameter.getName(), value, value.getUserDefinedType());
    }

    /**
     * Parses the {@code value} as a Java list or ADEPT2 list, depending on the {@code udtName} and returns
     * it, if it is actually a {@link java.util.List}.
     * 
     * @param pName
     *            The name of the {@code value}'s parameter.
     * @param value
     *            The {@link UDTValue} of the parameter.
     * @param udtName
     *            The name of the user-defined type of the value.
     * @param <T>
     *            The type of the elements of the retrieved list.
     * @return a typeless {@link List} whose elements are cast to the expected major type {@code T} or
     *         {@code null}, if {@code value} is {@code null}.
     * @throws ApplicationEnvironmentException
     *             If the UDT name does not denote a list or the value cannot be deserialised properly.
     */
    protected <T extends Serializable> List<T> readInputList(String pName, UDTValue value, String udtName)
    {
        // Guards direct callers of this protected method; both public overloads already return
        // before a null value could reach it.
        if (value == null) {
            return null;
        }

        // Only names starting with "java.util.List" or "List" are accepted, the same prefixes
        // hasInputListParam uses. Anything else throws before any stream is read.
        if (!udtName.startsWith("java.util.List") && !udtName.startsWith("List")) {
            String msg = "The USERDEFINED value of input parameter '%s' is not a list but '%s'.";
            msg = String.format(msg, pName, udtName);
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        List<T> ret = null;

        // Catch any exceptions in case the UDT could not be deserialised
        // to the desired object or the stream can not be read.
        try {
            // SystemDataConstants.isSerialisedList selects Java deserialisation through
            // StreamTools. Every other accepted name is parsed as a ListUdt, which
            // try-with-resources closes right after its plain list is taken.
            if (SystemDataConstants.isSerialisedList(udtName)) {
                ret = (List<T>)StreamTools.fromInputStream(value.getInputStream());
            }
            else { // ADEPT2 LIST Type
                try (
                        ListUdt listUdt = new ListUdt(value)) {
                    ret = (List<T>)(List<?>)listUdt.getListPlain();
                }
            }

            // AutoCloseable elements are registered so that they are closed together with this
            // object. The list itself is not registered.
            if (ret != null && !ret.isEmpty()) {

                for (T elem : ret) {
                    // register closeable elements to be closed together with this object
                    if (elem instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)elem);
                    }
                }
            }
        }
        catch (ClassCastException cce) {
            // Class-cast, I/O, class-lookup and XML failures are each rewrapped as
            // ApplicationEnvironmentException with the original exception as the cause.
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, pName, udtName, value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cce);
        }
        catch (IOException ioe) {
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, pName, udtName, value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, ioe);
        }
        catch (ClassNotFoundException cnfe) {
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, pName, udtName, value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
        }
        catch (XMLFormatException xmlfe) {
            // This handler covers XML parsing failures, and its message reports invalid ListUdt
            // XML instead of a wrong class.
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
            msg = String.format(msg, pName, udtName);
            throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
        }

        return ret;
    }

    /**
     * Reads the value of the mandatory BOOLEAN input parameter named {@code parameterName} without
     * conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The primitive boolean value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type BOOLEAN or its value is missing or
     *             cannot be retrieved.
     */
    public boolean requireInputBoolean(String parameterName) throws ApplicationEnvironmentException
    {
        // Mandatory, so a missing parameter or value throws before the unboxing cast could ever
        // meet null.
        return (Boolean)getInputValue(parameterName, AdeptDataType.BOOLEAN, false, true);
    }

    /**
     * Reads the value of the mandatory INTEGER input parameter named {@code parameterName} without
     * conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The primitive integer (aka long) value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type INTEGER or its value is missing or
     *             cannot be retrieved.
     */
    public long requireInputInteger(String parameterName) throws ApplicationEnvironmentException
    {
        // Unboxing to primitive long is reached only with a present value, because the mandatory
        // flag throws first for a missing one.
        return (Long)getInputValue(parameterName, AdeptDataType.INTEGER, false, true);
    }

    /**
     * Reads the value of the mandatory FLOAT input parameter named {@code parameterName} without
     * conversion.
     *
     * @param parameterName
     *            The name of an input parameter of the activity.
     * 
     * @return The primitive float (aka double) value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type FLOAT or its value is missing or
     *             cannot be retrieved.
     */
    public double requireInputFloat(String parameterName) throws ApplicationEnvironmentException
    {
        // The same mandatory path as requireInputInteger, ending in an unboxing to primitive
        // double.
        return (Double)getInputValue(parameterName, AdeptDataType.FLOAT, false, true);
    }

    /**
     * Reads the value of the mandatory STRING input parameter named {@code parameterName} without
     * conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The java.lang.String value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type STRING or its value is missing or
     *             cannot be retrieved.
     */
    public String requireInputString(String parameterName) throws ApplicationEnvironmentException
    {
        // Because the read is mandatory, null is never returned; an empty data-context value
        // throws instead.
        return (String)getInputValue(parameterName, AdeptDataType.STRING, false, true);
    }

    /**
     * Reads the value of the mandatory DATE input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The java.util.Date value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type DATE or its value is missing or
     *             cannot be retrieved.
     */
    public Date requireInputDate(String parameterName) throws ApplicationEnvironmentException
    {
        // The Date is read mandatory and unconverted, and its declared type is checked first.
        return (Date)getInputValue(parameterName, AdeptDataType.DATE, false, true);
    }

    /**
     * Reads the value of the mandatory URI input parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The java.net.URI value of the parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type URI or its value is missing or
     *             cannot be retrieved.
     */
    public URI requireInputURI(String parameterName) throws ApplicationEnvironmentException
    {
        // A missing URI throws rather than returning null.
        return (URI)getInputValue(parameterName, AdeptDataType.URI, false, true);
    }

    /**
     * Reads the {@link UDTValue} of the mandatory USERDEFINED input parameter named {@code parameterName}
     * without conversion.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return The {@link UDTValue} of the input parameter named {@code parameterName}.
     * @throws ApplicationEnvironmentException
     *             If the input parameter does not exist, is not of type USERDEFINED or its value is missing
     *             or cannot be retrieved.
     */
    public UDTValue requireInputUDT(String parameterName) throws ApplicationEnvironmentException
    {
        // The raw UDTValue is returned unregistered. Unlike readInputUDT, a missing value throws
        // here.
        return (UDTValue)getInputValue(parameterName, AdeptDataType.USERDEFINED, false, true);
    }

    /**
     * <p>
     * Does the same as {@link #requireInputUDT(String)}.
     * <p>
     * Asserts, however, that the {@link UDTValue#getUserDefinedType()} is {@code udtName} and throws an
     * {@link ApplicationEnvironmentException} otherwise.
     * 
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @param udtName
     *            The name of the expected user-defined type
     * @return The {@link UDTValue} of the input parameter named {@code parameterName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved or does not have the expected UDT name.
     */
    UDTValue requireInputUDT(String parameterName, String udtName)
    {
        // requireInputUDT never returns null, so the UDT name is compared unconditionally. Unlike
        // the readInputUDT counterpart, the error message omits the actual UDT name.
        UDTValue value = this.requireInputUDT(parameterName);

        // Expected UDT name?
        if (!value.getUserDefinedType().equals(udtName)) {
            String msg = "The USERDEFINED value of input parameter '%s' does not have the expected UDT name '%s'.";
            msg = String.format(msg, parameterName, udtName);
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        return value;
    }

    /**
     * {@link #readInputList(String)} if existent, else throw.
     * 
     * @param <T>
     *            The type of the elements of the retrieved list.
     * @param parameterName
     *            The name of an input parameter of the activity.
     * @return an unspecific {@link List} whose elements are cast to the expected major type {@code T}.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved or is missing, is not a list or cannot be deserialised.
     */
    <T extends Serializable> List<T> requireInputList(String parameterName)
    {
        // Decodes the same way as readInputList(String, UDTValue, String), but the value is
        // required. A missing value has already thrown in requireInputUDT, so no null check of the
        // value is needed.
        List<T> ret = null;

        // any List could be stored as UDT value, so we retrieve the input parameter value as UDT value
        UDTValue value = this.requireInputUDT(parameterName);

        // This prefix test gates the format decision below, so a UDT that is not a list fails
        // before any stream is opened.
        if (!value.getUserDefinedType().startsWith("java.util.List")
                && !value.getUserDefinedType().startsWith("List")) {
            String msg = "The USERDEFINED value of input parameter '%s' is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // Catch any exceptions in case the UDT could not be deserialised
        // to the desired object or the stream can not be read.
        try {
            // The value's own UDT name selects Java deserialisation or ListUdt parsing, just as in
            // the optional variant.
            if (SystemDataConstants.isSerialisedList(value.getUserDefinedType())) {
                ret = (List<T>)StreamTools.fromInputStream(value.getInputStream());
            }
            else { // ADEPT2 LIST Type
                try (
                        ListUdt listUdt = new ListUdt(value)) {
                    ret = (List<T>)(List<?>)listUdt.getListPlain();
                }
            }

            // AutoCloseable elements are registered with this object, so close() also closes them.
            if (ret != null && !ret.isEmpty()) {

                for (T elem : ret) {
                    // register closeable elements to be closed together with this object
                    if (elem instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)elem);
                    }
                }
            }
        }
        catch (ClassCastException cce) {
            // Class-cast, I/O, class-lookup and XML failures are rewrapped with the same codes as
            // in readInputList.
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cce);
        }
        catch (IOException ioe) {
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, ioe);
        }
        catch (ClassNotFoundException cnfe) {
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
        }
        catch (XMLFormatException xmlfe) {
            String msg = "The deserialised object of input parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
            msg = String.format(msg, parameterName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
        }

        return ret;
    }

    /**
     * When an activity is invoked, {@code null} values need to be represented somehow. This could be any
     * arbitrary value of the correct (native method) type. This can be useful for methods with primitive
     * parameter types.
     * <p>
     * <i>The default implementation always returns {@code null}.</i>
     *
     * @param parameter
     *            The corresponding parameter of the common model. The implementation may use the meta data
     *            of the {@link ProcessModelParameter} to specify any representing value of the correct Java
     *            (native method) type.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The representation of a {@code null} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object toNativeNull(ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return null;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link Boolean}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@link Boolean} value in this environment.
     */
    public Object booleanToNativeTypedValue(Boolean value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link Long}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@link Long} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object integerToNativeTypedValue(Long value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link Double}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@link Double} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object floatToNativeTypedValue(Double value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link String}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@link String} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object stringToNativeTypedValue(String value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link Date}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@link Date} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object dateToNativeTypedValue(Date value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * <i>The default implementation converts a ListUdt value to a plain list and deserialises any other
     * value. If deserialisation fails, a clone of the unconverted {@link UDTValue} is returned.</i> Created
     * {@link AutoCloseable}s (and {@link AutoCloseable} elements of created collections) are closed together
     * with this {@link ActivityData}.
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * 
     * @return The equivalent of the given {@link UDTValue} value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object userdefinedToNativeTypedValue(UDTValue value, ProcessModelParameter parameter, boolean output)
    {
        Object ret = null;
        // The decision uses the parameter's declared UDT name, not the value's. ListUdt-named
        // parameters are decoded from XML into a plain list; all others are read as
        // Java-serialised objects.
        if (isListUdt(parameter)) {

            // The ListUdt wrapper is closed when the try block ends; only the plain list obtained
            // from it is kept.
            try (
                    ListUdt listUdt = new ListUdt(value)) {
                ret = listUdt.getListPlain();
            }
            catch (XMLFormatException xmlfe) {
                // A failure to decode a ListUdt is fatal and raises ApplicationFailedException,
                // unlike the fallback used below for other UDTs.
                String msg = "Problems converting the value of a UDTValue ('%1$s') "
                        + "to a ListUdt when reading from the stream.";
                msg = String.format(msg, parameter.getName());
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed",
                        800000L, xmlfe);
            }
            catch (IOException ioe) {
                String msg = "Problems converting the value of a UDTValue ('%1$s') "
                        + "to a ListUdt when reading from the stream.";
                msg = String.format(msg, parameter.getName());
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed",
                        800000L, ioe);
            }

        }
        else {
            // Other UDTs are read as a single object through a ComponentObjectInputStream over the
            // value's stream. try-with-resources closes that stream.
            try (
                    ObjectInput ois = new ComponentObjectInputStream(value.getInputStream())) {
                ret = ois.readObject();
            }
            catch (IOException ioe) {
                // An I/O failure does not fail the call. It is logged at INFO and a clone of the
                // UDTValue is returned, so callers may receive either the deserialised object or a
                // UDTValue for the same parameter.
                String msg = "Problems converting the value of a UDTValue ('%1$s') "
                        + "to an object when reading from the stream. Returning unconverted value.";
                msg = String.format(msg, parameter.getName());
                this.logger.log(Level.INFO, msg, ioe);

                // Returning unconverted value (somebody else might be able to convert it?)
                // try ..
                try {
                    // The clone is a new object. If it is AutoCloseable, the registration step at
                    // the end of this method takes ownership of it.
                    ret = ADEPT2UDTValue.clone(value, false);
                }
                catch (IOException e) {
                    // .. otherwise do not continue
                    msg = "Problems cloning the value of a UDTValue ('%1$s') "
                            + "to an object after converting it failed. We cannot continue.";
                    msg = String.format(msg, parameter.getName());
                    throw new ApplicationEnvironmentException(msg, 800000L, ioe);
                }
            }
            catch (ClassNotFoundException cnfe) {
                // A class missing from the classpath is fatal, with no fallback to the clone.
                String msg = "Unable to convert the value of a UDTValue ('%1$s') "
                        + "to an object because the corresponding class is not found.";
                msg = String.format(msg, parameter.getName());
                throw new ApplicationEnvironmentException(msg, -402200L, cnfe);
            }
        }

        // The result itself, or each AutoCloseable element of a collection result, is registered
        // so it closes with this object. A collection that is itself AutoCloseable takes the first
        // branch, and its elements are not inspected.
        if (ret instanceof AutoCloseable) {
            this.closeables.add((AutoCloseable)ret);
        }
        else if (ret instanceof Collection) {
            ((Collection<?>)ret).stream()
            .filter(e -> e instanceof AutoCloseable)
            .map(c -> (AutoCloseable)c)
            .forEach(this.closeables::add);
        }

        return ret;
    }

    /**
     * <i>The default implementation just returns {@code value} of type {@link URI}. Extend this method to
     * convert the value to any native Java type required by the corresponding activity instance method.</i>
     * 
     * @param value
     *            The value of {@link ProcessModelParameter parameter} as used in the common model.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given URI value in this environment.
     * 
     * @see #booleanToNativeTypedValue(Boolean, ProcessModelParameter, boolean)
     */
    public Object uriToNativeTypedValue(URI value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return value;
    }

    /**
     * @param parameter
     *            The {@link Parameter} to be checked whether it is an (ADEPT2) ListUdt parameter. {@code null}
     *            values return {@code false}.
     * @return Whether the given {@link Parameter} is USERDEFINED and its UDT name is the name of an ADEPT2
     *         {@link ListUdt}.
     */
    boolean isListUdt(Parameter parameter)
    {
        // Returns false for a null parameter, for non-USERDEFINED types and for UDT names that
        // SystemDataConstants.isListUdt rejects.
        return (parameter != null && parameter.getDataType() == AdeptDataType.USERDEFINED
                && SystemDataConstants.isListUdt(parameter.getUDTName()));
    }

    /**
     * Returns whether a value was stored (and not ignored) for the given output parameter.
     * 
     * @param paramName
     *            The name of an output parameter of the activity.
     * @return Whether a value has been stored for {@code paramName}. If there is no such parameter in the
     *         data context, {@code false} is returned.
     */
    public boolean hasStoredValue(String paramName)
    {
        boolean ret = false;
        try {
            // A true answer from ignoredValue means the output counts as not stored, as after
            // writeOutputValue called ignoreValue for a null value. An unknown name is logged at
            // info and also counts as not stored.
            ret = !this.dataContext.ignoredValue(paramName);
        }
        catch (NoSuchParameterException e) {
            String msg = "There is no output parameter of name '%1$s' in the data context of activity '%2$s'.";
            msg = String.format(msg, paramName, this.activityInstance.getName());
            this.logger.info(msg);
        }
        return ret;
    }

    /**
     * @param parameterName
     *            The name of an output parameter of the activity.
     * 
     * @return The (converted) value of the parameter {@code parameterName} stored by the corresponding
     *         activity instance method.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist or its value cannot be retrieved.
     */
    public Object getStoredValue(String parameterName) throws ApplicationEnvironmentException
    {
        // requireOutputParam throws for an unknown name. The stored value is converted with the
        // hooks, which receive true as their output flag.
        return this.getStoredValue(this.requireOutputParam(parameterName), true);
    }

    /**
     * Does the same as {@link #getStoredValue(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The (converted) value of the given parameter stored by the corresponding activity instance
     *         method.
     * 
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context or its value cannot be retrieved.
     */
    public Object getStoredValue(ProcessModelParameter parameter) throws ApplicationEnvironmentException
    {
        // The given parameter is used without checking it against the activity's WRITE parameters.
        return this.getStoredValue(parameter, true);
    }

    /**
     * Retrieves the stored value of the {@code parameterName}-parameter of the given type.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the parameter. If {@code null}, the type is
     *            not checked.
     * @param convert
     *            Whether the value should be converted to its native representation.
     * 
     * @return The stored value of the given parameter.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter with name {@code parameterName} does not exist, its
     *             data type is different from {@code expDt} or its value cannot be retrieved.
     */
    protected Object getStoredValue(String parameterName, AdeptDataType expDt,
            boolean convert) throws ApplicationEnvironmentException
    {
        // An unknown name throws, and the declared type is compared with expDt before the data
        // context is read.
        ProcessModelParameter param = this.requireOutputParam(parameterName);

        // check if parameter actually is of expected type (in case someone provided a wrong type)
        if (expDt != null && param.getDataType() != expDt) {
            String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
            msg = String.format(msg, parameterName, param.getDataType(), expDt);
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // The resolved parameter is handed on; the overload below does the data-context work.
        return this.getStoredValue(param, convert);
    }

    /**
     * Does the same as {@link #getStoredValue(ProcessModelParameter)} but defines whether the value should
     * be converted to its native representation.
     * 
     * @param param
     *            The parameter to be retrieved. Must not be {@code null}.
     * @param convert
     *            Whether the value should be converted to its native representation.
     * 
     * @return The stored value of the given parameter. If no value has been stored, {@code null} is returned
     *         without conversion, otherwise the native representation of {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context or has an unexpected data type there.
     */
    public Object getStoredValue(final ProcessModelParameter param,
            boolean convert) throws ApplicationEnvironmentException
    {
        // param must be non-null. Its name and declared type drive the lookup.
        ArgChecks.notNull(param, "param");

        Object value = null;
        String paramName = param.getName();
        AdeptDataType type = param.getDataType();

        try {
            // Value ignored?
            if (this.dataContext.ignoredValue(paramName)) {
                // An ignored output reads as null, or as toNativeNull when converting. Outputs
                // have no mandatory variant, so an ignored value never throws.
                if (convert) {
                    value = toNativeNull(param, true);

                    if (value instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)value);
                    }
                }
            }
            else {
                // Mirrors the input path, using the stored getters instead of the retrieve
                // getters.
                BiFunction<ProcessModelParameter, Boolean, Object> conversion = null;

                Object dcValue;

                switch (type) {
                    case INTEGER: {
                        dcValue = this.dataContext.storedIntegerParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> integerToNativeTypedValue((Long)dcValue, p, b);
                        }
                        break;
                    }
                    case FLOAT: {
                        dcValue = this.dataContext.storedFloatParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> floatToNativeTypedValue((Double)dcValue, p, b);
                        }
                        break;
                    }
                    case STRING: {
                        dcValue = this.dataContext.storedStringParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> stringToNativeTypedValue((String)dcValue, p, b);
                        }
                        break;
                    }
                    case BOOLEAN: {
                        dcValue = this.dataContext.storedBooleanParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> booleanToNativeTypedValue((Boolean)dcValue, p, b);
                        }
                        break;
                    }
                    case DATE: {
                        dcValue = this.dataContext.storedDateParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> dateToNativeTypedValue((Date)dcValue, p, b);
                        }
                        break;
                    }
                    case URI: {
                        dcValue = this.dataContext.storedURIParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> uriToNativeTypedValue((URI)dcValue, p, b);
                        }
                        break;
                    }
                    case USERDEFINED: {
                        dcValue = this.dataContext.storedUDTParameterValue(paramName);
                        if (convert) {
                            conversion = (p, b) -> userdefinedToNativeTypedValue((UDTValue)dcValue, p, b);
                        }
                        break;
                    }
                    default: {
                        String msg = "Unsupported data type '%s' of stored output parameter '%s'.";
                        msg = String.format(msg, type, paramName);
                        throw new ApplicationEnvironmentException(msg, -401001L);
                    }
                }

                // Unconverted values are returned unregistered, so the data context keeps
                // ownership of them.
                if (conversion == null) {
                    value = dcValue;
                }
                else {
                    // The true argument tells the hook it is handling an output value.
                    value = conversion.apply(param, true);

                    // A converted value is registered only if the hook produced a different object
                    // than the raw value.
                    if ((dcValue != value) && value instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)value);
                    }
                }
            }
        }
        catch (NoSuchParameterException nspe) {
            // A name declared for the activity but unknown to the data context becomes an
            // ApplicationEnvironmentException that keeps the cause.
            String msg = "There is no (stored) output parameter of name '%1$s' "
                    + "in the data context of activity '%2$s'.";
            msg = String.format(msg, paramName, this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401000L, nspe);
        }
        catch (InvalidDataTypeException idte) {
            // A getter that does not match the data context's type for the name ends here, and the
            // actual type is reported in the message.
            String msg = "The (stored) output parameter '%1$s' is of type '%2$s' "
                    + "in the data context of activity '%3$s.";
            msg = String.format(msg, paramName, idte.getActualDataType(), this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401001L, idte);
        }

        return value;
    }

    /**
     * Retrieves the (converted) stored values of all OUTPUT parameters ordered by their position
     * configuration. Parameters without position are skipped.
     * 
     * @return The stored values of the OUTPUT parameters, each at the index of its position.
     * @throws ApplicationEnvironmentException
     *             If a parameter has an invalid position or its value cannot be retrieved.
     */
    public Object[] getStoredValues() throws ApplicationEnvironmentException
    {
        // The array has one slot more than there are outputs, because position 0 holds the
        // method's return value. Example with two outputs, R at "0" and X at "1": the result is
        // [R, X, null], and the last slot stays empty.
        Collection<ProcessModelParameter> outParams = getOutputParams();

        // Get values of output parameters .. (position 0 is the return value, so positions run
        // from 0 to the number of output parameters)
        Object[] paramValues = new Object[outParams.size() + 1];
        for (ProcessModelParameter param : outParams) {

            String paramName = param.getName();

            Configuration conf = param.getConfiguration();
            String pos = conf.getString("position");

            if (pos != null) {
                int posI = Integer.parseInt(pos);
                // Valid positions run from 0 to the number of outputs inclusive. Anything else,
                // such as "3" with two outputs, aborts the call.
                if (posI >= 0 && posI <= outParams.size()) {
                    // Each value is fetched by name, so the parameter is resolved again with
                    // requireOutputParam and the value is converted.
                    paramValues[posI] = getStoredValue(paramName);
                }
                else {
                    String msg = "%,d is not a valid position for output parameter '%s'."
                            + " Only 0 to %,d are allowed.";
                    msg = String.format(msg, posI, paramName, outParams.size());
                    throw new ApplicationEnvironmentException(msg, -6003L);
                }
            }
            else {
                String msg = "No position set for output parameter %s.";
                // An output without a position is skipped, leaving its potential slot null.
                logger.info(String.format(msg, paramName));
            }
        }

        return paramValues;
    }

    /**
     * Reads the stored value of the BOOLEAN output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @return The boolean value of the parameter named {@code parameterName} or {@code null} if no value has
     *         been stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type BOOLEAN or its value cannot be
     *             retrieved.
     */
    public Boolean readOutputBoolean(String parameterName)
    {
        // The read is unconverted, and the declared type must be BOOLEAN. An ignored output gives
        // null.
        return (Boolean)this.getStoredValue(parameterName, AdeptDataType.BOOLEAN, false);
    }

    /**
     * Does the same as {@link #readOutputBoolean(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @return The boolean value of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Boolean readOutputBoolean(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.BOOLEAN != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type BOOLEAN.");

        // Unconverted read of the resolved parameter; an ignored output gives null.
        return (Boolean)this.getStoredValue(parameter, false);
    }

    /**
     * Reads the stored value of the INTEGER output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * 
     * @return The Long value of the parameter named {@code parameterName} or {@code null} if no value has
     *         been stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type INTEGER or its value cannot be
     *             retrieved.
     */
    public Long readOutputInteger(String parameterName)
    {
        // The stored Long is returned as is, with no conversion hook applied.
        return (Long)getStoredValue(parameterName, AdeptDataType.INTEGER, false);
    }

    /**
     * Does the same as {@link #readOutputInteger(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The Long value of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Long readOutputInteger(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.INTEGER != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type INTEGER.");

        // Same unconverted read for a parameter that is already resolved.
        return (Long)getStoredValue(parameter, false);
    }

    /**
     * Reads the stored value of the FLOAT output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * 
     * @return The Double value of the parameter named {@code parameterName} or {@code null} if no value has
     *         been stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type FLOAT or its value cannot be
     *             retrieved.
     */
    public Double readOutputFloat(String parameterName)
    {
        // The stored Double is returned as is. An unknown name throws, unlike readInputFloat.
        return (Double)getStoredValue(parameterName, AdeptDataType.FLOAT, false);
    }

    /**
     * Does the same as {@link #readOutputFloat(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The Double value of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Double readOutputFloat(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.FLOAT != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type FLOAT.");

        // Unconverted read; an ignored output yields null.
        return (Double)getStoredValue(parameter, false);
    }

    /**
     * Reads the stored value of the STRING output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @return The String value of the parameter named {@code parameterName} or {@code null} if no value has
     *         been stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type STRING or its value cannot be
     *             retrieved.
     */
    public String readOutputString(String parameterName)
    {
        // The stored String is returned directly. An ignored output gives null.
        return (String)getStoredValue(parameterName, AdeptDataType.STRING, false);
    }

    /**
     * Does the same as {@link #readOutputString(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The String value of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public String readOutputString(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.STRING != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type STRING.");

        // Unconverted read of the resolved STRING parameter.
        return (String)getStoredValue(parameter, false);
    }

    /**
     * Reads the stored value of the DATE output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an OUTPUT parameter of the activity.
     * @return The Date value of the parameter named {@code parameterName} or {@code null} if no value has
     *         been stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type DATE or its value cannot be
     *             retrieved.
     */
    public Date readOutputDate(String parameterName)
    {
        // The stored Date is returned directly, without hooks or registration.
        return (Date)getStoredValue(parameterName, AdeptDataType.DATE, false);
    }

    /**
     * Does the same as {@link #readOutputDate(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The Date value of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public Date readOutputDate(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.DATE != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type DATE.");

        // Unconverted read of the resolved DATE parameter.
        return (Date)getStoredValue(parameter, false);
    }

    /**
     * Reads the stored value of the URI output parameter named {@code parameterName} without conversion.
     * 
     * @param parameterName
     *            The name of an OUTPUT parameter of the activity.
     * @return The URI of the parameter named {@code parameterName} or {@code null} if no value has been
     *         stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type URI or its value cannot be
     *             retrieved.
     */
    public URI readOutputURI(String parameterName)
    {
        // The stored URI is returned directly, and the declared type is checked first.
        return (URI)getStoredValue(parameterName, AdeptDataType.URI, false);
    }

    /**
     * Does the same as {@link #readOutputURI(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The URI of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public URI readOutputURI(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.URI != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type URI.");

        // Unconverted read of the resolved URI parameter.
        return (URI)getStoredValue(parameter, false);
    }

    /**
     * Reads the stored {@link UDTValue} of the USERDEFINED output parameter named {@code parameterName}
     * without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @return The UDTValue of the parameter named {@code parameterName} or {@code null} if no value has been
     *         stored.
     * @throws ApplicationEnvironmentException
     *             If the output parameter does not exist, is not of type USERDEFINED or its value cannot be
     *             retrieved.
     */
    public UDTValue readOutputUDT(String parameterName)
    {
        // The raw stored UDTValue is returned unregistered, so close() leaves it open.
        return (UDTValue)getStoredValue(parameterName, AdeptDataType.USERDEFINED, false);
    }

    /**
     * Does the same as {@link #readOutputUDT(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * 
     * @return The UDTValue of the parameter or {@code null} if no value has been stored.
     * @throws ApplicationEnvironmentException
     *             If the value of the given parameter cannot be retrieved.
     */
    public UDTValue readOutputUDT(ProcessModelParameter parameter)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // Raw UDTValue of the resolved parameter, returned unregistered.
        return (UDTValue)getStoredValue(parameter, false);
    }

    /**
     * {@link #readOutputUDT(String)} for the parameter with the name {@code parameterName} but asserting that
     * the {@link UDTValue#getUserDefinedType() UDT name} is equal to {@code udtName}.
     * 
     * @param parameterName
     *            The name of an OUTPUT parameter of the activity.
     * @param udtName
     *            The name of the expected user-defined type
     * @return The stored {@link UDTValue} of the output parameter named {@code parameterName} or
     *         {@code null} if no value has been stored.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist, does not have the expected UDT name
     *             or some other error occurs.
     */
    UDTValue readOutputUDT(String parameterName, String udtName)
    {
        // Read UDT parameter
        UDTValue value = this.readOutputUDT(parameterName);

        // Expected UDT name?
        if (value != null && !value.getUserDefinedType().equals(udtName)) {
            // A null value skips the name check. A present value must carry exactly udtName, and
            // the message also reports the actual name.
            String msg = "The USERDEFINED value of (stored) output parameter '%s' does not have "
                    + "the expected UDT name '%s' but '%s'.";
            msg = String.format(msg, parameterName, udtName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        return value;
    }

    /**
     * {@link #readOutputUDT(ProcessModelParameter)} for the given {@link ProcessModelParameter parameter} but
     * asserting that the {@link UDTValue#getUserDefinedType() UDT name} is equal to {@code udtName}.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param udtName
     *            The name of the expected user-defined type
     * @return The stored {@link UDTValue} of the given output parameter or {@code null} if no value has been
     *         stored.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value does not have the expected UDT name or some other error occurs.
     */
    UDTValue readOutputUDT(ProcessModelParameter parameter, String udtName)
    {
        // Read UDT parameter
        UDTValue value = this.readOutputUDT(parameter);

        // Expected UDT name?
        if (value != null && !value.getUserDefinedType().equals(udtName)) {
            // The same check as the name-based variant, but the message takes the name from the
            // resolved parameter.
            String msg = "The USERDEFINED value of (stored) output parameter '%s' does not have "
                    + "the expected UDT name '%s' but '%s'.";
            msg = String.format(msg, parameter.getName(), udtName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        return value;
    }

    /**
     * Reads the stored list of the output parameter named {@code parameterName}.
     * 
     * @param <T>
     *            The type of the elements of the retrieved list.
     * 
     * @param parameterName
     *            The name of an OUTPUT parameter of the activity.
     * @return The stored value, cast to a {@link List} of elements of type {@code T}. If no such value
     *         exists, {@code null} is returned.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be retrieved, is not a list or cannot be deserialised.
     */
    <T> List<T> readOutputList(String parameterName)
    {
        // Read the stored value
        UDTValue value = this.readOutputUDT(parameterName);
        // An ignored output returns null before any format check. Unlike readInputList, T has no
        // Serializable bound here.
        if (value == null) {
            return null;
        }

        // The same list prefixes as on the input side are required; any other UDT name throws
        // before decoding.
        if (!value.getUserDefinedType().startsWith("java.util.List")
                && !value.getUserDefinedType().startsWith("List")) {
            String msg = "The USERDEFINED value of (stored) output parameter '%s' is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        List<T> ret = null;

        // Catch any exceptions in case the UDT could not be de-serialised
        // to the desired object or the stream can not be read.
        try {
            // Read the list
            if (SystemDataConstants.isSerialisedList(value.getUserDefinedType())) {
                // The value's own UDT name selects Java deserialisation or ListUdt parsing.
                ret = (List<T>)StreamTools.fromInputStream(value.getInputStream());
            }
            else { // ADEPT2 LIST Type
                try (
                        ListUdt listUdt = new ListUdt(value)) {
                    ret = (List<T>)(List<?>)listUdt.getListPlain();
                }
            }

            // AutoCloseable elements are registered to close with this object; the list itself is
            // not.
            if (ret != null && !ret.isEmpty()) {

                for (T elem : ret) {
                    // register closeable elements to be closed together with this object
                    if (elem instanceof AutoCloseable) {
                        this.closeables.add((AutoCloseable)elem);
                    }
                }
            }
        }
        catch (ClassCastException cce) {
            // Every decoding failure is rewrapped with the same code, and the message marks the
            // parameter as a stored output.
            String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cce);
        }
        catch (IOException ioe) {
            String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, ioe);
        }
        catch (ClassNotFoundException cnfe) {
            String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a list but '%s'.";
            msg = String.format(msg, parameterName, value.getUserDefinedType(), value.getClass());
            throw new ApplicationEnvironmentException(msg, -401003L, cnfe);
        }
        catch (XMLFormatException xmlfe) {
            String msg = "The deserialised object of (stored) output parameter '%s' (type '%s') is not a valid XML for a ListUdt.";
            msg = String.format(msg, parameterName, value.getUserDefinedType());
            throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
        }

        return ret;
    }

    /**
     * @return {@link #getOutputParams()} mapped to their {@code name} and returned as a {@link List}.
     */
    List<String> getOutputParamNames()
    {
        // The names follow the iteration order of getOutputParams, and duplicates are kept.
        Collection<ProcessModelParameter> params = getOutputParams();
        List<String> paramNames = new ArrayList<>(params.size());
        for (ProcessModelParameter param : params) {
            paramNames.add(param.getName());
        }

        return paramNames;
    }

    /**
     * @return All OUTPUT {@link ProcessModelParameter}s of the corresponding activity
     */
    public Collection<ProcessModelParameter> getOutputParams()
    {
        // Outputs are exactly the parameters the activity instance returns for AccessType.WRITE.
        return activityInstance.getParameters(AccessType.WRITE);
    }

    /**
     * @return All OUTPUT {@link ProcessModelParameter}s of the corresponding activity mapped by their name.
     */
    Map<String, ProcessModelParameter> getOutputParamsMap()
    {
        // Rebuilt on each call; for duplicate names the parameter iterated last wins.
        Map<String, ProcessModelParameter> result = new HashMap<>();
        for (ProcessModelParameter parameter : getOutputParams()) {
            result.put(parameter.getName(), parameter);
        }
        return result;
    }

    /**
     * @param parameterName
     *            The name of the requested output-parameter. Must not be {@code null}.
     * 
     * @return The output {@link ProcessModelParameter} of the corresponding activity specified by
     *         {@code parameterName} or {@code null}, if the corresponding parameter does not exist.
     */
    public ProcessModelParameter getOutputParam(String parameterName)
    {
        ArgChecks.notNull(parameterName, "parameterName");

        // A null name fails fast, and an unknown name returns null. requireOutputParam turns that
        // null into an exception.
        return activityInstance.getParameter(parameterName, AccessType.WRITE);
    }

    /**
     * @param parameterName
     *            The name of the requested output parameter. Must not be {@code null}.
     * 
     * @return The output {@link ProcessModelParameter} of the corresponding activity specified by
     *         {@code parameterName}.
     * 
     * @throws ApplicationEnvironmentException
     *             In case the corresponding output parameter does not exist.
     */
    public ProcessModelParameter requireOutputParam(String parameterName)
    {
        ProcessModelParameter parameter = getOutputParam(parameterName);
        if (parameter == null) {
            String msg = "The required output parameter '%s' does not exist.";
            msg = String.format(msg, parameterName);
            // Every name-based output access reports an unknown name through this exception.
            throw new ApplicationEnvironmentException(msg, -401000L);
        }

        return parameter;
    }

    /**
     * @param parameterName
     *            The (required) name of the requested output parameter.
     * @return Whether the corresponding activity has the requested output parameter.
     */
    public boolean hasOutputParam(String parameterName)
    {
        // There is no null check here, so a null name is rejected inside getOutputParam. Only the
        // declaration is consulted; hasStoredValue answers whether a value is present.
        if (getOutputParam(parameterName) != null) {
            return true;
        }

        return false;
    }

    /**
     * @param parameterName
     *            The (required) name of the requested output parameter. Must not be {@code null}.
     * @param dataType
     *            The (required) type of the requested output parameter. Must not be {@code null}.
     * @param udtName
     *            The UDT name the requested output parameter must have. If this is {@code null}, this value
     *            is ignored.
     * 
     * @return Whether the corresponding activity has an output parameter with the given name, data type and
     *         UDT name.
     */
    boolean hasOutputParam(String parameterName, AdeptDataType dataType, String udtName)
    {
        ArgChecks.notNull(parameterName, "parameterName");
        ArgChecks.notNull(dataType, "dataType");

        ProcessModelParameter param = getOutputParam(parameterName);
        if (param == null) {
            return false;
        }
        if (param.getDataType() != dataType) {
            return false;
        }

        // A null udtName skips the comparison. Otherwise the parameter's UDT name must equal it
        // exactly.
        if (udtName != null && !udtName.equals(param.getUDTName())) {
            return false;
        }

        // everything matches
        return true;
    }

    /**
     * Checks, if the corresponding activity has an output parameter with the given name that is of type
     * {@link AdeptDataType#USERDEFINED} and contains a list. If a type of the list content is given, the
     * parameter must be a list of the corresponding type. If no such type is given, the parameter may
     * contain a list of any type.
     * 
     * @param parameterName
     *            The (required) name of the requested output parameter. Must not be {@code null}.
     * @param elementDataType
     *            The (optional) type of the elements in the list. If the list may contain elements of any
     *            datatype (including UDTs), this may be {@code null}.
     * 
     * @return Whether the corresponding activity has a list-typed output parameter with the given name (and
     *         elements of a specific datatype).
     *         
     * @see SystemDataConstants#getUdtNameListOfSimpleType(AdeptDataType)
     * @see SystemDataConstants#getUdtNameListUdtOfSimpleType(AdeptDataType)
     */
    boolean hasOutputListParam(String parameterName, AdeptDataType elementDataType)
    {
        ArgChecks.notNull(parameterName, "parameterName");

        boolean ret = false;

        ProcessModelParameter param = getOutputParam(parameterName);
        if (param != null)
        {
            if (param.getDataType() == AdeptDataType.USERDEFINED)
            {
                if (elementDataType == null)
                {
                    // The same prefix test as on the input side: any UDT name starting with
                    // "java.util.List" or "List" counts as a list.
                    ret = param.getUDTName().startsWith("java.util.List")
                            || param.getUDTName().startsWith("List");
                }
                else
                {
                    // With an element type, only the two names SystemDataConstants derives for
                    // that element type match.
                    ret = param.getUDTName()
                            .equals(SystemDataConstants.getUdtNameListOfSimpleType(elementDataType))
                            || param.getUDTName()
                                    .equals(SystemDataConstants.getUdtNameListUdtOfSimpleType(elementDataType));
                }
            }
        }

        return ret;
    }

    /**
     * Converts and stores the given value for the output-{@link ProcessModelParameter parameter} with the
     * specified name. A {@code null} value (after conversion) ignores the output parameter.
     * 
     * @param parameterName
     *            The {@link ProcessModelParameter#getName() name} of the output parameter whose value should
     *            be saved. Must not be {@code null}.
     * @param storeValue
     *            The value to be stored. Might be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #getCorrespondingJavaClass(Parameter, boolean)
     */
    public void writeOutputValue(String parameterName, Object storeValue)
    {
        // The parameter is not required here. An unknown name gives null from getOutputParam, and
        // that null is rejected by ArgChecks in the three-argument overload.
        ArgChecks.notNull(parameterName, "parameterName");

        ProcessModelParameter parameter = this.getOutputParam(parameterName);

        // Conversion is on, so native values pass through the objectTo hooks before they are
        // stored.
        this.writeOutputValue(parameter, true, storeValue);
    }

    /**
     * Does the same as {@link #writeOutputValue(String, Object)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param storeValue
     *            The value to be stored. Might be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #getCorrespondingJavaClass(Parameter, boolean)
     */
    public void writeOutputValue(ProcessModelParameter parameter, Object storeValue)
    {
        // Conversion is on; the parameter is not checked against the activity's WRITE parameters.
        this.writeOutputValue(parameter, true, storeValue);
    }

    /**
     * Stores the given value for the output-{@link ProcessModelParameter parameter} with the specified name.
     * Or, in case {@code storeValue} equals {@code null}, ignores the output parameter.
     * 
     * @param parameterName
     *            The {@link ProcessModelParameter#getName() name} of the output parameter whose value should
     *            be saved. Must not be {@code null}.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the parameter. If {@code null}, the type is
     *            not checked.
     * @param convert
     *            Whether the value should be converted from its native representation.
     * @param storeValue
     *            The value to be stored. Might be {@code null}.
     * @throws ApplicationEnvironmentException
     *             If no output parameter with name {@code parameterName} exists, if the parameter is of
     *             another type or if the value cannot be stored.
     * 
     * @see #toNativeNull(ProcessModelParameter, boolean)
     */
    protected void writeOutputValue(String parameterName, AdeptDataType expDt,
        boolean convert, Object storeValue)
    {
        // An unknown name throws before any conversion or store.
        ProcessModelParameter param = this.requireOutputParam(parameterName);

        // check if parameter actually is of expected type (in case someone provided a wrong type)
        if (expDt != null && param.getDataType() != expDt) {
            // Checking the type first keeps a value from being converted by the hook of the wrong
            // type.
            String msg = "Parameter '%s' is of type '%s' but the expected type is '%s'.";
            msg = String.format(msg, parameterName, param.getDataType(), expDt);
            throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // Hands on to the resolved overload with the same conversion flag and value.
        this.writeOutputValue(param, convert, storeValue);
    }

    /**
     * Does the same as {@link #writeOutputValue(String, AdeptDataType, boolean, Object)} but the parameter
     * is already resolved.
     * 
     * @param param
     *            A {@link ProcessModelParameter} that represents the actual parameter. Must not be
     *            {@code null}.
     * @param convert
     *            Whether the value should be converted from its native representation.
     * @param storeValue
     *            The value to be stored. Might be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist in the data context, has an unsupported or unexpected data
     *             type.
     * 
     * @see #toNativeNull(ProcessModelParameter, boolean)
     */
    protected void writeOutputValue(final ProcessModelParameter param,
            boolean convert, Object storeValue)
    {
        // param must be non-null; its declared type selects the store call.
        ArgChecks.notNull(param, "param");

        String name = param.getName();
        AdeptDataType type = param.getDataType();

        try {
            // Each case converts with the matching objectTo hook when asked. It then either stores
            // the typed value or, when the result is null, marks the output as ignored with
            // ignoreValue. A null write and unwriteOutputValue therefore end the same way.
            switch (type)
            {
                case INTEGER:
                    if (convert) {
                        storeValue = objectToInteger(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // The cast assumes the hook or the caller supplied a Long. With convert off, a
                    // value of another type throws ClassCastException here.
                    this.dataContext.storeIntegerParameterValue(name, (Long)storeValue);
                    break;
                case FLOAT:
                    if (convert) {
                        storeValue = objectToFloat(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // Reached only with a non-null value. The Double cast holds for the default
                    // hook's output.
                    this.dataContext.storeFloatParameterValue(name, (Double)storeValue);
                    break;
                case STRING:
                    if (convert) {
                        storeValue = objectToString(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // Only a non-null String reaches the store call; null was turned into
                    // ignoreValue above.
                    this.dataContext.storeStringParameterValue(name, (String)storeValue);
                    break;
                case BOOLEAN:
                    if (convert) {
                        storeValue = objectToBoolean(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // A Boolean from a writeOutputBoolean call arrives here already boxed and
                    // unconverted.
                    this.dataContext.storeBooleanParameterValue(name, (Boolean)storeValue);
                    break;
                case DATE:
                    if (convert) {
                        storeValue = objectToDate(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // Only a non-null Date reaches the store call.
                    this.dataContext.storeDateParameterValue(name, (Date)storeValue);
                    break;
                case URI:
                    if (convert) {
                        storeValue = objectToUri(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // Only a non-null URI reaches the store call.
                    this.dataContext.storeURIParameterValue(name, (URI)storeValue);
                    break;
                case USERDEFINED:
                    // Only non-null values are converted, because objectToUserdefined rejects null
                    // through ArgChecks.notNull. The other default hooks just cast, and a cast of
                    // null yields null.
                    if (storeValue != null && convert)
                    {
                        // objectToUserdefined can also return null, for a ListUdt parameter given
                        // a value that is neither a ListUdt nor a Collection. That null then
                        // ignores the output, exactly like a null value.
                        storeValue = objectToUserdefined(storeValue, param, true);
                    }
                    if (storeValue == null) {
                        this.dataContext.ignoreValue(name);
                        break;
                    }
                    // The stored UDTValue may be registered in closeables when objectToUserdefined
                    // created or cloned it, so close() closes that object later.
                    this.dataContext.storeUDTParameterValue(name, (UDTValue)storeValue);
                    break;
                default:
                {
                    String msg = "Unsupported data type '%s' of parameter '%s'.";
                    msg = String.format(msg, type, name);
                    // Rejected before any data-context call; no output has been stored or ignored
                    // yet.
                    throw new ApplicationEnvironmentException(msg, -401001L);
                }
            }
        } catch (NoSuchParameterException nspe)
        {
            // The activity declares the name but the data context lacks it. The cause is kept.
            String msg = "There is no output parameter of name '%1$s' in the data context of activity '%2$s'.";
            msg = String.format(msg, name, this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401000L, nspe);
        } catch (InvalidDataTypeException idte)
        {
            // The data context holds a different type for the name, and the actual type is
            // reported.
            String msg = "The output parameter '%1$s' is of type '%2$s' in the data context of activity '%3$s.";
            msg = String.format(msg, name, idte.getActualDataType(), this.activityInstance.getName());
            throw new ApplicationEnvironmentException(msg, -401001L, idte);
        }
    }

    /**
     * Converts and stores the given values for all OUTPUT parameters having a position configuration.
     * Parameters without position or with a negative position are skipped. A {@code null} value ignores the
     * corresponding output parameter.
     * 
     * @param returnValue
     *            The value that is stored for the parameter at position 0.
     * @param methodPosValues
     *            The values that are stored for the parameters at the positions 1 to the number of output
     *            parameters. An {@link ArrayIndexOutOfBoundsException} is thrown if some values required
     *            due to the positions of the parameters are missing.
     * @throws ApplicationEnvironmentException
     *             in any case of a faulted parameter (see
     *             {@link #writeOutputValue(String, AdeptDataType, boolean, Object)}) or if an invalid
     *             position is set.
     */
    public void writeOutputValues(Object returnValue, Object[] methodPosValues)
    {
        // Pick parameter values and name of output parameters ..
        Collection<ProcessModelParameter> outParams = this.getOutputParams();
        // Outputs are written one by one. If a later parameter throws, the outputs written before
        // it stay stored. Example with outputs at "0", "1" and "2": they receive returnValue,
        // methodPosValues[0] and methodPosValues[1].
        for (ProcessModelParameter param : outParams) {

            String paramName = param.getName();

            Configuration conf = param.getConfiguration();
            String pos = conf.getString("position");

            if (pos != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric position, and
                // this aborts the loop midway.
                int posI = Integer.parseInt(pos);
                // A negative position is a way to exclude a configured output from positional
                // writing altogether.
                if (posI < 0) { // negative positions are skipped
                    continue;
                }

                AdeptDataType type = param.getDataType();
                Object value = null;
                // Position 0 always takes returnValue, even when it is null, and no warning is
                // logged for it.
                if (posI == 0) { // return value
                    value = returnValue;
                }
                else if (posI <= outParams.size()) {
                    // !positions start at 1, array indices at zero
                    value = methodPosValues[posI - 1];

                    // A missing argument is logged as a warning and still written. The null then
                    // makes writeOutputValue mark the output as ignored.
                    if (value == null) {
                        String msg = "The value of the parameter '%1$s' of activity '%2$s' is not provided. It is set to NULL.";
                        this.logger.warning(String.format(msg, paramName, this.activityInstance.getName()));
                    }
                }
                else {
                    // A position above the number of outputs aborts the remaining writes.
                    String msg = "%,d is not a valid position for output parameter '%s'."
                            + " Only 0 to %,d are allowed.";
                    msg = String.format(msg, posI, paramName, outParams.size());
                    throw new ApplicationEnvironmentException(msg, -6003L);
                }

                // Write parameter value
                this.writeOutputValue(paramName, type, true, value);
            }
            else {
                // Outputs without a position are left untouched, so any earlier value they hold
                // stays.
                String msg = "No position set for parameter %s.";
                logger.info(String.format(msg, paramName));
            }
        }
    }

    /**
     * Closes all given {@link AutoCloseable}s that have not been created by this object.
     * 
     * @param prospCloseables
     *            Objects that are returned by the activity method. May be {@code null}.
     */
    public void closeUnknown(Object... prospCloseables)
    {
        // Closes objects the activity method returned but this instance did not create. Registered
        // ones are left for close(), so nothing is closed twice. A null array does nothing, and
        // non-AutoCloseable entries are skipped.
        if (prospCloseables != null) {
            AutoCloseable[] ownCloseables = Arrays.stream(prospCloseables)
                    .filter(o -> (o instanceof AutoCloseable && !this.closeables.contains(o)))
                    .map(o -> (AutoCloseable)o)
                    .toArray(i -> new AutoCloseable[i]);

            // The filtered objects are handed to IoTools.closeLogged together with this instance's
            // logger.
            IoTools.closeLogged(this.logger, ownCloseables);
        }
    }

    /**
     * Ignores the value of the output parameter named {@code parameterName}.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void unwriteOutputValue(String parameterName)
    {
        // Passing null, with no type check and conversion off, ends in ignoreValue.
        // requireOutputParam still rejects an unknown name.
        writeOutputValue(parameterName, null, false, null);
    }

    /**
     * Does the same as {@link #unwriteOutputValue(String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @see #unwriteOutputValue(String)
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void unwriteOutputValue(ProcessModelParameter parameter)
    {
        // The null value with conversion off ends in ignoreValue for the resolved parameter.
        writeOutputValue(parameter, false, null);
    }

    /**
     * This method stores the given boolean value for the output parameter named {@code parameterName}
     * without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The boolean value to store.
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputBoolean(String parameterName, boolean value)
    {
        // The primitive is boxed to Boolean and stored unconverted. A non-BOOLEAN parameter throws
        // before the data context is touched.
        writeOutputValue(parameterName, AdeptDataType.BOOLEAN, false, value);
    }

    /**
     * Does the same as {@link #writeOutputBoolean(String, boolean)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The boolean value to store.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputBoolean(ProcessModelParameter parameter, boolean value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.BOOLEAN != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type BOOLEAN.");

        // Boxed and stored unconverted for the resolved parameter.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given long value for the output parameter named {@code parameterName} without
     * conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The long value to store.
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputInteger(String parameterName, long value)
    {
        // The long is boxed to Long, which matches the cast in the INTEGER store branch.
        writeOutputValue(parameterName, AdeptDataType.INTEGER, false, value);
    }

    /**
     * Does the same as {@link #writeOutputInteger(String, long)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The long value to store.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputInteger(ProcessModelParameter parameter, long value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.INTEGER != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type INTEGER.");

        // Boxed to Long and stored without passing through objectToInteger.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given double value for the output parameter named {@code parameterName}
     * without conversion.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The double value to store
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputFloat(String parameterName, double value)
    {
        // The double is boxed to Double and stored unconverted.
        writeOutputValue(parameterName, AdeptDataType.FLOAT, false, value);
    }

    /**
     * Does the same as {@link #writeOutputFloat(String, double)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The double value to store
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputFloat(ProcessModelParameter parameter, double value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.FLOAT != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type FLOAT.");

        // Boxed and stored unconverted for the resolved parameter.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given String value for the output parameter named {@code parameterName}
     * without conversion. A {@code null} value ignores the output parameter.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The String value to store
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputString(String parameterName, String value)
    {
        // A null String leads to ignoreValue instead of a stored value.
        writeOutputValue(parameterName, AdeptDataType.STRING, false, value);
    }

    /**
     * Does the same as {@link #writeOutputString(String, String)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The String value to store
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputString(ProcessModelParameter parameter, String value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.STRING != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type STRING.");

        // Stored unconverted; a null String ignores the output.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given Date value for the output parameter named {@code parameterName} without
     * conversion. A {@code null} value ignores the output parameter.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The Date value to store
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputDate(String parameterName, Date value)
    {
        // A null Date ignores the output, and a non-null one is stored as given.
        writeOutputValue(parameterName, AdeptDataType.DATE, false, value);
    }

    /**
     * Does the same as {@link #writeOutputDate(String, Date)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The Date value to store
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputDate(ProcessModelParameter parameter, Date value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.DATE != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type DATE.");

        // Stored unconverted; a null Date ignores the output.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given URI value for the output parameter named {@code parameterName} without
     * conversion. A {@code null} value ignores the output parameter.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The URI value to store
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputURI(String parameterName, URI value)
    {
        // A null URI ignores the output.
        writeOutputValue(parameterName, AdeptDataType.URI, false, value);
    }

    /**
     * Does the same as {@link #writeOutputURI(String, URI)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The URI value to store
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * 
     * @see #writeOutputValue(String, AdeptDataType, boolean, Object)
     */
    public void writeOutputURI(ProcessModelParameter parameter, URI value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.URI != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type URI.");

        // Stored unconverted; a null URI ignores the output.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given {@link UDTValue} value for the output parameter named
     * {@code parameterName}. The value is stored directly and <b>NOT</b> converted.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The UDTValue to store. Might be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     */
    public void writeOutputUDT(String parameterName, UDTValue value)
    {
        // The UDTValue is stored as given. No clone is made and it is not registered, so the
        // caller keeps ownership of it.
        writeOutputValue(parameterName, AdeptDataType.USERDEFINED, false, value);
    }

    /**
     * Does the same as {@link #writeOutputUDT(String, UDTValue)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The UDTValue to store. Might be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     */
    public void writeOutputUDT(ProcessModelParameter parameter, UDTValue value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // Stored as given, without clone or registration; null ignores the output.
        writeOutputValue(parameter, false, value);
    }

    /**
     * This method stores the given byte array as a {@link UDTValue} for the OUTPUT parameter with the given
     * {@code parameterName}. The array contents are stored directly and not converted beforehand.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The byte array to wrap with a {@link UDTValue}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * @throws ApplicationFailedException
     *             If creating the {@link UDTValue} fails.
     */
    public void writeOutputUDT(String parameterName, byte[] value)
    {
        // The parameter must exist, because its declared UDT name labels the new value.
        ProcessModelParameter param = this.requireOutputParam(parameterName);

        // The UDTValue built from the bytes is closed by try-with-resources once writeOutputValue
        // returns.
        try (
                UDTValue udt = new ADEPT2UDTValue(value, param.getUDTName())) {
            this.writeOutputValue(param, false, udt);
        }
        catch (IOException ioe) {
            // An I/O failure while wrapping the bytes raises ApplicationFailedException, and
            // nothing has been stored at that point.
            String msg = "Creating a UDT value of type '%2$s' for parameter '%1$s' failed.";
            msg = String.format(msg, param.getName(), param.getUDTName());
            throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed",
                    810000L, ioe);
        }
    }

    /**
     * Does the same as {@link #writeOutputUDT(String, byte[])} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The byte array to wrap with a {@link UDTValue}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * @throws ApplicationFailedException
     *             If creating the {@link UDTValue} fails.
     */
    public void writeOutputUDT(ProcessModelParameter parameter, byte[] value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // Same wrapping as the name-based variant, using the resolved parameter's UDT name.
        try (
                UDTValue udt = new ADEPT2UDTValue(value, parameter.getUDTName())) {
            this.writeOutputValue(parameter, false, udt);
        }
        catch (IOException ioe) {
            // Nothing is stored when wrapping fails.
            String msg = "Creating a UDT value of type '%2$s' for parameter '%1$s' failed.";
            msg = String.format(msg, parameter.getName(), parameter.getUDTName());
            throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed",
                    810000L, ioe);
        }
    }

    /**
     * This method stores the given {@link List} as a {@link UDTValue} for the OUTPUT parameter with the
     * given {@code parameterName}.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The {@link List} to wrap with a {@link UDTValue}. Must not be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputList(String parameterName, List<?> value)
    {
        // objectToUserdefined rejects a null list. For a ListUdt parameter it builds the value
        // through ListUdt.createListUdt; otherwise the list is Java-serialised and must be
        // Serializable. The resulting UDTValue is registered for closing and stored without
        // further conversion.
        ProcessModelParameter parameter = this.requireOutputParam(parameterName);

        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * Does the same as {@link #writeOutputList(String, List)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The {@link List} to wrap with a {@link UDTValue}. Must not be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputList(ProcessModelParameter parameter, List<?> value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // The same conversion as the name-based variant. A null list is rejected by ArgChecks
        // inside objectToUserdefined.
        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * This method stores the given {@link ListUdt} as a {@link UDTValue} for the OUTPUT parameter with the
     * given {@code parameterName}.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The {@link ListUdt} to save as {@link UDTValue}. Must not be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputList(String parameterName, ListUdt value)
    {
        ProcessModelParameter parameter = this.requireOutputParam(parameterName);

        // On a ListUdt parameter the value is saved with saveToUdtValue. On any other USERDEFINED
        // parameter it is serialised like any other object.
        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * Does the same as {@link #writeOutputList(String, ListUdt)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The {@link ListUdt} to save as {@link UDTValue}. Must not be {@code null}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputList(ProcessModelParameter parameter, ListUdt value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // The same conversion path for a resolved parameter.
        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * This method stores a given object value that can be converted to a {@link UDTValue}.
     * 
     * @param parameterName
     *            The name of an output parameter of the activity.
     * @param value
     *            The value to store as UDT. Must not be {@code null}.
     * @throws ApplicationEnvironmentException
     *             If the corresponding output parameter does not exist in the
     *             {@link ActivityData#activityInstance} or is of another data type.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputObject(String parameterName, Serializable value)
    {
        ProcessModelParameter parameter = this.requireOutputParam(parameterName);

        // A ListUdt parameter given a Serializable that is not a Collection or ListUdt makes
        // objectToUserdefined return null, so the output ends up ignored rather than stored.
        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * Does the same as {@link #writeOutputObject(String, Serializable)} but the parameter is already resolved.
     * 
     * @param parameter
     *            A {@link ProcessModelParameter} that represents the actual parameter.
     * @param value
     *            The value to store as UDT. Must not be {@code null}.
     * @throws ApplicationEnvironmentException
     *             If the value cannot be stored for the parameter.
     * @throws ApplicationFailedException
     *             If the value cannot be converted to a {@link UDTValue}.
     */
    public void writeOutputObject(ProcessModelParameter parameter, Serializable value)
    {
        ArgChecks.notNull(parameter, "parameter");
        ArgChecks.check(AdeptDataType.USERDEFINED != parameter.getDataType(), "parameter",
                "Output parameter '%1$s' needs to be of type USERDEFINED.");

        // The same conversion and store path for a resolved parameter.
        UDTValue udt = this.objectToUserdefined(value, parameter, true);
        this.writeOutputValue(parameter, false, udt);
    }

    /**
     * Converts the given native value for a boolean-typed parameter to a {@link Boolean} of the common
     * model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link Boolean}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public Boolean objectToBoolean(Object value, ProcessModelParameter parameter,
            boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (Boolean)value;
    }

    /**
     * Converts the given native value for an integer-typed parameter to a {@link Long} of the common model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link Long}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public Long objectToInteger(Object value, ProcessModelParameter parameter,
            boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (Long)value;
    }

    /**
     * Converts the given native value for a float-typed parameter to a {@link Double} of the common model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link Double}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public Double objectToFloat(Object value, ProcessModelParameter parameter,
            boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (Double)value;
    }

    /**
     * Converts the given native value for a String-typed parameter to a {@link String} of the common model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link String}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public String objectToString(Object value, ProcessModelParameter parameter,
            boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (String)value;
    }

    /**
     * Converts the given native value for a date-typed parameter to a {@link Date} of the common model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link Date}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public Date objectToDate(Object value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (Date)value;
    }

    /**
     * Converts the given native value for a URI-typed parameter to a {@link URI} of the common model.
     * <p>
     * <i>The default implementation just casts {@code value} to {@link URI}.</i>
     * 
     * @param value
     *            The native value. Might be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model.
     */
    public URI objectToUri(Object value, ProcessModelParameter parameter, boolean output)
    {
        // Is overwritten by other environments if necessary!
        return (URI)value;
    }

    /**
     * Converts the given native value for a user-defined-typed parameter to a {@link UDTValue} of the common
     * model. {@link UDTValue}s not created by this object are cloned, {@link ListUdt}s and collections are
     * saved as ListUdt for ListUdt parameters, any other value is serialised.
     * 
     * @param value
     *            The native value. Must not be {@code null}.
     * @param parameter
     *            The corresponding parameter of the common model.
     * @param output
     *            The direction of the parameter, i.e., whether it is an input parameter or an output
     *            parameter.
     * @return The equivalent of the given {@code value} as used in the common model. For a ListUdt parameter
     *         and a value that is neither a {@link ListUdt} nor a {@link Collection}, {@code null} is
     *         returned.
     * 
     * @throws ApplicationFailedException
     *             If {@code value} cannot be transformed to a {@link UDTValue}.
     * 
     * @see ListUdt#createListUdt(String, Collection)
     */
    public UDTValue objectToUserdefined(Object value, ProcessModelParameter parameter,
            boolean output)
    {
        // null is rejected outright, which is why writeOutputValue converts USERDEFINED values
        // only when they are non-null.
        ArgChecks.notNull(value, "value");

        UDTValue ret = null;

        // UDT
        if (value instanceof UDTValue) {

            ret = (UDTValue)value;

            // A UDTValue already in closeables was created by this object and is used as is. Any
            // other UDTValue is cloned and the clone is registered, so the stored value does not
            // share an object that the caller controls.
            if (!closeables.contains(ret)) {
                try {
                    // If cloning fails, ApplicationFailedException is raised and nothing is
                    // registered.
                    ret = ADEPT2UDTValue.clone(ret, false);
                }
                catch (IOException ioe) {
                    String msg = "Problems cloning the UDT value '%1$s' of output parameter '%2$s'.";
                    msg = String.format(msg, value, parameter.getName());
                    throw new ApplicationFailedException(msg,
                            "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L, ioe);
                }

                closeables.add(ret);
            }
        }
        // ListUDT
        else if (isListUdt(parameter)) {
            // For a ListUdt parameter, only ListUdt values and Collections are converted. Any
            // other value leaves ret null, and the method returns null without an error.
            try {
                if (value instanceof ListUdt) {
                    ret = ((ListUdt)value).saveToUdtValue();
                    closeables.add(ret);
                }
                else if (value instanceof Collection) {
                    // The new list's UDT name comes from the parameter declaration. The unchecked
                    // cast to a collection of Serializable elements is not verified here.
                    ret = ListUdt.createListUdt(parameter.getUDTName(), (Collection<? extends Serializable>) value);
                    closeables.add(ret);
                }
            }
            catch (IOException ioe) {
                String msg = "Problems converting the value '%s' of output parameter '%s' (of ListUdt) "
                        + "to a UDTValue when writing to the stream.";
                msg = String.format(msg, value, parameter.getName());
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed",
                        800000L, ioe);
            }
        }
        // other cases: serialise the value
        else {
            // For all other parameters, the value must be Serializable. It is written as a
            // Java-serialised stream wrapped in an ADEPT2UDTValue that carries the parameter's UDT
            // name.
            String userDefinedType = parameter.getUDTName();

            // A value that is not Serializable fails before any stream is created.
            if (!(value instanceof Serializable)) {
                String msg = "Value '%s' for UDT output parameter '%s' (of user-defined type '%s') "
                        + "is of type '%s'. This is not serializable!";
                msg = String.format(msg, value, parameter.getName(), userDefinedType, value.getClass());
                throw new ApplicationFailedException(msg,
                        "ADEPT2:ExecEnvironment:UDTObjectConversionFailed", 800000L);
            }
            try {
                ret = new ADEPT2UDTValue(StreamTools.toInputStream((Serializable)value, false), userDefinedType);
                // The new UDTValue is registered so that it is closed together with this object.
                closeables.add(ret);
            }
            catch (IOException ioe) {
                String msg = "Problems converting the value '%1$s' of output parameter '%2$s' "
                        + "(of user-defined type '%3$s') to a UDTValue when writing to the stream.";
                msg = String.format(msg, value, parameter.getName(), userDefinedType);
                throw new ApplicationFailedException(msg, "ADEPT2:ExecEnvironment:UDTObjectConversionFailed",
                        800000L, ioe);
            }
        }

        return ret;
    }

    /**
     * {@link Configuration#getAllEntries()} of the activity's {@link ActivityInstance#getConfiguration()
     * configuration}.
     * 
     * @return the configuration keys.
     */
    public Collection<String> getAllConfEntries()
    {
        // Reads the activity-level configuration, not the configuration of any parameter.
        return this.activityInstance.getConfiguration().getAllEntries();
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved.
     * 
     * @return Whether there is a configuration entry named {@code entryName}.
     */
    public boolean hasConf(String entryName)
    {
        // A pure existence test over all entry names. The overload with a data type also checks
        // that the entry can be parsed.
        return this.getAllConfEntries().contains(entryName);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param dataType
     *            The expected {@link AdeptDataType} of the entry. If {@code null}, only the existence is
     *            checked.
     * @return Whether there is a configuration entry named {@code entryName} that can be parsed to
     *         {@code dataType}.
     */
    boolean hasConf(String entryName, AdeptDataType dataType)
    {
        // NULL_OBJECT as the default separates a missing or unparsable entry from one that parses:
        // getConfValue returns the marker itself only in those two cases. The comparison is by
        // reference, so no parsed value can be mistaken for the marker. With a null type, any
        // present entry counts.
        if (this.getActInstConfValue(entryName, dataType, false, this.NULL_OBJECT) != this.NULL_OBJECT) {
            return true;
        }

        return false;
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The boolean value of the configuration entry {@code entryName} or {@code null} if there is no
     *         such entry or it cannot be parsed as boolean.
     */
    public Boolean getConfBoolean(String entryName)
    {
        // With no default, null comes back both for a missing entry and for one that fails to
        // parse. A failed parse is logged as a warning, because null is not the marker.
        return (Boolean)this.getActInstConfValue(entryName, AdeptDataType.BOOLEAN, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param boolDefaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The boolean value of the configuration entry {@code entryName} or {@code boolDefaultValue} if
     *         there is no such entry or it cannot be parsed as boolean.
     */
    public Boolean getConfBoolean(String entryName, Boolean boolDefaultValue)
    {
        // A missing entry or a parse failure returns boolDefaultValue.
        return (Boolean)this.getActInstConfValue(entryName, AdeptDataType.BOOLEAN, false, boolDefaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The integer value of the configuration entry {@code entryName} or {@code null} if there is no
     *         such entry or it cannot be parsed as integer.
     */
    public Long getConfInteger(String entryName)
    {
        // Returns null for a missing or unparsable entry; the entry is parsed by
        // Configuration.getInteger.
        return (Long)this.getActInstConfValue(entryName, AdeptDataType.INTEGER, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The integer value of the configuration entry {@code entryName} or {@code defaultValue} if
     *         there is no such entry or it cannot be parsed as integer.
     */
    public Long getConfInteger(String entryName, Long defaultValue)
    {
        // A missing entry or a parse failure returns defaultValue.
        return (Long)this.getActInstConfValue(entryName, AdeptDataType.INTEGER, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The float (double) value of the configuration entry {@code entryName} or {@code null} if
     *         there is no such entry or it cannot be parsed as float.
     */
    public Double getConfFloat(String entryName)
    {
        // Returns null for a missing or unparsable entry; the entry is parsed by
        // Configuration.getFloat.
        return (Double)this.getActInstConfValue(entryName, AdeptDataType.FLOAT, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The float (double) value of the configuration entry {@code entryName} or {@code defaultValue}
     *         if there is no such entry or it cannot be parsed as float.
     */
    public Double getConfFloat(String entryName, Double defaultValue)
    {
        // A missing entry or a parse failure returns defaultValue.
        return (Double)this.getActInstConfValue(entryName, AdeptDataType.FLOAT, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The String value of the configuration entry {@code entryName} or {@code null} if there is no
     *         such entry.
     */
    public String getConfString(String entryName)
    {
        // STRING entries are never parsed, so only a missing entry yields null.
        return (String)this.getActInstConfValue(entryName, AdeptDataType.STRING, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry.
     * @return The String value of the configuration entry {@code entryName} or {@code defaultValue} if
     *         there is no such entry.
     */
    public String getConfString(String entryName, String defaultValue)
    {
        // STRING entries cannot fail to parse, so the default is used only for a missing entry.
        return (String)this.getActInstConfValue(entryName, AdeptDataType.STRING, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The Date value of the configuration entry {@code entryName} or {@code null} if there is no
     *         such entry or it cannot be parsed as date.
     */
    public Date getConfDate(String entryName)
    {
        // Returns null for a missing entry and for one that Configuration.getDate does not parse.
        return (Date)this.getActInstConfValue(entryName, AdeptDataType.DATE, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The Date value of the configuration entry {@code entryName} or {@code defaultValue} if there
     *         is no such entry or it cannot be parsed as date.
     */
    public Date getConfDate(String entryName, Date defaultValue)
    {
        // A missing entry or a parse failure returns defaultValue.
        return (Date)this.getActInstConfValue(entryName, AdeptDataType.DATE, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The URI value of the configuration entry {@code entryName} or {@code null} if there is no such
     *         entry or it cannot be parsed as URI.
     */
    public URI getConfURI(String entryName)
    {
        // Returns null for a missing entry and for one that Configuration.getURI does not parse.
        return (URI)this.getActInstConfValue(entryName, AdeptDataType.URI, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The URI value of the configuration entry {@code entryName} or {@code defaultValue} if there is
     *         no such entry or it cannot be parsed as URI.
     */
    public URI getConfURI(String entryName, URI defaultValue)
    {
        // A missing entry or a parse failure returns defaultValue.
        return (URI)this.getActInstConfValue(entryName, AdeptDataType.URI, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The UDT value of the configuration entry {@code entryName} or {@code null} if there is no such
     *         entry or it cannot be parsed as UDT.
     */
    public byte[] getConfUDT(String entryName)
    {
        // USERDEFINED entries come back as the byte[] produced by Configuration.getUDT.
        return (byte[])this.getActInstConfValue(entryName, AdeptDataType.USERDEFINED, false, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The UDT value of the configuration entry {@code entryName} or {@code defaultValue} if there is
     *         no such entry or it cannot be parsed as UDT.
     */
    public byte[] getConfUDT(String entryName, byte[] defaultValue)
    {
        // A missing entry or a parse failure returns defaultValue as given.
        return (byte[])this.getActInstConfValue(entryName, AdeptDataType.USERDEFINED, false, defaultValue);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The boolean value of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected boolean
     *             value.
     */
    public boolean requireConfBoolean(String entryName)
    {
        // With required true, getConfValue throws instead of returning null, so the unboxing cast
        // always receives a value.
        return (boolean)this.getActInstConfValue(entryName, AdeptDataType.BOOLEAN, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code long} value of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected integer
     *             (aka long) value.
     */
    public long requireConfInteger(String entryName)
    {
        // The required read guarantees a non-null Long before it is unboxed to long.
        return (long)this.getActInstConfValue(entryName, AdeptDataType.INTEGER, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code double} value of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected float (aka
     *             double) value.
     */
    public double requireConfFloat(String entryName)
    {
        // The required read guarantees a non-null Double before it is unboxed to double.
        return (double)this.getActInstConfValue(entryName, AdeptDataType.FLOAT, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code String} value of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist.
     */
    public String requireConfString(String entryName)
    {
        // Only a missing entry can throw, because STRING entries are not parsed.
        return (String)this.getActInstConfValue(entryName, AdeptDataType.STRING, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code Date} value of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected Date
     *             value.
     */
    public Date requireConfDate(String entryName)
    {
        // Throws both for a missing entry and for one that cannot be parsed as a Date.
        return (Date)this.getActInstConfValue(entryName, AdeptDataType.DATE, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code URI} of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected URI.
     */
    public URI requireConfURI(String entryName)
    {
        // Throws both for a missing entry and for one that cannot be parsed as a URI.
        return (URI)this.getActInstConfValue(entryName, AdeptDataType.URI, true, null);
    }

    /**
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code UDT(byte[])} of the configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected
     *             UDT(byte[]) value.
     */
    public byte[] requireConfUDT(String entryName)
    {
        // Throws both for a missing entry and for one that cannot be parsed as a UDT.
        return (byte[])this.getActInstConfValue(entryName, AdeptDataType.USERDEFINED, true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the parameter; READ or WRITE. Must not be {@code null}.
     * @param parameterName
     *            The name of the input or output parameter, whose corresponding configuration is to be
     *            checked. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return Whether the configuration of the given {@code parameterName}'s parameter has an entry named
     *         {@code entryName}.
     */
    public boolean hasParamConf(AccessType accessType, String parameterName, String entryName)
    {
        // Delegates with a null type, so only the existence of the entry is tested. The parameter
        // must exist, or requireInputParam or requireOutputParam throws.
        return this.hasParamConf(accessType, parameterName, entryName, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the parameter; READ or WRITE.
     * @param parameter
     *            A {@link Parameter} that represents the actual parameter. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return Whether the configuration of the given parameter has an entry named {@code entryName}.
     */
    public boolean hasParamConf(AccessType accessType, Parameter parameter, String entryName)
    {
        // The given parameter is used directly, and the null type means existence only.
        return this.hasParamConf(accessType, parameter, entryName, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param dataType
     *            The expected {@link AdeptDataType} of the entry. If {@code null}, only the existence is
     *            checked.
     * @return Whether there is a configuration entry named {@code entryName} that can be parsed to
     *         {@code dataType}.
     */
    boolean hasParamConf(AccessType accessType, String parameterName, String entryName,
            AdeptDataType dataType)
    {
        // The marker is passed as the default so that a returned marker, compared by reference,
        // means the entry is missing or unparsable. An unknown parameter throws instead of
        // answering false.
        if (this.getParamConfValue(accessType, parameterName, entryName, dataType, false,
                this.NULL_OBJECT) != this.NULL_OBJECT) {
            return true;
        }

        return false;
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param type
     *            The expected {@link AdeptDataType} of the entry. If {@code null}, only the existence is
     *            checked.
     * @return Whether there is a configuration entry named {@code entryName} that can be parsed to
     *         {@code type}.
     */
    boolean hasParamConf(AccessType accessType, Parameter parameter, String entryName,
            AdeptDataType type)
    {
        // The given parameter is not checked against the activity's parameters. accessType only
        // selects the wording of messages.
        if (this.getParamConfValue(accessType, parameter, entryName, type, false,
                this.NULL_OBJECT) != this.NULL_OBJECT) {
            return true;
        }

        return false;
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The boolean value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Boolean getParamConfBoolean(AccessType accessType, String parameterName, String entryName,
            Boolean defaultValue)
    {
        // The parameter is resolved by name first, so an unknown name throws even though the entry
        // itself is optional.
        return (Boolean)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.BOOLEAN,
                false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The boolean value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Boolean getParamConfBoolean(AccessType accessType, Parameter parameter, String entryName,
            Boolean defaultValue)
    {
        // A missing entry or a parse failure in the parameter's configuration returns
        // defaultValue.
        return (Boolean)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.BOOLEAN, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The integer value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Long getParamConfInteger(AccessType accessType, String parameterName, String entryName,
            Long defaultValue)
    {
        // Unknown parameter names throw; a missing or unparsable entry gives defaultValue.
        return (Long)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.INTEGER,
                false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The integer value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Long getParamConfInteger(AccessType accessType, Parameter parameter, String entryName,
            Long defaultValue)
    {
        // Reads the entry from the given parameter's own configuration, never the activity's.
        return (Long)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.INTEGER, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The float (double) value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Double getParamConfFloat(AccessType accessType, String parameterName, String entryName,
            Double defaultValue)
    {
        // Unknown parameter names throw; a missing or unparsable entry gives defaultValue.
        return (Double)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.FLOAT,
                false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * 
     * @return The float (double) value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Double getParamConfFloat(AccessType accessType, Parameter parameter, String entryName,
            Double defaultValue)
    {
        // Reads the FLOAT entry from the given parameter's own configuration.
        return (Double)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.FLOAT, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry.
     * @return The String value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public String getParamConfString(AccessType accessType, String parameterName, String entryName,
            String defaultValue)
    {
        // A STRING entry cannot fail to parse, so only its absence yields defaultValue.
        return (String)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.STRING,
                false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry.
     * @return The String value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public String getParamConfString(AccessType accessType, Parameter parameter, String entryName,
            String defaultValue)
    {
        // Reads the STRING entry directly from the given parameter's configuration.
        return (String)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.STRING, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The Date value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Date getParamConfDate(AccessType accessType, String parameterName, String entryName,
            Date defaultValue)
    {
        // Unknown parameter names throw; a missing or unparsable entry gives defaultValue.
        return (Date)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.DATE, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The Date value of the parameter configuration entry {@code entryName} or
     *         {@code defaultValue}.
     */
    public Date getParamConfDate(AccessType accessType, Parameter parameter, String entryName,
            Date defaultValue)
    {
        // Reads the DATE entry from the given parameter's own configuration.
        return (Date)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.DATE, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The URI value of the parameter configuration entry {@code entryName} or {@code defaultValue}.
     */
    public URI getParamConfURI(AccessType accessType, String parameterName, String entryName,
            URI defaultValue)
    {
        // Unknown parameter names throw; a missing or unparsable entry gives defaultValue.
        return (URI)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.URI, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The URI value of the parameter configuration entry {@code entryName} or {@code defaultValue}.
     */
    public URI getParamConfURI(AccessType accessType, Parameter parameter, String entryName,
            URI defaultValue)
    {
        // Reads the URI entry from the given parameter's own configuration.
        return (URI)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.URI, false,
                defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The UDT value of the parameter configuration entry {@code entryName} or {@code defaultValue}.
     */
    public byte[] getParamConfUDT(AccessType accessType, String parameterName, String entryName,
            byte[] defaultValue)
    {
        // The entry comes back as the byte[] of Configuration.getUDT, or as defaultValue.
        return (byte[])this.getParamConfValue(accessType, parameterName, entryName,
                AdeptDataType.USERDEFINED, false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param defaultValue
     *            The value to be returned if there is no such entry or it cannot be parsed.
     * @return The UDT value of the parameter configuration entry {@code entryName} or {@code defaultValue}.
     */
    public byte[] getParamConfUDT(AccessType accessType, Parameter parameter, String entryName,
            byte[] defaultValue)
    {
        // Reads the USERDEFINED entry from the given parameter's own configuration.
        return (byte[])this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.USERDEFINED,
                false, defaultValue);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The boolean value of the parameter configuration entry {@code entryName}.
     * @throws ApplicationEnvironmentException
     *             If the configuration entry of the parameter does not exist or could not be parsed to the
     *             expected boolean value.
     */
    public boolean requireParamConfBoolean(AccessType accessType, String parameterName, String entryName)
    {
        // With required true, a missing or unparsable entry throws, so the unboxing cast never
        // meets null.
        return (boolean)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.BOOLEAN,
                true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The boolean value of the parameter configuration entry {@code entryName}.
     * @throws ApplicationEnvironmentException
     *             If the configuration entry of the parameter does not exist or could not be parsed to the
     *             expected boolean value.
     */
    public boolean requireParamConfBoolean(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required read from the given parameter's configuration, unboxed to boolean.
        return (boolean)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.BOOLEAN, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The long value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected integer
     *             (aka long) value.
     */
    public long requireParamConfInteger(AccessType accessType, String parameterName, String entryName)
    {
        // Required read, so the Long is non-null before it is unboxed to long.
        return (long)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.INTEGER, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The long value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected integer
     *             (aka long) value.
     */
    public long requireParamConfInteger(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required read from the given parameter's configuration, unboxed to long.
        return (long)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.INTEGER, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The float (aka double) value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected float (aka
     *             double) value.
     */
    public double requireParamConfFloat(AccessType accessType, String parameterName, String entryName)
    {
        // Required read, so the Double is non-null before it is unboxed to double.
        return (double)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.FLOAT,
                true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The float (aka double) value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected float (aka
     *             double) value.
     */
    public double requireParamConfFloat(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required read from the given parameter's configuration, unboxed to double.
        return (double)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.FLOAT, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The String value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist.
     */
    public String requireParamConfString(AccessType accessType, String parameterName, String entryName)
    {
        // Only a missing entry throws, because STRING entries are not parsed.
        return (String)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.STRING,
                true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The String value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist.
     */
    public String requireParamConfString(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required STRING read from the given parameter's configuration.
        return (String)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.STRING, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code Date} of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected Date
     *             value.
     */
    public Date requireParamConfDate(AccessType accessType, String parameterName, String entryName)
    {
        // Throws for a missing entry and for one that cannot be parsed as a Date.
        return (Date)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.DATE, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code Date} of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected Date
     *             value.
     */
    public Date requireParamConfDate(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required DATE read from the given parameter's configuration.
        return (Date)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.DATE, true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code URI} of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected URI.
     */
    public URI requireParamConfURI(AccessType accessType, String parameterName, String entryName)
    {
        // Throws for a missing entry and for one that cannot be parsed as a URI.
        return (URI)this.getParamConfValue(accessType, parameterName, entryName, AdeptDataType.URI, true,
                null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * 
     * @return The {@code URI} of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected URI.
     */
    public URI requireParamConfURI(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required URI read from the given parameter's configuration.
        return (URI)this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.URI, true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameterName
     *            The name of the corresponding parameter. This parameter must exist.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The UDT value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected UDT value.
     */
    public byte[] requireParamConfUDT(AccessType accessType, String parameterName, String entryName)
    {
        // Throws for a missing entry and for one that cannot be parsed as a UDT.
        return (byte[])this.getParamConfValue(accessType, parameterName, entryName,
                AdeptDataType.USERDEFINED, true, null);
    }

    /**
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter.
     * @param parameter
     *            The corresponding parameter of the common model. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @return The UDT value of the parameter configuration entry {@code entryName}.
     * 
     * @throws ApplicationEnvironmentException
     *             If the configuration entry does not exist or could not be parsed to the expected UDT value.
     */
    public byte[] requireParamConfUDT(AccessType accessType, Parameter parameter, String entryName)
    {
        // Required USERDEFINED read from the given parameter's configuration.
        return (byte[])this.getParamConfValue(accessType, parameter, entryName, AdeptDataType.USERDEFINED,
                true, null);
    }

    /**
     * Retrieves the {@link Configuration} entry value of the activity instance.
     * 
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the entry. May be {@code null}. In this
     *            case, only the existence is checked, and no conversion is performed.
     * @param required
     *            Whether the entry must exist.
     * @param defValue
     *            The default value to return if the entry does not exist or cannot be parsed.
     * @return The value of the configuration entry {@code entryName} with the type of {@code expDt}.
     * @throws ApplicationEnvironmentException
     *             If a required entry does not exist or cannot be parsed, or the data type is unsupported.
     */
    protected Object getActInstConfValue(String entryName, AdeptDataType expDt, boolean required,
            Object defValue)
    {
        // Activity-level entries are read with an empty paramText, so their messages name only the
        // entry.
        Configuration conf = this.activityInstance.getConfiguration();

        // All typed lookups and default handling happen in getConfValue.
        return this.getConfValue(conf, entryName, expDt, required, defValue, "");
    }

    /**
     * Retrieves the {@link Configuration} entry value of an input or output parameter of the current
     * activity instance.
     * 
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter; READ or WRITE. Must not be
     *            {@code null}.
     * @param parameterName
     *            The name of the input or output parameter, whose corresponding configuration is to be
     *            queried. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be queried. Must not be {@code null}.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the entry.
     * @param required
     *            Whether the entry must exist.
     * @param defValue
     *            The default value to return if the entry does not exist or cannot be parsed.
     * @return The value of the configuration entry {@code entryName} with the type of {@code expDt}.
     * @throws ApplicationEnvironmentException
     *             If the parameter does not exist, the access type is unsupported, a required entry does not
     *             exist or cannot be parsed, or the data type is unsupported.
     */
    protected Object getParamConfValue(AccessType accessType, String parameterName, String entryName,
            AdeptDataType expDt, boolean required, Object defValue)
    {
        ArgChecks.notNull(accessType, "accessType");
        ArgChecks.notNull(parameterName, "parameterName");

        Parameter parameter;
        // READ resolves an input and WRITE an output, and each throws for an unknown name. Any
        // other AccessType constant is rejected.
        switch (accessType)
        {
            case READ:
                parameter = this.requireInputParam(parameterName);
                break;
            case WRITE:
                parameter = this.requireOutputParam(parameterName);
                break;
            default:
                String msg = "Unsupported access type '%s' of parameter '%s'.";
                msg = String.format(msg, accessType, parameterName);
                throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // Hands the resolved parameter to the overload that reads its configuration.
        return this.getParamConfValue(accessType, parameter, entryName, expDt, required, defValue);
    }

    /**
     * Does the same as {@link #getParamConfValue(AccessType, String, String, AdeptDataType, boolean, Object)}
     * but the parameter is already resolved.
     * 
     * @param accessType
     *            The {@link AccessType} of the corresponding parameter; READ or WRITE.
     * @param parameter
     *            The parameter, whose corresponding configuration is to be queried. Must not be {@code null}.
     * @param entryName
     *            The name of the configuration entry to be queried. Must not be {@code null}.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the entry.
     * @param required
     *            Whether the entry must exist.
     * @param defValue
     *            The default value to return if the entry does not exist or cannot be parsed.
     * @return The value of the configuration entry {@code entryName} with the type of {@code expDt}.
     * @throws ApplicationEnvironmentException
     *             If the access type is unsupported, a required entry does not exist or cannot be parsed, or
     *             the data type is unsupported.
     */
    protected Object getParamConfValue(AccessType accessType, Parameter parameter, String entryName,
            AdeptDataType expDt, boolean required, Object defValue)
    {
        // The parameter's own configuration is read, independent of which access type is given.
        ArgChecks.notNull(parameter, "parameter");

        Configuration conf = parameter.getConfiguration();

        String paramText;
        // The access type only builds the phrase about the parameter that is inserted into log and
        // error messages. For example, READ on a parameter X yields "of input parameter 'X' ".
        switch (accessType)
        {
            case READ:
                paramText = String.format("of input parameter '%s' ", parameter.getName());
                break;
            case WRITE:
                paramText = String.format("of output parameter '%s' ", parameter.getName());
                break;
            default:
                String msg = "Unsupported access type '%s' of parameter '%s'.";
                msg = String.format(msg, accessType, parameter.getName());
                throw new ApplicationEnvironmentException(msg, -401001L);
        }

        // getConfValue inserts this phrase into its messages between the entry name and the verb.
        return this.getConfValue(conf, entryName, expDt, required, defValue, paramText);
    }

    /**
     * Retrieves the value of the configuration entry with the given {@code entryName} from {@code conf} and
     * parses it to the {@link AdeptDataType} specified as {@code expDt}.
     * 
     * @param conf
     *            The {@link Configuration} where the {@code entryName} has to be searched for
     * @param entryName
     *            The name of the configuration entry to be retrieved. Must not be {@code null}.
     * @param expDt
     *            The expected {@link AdeptDataType data type} of the entry. If {@code null}, the string value
     *            is returned.
     * @param required
     *            Whether the entry must exist.
     * @param defValue
     *            The default value to return if the entry does not exist or cannot be parsed.
     * @param paramText
     *            Either an empty string (for reading a global configuration entry) or a text describing the
     *            corresponding input or output parameter, used in messages.
     * 
     * @return The value of the configuration entry with the type of {@code expDt} or {@code defValue}.
     * @throws ApplicationEnvironmentException
     *             If a required entry does not exist or cannot be parsed, or the data type is unsupported.
     */
    protected Object getConfValue(Configuration conf, String entryName, AdeptDataType expDt,
            boolean required, Object defValue, String paramText)
    {
        // A null entry name is rejected before the configuration is read.
        ArgChecks.notNull(entryName, "entryName");

        // The entry is first read as a string. Null means the entry does not exist, and this is
        // settled before any typed parsing.
        Object ret = conf.getString(entryName);

        // Check entry's existence
        if (ret == null) {
            // Required entries fail at once when missing. The message notes whether the entry is
            // activity-level or belongs to a parameter.
            if (required) {
                String msg = "The required configuration entry '%s' "
                        + "%sis missing.";
                msg = String.format(msg, entryName, paramText);
                throw new ApplicationEnvironmentException(msg, -6000L);
            }
            else {
                String msg = "The configuration entry '%s' %sis not set. Using default value '%s' instead.";
                msg = String.format(msg, entryName, paramText, defValue);
                // A missing entry with the marker or a null default is logged at FINER, and a real
                // default at FINE. This keeps existence checks through hasConf quiet.
                if (this.NULL_OBJECT == defValue || defValue == null) {
                    logger.finer(msg);
                }
                else {
                    logger.fine(msg);
                }
                ret = defValue;
            }
        }
        else {
            // Check validity and also return such value according to type
            if (expDt != null) {
                // A present entry is read again with the typed getter, and a null result is
                // treated as not parseable. Example: a non-required INTEGER read with default 5L
                // whose typed getter returns null logs a warning and returns 5L.
                switch (expDt)
                {
                    case INTEGER:
                        ret = conf.getInteger(entryName);
                        break;
                    case FLOAT:
                        ret = conf.getFloat(entryName);
                        break;
                    // STRING keeps the string read above, so a present STRING entry can never fail
                    // to parse.
                    case STRING:
                        // nothing to do, already retrieved as string
                        break;
                    case BOOLEAN:
                        ret = conf.getBoolean(entryName);
                        break;
                    case DATE:
                        ret = conf.getDate(entryName);
                        break;
                    case URI:
                        ret = conf.getURI(entryName);
                        break;
                    case USERDEFINED:
                        ret = conf.getUDT(entryName);
                        break;
                    default:
                        // An unsupported data type throws even for non-required reads, because no
                        // default handling applies to it.
                        String msg = "Unsupported data type '%s' for configuration entry '%s'.";
                        msg = String.format(msg, expDt, entryName);
                        throw new ApplicationEnvironmentException(msg, -6001L);
                }

                // configuration entry not of expected type, return default value
                if (ret == null) {
                    // A required entry that exists but cannot be parsed throws with a message
                    // naming the expected type.
                    if (required) {
                        String msg = "The configuration entry '%s' %scould not be parsed"
                                + " to the  expected data type %s.";
                        msg = String.format(msg, entryName, paramText, expDt);
                        throw new ApplicationEnvironmentException(msg, -6001L);
                    }
                    else {
                        String msg = "The configuration entry '%s' %scould not be parsed to the expected data type %s. Using default value '%s' instead.";
                        msg = String.format(msg, entryName, paramText, expDt, defValue);
                        // Parse failures are logged at FINE only for the hasConf marker. Any other
                        // default, including null, is logged as a warning.
                        if (this.NULL_OBJECT == defValue) {
                            logger.fine(msg);
                        }
                        else {
                            logger.warning(msg);
                        }
                        ret = defValue;
                    }
                }
            }
        }

        // Returns the parsed value, the raw string when expDt is null or STRING, or defValue.
        return ret;
    }

    /**
     * If the given object has been created by this object and not been removed yet, close it.
     * 
     * @param obj
     *            The possible {@link AutoCloseable} to be closed.
     */
    protected void closeIfCreated(Object obj)
    {
        // remove returns true only for a registered object, so objects this instance did not
        // create are never closed here. A registered object is closed at most once through this
        // path. Removing it first also takes it out of the collection the cleanup task was given.
        if (this.closeables.remove(obj)) {
            // The cast holds because only AutoCloseables are ever added to closeables.
            IoTools.closeLogged(this.logger, (AutoCloseable)obj);
        }
    }

    /**
     * Closes all elements of the given {@link Collection} that have been created by this object, except the
     * given survivors.
     * 
     * @param coll
     *            The elements to be considered. May be {@code null}.
     * @param survivors
     *            The elements to be <b>not</b> closed, even if they are {@link AutoCloseable}s created by this
     *            object.
     */
    protected void closeElemsIfCreated(Collection<?> coll, Object... survivors)
    {
        // A null collection is treated like an empty one.
        if (coll == null) {
            return;
        }

        for (Object elem : coll) {
            boolean close = true;
            if (survivors != null && survivors.length > 0) {
                // Use '==' to compare the references.
                for (Object survivor : survivors) {
                    // Survivors are matched with ==, so an equal but distinct object is still
                    // closed. Elements this instance did not create are skipped inside
                    // closeIfCreated.
                    if (elem == survivor) {
                        close = false;
                        break;
                    }
                }
            }

            if (close) {
                // Each element goes through closeIfCreated, so it is removed from closeables
                // before it is closed.
                this.closeIfCreated(elem);
            }
        }
    }

    @Override
    public void close()
    {
        // Runs the cleanup registered in the constructor, whose task was given closeables. Objects
        // already removed by closeIfCreated are no longer in that collection.
        this.cleanup.clean();
    }

    /**
     * @param params
     *            The {@link Parameter}s to be ordered.
     * @return A {@link Deque} containing the {@link ProcessModelParameter}s of the given collection
     *         {@code params} having a "position" configuration, ordered according to that position (starting
     *         at 1). Parameters without position are omitted.
     *         <p>
     *         If one position is missing, {@code null} values will be inserted in the corresponding
     *         intermediate places.
     */
    public static Deque<ProcessModelParameter> getParametersSortedByPosition(
            Collection<? extends ProcessModelParameter> params)
    {
        // Static and independent of any instance. It builds a list indexed by position minus one
        // and pads it with nulls where needed.
        LinkedList<ProcessModelParameter> ret = new LinkedList<>();

        for (ProcessModelParameter parameter : params) {
            String pos = parameter.getConfiguration()
                    .getString("position");
            if (pos != null) {
                // Integer.parseInt throws NumberFormatException for a non-numeric position. A
                // position of "0" gives index -1, and the set call below then throws
                // IndexOutOfBoundsException.
                int index = Integer.parseInt(pos) - 1;
                // reqSpace is how many slots must be appended so that index exists. Example:
                // positions "3" then "1". For index 2 the size is 0, so reqSpace is 3 and three
                // nulls are added. For index 0 the size is 3, so reqSpace is 0 - 3 + 1 = -2 and
                // nothing is added. The result is [p1, null, p3].
                int reqSpace = index - ret.size() + 1;
                if (reqSpace > 0) {
                    for (int i = 0; i < reqSpace; i++) {
                        ret.add(null);
                    }
                }
                // A duplicate position overwrites the parameter placed there earlier, so only the
                // last one iterated survives.
                ret.set(index, parameter);
            }
        }

        // Trailing positions that no parameter claims are not appended, so the deque ends at the
        // highest position in use.
        return ret;
    }
}
