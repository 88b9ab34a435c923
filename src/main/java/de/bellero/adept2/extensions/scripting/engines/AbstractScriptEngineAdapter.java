/*
 * Converts process parameter values between the process engine's representation and the plain Java
 * objects given to a script, whatever the script language. Subclasses call prepareDataContext
 * before running a script. It records the raw input values and returns converted ones. Afterwards
 * they call writeDataContextOutput, which converts each output back and stores it through the data
 * adapter, using the raw inputs recorded in the first call. Configuration entries are converted
 * separately and can be masked by key patterns. Every AutoCloseable exposed or created during
 * conversion goes into one shared collection that the registered cleanup task closes.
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
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CollectionTools;
import de.bellero.adept2.util.io.IoTools;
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
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Implementation of all method which are independent of the actual scripting language.
 * 
 * Follows the template method pattern.
 * Be aware that close() is only called by the user (potentially not at all). For this reason
 * there is a cleanup class that handles all AutoCloseables registered in the closeables field.
 */
public abstract class AbstractScriptEngineAdapter implements ScriptEngineAdapter
{
    /**
     * Name of the variable for the process context.
     */
    public static final String PROCESS_CONTEXT_VARIABLE_NAME = "_process";

    /**
     * Name of the variable for the script configuration context.
     */
    public static final String CONF_CONTEXT_VARIABLE_NAME = "_conf";

    /**
     * Name of the variable for execution control functions.
     */
    public static final String EXECUTION_CONTROL_VARIABLE_NAME = "_exec";

    /**
     * Name of the variable for logger functions.
     */
    public static final String LOG_VARIABLE_NAME = "_log";

    /**
     * Prefix of variables for input and output parameters.
     */
    public static final String PARAM_VARIABLE_PREFIX = "$";

    /**
     * Prefix of variables for extensions of the specific script engine.
     */
    public static final String EXTENSION_PREFIX = "_";

    /**
     * Prefix of variables set by the specific script engine for intermediate results.
     */
    public static final String INTERMEDIATE_RESULT_PREFIX = EXTENSION_PREFIX + EXTENSION_PREFIX;

    /**
     * Name of the function for unpacking a UDT.
     */
    public static final String UDT_UNPACK_FUNCTION_NAME = "unpack";

    private final ClassLoader classLoader;
    protected final Logger logger;

    /**
     * Raw input values by parameter name, taken before conversion; it is replaced on every
     * prepareDataContext call and must be set before writeDataContextOutput runs.
     */
    private Map<String, Object> plainPreparedDataContext;

    /**
     * Shared by all conversions of this adapter; elements are only added here, and closing happens
     * through the cleanup task, never in the conversion methods.
     */
    protected final Collection<AutoCloseable> closeables;

    protected transient Cleanup<IOException> cleanup;

    /**
     * ctor.
     * 
     * @param classLoader the classloader
     * @param logger the logger
     */
    protected AbstractScriptEngineAdapter(ClassLoader classLoader, Logger logger) {
	this.classLoader = classLoader;
	this.logger = logger;
	this.closeables = CollectionTools.identitySet();

	// The task gets the same closeables collection, so objects added after construction are
	// covered too.
	this.cleanup = Cleanup.register(this, IOException.class);
	this.cleanup.addTask(new Cleanup.CollectionCloseTask("ScriptEngineAdapterParamValueClosing", logger, this.closeables));
    }

    /** @return the classloader */
    protected ClassLoader getClassLoader() {
	return this.classLoader;
    }

