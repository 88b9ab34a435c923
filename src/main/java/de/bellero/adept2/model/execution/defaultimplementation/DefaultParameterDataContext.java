/*
 * Holds a fixed set of named parameters, each with a declared data type and a serializable value,
 * and returns typed values only after the name, type and non-null checks pass. The constructor
 * copies the supplied maps. When called through the public constructors, it also deep-clones
 * user-defined-type values. It then registers a cleanup task that closes the stored values.
 * Because the logger and the cleanup handle are transient, readObject rebuilds both after
 * deserialization. Equality and hashing use only the type map and the value map, not the plugin
 * data kept by the superclass.
 */
package de.bellero.adept2.model.execution.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.CloseIgnoringWrapper;
import de.bellero.adept2.model.common.defaultimplementation.SerialisablePluginDataContainer;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.HashCalc;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.types.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.logging.Logger;

/**
 * Default implementation of the ParameterDataContext. 
 * The object contains parameter types and values.
 * 
 */
public class DefaultParameterDataContext extends SerialisablePluginDataContainer implements ParameterDataContext {

	private static final long serialVersionUID = 3227745136930250845L;
	/**
	 * The same registration name is used by the constructor and by readObject, so a deserialized
	 * copy registers its cleanup exactly as a freshly built one does.
	 */
	protected static final String CLEANUP_NAME = "ParameterDataContextValueClosing";

	/**
	 * Transient, so it is not serialized; readObject must re-register it, or the values of a
	 * deserialized context would get no close task.
	 */
	protected transient Cleanup<RuntimeException> cleanup;
	protected transient Logger logger;
	
	/** Data type per parameter name*/
	private HashMap<String, AdeptDataType> parameterTypes;
	/** Contains the actual parameter values per parameter*/
	private HashMap<String, Serializable> parameterValues;
	
	
	/**
	 * Constructor
	 * @param types Collection of parameter types and their names
	 * @param parameters Parameter values
	 */
	@Deprecated
	public DefaultParameterDataContext(Map<String, AdeptDataType> types, Map<String, Serializable> parameters) {
		// Passes null for plugin maps, user attributes and logger, so the context gets the default
		// logger and takes the cloning path.
		this(types, parameters, null, null, null);
	}
	
	
	/**
	 * Constructor
	 * @param types Collection of parameter types and their names
	 * @param parameters Parameter values
	 */
	@Deprecated ( since = "15.0.0", forRemoval = true )
	public DefaultParameterDataContext(Map<String, AdeptDataType> types, Map<String, Serializable> parameters, Map<String,Set<String>> supportedPlugins, Map<String,PluginData> pluginData, Map<String, String> userAttributes) {
		this(types, parameters, supportedPlugins, pluginData, userAttributes, null);
	}
	
	
	/**
	 * Constructor
	 * @param types Collection of parameter types and their names
	 * @param parameters Parameter values
	 * @param logger Used logger. Can be <code>null</code>.
	 */
	public DefaultParameterDataContext(Map<String, AdeptDataType> types, Map<String, Serializable> parameters, Map<String,Set<String>> supportedPlugins, Map<String,PluginData> pluginData, Map<String, String> userAttributes, Logger logger) {
		// Passes clone=true, so every UDTValue in the given map is replaced by its own copy, and
		// closing this context does not touch the caller's objects.
		this(types, parameters, supportedPlugins, pluginData, userAttributes, logger, true);
	}
	
	/**
	 * Constructor
	 * @param inputParameters Pair of parameter types and their values
	 * @param supportedPlugins supported plugins
	 * @param pluginData plugin data
	 * @param userAttributes user attributes
	 * @param logger Used logger. Can be <code>null</code>.
	 */
	protected DefaultParameterDataContext(final Pair<Map<String, AdeptDataType>, Map<String, Serializable>> inputParameters, final Map<String, Set<String>> supportedPlugins, final Map<String, PluginData> pluginData, final Map<String, String> userAttributes, final Logger logger) {
		// Passes clone=false, so UDTValue objects from the pair are stored as given and are shared
		// with whoever built the pair.
		this(inputParameters.getFirst(), inputParameters.getSecond(), supportedPlugins, pluginData, userAttributes, logger, false);
	}
	
	
	private DefaultParameterDataContext(Map<String, AdeptDataType> types, Map<String, Serializable> parameters, Map<String,Set<String>> supportedPlugins, Map<String,PluginData> pluginData, Map<String, String> userAttributes, Logger logger, boolean clone) {
		super(supportedPlugins, pluginData, userAttributes);
		
		// A null logger falls back to one obtained from LoggerTools for this object.
		this.logger = (logger != null) ? logger : LoggerTools.getLogger(this);
		
		// A null map yields an empty one; otherwise the map is copied, so later puts or removes on
		// the caller's map do not change this context.
		if(types==null){
		  this.parameterTypes = new HashMap<>();
		} else {
			this.parameterTypes = new HashMap<>(types);			
		}
		if(parameters==null){
			this.parameterValues = new HashMap<>();
		} else {
			this.parameterValues = new HashMap<>(parameters);
			// Only values that are UDTValue instances are replaced; other values such as Long,
			// String or Date keep the same object reference.
			if (clone) {
				BiFunction<? super String , ? super Serializable, ? extends Serializable> udtRepl = (k,v) -> {
					Serializable ret = v;

					if (ret instanceof UDTValue) {
						ret = ADEPT2UDTValue.cloneUnchecked((UDTValue) ret, true);
					}

					return ret;
				};

				this.parameterValues.replaceAll(udtRepl);
			}
		}
		
		// The close task is given the live values() view of parameterValues, so it covers the
		// values held when cleanup runs.
		this.cleanup = Cleanup.register(this, CLEANUP_NAME);
		this.cleanup.addTask(new Cleanup.CollectionCloseTask("ParamDataContextParamValuesClosing", logger, this.parameterValues.values()));
	}

	
	@Override
	public Map<String, AdeptDataType> getParameters() {
		// Read-only view backed by the internal map; callers cannot add or remove parameters
		// through it.
		return Collections.unmodifiableMap(this.parameterTypes);
	}

	
	@Override
	public boolean isNull(String parameterName) throws NoSuchParameterException {
		// An undeclared name throws, even though a missing value alone would simply count as null.
		if(!this.parameterTypes.containsKey(parameterName)){
			String msg = String.format("Input parameter '%s' does not exist.", parameterName);
			throw new NoSuchParameterException(msg, parameterName);
		}
		
		// True both when no value entry exists for a declared name and when the entry maps to
		// null.
		if(this.parameterValues.get(parameterName)==null){
			return true;
		}
		return false;
	}



