package de.bellero.adept2.extensions.wssupport.environments;

import de.bellero.adept2.extensions.javasupport.environments.GenericJavaMethodExecutionEnvironment;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;
import java.util.Date;
import java.util.logging.Level;

import javax.xml.rpc.holders.BooleanHolder;
import javax.xml.rpc.holders.BooleanWrapperHolder;
import javax.xml.rpc.holders.ByteHolder;
import javax.xml.rpc.holders.ByteWrapperHolder;
import javax.xml.rpc.holders.DoubleHolder;
import javax.xml.rpc.holders.DoubleWrapperHolder;
import javax.xml.rpc.holders.FloatHolder;
import javax.xml.rpc.holders.FloatWrapperHolder;
import javax.xml.rpc.holders.Holder;
import javax.xml.rpc.holders.IntHolder;
import javax.xml.rpc.holders.IntegerWrapperHolder;
import javax.xml.rpc.holders.LongHolder;
import javax.xml.rpc.holders.LongWrapperHolder;
import javax.xml.rpc.holders.ObjectHolder;
import javax.xml.rpc.holders.ShortHolder;
import javax.xml.rpc.holders.ShortWrapperHolder;
import javax.xml.rpc.holders.StringHolder;

/**
 * This environment invokes a webservice operation through generated stubs. The locator is loaded
 * from StubPackageName and ServiceName, and the port is fetched from it by PortName. The operation
 * is looked up on the interface named by StubPackageName and PortTypeName. Each parameter's
 * "position" entry maps it to an argument: 1 is the first argument, and 0 is the return value,
 * which is valid for WRITE parameters only. WRITE parameters are passed in holders.
 */
