/*
 * Converts values between the process data model and the form a script engine works with, for
 * reuse by engine-specific adapters. convertToScript unpacks list UDT values into plain lists and
 * passes every other value through unchanged; convertFromScript coerces a script result into the
 * declared target data type and throws a ConversionException when no coercion applies.
 * prepareScriptConfigurationContext and prepareDataContext build fresh maps from the execution
 * context by running each value through convertToScript. writeDataContextOutput takes a map of
 * script results, runs each declared output parameter's entry through convertFromScript and hands
 * the result to the context's data adapter. The constructor's class loader and logger are the only
 * shared state.
 */
package de.bellero.adept2.extensions.scripting.engines;

import de.bellero.adept2.extensions.datatypes.ListUdt;
import de.bellero.adept2.extensions.scripting.common.ConversionException;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.globals.SystemDataConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.util.types.Pair;
import de.bellero.adept2.util.xml.XMLFormatException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * Abstract super class for reusable parts of ScriptEngineAdapter
 * implementations.
 */
public abstract class AbstractScriptEngineAdapter implements ScriptEngineAdapter {

    /**
     * Name of the global variable in the script context that provides information
     * about the process and activity instances, organizational entities and the
     * authenticated user.
     */
    public static final String PROCESS_CONTEXT_VARIABLE_NAME = "_process";

    /**
     * Name of the global variable in the script context that provides access to the
     * configuration entries of the <code>ScriptConfiguration</code>.
     */
    public static final String CONF_CONTEXT_VARIABLE_NAME = "_conf";

    /**
     * Name of the global variable in the script context that can be used to control
     * the script execution.
     */
    public static final String EXECUTION_CONTROL_VARIABLE_NAME = "_exec";

    /**
     * Name of the global variable in the script context that provides logging.
     */
    public static final String LOG_VARIABLE_NAME = "_log";

    /**
     * Prefix for the internal variables for the input parameters.
     */
    public static final String PARAM_VARIABLE_PREFIX = "$";

    /**
     * The prefix used to namespace extension variables.
     */
    public static final String EXTENSION_PREFIX = "_";

    /**
     * Name of the unpack function used to access UDTValue objects from scripts.
     */
    public static final String UDT_UNPACK_FUNCTION_NAME = "unpack";

    /**
     * Class loader given at construction; the base class only stores it and hands it out through
     * getClassLoader.
     */
    private final ClassLoader classLoader;

    /**
     * Logger.
     */
    protected final Logger logger;