	@Override
	public boolean retrieveBooleanParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.BOOLEAN);
		
		// checkInputParameter has already rejected a null value, so unboxing cannot fail on null;
		// a stored object of another class makes the cast throw ClassCastException.
		return (Boolean) this.parameterValues.get(parameterName);
	}


	@Override
	public Date retrieveDateParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {		
		checkInputParameter(parameterName, AdeptDataType.DATE);
		
		return (Date) this.parameterValues.get(parameterName);
	}


	@Override
	public double retrieveFloatParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.FLOAT);
		
		// FLOAT values must be stored as Double; a Float object fails the cast.
		return (Double) this.parameterValues.get(parameterName);
	}


	@Override
	public long retrieveIntegerParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.INTEGER);
		
		// INTEGER values must be stored as Long; an Integer object fails the cast.
		return (Long) this.parameterValues.get(parameterName);
	}


	@Override
	public String retrieveStringParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.STRING);
		
		return (String) this.parameterValues.get(parameterName);
	}	


	@Override
	public UDTValue retrieveUDTParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.USERDEFINED);
		
		// The stored UDTValue is passed through CloseIgnoringWrapper.wrap instead of being
		// returned directly; the stored value itself is closed by the registered cleanup task.
		return CloseIgnoringWrapper.wrap((UDTValue) this.parameterValues.get(parameterName));
	}

	
	@Override
	public URI retrieveURIParameterValue(String parameterName) throws NoSuchParameterException, InvalidDataTypeException {
		checkInputParameter(parameterName, AdeptDataType.URI);
		
		return (URI) this.parameterValues.get(parameterName);
	}


	/**
	 * Checks run in a fixed order. An undeclared name throws NoSuchParameterException, a declared
	 * type other than expectedType throws InvalidDataTypeException, and a null value throws
	 * IllegalStateException. For example, asking for a STRING parameter that is declared INTEGER
	 * fails at the type check before its value is looked at.
	 */
	protected void checkInputParameter(String parameterName, AdeptDataType expectedType) throws InvalidDataTypeException, NoSuchParameterException{
		if(!this.parameterTypes.containsKey(parameterName)){
			String msg = String.format("Input parameter '%s' of type %s is unknown.", parameterName, expectedType);
			throw new NoSuchParameterException(msg, parameterName);
		}
		
		if(this.parameterTypes.containsKey(parameterName) && this.parameterTypes.get(parameterName)!=expectedType){
			throw new InvalidDataTypeException(parameterName, expectedType, this.parameterTypes.get(parameterName));
		}
		
		if(this.isNull(parameterName)){
			String msg = "The value for '%s' is null and cannot be returned";
			msg = String.format(msg, parameterName);
			throw new IllegalStateException(msg);
		}
	}
	
	
	/**
	 * Restores the serialized maps first, because the cleanup task below needs parameterValues to
	 * be populated.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		
		this.logger = LoggerTools.getLogger(this);
		
		this.cleanup = Cleanup.register(this, CLEANUP_NAME);
		this.cleanup.addTask(new Cleanup.CollectionCloseTask("ParamDataContextParamValuesClosing", this.logger, this.parameterValues.values()));
	}


	@Override
	public boolean equals(Object obj) {
		// Requires the exact same runtime class, so an instance of a subclass is never equal to a
		// plain instance.
		boolean ret = (obj != null) && this.getClass().equals(obj.getClass());

		if (!ret) {
			return ret;
		}

		DefaultParameterDataContext other = (DefaultParameterDataContext) obj;

		// Returns early on differing type maps, so the value maps are compared only when the
		// declarations match.
		ret &= Objects.equals(this.parameterTypes, other.parameterTypes);

		if (!ret) {
			return ret;
		}

		ret &= Objects.equals(this.parameterValues, other.parameterValues);

		return ret;
	}


	@Override
	public int hashCode() {
		// Seeds the hash with the class and feeds the same two maps used by equals, keeping equal
		// objects' hash codes equal.
		HashCalc hash = new HashCalc(this.getClass());
		hash.feed(this.parameterTypes);
		hash.feed(this.parameterValues);

		return hash.hashCode();
	}

}