    @Override
    @SneakyThrows
    public Object convertToScript(Object value, ProcessConstants.AdeptDataType ptype, String udtName, boolean optional) throws ConversionException {
	// Only UDT values are changed; any other value, including null, is returned as given, and
	// ptype and optional are not used here.
	if (value instanceof UDTValue) {
	    // List UDTs arrive either as serialised lists or as ListUdts.

	    UDTValue udtValue = (UDTValue) value;
	    List<?> list = null;
	    // A serialised list UDT holds a Java-serialised List that is read back with the
	    // component-aware object stream.
	    if (SystemDataConstants.isSerialisedList(udtName)) {
		try (ComponentObjectInputStream in = new ComponentObjectInputStream(udtValue.getInputStream())) {
		    @SuppressWarnings("unchecked")
		    List<Serializable> temp = List.class.cast(in.readObject());
		    list = temp;
		    value = list;
		} catch (IOException ex) {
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
		// The ListUdt is closed on leaving the block; only the plain list obtained from it stays
		// in use.
		try (ListUdt listUdt = new ListUdt(udtValue)) {
		    list = listUdt.getListPlain();
		    value = list;
		} catch (XMLFormatException ex) {
		    String msg = "The deserialised object could not be deserialised to a list. The XML is invalid.";
		    throw new ApplicationEnvironmentException(msg, -401003L, ex);
		} catch (IOException ex) {
		    String msg = "The list could not be deserialised.";
		    throw new ApplicationEnvironmentException(msg, -401003L, ex);
		}
	    }

	    // A UDT name of neither list kind leaves value as the original UDTValue and list null, so
	    // nothing is registered.
	    if (list != null) {
		list.stream().filter(v -> (v instanceof AutoCloseable)).forEach(v -> {
		    this.closeables.add((AutoCloseable) v);
		});
	    }
	}

	return value;
    }

    @Override
    @SneakyThrows
    public Object convertFromScript(Object value, ProcessConstants.AdeptDataType ptype, String udtName, boolean optional) throws ConversionException {
	// Null returns null whatever the type or optional flag, so the final null check below only
	// catches values that could not be converted.
	if (value == null) {
	    return null;
	}

	Object converted = null;

	switch (ptype) {
	case INTEGER:
	    if (value instanceof Boolean) {
		// Booleans map to numbers, e.g. true becomes 1L and false 0L.
		converted = (((Boolean) value).booleanValue()) ? 1L : 0L;
	    } else if (value instanceof Number) {
		// Fractions are truncated by longValue, e.g. 2.9 becomes 2L.
		converted = Long.valueOf(((Number) value).longValue());
	    } else if (value instanceof String) {
		try {
		    // An unparsable string such as "abc" leaves converted null, which ends in the
		    // ConversionException at the bottom.
		    converted = Long.parseLong((String) value);
		} catch (NumberFormatException ex) {
		}
	    }
	    break;
	case FLOAT:
	    if (value instanceof Boolean) {
		converted = (((Boolean) value).booleanValue()) ? 1D : 0D;
	    } else if (value instanceof Number) {
		converted = Double.valueOf(((Number) value).doubleValue());
	    } else if (value instanceof String) {
		try {
		    converted = Double.parseDouble((String) value);
		} catch (NumberFormatException ex) {
		}
	    }
	    break;
	case STRING:
	    // Whole doubles lose their fraction part, e.g. 3.0 gives "3" while 3.5 falls through to
	    // "3.5"; this case returns directly and never reaches the null check.
	    if (value instanceof Double) {
		double num = ((Double) value);
		if (Math.floor(num) == num) {
		    return Long.toString((long) num);
		}
	    }
	    return value.toString();
	case BOOLEAN:
	    if (value instanceof Boolean) {
		converted = value;
	    } else if (value instanceof Number) {
		// Only a number whose long value is exactly 1 is true, e.g. 1.7 gives true and 2 gives
		// false.
		converted = Boolean.valueOf(((Number) value).longValue() == 1L);
	    } else if (value instanceof String) {
		// parseBoolean yields false for every string except "true" in any case, so a string never
		// fails this conversion.
		converted = Boolean.parseBoolean((String) value);
	    }
	    break;
	case DATE:
	    if (value instanceof Date) {
		converted = value;
	    } else if (value instanceof TemporalAccessor) {
		// Instant.from throws DateTimeException for temporals without an instant, such as a plain
		// date, and that exception is not caught here.
		converted = Date.from(Instant.from((TemporalAccessor) value));
	    } else if (value instanceof Calendar) {
		converted = ((Calendar) value).getTime();
	    } else if (value instanceof Number) {
		// A number is taken as milliseconds since the epoch.
		converted = new Date(((Number) value).longValue());
	    }
	    break;
	case URI:
	    if (value instanceof URI) {
		converted = value;
	    } else if (value instanceof String) {
		try {
		    converted = new URI((String) value);
		} catch (URISyntaxException ex) {
		}
	    }
	    break;
	case USERDEFINED:
	    if (value instanceof UDTValue) {
		// A UDT name mismatch is only logged; the value is still accepted.
		String actualUdtName = ((UDTValue) value).getUserDefinedType();
		if (!Objects.equals(actualUdtName, udtName)) {
		    String msg = "The provided UDTValue '%s' does not match the expected UDT '%s'.";
		    msg = String.format(msg, actualUdtName, udtName);
		    logger.warning(msg);
		}
		try {
		    converted = ADEPT2UDTValue.clone((UDTValue) value, false);
		} catch (IOException ex) {
		    String msg = "Failed to clone USERDEFINED value.";
		    throw new ConversionException(msg, ex);
		}
	    } else if (SystemDataConstants.isSerialisedList(udtName) || SystemDataConstants.isListUdt(udtName)) {
		// Holds converted elements that replaced originals; they are closed in the finally block
		// once serialisation has finished or failed.
		Collection<AutoCloseable> newCloseables = CollectionTools.identitySet();
		List<Object> list = null;
		try {
		    if (value instanceof Object[]) {
			// Arrays and collections are copied so the replacements made by list.set below do not
			// write into the script's own object.
			list = new ArrayList<>(Arrays.asList((Object[]) value));
		    } else if (value instanceof Collection) {
			list = new ArrayList<Object>((Collection<?>) value);
		    } else {
			String msg = "The value for the list UDT is neither array nor collection (%s).";
			msg = String.format(msg, value.getClass().getName());
			throw new ConversionException(msg);
		    }

		    // With no element type, elements are serialised as the script returned them, without
		    // recursive conversion.
		    ProcessConstants.AdeptDataType elementType = ScriptingUtils.getListUDTElementType(udtName);
		    if (elementType != null) {
			for (int i = 0; i < list.size(); i++) {
			    Object element = list.get(i);

			    // Original elements are registered for later closing because they may still be
			    // referenced by the script side.
			    if (element instanceof AutoCloseable) {
				this.closeables.add((AutoCloseable) element);
			    }

			    // The second part of the inner-type pair is passed as the UDT name for nested
			    // conversion, or null when there is none.
			    String innerType = Optional.of(udtName).map(SystemDataConstants::getInnerType).map(Pair::getSecond).orElse(null);
			    // Recursive conversion; a null element stays null, and a failing element aborts
			    // the whole list with a ConversionException.
			    element = convertFromScript(element, elementType, innerType, true);

			    // converted elements that replace the original ones are closed after serialisation
			    if (list.set(i, element) != element && element instanceof AutoCloseable) {
				newCloseables.add((AutoCloseable) element);
			    }
			}
		    }

		    if (SystemDataConstants.isListUdt(udtName)) {
			try {
			    @SuppressWarnings("unchecked")
			    Collection<Serializable> serList = (Collection<Serializable>) (Collection<?>) list;
			    converted = ListUdt.createListUdt(udtName, serList);
			} catch (IOException ex) {
			    String msg = "failed to serialize collection to list UDT";
			    throw new ConversionException(msg, ex);
			}
		    } else {
			try {
			    // The buffer starts at 1024 bytes and grows as needed.
			    ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
			    // The stream is closed before toByteArray is called, so all written bytes are in
			    // the buffer.
			    try (ObjectOutputStream oos = new ObjectOutputStream(buffer)) {
				oos.writeObject(list);
				oos.flush();
			    }
			    converted = new ADEPT2UDTValue(buffer.toByteArray(), udtName);
			} catch (IOException ex) {
			    String msg = "failed to serialize the USERDEFINED value";
			    throw new ConversionException(msg, ex);
			}
		    }
		} finally {
		    // Runs on success and on every exception path, so replacement elements are never left
		    // open.
		    IoTools.closeLogged(logger, newCloseables);
		}
	    } else if (value instanceof byte[]) {
		try {
		    converted = new ADEPT2UDTValue((byte[]) value, udtName);
		} catch (IOException ex) {
		    String msg = "Failed to serialise the value of type byte[] to USERDEFINED type '%1$s'.";
		    msg = String.format(msg, udtName);
		    throw new ConversionException(msg, ex);
		}
	    } else if (value instanceof InputStream) {
		try {
		    converted = new ADEPT2UDTValue((InputStream) value, udtName);
		} catch (IOException ex) {
		    String msg = "Failed to serialise the value of type InputStream to USERDEFINED type '%1$s'.";
		    msg = String.format(msg, udtName);
		    throw new ConversionException(msg, ex);
		}
	    } else {
		// Any other value is serialised to the UDT by ScriptingUtils.
		converted = ScriptingUtils.serializeUdt(udtName, value, false);
	    }
	    break;
	// Unhandled types leave converted null and so always end in a ConversionException.
	default:
	    break;
	}

	if (converted == null) {
	    // For example, "abc" requested as INTEGER gives "failed to convert the value abc (String)
	    // to the target data type INTEGER".
	    String msg = "failed to convert the value %s (%s) to the target data type %s";
	    msg = String.format(msg, value, value.getClass().getSimpleName(), ptype);
	    throw new ConversionException(msg);
	}

	return converted;
    }

    protected Map<String, Object> prepareScriptConfigurationContext(ScriptExecutionContext context) //
	    throws ScriptEnvironmentException {

	Map<String, Object> confContext = new HashMap<>();

	// Each entry is converted with no data type or UDT name, so only the value's own class decides
	// the outcome.
	for (String confName : context.getScriptConfiguration().keySet()) {
	    Object confValue = context.getScriptConfiguration().get(confName);

	    try {
		confValue = convertToScript(confValue, null, null, false);
	    } catch (ConversionException ex) {
		String msg = "Could not convert the value '%s' of script configuration entry '%s'.";
		msg = String.format(msg, confValue, confName);
		throw new ScriptEnvironmentException(msg, ex);
	    }

	    confContext.put(confName, confValue);
	}

	return confContext;
    }

    /**
     * Called by specializations of the class. Prepares the bindings for the script configuration that should be masked in case of a secret.
     * 
     * @param context the current flow context
     * @return bindings
     * @throws ScriptEnvironmentException if an error occurs
     */
    protected Map<String, Object> prepareMaskedScriptConfigurationContext(ScriptExecutionContext context) //
	    throws ScriptEnvironmentException {
	// Masking changes this freshly built map only, never the configuration held by the context.
	Map<String, Object> conf = prepareScriptConfigurationContext(context);
	List<Pattern> patterns = context.getSecretPatterns();
	if (patterns != null && !patterns.isEmpty()) {
	    for (Map.Entry<String, Object> entry : conf.entrySet()) {
		/*
		 * Only the key is checked, not the value.
		 */
		String key = entry.getKey();
		// find() matches anywhere in the key and is case-sensitive unless the pattern says
		// otherwise, e.g. pattern "token" masks "authtoken" but not "authToken".
		if (patterns.stream().anyMatch(pattern -> pattern.matcher(key).find())) {
		    // setValue replaces the value inside the HashMap itself, so the returned map contains
		    // the mask.
		    entry.setValue("***");
		}
	    }
	}

	return conf;
    }

    protected Map<String, Object> prepareDataContext(ScriptExecutionContext context) //
	    throws ScriptEnvironmentException {

	// Reset on each call, so outputs are compared only with the inputs of the latest preparation.
	this.plainPreparedDataContext = new HashMap<>();
	Map<String, Object> dataContext = new HashMap<>();

	for (ProcessModelParameter inParam : context.getInputParameters()) {
	    String paramName = inParam.getName();

	    Object inValue = context.getDataAdapter().getInputValue(paramName);

	    // Stored before conversion, so the later identity check sees the exact object the data
	    // adapter returned.
	    this.plainPreparedDataContext.put(paramName, inValue);

	    Object convValue = null;

	    try {
		convValue = convertToScript(inValue, inParam.getDataType(), inParam.getUDTName(), inParam.isOptional());
	    } catch (ConversionException ex) {
		String msg = "Could not convert the value '%s' of input parameter '%s'.";
		msg = String.format(msg, inValue, paramName);
		throw new ScriptEnvironmentException(msg, ex);
	    }

	    // Only objects created by the conversion are registered; an unchanged input stays with the
	    // process.
	    if (convValue instanceof AutoCloseable && inValue != convValue) {
		this.closeables.add((AutoCloseable) convValue);
	    }

	    dataContext.put(paramName, convValue);
	}

	return dataContext;
    }

    protected void writeDataContextOutput(ScriptExecutionContext context, Map<String, Object> dataContext) //
	    throws ScriptExecutionException {

	for (ProcessModelParameter outParam : context.getOutputParameters()) {
	    String paramName = outParam.getName();

	    // Null when the output parameter is not also an input parameter.
	    Object plainIn = this.plainPreparedDataContext.get(paramName);
	    // A missing key gives null, which convertFromScript returns as null, and null is then
	    // written as the output value.
	    Object scriptOut = dataContext.get(paramName);

	    Object convOut = null;

	    try {
		convOut = convertFromScript(scriptOut, outParam.getDataType(), outParam.getUDTName(), outParam.isOptional());
	    } catch (ConversionException ex) {
		String msg = "Could not convert the value '%s' to %s for output parameter '%s'.";
		msg = String.format(msg, scriptOut, outParam.getDataType(), paramName);
		throw new ScriptExecutionException(msg, ex);
	    }

	    // The script object is closed later only if it is neither the original input nor the
	    // stored output itself, since closing either would break a value the process still holds.
	    if (scriptOut instanceof AutoCloseable && plainIn != scriptOut && scriptOut != convOut) {
		this.closeables.add((AutoCloseable) scriptOut);
	    }

	    context.getDataAdapter().setOutputValue(paramName, convOut);
	}
    }

    @Override
    public void close() throws IOException {
	// Runs the cleanup task registered in the constructor, which closes the collected closeables.
	this.cleanup.clean();
    }
}