    /**
     * Creates a new instance.
     *
     * @param classLoader class loader to use for loading types
     * @param logger      logger
     */
    protected AbstractScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
        // Both arguments are stored without null checks, so a null logger only fails later, for
        // example when a UDT name mismatch is logged in convertFromScript.
        this.classLoader = classLoader;
        this.logger = logger;
    }

    /**
     * Returns the class loader for this script engine adapter.
     *
     * @return class loader
     */
    protected ClassLoader getClassLoader() {
        return this.classLoader;
    }

    /**
     * Converts an ADEPT2 value of the provided <code>AdeptDataType</code> (or UDT
     * with the provided name) to a value of the type in which the script engine can
     * handle the value.
     *
     * @param value    the value to convert
     * @param dataType the <code>AdeptDataType</code> of the process model
     *                 parameter or <code>null</code> if the implementation should
     *                 determine the type mapping itself (for example, when passing
     *                 context information)
     * @param udtName  the unique name of the UDT if <code>dataType</code> is
     *                 <code>AdeptDataType.USERDEFINED</code>; <code>null</code>
     *                 otherwise.
     * @param optional flag whether the parameter has been declared as optional in
     *                 the process model
     * @return the converted value
     * @throws ConversionException if the conversion failed
     */
    @Override
    public Object convertToScript(Object value, ProcessConstants.AdeptDataType dataType, String udtName, boolean optional) throws ConversionException {

        // Only UDTValue inputs whose udtName marks a serialised list or a list UDT are rewritten;
        // every other value, including other UDT values and plain Java objects, is returned
        // unchanged. The result depends only on value and udtName.
        if (value instanceof UDTValue) {
            UDTValue udtValue = (UDTValue) value;

            // Serialised-list branch: the UDT bytes hold a Java-serialised object that is read
            // back through a ComponentObjectInputStream.
            if (SystemDataConstants.isSerialisedList(udtName)) {
                // Try-with-resources closes the input stream on both the success and the failure
                // paths.
                try (ComponentObjectInputStream in = new ComponentObjectInputStream(udtValue.getValueAsStream())) {

                    // List.class.cast throws ClassCastException when the deserialised object is
                    // not a List, which the third catch below turns into an
                    // ApplicationEnvironmentException.
                    value = List.class.cast(in.readObject());

                } catch (IOException ex) {
                    // All three read failures are reported as ApplicationEnvironmentException with
                    // the same code, keeping the cause as the nested exception; none of them
                    // surface as ConversionException.
                    String msg = "The list could not be deserialised.";
                    throw new ApplicationEnvironmentException(msg, -401003L, ex);
                } catch (ClassNotFoundException ex) {
                    String msg = "The list could not be deserialised. A required class could not be found.";
                    throw new ApplicationEnvironmentException(msg, -401003L, ex);
                } catch (ClassCastException ex) {
                    String msg = "The deserialised object is not a list.";
                    throw new ApplicationEnvironmentException(msg, -401003L, ex);
                }
            } else if (SystemDataConstants.isListUdt(udtName)) {

                // List UDT branch: ListUdt reads the UDT value and getList yields its elements;
                // invalid XML and read failures are each wrapped with their own message.
                try {
                    value = new ListUdt((UDTValue) value).getList();

                } catch (XMLFormatException xmlfe) {
                    String msg = "The deserialised object could not be deserialised to a list. The XML is invalid.";
                    throw new ApplicationEnvironmentException(msg, -401003L, xmlfe);
                } catch (IOException ioe) {
                    String msg = "The list could not be deserialised.";
                    throw new ApplicationEnvironmentException(msg, -401003L, ioe);
                }
            }
        }

        return value;
    }

    /**
     * Converts a value from the script engine to a value of the provided
     * <code>AdeptDataType</code> (or UDT with the provided name).
     *
     * @param value          the value to convert; <code>null</code> is returned
     *                       as is
     * @param targetDataType the target <code>AdeptDataType</code>
     * @param targetUdtName  the unique name of the UDT if
     *                       <code>targetDataType</code> is
     *                       <code>AdeptDataType.USERDEFINED</code>;
     *                       <code>null</code> otherwise.
     * @param optional       flag whether the parameter has been declared as
     *                       optional in the process model
     * @return the converted value
     * @throws ConversionException if the conversion failed
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object convertFromScript(Object value, ProcessConstants.AdeptDataType targetDataType, String targetUdtName, boolean optional) throws ConversionException {
        // A null result is passed straight through, so null outputs and null list elements never
        // reach the final failure check.
        if (value == null) {
            return null;
        }

        // Stays null whenever no rule below matches; the check after the switch turns that into a
        // ConversionException.
        Object convertedValue = null;

        // targetDataType must not be null, because a switch on a null enum throws
        // NullPointerException. An enum constant with no case here leaves convertedValue null and
        // ends in a ConversionException.
        switch (targetDataType) {
            case BOOLEAN:
                if (value instanceof Boolean) {
                    convertedValue = value;
                } else if (value instanceof Number) {
                    // Numbers are truncated first and only exactly 1 becomes true: 1.9 gives
                    // longValue 1 and so true, while 2 or 0.5 give false.
                    convertedValue = ((Number) value).longValue() == 1L;
                } else if (value instanceof String) {
                    // parseBoolean never fails: only "true" in any letter case gives true, and any
                    // other string such as "yes" gives false, so a string never causes a
                    // ConversionException here.
                    convertedValue = Boolean.parseBoolean((String) value);
                }
                break;
            case INTEGER:
                if (value instanceof Boolean) {
                    convertedValue = (Boolean) value ? 1L : 0L;
                } else if (value instanceof Number) {
                    // Fractions are truncated toward zero, for example 3.7 becomes 3L and -3.7
                    // becomes -3L.
                    convertedValue = ((Number) value).longValue();
                } else if (value instanceof String) {
                    try {
                        // An unparsable string such as "3.5" or "abc" leaves convertedValue null,
                        // which produces the ConversionException below.
                        convertedValue = Long.parseLong((String) value);
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
                break;
            case FLOAT:
                if (value instanceof Boolean) {
                    // true becomes 1.0 and false 0.0, mirroring the INTEGER case.
                    convertedValue = (Boolean) value ? 1.0 : 0.0;
                } else if (value instanceof Number) {
                    convertedValue = ((Number) value).doubleValue();
                } else if (value instanceof String) {
                    try {
                        // Failed parsing is handled as in the INTEGER case: the value stays null
                        // and the final check reports it.
                        convertedValue = Double.parseDouble((String) value);
                    } catch (NumberFormatException nfe) {
                        // ignore
                    }
                }
                break;
            case STRING:
                if (value instanceof Double) {
                    final double d = (double) value;
                    // Whole-valued doubles are written without a fraction, so 5.0 gives "5" while
                    // 5.5 falls through to toString and gives "5.5".
                    if (Math.floor(d) == d) {
                        return Long.toString((long) d);
                    }
                }

                // Every other non-null value converts through toString, so STRING conversion never
                // reaches the final null check.
                return value.toString();
            case DATE:
                if (value instanceof Date) {
                    convertedValue = value;
                } else if (value instanceof TemporalAccessor) {
                    // Instant.from needs a temporal that carries an instant; a LocalDate, for
                    // example, makes it throw a DateTimeException, which is not caught here.
                    convertedValue = java.util.Date.from(Instant.from((TemporalAccessor) value));
                } else if (value instanceof Calendar) {
                    convertedValue = ((Calendar) value).getTime();
                } else if (value instanceof Number) {
                    // Numbers are taken as milliseconds since the epoch, so 0 becomes
                    // 1970-01-01T00:00:00Z.
                    convertedValue = new java.util.Date(((Number) value).longValue());
                }
                break;
            case URI:
                if (value instanceof URI) {
                    convertedValue = value;
                } else if (value instanceof String) {
                    try {
                        // A malformed URI string leaves the value null and ends in the
                        // ConversionException after the switch.
                        convertedValue = new URI((String) value);
                    } catch (URISyntaxException use) {
                        // ignore
                    }
                }
                break;
            case USERDEFINED:
                if (value instanceof UDTValue) {
                    // An existing UDT value is kept even when its type name differs from the
                    // expected one; the mismatch is only logged as a warning.
                    String actualUdtName = ((UDTValue) value).getUserDefinedType();

                    if (!Objects.equals(actualUdtName, targetUdtName)) {
                        String msg = "The provided UDTValue '%s' does not match the expected UDT '%s'.";
                        msg = String.format(msg, actualUdtName, targetUdtName);
                        this.logger.warning(msg);
                    }

                    // return provided value as is assuming that script knows what it does
                    convertedValue = value;
                } else if (SystemDataConstants.isSerialisedList(targetUdtName) || SystemDataConstants.isListUdt(targetUdtName)) {
                    List<Object> list;

                    // Arrays are copied into a new ArrayList, and so is any non-ArrayList
                    // collection, giving a list that accepts set. An ArrayList from the script is
                    // used directly, so the element conversions below overwrite its entries in
                    // place.
                    if (value instanceof Object[]) {
                        list = new ArrayList<>(Arrays.asList((Object[]) value));
                    } else if (value instanceof Collection) {
                        if (!(value instanceof ArrayList)) {
                            list = new ArrayList<>((Collection<Object>) value);
                        } else {
                            List<Object> temp = (List<Object>) value;
                            list = temp;
                        }
                    } else {
                        // Only arrays and collections can become a list UDT; any other value fails
                        // here before any element is converted.
                        String msg = "The value for the list UDT is neither array nor collection (%s).";
                        msg = String.format(msg, value.getClass().getName());
                        throw new ConversionException(msg);
                    }

                    // When the list UDT names an element type, each element is converted
                    // recursively as optional, with the inner UDT name taken from the second part
                    // of getInnerType. Null elements stay null because of the early return.
                    ProcessConstants.AdeptDataType elementType = ScriptingUtils.getListUDTElementType(targetUdtName);
                    if(elementType != null){
                        for(int i = 0; i < list.size(); i++){
                            Object element = list.get(i);
                            String innerType =
                                    Optional.of(targetUdtName)
                                            .map(SystemDataConstants::getInnerType)
                                            .map(p -> p.getSecond())
                                            .orElse(null);
                            element = convertFromScript(element, elementType, innerType, true);
                            list.set(i, element);
                       }
                    }

                    // A list UDT is rebuilt as a ListUdt, using the inner UDT name when the pair
                    // holds one and otherwise the inner data type. A serialised list takes the
                    // Java serialisation path below.
                    if (SystemDataConstants.isListUdt(targetUdtName)) {
                        Pair<ProcessConstants.AdeptDataType, String> innerType = SystemDataConstants.getInnerType(targetUdtName);

                        try {
                            // The raw cast hands the element list to ListUdt as Serializable
                            // values without copying it.
                            @SuppressWarnings("rawtypes")
                            Collection<Serializable> serList = (Collection) list;

                            if (innerType.getSecond() != null) {
                                convertedValue = new ListUdt(serList, innerType.getSecond()).saveToUdtValue();
                            } else {
                                convertedValue = new ListUdt(serList, innerType.getFirst()).saveToUdtValue();
                            }
                        } catch (IOException ex) {
                            String msg = "failed to serialize collection to list UDT";
                            throw new ConversionException(msg, ex);
                        }
                    } else {
                        // use Serializable to serialize object into ADEPT2UDTValue
                        try {
                            // 1024 bytes is only the starting capacity; ByteArrayOutputStream
                            // grows as needed.
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
                            // The stream is closed before toByteArray is called, so every
                            // serialised byte is in the buffer. A non-serialisable element raises
                            // an IOException, reported as a ConversionException.
                            try (ObjectOutputStream oos = new ObjectOutputStream(buffer)) {
                                oos.writeObject(list);
                                oos.flush();
                            }

                            convertedValue = new ADEPT2UDTValue(targetUdtName, buffer.toByteArray());
                        } catch (IOException ex) {
                            String msg = "failed to serialize the USERDEFINED value";
                            throw new ConversionException(msg, ex);
                        }
                    }
                } else if (value instanceof byte[]) {
                    // Raw bytes are wrapped as the target UDT's content without inspection.
                    convertedValue = new ADEPT2UDTValue(targetUdtName, (byte[]) value);

                } else if (value instanceof InputStream) {
                    try {
                        // Runtime failures while reading the stream are wrapped as
                        // ConversionException, so callers see one exception type.
                        convertedValue = new ADEPT2UDTValue(targetUdtName, (InputStream) value, true);
                    } catch (RuntimeException ex) {
                        String msg = "failed to read the USERDEFINED value from the provided InputStream";
                        throw new ConversionException(msg, ex);
                    }

                } else {
                    // fall-back: serialise the value as the target UDT
                    convertedValue = ScriptingUtils.serializeUdt(targetUdtName, value, false);
                }
                break;
        }

        // Reached by every case that leaves no result, such as an unparsable number string, an
        // unsupported source type or an unlisted target type. The message names the value, its
        // simple class name and the target type.
        if (convertedValue == null) {
            String msg = "failed to convert the value %s (%s) to the target data type %s";
            msg = String.format(msg, value, value.getClass().getSimpleName(), targetDataType);
            throw new ConversionException(msg);
        }

        return convertedValue;
    }

    /**
     * Prepares the script configuration context, such as pre-converting the values
     * to a format that is meaningful to the script.
     *
     * @param context the script execution context
     * @return the new script configuration context
     * @throws ScriptEnvironmentException in case of problems with the script
     *                                    environment
     */
    protected Map<String, Object> prepareScriptConfigurationContext(ScriptExecutionContext context) throws ScriptEnvironmentException {
        // A new map is built on every call, so the script never holds a reference to the
        // configuration map itself.
        Map<String, Object> confContext = new HashMap<>();
        for (String confName : context.getScriptConfiguration().keySet()) {
            Object confValue = context.getScriptConfiguration().get(confName);
            try {
                // No data type or UDT name is passed, so only the value itself decides the
                // conversion.
                confValue = convertToScript(confValue, null, null, false);
            } catch (ConversionException ex) {
                String msg = "Could not convert the value '%s' of script configuration entry '%s'.";
                msg = String.format(msg, confValue, confName);
                // The failure is rethrown with the entry name and value, so the faulty
                // configuration key can be found.
                throw new ScriptEnvironmentException(msg, ex);
            }
            confContext.put(confName, confValue);
        }
        return confContext;
    }

    /**
     * Prepares the data context, such as pre-converting the values to a format that
     * is meaningful to the script.
     *
     * @param context the script execution context
     * @return the new data context
     * @throws ScriptEnvironmentException in case of problems with the script
     *                                    environment
     */
    protected Map<String, Object> prepareDataContext(ScriptExecutionContext context) throws ScriptEnvironmentException {
        Map<String, Object> dataContext = new HashMap<>();
        // Each input parameter's value is read from the data adapter and converted using its
        // declared data type and UDT name. The result is stored under the parameter name, so the
        // keys match the model's parameter names.
        for (ProcessModelParameter inParam : context.getInputParameters()) {
            Object value = context.getDataAdapter().getInputValue(inParam.getName());
            try {
                value = convertToScript(value, inParam.getDataType(), inParam.getUDTName(), inParam.isOptional());
            } catch (ConversionException ex) {
                String msg = "Could not convert the value '%s' of input parameter '%s'.";
                msg = String.format(msg, value, inParam.getName());
                // Conversion failures become ScriptEnvironmentException naming the parameter and
                // the value.
                throw new ScriptEnvironmentException(msg, ex);
            }
            dataContext.put(inParam.getName(), value);
        }
        return dataContext;
    }

    /**
     * Writes the data values from the data context to the run-time.
     *
     * @param context     the script execution context
     * @param dataContext the data context returned by the script
     * @throws ScriptExecutionException in case of problems with writing the data
     *                                  context
     */
    protected void writeDataContextOutput(ScriptExecutionContext context, Map<String, Object> dataContext) throws ScriptExecutionException {
        // Only declared output parameters are written; extra keys the script put in the map are
        // ignored.
        for (ProcessModelParameter outParam : context.getOutputParameters()) {
            // A missing key yields null, which convertFromScript returns unchanged, so the output
            // parameter is set to null.
            Object value = dataContext.get(outParam.getName());
            try {
                value = convertFromScript(value, outParam.getDataType(), outParam.getUDTName(), outParam.isOptional());
            } catch (ConversionException ex) {
                String msg = "Could not convert the value '%s' to %s for output parameter '%s'.";
                msg = String.format(msg, value, outParam.getDataType(), outParam.getName());
                // The message names the value, the target type and the parameter; the first
                // failing parameter stops the loop, and outputs before it have already been
                // written.
                throw new ScriptExecutionException(msg, ex);
            }
            // Outputs are written one at a time in the order of getOutputParameters.
            context.getDataAdapter().setOutputValue(outParam.getName(), value);
        }
    }
}