public class GenericWebServiceExecutionEnvironment extends
		GenericJavaMethodExecutionEnvironment {

	/*
	 * A constant operation name indicating that a generic webservice
	 * operation should be invoked.
	 */
	public final static String GENERIC_WS_OPERATTION_NAME = "Generic WebService Operation";

	// Metadata entry identifying the webservice.
	private final String serviceName;
	// Metadata entry storing the package of the webservice stubs.
	private final String stubPackageName;
	// The name of the operation to be executed. It is taken from the metadata
	// entry MethodName or, if that is not set, from the operation name of the
	// activity instance.
	private final String operationName;
	// The address of the webservice.
	private final URL portAddress;

	private String serviceDefinitionInterfaceName;
	private String portName;
	private String portTypeName;

	/**
	 * Creates an execution environment for invoking either a generic webservice
	 * or one described by the available metadata.
	 * 
	 * The name of the operation is taken from the value of MethodName in the
	 * metadata. If this is unavailable, the
	 * {@link ActivityInstance#getOperationName() operation name} of the
	 * activity instance is used.
	 */
	public GenericWebServiceExecutionEnvironment(
			ActivityInstance activityInstance) {
		super(activityInstance);

		// Entries are checked in this order, so the first missing one decides the error code, from
		// 1200000 for ServiceName through 1200005 for WebServiceURI.
		ActivityConfiguration activityConfig = activityInstance
				.getConfiguration();
		this.serviceName = activityConfig
				.getString("ServiceName");

		if (this.serviceName == null || this.serviceName.equals("")) {
			String errorMsg = String
					.format("The meta data entry '%1s' is not set or is empty for activity '%2s'!",
							"ServiceName",
							activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationEnvironmentException(errorMsg,
					1200000L);
		}

		// The stub package is mandatory. It will be extracted from the metadata
		// entry with key
		// StubPackageName, for which there is no default value.
		this.stubPackageName = activityConfig
				.getString("StubPackageName");

		// Unlike the other entries, only null is rejected here; an empty value passes.
		if (this.stubPackageName == null) {
			String errorMsg = String
					.format("The meta data entry '%1s' is not set for activity '%2s'!",
							"StubPackageName",
							activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationEnvironmentException(errorMsg,
					1200001L);
		}

		// The name of the WSDL port is mandatory. It will be extracted from the
		// metadata entry with key PortName,
		// for which there is no default value.
		this.portName = activityConfig.getString("PortName");
		if (this.portName == null || this.portName.equals("")) {
			String errorMsg = String
					.format("The meta data entry '%1s' is not set or empty for activity '%2s'!",
							"PortName",
							activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationEnvironmentException(errorMsg,
					1200002L);
		}

		// The name of the WSDL port type is mandatory. It will be extracted
		// from the metadata entry with key PortTypeName,
		// for which there is no default value.
		this.portTypeName = activityConfig
				.getString("PortTypeName");
		if (this.portTypeName == null || this.portTypeName.equals("")) {
			String errorMsg = String
					.format("The meta data entry '%1s' is not set or empty for activity '%2s'!",
							"PortTypeName",
							activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationEnvironmentException(errorMsg,
					1200003L);
		}

		// For example, stub package a.b and PortTypeName CalcPortType give a.b.CalcPortType, which
		// the port must implement.
		this.serviceDefinitionInterfaceName = this.stubPackageName + "."
				+ this.portTypeName;

		// The name of the operation is mandatory.
		String name = activityConfig
				.getString("MethodName");
		// Only a missing entry falls back. An empty MethodName is kept and then rejected below
		// with 1200004.
		if (name != null) {
			this.operationName = name;
		} else {
			// Fall back to the operation name of the activity instance.
			this.operationName = activityInstance.getOperationName();
		}

		if (this.operationName == null || this.operationName.equals("")) {
			String errorMsg = String
					.format("The name of the operation of the webservice '%s' to be executed isn't specified for activity '%s'!",
							"ServiceName",
							activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationEnvironmentException(errorMsg,
					1200004L);
		}

		// The address of the webservice is mandatory. It will be extracted from
		// the metadata entry with key WebServiceURI.
		String portAddressAsURI = activityConfig
				.getString("WebServiceURI");
		// The exception of malformed URLs is going to be thrown in the constructor of URL.
		try {
			// Any value the URL constructor rejects maps to 1200005 with the cause attached.
			this.portAddress = new URL(portAddressAsURI);
		} catch (MalformedURLException exc) {
			String errorMsg = String
					.format("The port address %s specified in the activity %s is not a valid URL!",
							portAddressAsURI, activityInstance.getName());
			logger.log(Level.SEVERE, errorMsg, exc);
			throw new ApplicationEnvironmentException(errorMsg,
					1200005L,
					exc);
		}
	}

	/**
	 * The signature is computed before the values because its length sizes the value array.
	 * Holders are unwrapped before writeOutputValues runs. Any exception thrown above skips
	 * applicationClosed.
	 */
	@Override
	public void run() {
		// Build the name of the full classes.
		String fullqualifiedWSName = this.stubPackageName + "."
				+ this.serviceName;

		// The locator interface carries the service name itself, and the implementation adds the
		// suffix "Locator". For example, stub package a.b and ServiceName Calc give interface
		// a.b.Calc and class a.b.CalcLocator.
		String locatorInterfaceName = fullqualifiedWSName;
		String locatorName = fullqualifiedWSName + "Locator";

		// Load the locator interface and instantiate the locator.
		ClassLoader loader = this.getClass().getClassLoader();

		Class<?> locatorInterface = getLocatorInterface(locatorInterfaceName,
				loader);
		Object locator = getLocatorInstance(locatorName, loader);

		// Check whether the loaded locator has loaded the right class and
		// implements the interface.
		if (!(locatorInterface.isAssignableFrom(locator.getClass()))) {
			String errorMsg = "The loaded locator does not implement the Locator Interface!";
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_LOCATOR_LOCATOR_INTERFACE_NOT_IMPLEMENTED",
					1200101L);
		}

		// Load the service definition interface.
		Class<?> serviceDefinitionInterface = getServiceDefinitionInterface(loader);

		// Determine the port of the service with the given name.
		Object port = getPort(locatorName, locator);

		// Check whether the loaded port has loaded the right class and
		// implements the interface.
		if (!(serviceDefinitionInterface.isAssignableFrom(port.getClass()))) {
			String errorMsg = new StringBuilder(
					"The port returned by the locator \"").append(locatorName)
					.append("\" does not implement the ")
					.append("Service Definition Interface +\"")
					.append(this.serviceDefinitionInterfaceName).append("\"!")
					.toString();
			logger.log(Level.SEVERE, errorMsg);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_PORT_SDI_NOT_IMPLEMENTED",
					1200102L);
		}

		// Determine the parameter types of the operation.
		Class<?>[] operationParameterTypes = determineOperationParameterTypes(loader);

		// Determine the parameter values to be passed to the web service.
		int numberOfOperationParameters = operationParameterTypes.length;
		// The array length is the highest configured position; gaps stay null.
		Object[] operationParameterValues = new Object[numberOfOperationParameters];
		determineInputParameterValues(operationParameterValues);
		// This must run after determineInputParameterValues: for a position that is both read and
		// written, the input value already in the slot is wrapped into the new holder instead of
		// being lost.
		initialiseOutputParameters(operationParameterTypes,
				operationParameterValues);

		// Invoke the web service.
		Object returnValue = invokeTheWebService(serviceDefinitionInterface,
				port, operationParameterTypes, operationParameterValues);

		// Extract the values from the holders.
		extractHolders(operationParameterValues);

		// Write the values to the activity instances's dataContext.
		writeOutputValues(returnValue, operationParameterValues);

		// Close the environment afterwards, i.e., notify the runtime
		// environment of the end of this application's lifetime.
		RuntimeEnvironment runtimeEnvironment = sessionContext
				.getRuntimeEnvironment();
		// This is reached only when loading, invocation and writing all succeeded.
		runtimeEnvironment.applicationClosed();
	}

	@Override
	public boolean close() {
		// TODO Write a meaningful implementation.
		return false;
	}

	@Override
	public boolean reset() {
		// TODO Write a meaningful implementation.
		return false;
	}

	@Override
	public boolean signal(int signal) {
		// TODO Write a meaningful implementation.
		return false;
	}

	@Override
	public boolean suspend() {
		// TODO Write a meaningful implementation.
		return false;
	}

	@Override
	public boolean kill() {
		// TODO Write a meaningful implementation.
		return false;
	}

	/**
	 * The array of values of the operation parameter is initialised so that
	 * there are the required holders in the positions of the parameters with
	 * write access.
	 * 
	 * @param operationParameterTypes
	 *            the types of the parameters of the operation to be invoked.
	 * @param operationParameterValues
	 *            the array of the values of the parameters of the operation.
	 */
	protected void initialiseOutputParameters(
			Class<?>[] operationParameterTypes,
			Object[] operationParameterValues) {
		// Positions that are missing or not above 0 are skipped. A non-numeric position throws
		// NumberFormatException.
		Collection<ProcessModelParameter> outputParameters = activityInstance
				.getParameters(ActivityConstants.AccessType.WRITE);

		Object value = null;
		for (ProcessModelParameter outputParameter : outputParameters) {
			// Determine the position of the output parameter.
			String pos = outputParameter.getConfiguration().getString(
					"position");
			int position;

			if (pos != null) {
				position = Integer.parseInt(pos);

				// Position 0 is the return value of the operation, which is not
				// passed as a parameter.
				if (position <= 0) {
					continue;
				}
			} else {
				logger.info("No position set for parameter "
						+ outputParameter.getName());
				continue;
			}
			// The slot exists because determineOperationParameterTypes extended the signature to
			// cover every positive output position.
			Class<?> expectedType = operationParameterTypes[position - 1];

			if (Holder.class.isAssignableFrom(expectedType)) {
				Class<?> holderClass = expectedType;

				// This must yield the same class that getHolderType received when the signature
				// was built, since getHolder looks up a constructor for exactly this type.
				Class<?> nativeOutputParameterType = getCorrespondingJavaClass(
						outputParameter, true);

				value = operationParameterValues[position - 1];
				value = getHolder(nativeOutputParameterType, value, holderClass);
			}
			operationParameterValues[position - 1] = value;
		}
	}
	
	/**
	 * Fills the array <code>operationParameterValues</code> of the parameter
	 * values to be passed to the webservice operation.
	 * 
	 * @param operationParameterValues
	 *            an empty array to be filled.
	 */
	protected void determineInputParameterValues(
			Object[] operationParameterValues) {
		Collection<ProcessModelParameter> inputParameters = activityInstance
				.getParameters(ActivityConstants.AccessType.READ);

		DataContext dataContext = sessionContext.getDataContext();

		for (ProcessModelParameter parameter : inputParameters) {
			// Determine the position of the input parameter.
			String pos = parameter.getConfiguration().getString(
					"position");
			int position;
			if (pos != null) {
				position = Integer.parseInt(pos);
			} else {
				logger.info("No position set for parameter "
						+ parameter.getName());
				continue;
			}

			// Determine the value of the input parameter and add it to the list
			// at the position index.
			String parameterName = parameter.getName();
			ProcessConstants.AdeptDataType type = parameter.getDataType();

			// Skip positions outside the parameters of the operation.
			if (position <= 0 || position > operationParameterValues.length) {
				continue;
			}

			// Lookup failures below are only logged, so the slot is set to null and the invocation
			// still proceeds.
			Object value = null;
			try {
				// Get the value of the data parameters.
				// The test if parameter is available in data context is done in
				// method retrieve...(name).
				// The test for correct type is done as well.
				if (!dataContext.isNull(parameterName)) {
					// The false flag selects the input-side conversion, matching
					// getCorrespondingJavaClass(parameter, false) used when the signature was
					// built, so the values line up with the method looked up by getMethod.
					switch (type) {
					case INTEGER:
						value = dataContext
								.retrieveIntegerParameterValue(parameterName);
						value = integerToNativeTypedValue((Long) value,
								parameter, false);
						break;
					case FLOAT:
						value = dataContext
								.retrieveFloatParameterValue(parameterName);
						value = floatToNativeTypedValue((Double) value,
								parameter, false);
						break;
					case STRING:
						value = dataContext
								.retrieveStringParameterValue(parameterName);
						value = stringToNativeTypedValue((String) value,
								parameter, false);
						break;
					case BOOLEAN:
						value = dataContext
								.retrieveBooleanParameterValue(parameterName);
						value = booleanToNativeTypedValue((Boolean) value,
								parameter, false);
						break;
					case DATE:
						value = dataContext
								.retrieveDateParameterValue(parameterName);
						value = dateToNativeTypedValue((Date) value, parameter,
								false);
						break;
					case URI:
						value = dataContext
								.retrieveURIParameterValue(parameterName);
						value = uriToNativeTypedValue((URI) value, parameter,
								false);
						break;
					case USERDEFINED:
						value = dataContext
								.retrieveUDTParameterValue(parameterName);
						value = userdefinedToNativeTypedValue((UDTValue) value,
								parameter, false);
						break;
					default:
						assert false : "Data type '" + type
								+ "' of parameter '" + parameterName
								+ "' not supported.";
					}
				}
			} catch (NoSuchParameterException nspe) {
				logger.warning("There is no input parameter of name '"
						+ parameterName + "' in the data context of activity '"
						+ this.activityInstance.getName() + "'.");
			} catch (InvalidDataTypeException idte) {
				logger.warning("The input parameter '"
						+ parameterName
						+ "' is of type '"
						+ idte.getActualDataType()
						+ "' in the data context of activity '"
						+ this.activityInstance.getName() + "'.");
			}

			// Several input parameters with the same position overwrite each other; the last in
			// iteration order wins.
			operationParameterValues[position - 1] = value;
		}
	}

	/**
	 * Returns an array of the types of the parameters of the method to be
	 * executed.
	 * 
	 * @return the types of the parameters of the method to be executed.
	 */
	protected Class<?>[] determineOperationParameterTypes(ClassLoader loader) {
		// Determine the webservice operation parameter types.
		Collection<ProcessModelParameter> inputParameters = activityInstance
				.getParameters(ActivityConstants.AccessType.READ);
		Collection<ProcessModelParameter> outputParameters = activityInstance
				.getParameters(ActivityConstants.AccessType.WRITE);
		// The scratch array is sized to the number of READ plus WRITE parameters, so any position
		// must not exceed that count. For example, 2 inputs and 1 output give length 3, and a
		// position of 4 throws ArrayIndexOutOfBoundsException.
		Class<?>[] tmp = new Class[inputParameters.size()
				+ outputParameters.size()];

		int numberOfParameters = 0;
		// Classes of the input parameters.
		for (ProcessModelParameter inputParameter : inputParameters) {
			// Determine the position of the input parameter.
			String pos = inputParameter.getConfiguration().getString(
					"position");
			int position;

			if (pos != null) {
				position = Integer.parseInt(pos);
				// Position 0 is an error only for inputs; for outputs it names the return value.
				// Negative input positions are skipped without a message.
				if (position == 0) {
					String errorMsg = new StringBuilder(
							"Position 0 was assigned to the input parameter '")
							.append(inputParameter.getName())
							.append("', but the position 0 ")
							.append("is reserved for the return value of the operation!")
							.toString();
					logger.log(Level.SEVERE, errorMsg);
					throw new ApplicationEnvironmentException(errorMsg,
							1200006L);
				}
				if (position < 0) {
					continue;
				}
			} else {
				logger.info("No position set for parameter "
						+ inputParameter.getName());
				continue;
			}

			if (numberOfParameters < position) {
				numberOfParameters = position;
			}

			tmp[position - 1] = getCorrespondingJavaClass(inputParameter, false);
		}

		// Classes of the output parameters.
		for (ProcessModelParameter outputParameter : outputParameters) {
			// Determine the position of the output parameter.
			String pos = outputParameter.getConfiguration().getString(
					"position");
			int position;

			if (pos != null) {
				position = Integer.parseInt(pos);

				// Position 0 is the return value of the operation, which is not
				// passed as a parameter.
				if (position <= 0) {
					continue;
				}
			} else {
				logger.info("No position set for parameter "
						+ outputParameter.getName());
				continue;
			}

			if (numberOfParameters < position) {
				numberOfParameters = position;
			}

			Class<?> parameterType = getCorrespondingJavaClass(
					outputParameter, true);

			Class<?> holderType = getHolderType(parameterType, loader);
			// The output loop runs after the input loop, so a parameter that is both read and
			// written at the same position gets the holder type here, overwriting the plain type
			// from line 501.
			tmp[position - 1] = holderType;
		}

		// This trims the signature to the highest position seen. For example, positions 1 and 3
		// out of 4 parameters give a length-3 array whose index 1 stays null.
		Class<?> operationParameterTypes[] = new Class[numberOfParameters];
		System.arraycopy(tmp, 0, operationParameterTypes, 0, numberOfParameters);
		return operationParameterTypes;
	}

	/**
	 * Returns the type of the holder required for the given native type.
	 * 
	 * @param parameterType
	 *            the type of the parameter for which a holder is needed.
	 * @return the type of the required holder.
	 */
	protected Class<?> getHolderType(Class<?> parameterType, ClassLoader loader) {
		// Matching is by exact class. Primitives map to the XxxHolder types and wrapper classes to
		// the XxxWrapperHolder types.
		if (parameterType.equals(String.class)) {
			return StringHolder.class;
		}
		if (parameterType.equals(int.class)) {
			return IntHolder.class;
		}
		if (parameterType.equals(Integer.class)) {
			return IntegerWrapperHolder.class;
		}
		if (parameterType.equals(long.class)) {
			return LongHolder.class;
		}
		if (parameterType.equals(Long.class)) {
			return LongWrapperHolder.class;
		}
		if (parameterType.equals(short.class)) {
			return ShortHolder.class;
		}
		if (parameterType.equals(Short.class)) {
			return ShortWrapperHolder.class;
		}
		if (parameterType.equals(boolean.class)) {
			return BooleanHolder.class;
		}
		if (parameterType.equals(Boolean.class)) {
			return BooleanWrapperHolder.class;
		}
		if (parameterType.equals(byte.class)) {
			return ByteHolder.class;
		}
		if (parameterType.equals(Byte.class)) {
			return ByteWrapperHolder.class;
		}
		if (parameterType.equals(double.class)) {
			return DoubleHolder.class;
		}
		if (parameterType.equals(Double.class)) {
			return DoubleWrapperHolder.class;
		}
		if (parameterType.equals(float.class)) {
			return FloatHolder.class;
		}
		if (parameterType.equals(Float.class)) {
			return FloatWrapperHolder.class;
		}

		// Other types are looked up by simple name in the stubs' holders package. For example,
		// type Foo with stub package a.b gives a.b.holders.FooHolder.
		String holdersPackageName = this.stubPackageName + "." + "holders";
		String holderName = parameterType.getSimpleName() + "Holder";
		String holderClassName = holdersPackageName + "." + holderName;

		// Other holders are looked up in the holders package of the stubs.
		Class<?> holderClass;
		try {
			// A missing stub holder is not an error; ObjectHolder is used instead. A class that
			// exists but does not implement Holder fails with 1200103.
			holderClass = loader.loadClass(holderClassName);

			// A holder found there must implement the Holder interface.
			if (!Holder.class.isAssignableFrom(holderClass)) {
				final String errorMsg = new StringBuilder(
						"The loaded native Holder of type \"")
						.append(holderClassName)
						.append("\" is not an instance of the ")
						.append("required type javax.xml.rpc.holders.Holder!")
						.toString();
				throw new ApplicationFailedException(
						errorMsg,
						"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_WRONG_SUPERTYPE",
						1200103L);
			}
			return holderClass;
		} catch (ClassNotFoundException e) {

			// If there is none, return a general Holder of objects
			return ObjectHolder.class;
		}
	}

	/**
	 * Instantiates and returns a {@link Holder} with <code>value</code> as the
	 * value of its value-field.
	 * 
	 * @param parameterValue
	 *            the value of the new holder.
	 * @param holderClass
	 *            the type of the new holder.
	 * @return the new holder.
	 */
	protected Holder getHolder(Class<?> parameterType, Object parameterValue,
			Class<?> holderClass) {
		Object holder = null;
		try {
			// Get the field value of the holder. If it is primitive, whenever
			// parameterValues is null,
			// then an empty holder will be constructed...
			Field valueField;

			// getDeclaredField sees only fields declared on holderClass itself, so a holder that
			// inherits its value field fails with 1200103 even though it is a Holder.
			if (parameterValue == null) {
				valueField = holderClass.getDeclaredField("value");

				// A null value cannot be passed to a constructor taking a primitive, so the
				// no-argument constructor is used and the field keeps its default (0 or false).
				if (valueField.getType().isPrimitive()) {
					holder = holderClass.newInstance();
				}
			}

			// Unless holder is already initialised, create a new holder with
			// the given parameter value
			if (!(parameterValue == null && holder != null)) {
				// This is reached for a non-null value, or a null value with an object-typed value
				// field. The holder must declare a public constructor taking exactly
				// parameterType, e.g. IntHolder(int) for int.class, or 1200104 is thrown.
				Constructor<?> holderConstructor = holderClass
						.getConstructor(new Class[] { parameterType });
				holder = holderConstructor
						.newInstance(new Object[] { parameterValue });
			}
		} catch (SecurityException securityException) {
			String errorMsg = String
					.format("Security violation occurred at instantiating the holder of type '%s'",
							holderClass);
			logger.log(Level.SEVERE, errorMsg, securityException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_SECURITY_EXCEPTION",
					1200104L);
		} catch (NoSuchMethodException noSuchMethodException) {
			String errorMsg = String
					.format("Holders of type '%1s' don't provide any constructors expecting values of type '%2s'!",
							holderClass, parameterType);
			logger.log(Level.SEVERE, errorMsg, noSuchMethodException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_NO_SUCH_METHOD_EXCEPTION",
					1200104L);
		} catch (IllegalArgumentException illegalArgumentException) {
			String errorMsg = String
					.format("The parameter passed to the constructor of the holder of type '%1s' is illegal within this context!",
							holderClass);
			logger.log(Level.SEVERE, errorMsg, illegalArgumentException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION",
					1200104L);
		} catch (InstantiationException instantiationException) {
			String errorMsg = String.format(
					"The holder of type '%1s' is not instantiable!", holderClass);
			logger.log(Level.SEVERE, errorMsg, instantiationException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION",
					1200104L);
		} catch (IllegalAccessException illegalAccessException) {
			String errorMsg = String
					.format("The specified constructor of the holder of type '%1s' cannot be accessed by this execution environment!",
							holderClass);
			logger.log(Level.SEVERE, errorMsg, illegalAccessException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION",
					1200104L);
		} catch (InvocationTargetException invocationTargetException) {
			String errorMsg = String
					.format("The called constructor of the holder of type '%1s' threw an exception!",
							holderClass);
			// The constructor's own exception is logged rather than the reflective wrapper.
			logger.log(Level.SEVERE, errorMsg,
					invocationTargetException.getTargetException());
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INVOCATION_TARGET_EXCEPTION",
					1200104L);
		} catch (NoSuchFieldException noSuchFieldException) {
			String errorMsg = String
					.format("Trying to determine if the holder of type '%1s' expects an atomic value failed because there is no field called 'value'!",
							holderClass);
			logger.log(Level.SEVERE, errorMsg, noSuchFieldException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_NO_VALUE_FIELD",
					1200103L);
		}

		return (Holder) holder;
	}

	/**
	 * Extracts the value of the parameter of the operation which is passed in
	 * an object of the type {@link Holder}.
	 * 
	 * @param parameterValueHolder
	 *            the object embedding the value of a parameter of the
	 *            webservice operation.
	 * 
	 * @return the value of the parameter passed in <code>parameterValueHolder
	 * </code>
	 */
	protected Object extractWrappedParameterValue(Object parameterValueHolder) {
		final Object returnValue;
		Field valueClassField;
		if (!(parameterValueHolder instanceof Holder)) {
			final String errorMsg = new StringBuilder(
					"The parameter of type \"")
					.append(parameterValueHolder.getClass())
					.append("\" to unwrap is not a ")
					.append("subtype of the required type ")
					.append("javax.xml.rpc.holders.Holder!").toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_WRONG_SUPERTYPE",
					1200103L);
		}

		try {
			// getField finds public fields only, including inherited ones. This differs from the
			// getDeclaredField lookup used when the holder was built.
			valueClassField = parameterValueHolder.getClass().getField("value");
			// Field.get boxes primitive values, so an IntHolder yields an Integer.
			returnValue = valueClassField.get(parameterValueHolder);
		} catch (SecurityException securityException) {
			final String errorMsg = new StringBuilder(
					"The value field of the Holder cannot be accessed, a SecurityException was thrown: ")
					.append(securityException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_SECURITY_EXCEPTION",
					1200105L);
		} catch (NoSuchFieldException noSuchFieldException) {
			final String errorMsg = new StringBuilder(
					"The value field of the Holder does not exist, a "
							+ "NoSuchFieldException was thrown: ")
					.append(noSuchFieldException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:INVALID_HOLDER_NO_VALUE_FIELD",
					1200105L);
		} catch (IllegalArgumentException illegalArgumentException) {
			final String errorMsg = new StringBuilder(
					"The value cannot be extracted from the passed Holder, a "
							+ "IllegalArgumentException was thrown: ")
					.append(illegalArgumentException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION",
					1200105L);
		} catch (IllegalAccessException illegalAccessException) {
			final String errorMsg = new StringBuilder(
					"The value field of the Holder cannot be accessed, a "
							+ "IllegalAccessException was thrown: ")
					.append(illegalAccessException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION",
					1200105L);
		}
		return returnValue;
	}

	/**
	 * The method extracts the values of the holders passed as webservice
	 * operation parameters for those parameters which are passed by reference
	 * (i.e., parameters with position greater than 0 with a access type of
	 * <code>WRITE</code>).
	 * 
	 * @param outputParameterValues
	 *            the array of values of the parameters of the invocation of the
	 *            webservice operation.
	 */
	protected void extractHolders(Object[] outputParameterValues) {
		Collection<ProcessModelParameter> outputParameters = activityInstance
				.getParameters(ActivityConstants.AccessType.WRITE);

		for (ProcessModelParameter outputParameter : outputParameters) {
			// Determine the position of the output parameter.
			String pos = outputParameter.getConfiguration().getString(
					"position");
			int position;

			if (pos != null) {
				position = Integer.parseInt(pos);

				// Position 0 is the return value of the operation, which is not
				// passed as a parameter.
				if (position <= 0) {
					continue;
				}
			} else {
				logger.info("No position set for parameter "
						+ outputParameter.getName());
				continue;
			}

			// The holder in the slot is replaced by its unwrapped value in place, so after this
			// call the array holds plain values. A slot without a Holder fails with 1200103.
			outputParameterValues[position - 1] = extractWrappedParameterValue(outputParameterValues[position - 1]);
		}
	}

	/**
	 * Executes the webservice operation.
	 * 
	 * @param serviceDefinitionInterface
	 *            the interface which every service stub must implement.
	 * @param port
	 *            the port of the webservice.
	 * @param operationParameterTypes
	 *            the types of the parameters required for the respective
	 *            webservice operation.
	 * @param operationParameterValues
	 *            the values of those parameters.
	 * 
	 * @return the return value of the operation.
	 */
	protected Object invokeTheWebService(Class<?> serviceDefinitionInterface,
			Object port, Class<?>[] operationParameterTypes,
			Object[] operationParameterValues) {

		Object returnValue;
		// Execute the webservice operation.
		try {

			Method operationToInvoke;

			// getMethod needs the exact parameter types, holders included, and the name from
			// MethodName or the operation name. Any mismatch yields NoSuchMethodException and
			// 1200109.
			operationToInvoke = serviceDefinitionInterface.getMethod(
					this.operationName, operationParameterTypes);
			// Execute the method with the appropriate parameters.
			returnValue = operationToInvoke.invoke(port,
					operationParameterValues);
		} catch (NoSuchMethodException noSuchMethodException) {
			String errorMsg = new StringBuilder(
					"The specified webservice  \"")
					.append(this.serviceName)
					.append("\" does not provide the requested operation \"")
					.append(this.operationName).append("\", a ")
					.append("NoSuchMethodException was thrown: ")
					.append(noSuchMethodException.getLocalizedMessage() + "!")
					.toString();

			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_NO_SUCH_OPERATION",
					1200109L,
					noSuchMethodException);
		} catch (IllegalArgumentException illegalArgumentException) {
			String errorMsg = String
					.format("Execution of the webservice operation '%1s' failed due to illegal arguments passed to the operation!",
							this.operationName);
			logger.log(Level.SEVERE, errorMsg, illegalArgumentException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_ILLEGAL_ARGUMENT_EXCEPTION",
					1200109L,
					illegalArgumentException);
		} catch (IllegalAccessException illegalAccessException) {
			String errorMsg = String
					.format("Execution of the webservice operation '%1s' failed due to illegal access exception!",
							this.operationName);
			logger.log(Level.SEVERE, errorMsg, illegalAccessException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_ILLEGAL_ACCESS_EXCEPTION",
					1200109L,
					illegalAccessException);
		} catch (InvocationTargetException invocationTargetException) {
			// A fault raised by the service itself arrives wrapped in InvocationTargetException.
			String errorMsg = String
					.format("Execution of the webservice operation '%1s' failed!",
							this.operationName);
			logger.log(Level.SEVERE, errorMsg, invocationTargetException);
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INVOCATION_ERROR_INVOCATION_TARGET_EXCEPTION",
					1200109L,
					invocationTargetException);
		}
		return returnValue;
	}

	/**
	 * This method obtains the port of the webservice from the locator for the
	 * webservice with the name <code>serviceName</code>.
	 * 
	 * @param locatorName
	 *            the name of the webservice locator, i.e., the name of the
	 *            webservice with the postfix 'Locator'.
	 * @param locator
	 *            the locator for the webservice with the name
	 *            <code>locatorName</code>.
	 * @return the port used for the invocation of the webservice operation.
	 */
	protected Object getPort(String locatorName, Object locator) {
		Object port = null;

		// Determine the webservice port just like the generated proxies obtain
		// it.
		try {
			// The accessor is named "get" plus PortName and takes a URL. For example, PortName
			// CalcPort gives getCalcPort(URL).
			Method locatorMethod = locator.getClass().getMethod(
					"get" + this.portName, new Class[] { URL.class });
			// The configured WebServiceURI address is passed to the locator rather than relying on
			// any address inside the stubs.
			port = locatorMethod.invoke(locator,
					new Object[] { this.portAddress });
		} catch (NoSuchMethodException noSuchMethodException) {
			String errorMsg = new StringBuilder(
					"The specified locator \"")
					.append(locatorName)
					.append("\" does not provide the method that returns a ")
					.append("reference to the requested web service, ")
					.append("a NoSuchMethodException was thrown: ")
					.append(noSuchMethodException.getLocalizedMessage()
							+ "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_NO_SUCH_METHOD_EXCEPTION",
					1200107L);
		} catch (IllegalArgumentException illegalArgumentException) {
			String errorMsg = new StringBuilder(
					"The passed parameter for the locator method that "
							+ "returns a reference to the requested web "
							+ "service is illegal, ").append(
					"an IllegalArgumentException was thrown: ").append(
					illegalArgumentException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_ILLEGAL_ARGUMENT_EXCEPTION",
					1200107L);
		} catch (IllegalAccessException illegalAccessException) {
			String errorMsg = new StringBuilder(
					"The locator method that returns a reference to the "
							+ "requested web service cannot be accessed, an "
							+ "IllegalAccessException was thrown: ").append(
					illegalAccessException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_ILLEGAL_ACCESS_EXCEPTION",
					1200107L);
		} catch (InvocationTargetException invocationTargetException) {
			String errorMsg = new StringBuilder(
					"The locator method that returns a reference to the "
							+ "requested web service cannot be accessed, an "
							+ "InvocationTargetException was thrown: ").append(
					invocationTargetException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_ACCESS_ERROR_INVOCATION_TARGET_EXCEPTION",
					1200107L);
		}

		return port;
	}

	/**
	 * Loads and returns the interface which every locator must implement.
	 * 
	 * @param locatorInterfaceName
	 *            the name of the load locator.
	 * @param loader
	 *            the class loader to be used for loading the interface.
	 * 
	 * @return the loaded locator interface.
	 */
	protected Class<?> getLocatorInterface(String locatorInterfaceName,
			ClassLoader loader) {

		// Load the locator interface.
		Class<?> locatorInterface;
		try {
			locatorInterface = loader.loadClass(locatorInterfaceName);
		} catch (ClassNotFoundException classNotFoundException) {
			String errorMsg = new StringBuilder(
					"Could not load the locator interface \"")
					.append(locatorInterfaceName)
					.append("\", a ClassNotFoundException was thrown: ")
					.append(classNotFoundException.getLocalizedMessage())
					.append(".").toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION",
					1200106L);
		}

		return locatorInterface;
	}

	/**
	 * Loads and returns the interface which every service stub must implement.
	 * 
	 * @param loader
	 *            the class loader to be used for loading the class of the
	 *            interface.
	 * 
	 * @return the loaded service definition interface.
	 */
	protected Class<?> getServiceDefinitionInterface(ClassLoader loader) {

		// Load the service definition interface.
		Class<?> serviceDefinitionInterface;
		try {
			serviceDefinitionInterface = loader
					.loadClass(this.serviceDefinitionInterfaceName);
		} catch (ClassNotFoundException classNotFoundException) {
			String errorMsg = new StringBuilder(
					"Could not load the service definition interface \"")
					.append(this.serviceDefinitionInterfaceName)
					.append("\", a ClassNotFoundException was thrown: ")
					.append(classNotFoundException.getLocalizedMessage())
					.append(".").toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:SERVICE_INSTANTIATION_ERROR_INTERFACE_NOT_FOUND_EXCEPTION",
					1200108L);
		}

		return serviceDefinitionInterface;
	}

	/**
	 * Loads, instantiates and returns the locator of the webservice with the
	 * name <code>serviceName</code>.
	 * 
	 * @param locatorName
	 *            the name of the webservice locator, i.e., the name of the
	 *            webservice with the postfix 'Locator'.
	 * @param loader
	 *            the class loader to be used for loading the locator.
	 * 
	 * @return the locator for the webservice with the name
	 *         <code>locatorName</code>.
	 */
	protected Object getLocatorInstance(String locatorName, ClassLoader loader) {
		Class<?> locatorClass; // Class representing the locator.
		Object locator; // The locator for the webservice.

		// Load the locator class.
		try {
			locatorClass = loader.loadClass(locatorName);
		} catch (ClassNotFoundException classNotFoundException) {
			String errorMsg = new StringBuilder(
					"Could not load the locator class \"")
					.append(locatorName)
					.append("\", a ClassNotFoundException was thrown: ")
					.append(classNotFoundException.getLocalizedMessage())
					.append(".").toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:LOCATOR_INSTANTIATION_ERROR_LOCATOR_NOT_FOUND_EXCEPTION",
					1200106L);
		}

		// Instantiate the locator.
		try {
			// The locator needs an accessible no-argument constructor.
			locator = locatorClass.newInstance();
		} catch (InstantiationException instantiationException) {
			String errorMsg = new StringBuilder(
					"Could not instantiate the locator \"")
					.append(locatorName)
					.append("\", an InstantiationException was thrown: ")
					.append(instantiationException.getLocalizedMessage() + "!")
					.toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_INSTANTIATION_EXCEPTION",
					1200106L);
		} catch (IllegalAccessException illegalAccessException) {
			String errorMsg = new StringBuilder(
					"Could not instantiate the locator \"")
					.append(locatorName)
					.append("\", an IllegalAccessException was thrown: ")
					.append(illegalAccessException.getLocalizedMessage()
							+ "!").toString();
			throw new ApplicationFailedException(
					errorMsg,
					"ADEPT2:GenericWebServiceExecutionEnvironment:HOLDER_INSTANTIATION_ERROR_ILLEGAL_ACCESS_EXCEPTION",
					1200106L);
		}

		return locator;
	}

	/**
	 * This only delegates. The USERDEFINED branch of determineInputParameterValues reaches the
	 * superclass conversion through this override.
	 */
	@Override
	protected Object userdefinedToNativeTypedValue(UDTValue value,
			ProcessModelParameter parameter, boolean output) {
		return super.userdefinedToNativeTypedValue(value, parameter,
				output);
	}

}
