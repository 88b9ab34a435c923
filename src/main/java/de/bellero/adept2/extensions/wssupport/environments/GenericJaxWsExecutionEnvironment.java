/*
 * Runs one configured SOAP operation for an activity instance through generated JAX-WS stub
 * classes, using reflection throughout. The constructor reads and checks the activity
 * configuration into final fields; run then loads the service class, builds the Service with the
 * WSDL at the configured URL, attaches the handler chain, fetches the port through its getter and
 * finds the operation on both the stub object and the port interface. Input process values are
 * sorted by position and assembled into possibly nested stub types, and the result is split back
 * into output parameters the same way. Nested parameter names join levels with underscores, e.g.
 * result_address_city. serviceName is only set inside run, so messages built before that point
 * show it as null.
 */
package de.bellero.adept2.extensions.wssupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.wssupport.Constants;
import de.bellero.adept2.extensions.wssupport.environments.soap.LoggerHandler;
import de.bellero.adept2.extensions.wssupport.environments.soap.WsSecurityUsernameTokenHandler;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ActivityData;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.util.ConfigurationTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.net.TrustAllManager;
import de.bellero.adept2.util.types.Pair;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Queue;

import javax.jws.WebParam;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPFault;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;
import javax.xml.ws.soap.SOAPFaultException;

/**
 * This web service execution environment is able to handle arbitrary SOAP-based web
 * services.
 */
public class GenericJaxWsExecutionEnvironment
extends ExecutionEnvironment {
	/**
	 * Name of the return
	 */
	public static final String PARAMETER_NAME_RETURN = "result";
	
	/**
	 * Service name (see <code>WebServiceClient</code>)
	 */
	protected String serviceName;
	
	/**
	 * The class to be instantiated as service for the web service
	 */
	protected final String serviceClassName;

	/**
	 * This name can be used to fetch the port from the web service
	 */
	protected final String portName;
	
	/**
	 * Operation name within the web service
	 */
	protected final String operationName;
	
	/**
	 * URL to the web service's tcp endpoint
	 */
	protected final URL portAddress;
	
	/**
	 * True, if HTTPS with untrusted certifiate is allowed
	 */
	protected final boolean allowUntrusted;
	
	/**
	 * Optional WS-Security username
	 */
	protected final String userName;
	
	/**
	 * Optional WS-Security password
	 */
	protected final String password;
	
	/**
	 * Header to be attached arbitrarily (not WS-Security)
	 */
	protected final String arbHeader;
	
	/**
	 * Main Constructor
	 */
	public GenericJaxWsExecutionEnvironment(ActivityInstance activityInstance) {
		super(activityInstance);

		// Fetch parameters from meta data:
		ActivityConfiguration actConf = activityInstance.getConfiguration();
		// Must name the generated service class that carries a WebServiceClient annotation,
		// because run reads that annotation to build the service QName.
		this.serviceClassName = actConf.getString("ServiceClassName");
		
		// Every configuration check throws while the object is being built, so a misconfigured
		// activity fails before run is ever called.
		if (!ConfigurationTools.stringValid(this.serviceClassName)) {
			String msg = "The meta data entry '%1s' is not set or is empty for activity '%2s'!";
			msg = String.format(msg, "ServiceClassName", activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, 1300001L);
		}
		this.operationName = actConf.getString("OperationName");
		if (!ConfigurationTools.stringValid(this.operationName)) {
			String msg = "The name of the operation of the webservice '%s' to be executed is not specified for activity '%s'!";
			msg = String.format(msg, "ServiceClassName", activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, 1300003L);
		}
		// This one URL serves twice: as the WSDL location passed to the service constructor and as
		// the endpoint address put into the request context in invokeWebService.
		String value = actConf.getString("WebServiceURL");
		try {
			this.portAddress = new URL(value);
		} catch (MalformedURLException e) {
			String msg = "The port address %s specified in the activity %s is not a valid URL!";
			msg = String.format(msg, value, activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, 1300004L, e);
		}
		// getPort prefixes this value with "get", so it must be the suffix of a port getter
		// declared on the service class, e.g. "CalcPort" selects getCalcPort().
		this.portName = actConf.getString("PortName");
		if (!ConfigurationTools.stringValid(this.portName)) {
			String msg = "The meta data entry '%1s' is not set or empty for activity '%2s'!";
			msg = String.format(msg, "PortName", activityInstance.getName());
			throw new ApplicationEnvironmentException(msg, 1300002L);
		}
		// Untrusted certificates are accepted only when the flag is present and true and the URL
		// protocol passes Constants.isSslUrl; a missing flag counts as false, and true together
		// with a plain http URL also ends up false.
		Boolean allowUntrustedConf = actConf.getBoolean("AllowUntrusted");
		this.allowUntrusted = allowUntrustedConf != null
				&& allowUntrustedConf.booleanValue()
				&& Constants.isSslUrl(this.portAddress.getProtocol());
		
		// Empty or unset values are turned into null so later code only has to test for null; a
		// null user name means setupSoapHeaders adds no WS-Security handler.
		value = actConf.getString("WSS.UserName");
		if (ConfigurationTools.stringValid(value))
			this.userName = value;
		else
			this.userName = null;
		
		value = actConf.getString("WSS.Password");
		if (ConfigurationTools.stringValid(value))
			this.password = value;
		else
			this.password = null;
		
		value = actConf.getString("WSS.Header");
		if (ConfigurationTools.stringValid(value))
			this.arbHeader = value;
		else
			this.arbHeader = null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// The generated stub classes must be visible to the class loader that loaded this
		// environment, since it is the only loader tried.
		ClassLoader loader = this.getClass().getClassLoader();
		
		// Get web service class:
		Class<?> serviceClass = this.getServiceClass(this.serviceClassName, loader);
		
		// Get service name and QName from webservice annotationn:
		WebServiceClient wsc = serviceClass.getAnnotation(WebServiceClient.class);
		// From here on, error messages carry the service name taken from the annotation instead of
		// null.
		this.serviceName = wsc.name();
		// The namespace and local name must match a service element in the WSDL loaded by the
		// service constructor.
		QName name = new QName(wsc.targetNamespace(), wsc.name());
		
		// Instantiate service itself:
		Service service = this.getServiceInstance(serviceClass, name);
		
		// Add headers (e.g. for WS-Security):
		this.setupSoapHeaders(service, this.userName, this.password);
		
		// Get port:
		Pair<BindingProvider, Class<?>> port = this.getPort(this.portName, service);
		
		// Hook up the method to be called:
		Method operation = null;
		// Two lookups are needed: the stub object's runtime class supplies the parameter types
		// used for the call, while the method on the declared port interface carries the WebParam
		// annotations that getParameterName reads.
		Method iFaceMethod = null;
		// Retrieve the method from the stub's class:
		for (Method m : port.getFirst().getClass().getMethods()) {
			// Only the name is compared; if several methods share it, the first one returned by
			// getMethods is taken.
			if (m.getName().equals(this.operationName)) {
				operation = m;
				break;
			}
		}
		if (operation == null) {
			String msg = "The configured operation '%s' is not found in the stub class '%s' for service '%s' at '%s'. Aborting web service call.";
			msg = String.format(msg, this.operationName, port.getFirst().getClass(), this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500100L);
		}
		// Retrieve the method from the service class (important for annotations):
		for (Method m : port.getSecond().getMethods()) {
			if (m.getName().equals(this.operationName)) {
				iFaceMethod = m;
				break;
			}
		}
		// Both lookups share the same error code; the message tells them apart by naming the stub
		// class or the interface.
		if (iFaceMethod == null) {
			String msg = "The configured operation '%s' is not found in the service interface class '%s' for service '%s' at '%s'. Aborting web service call.";
			msg = String.format(msg, this.operationName, port.getSecond(), this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500100L);
		}

		// Prepare input parameter
		Class<?>[] inputParamTypes = operation.getParameterTypes();
		// Kept for the type check after the call and for deciding how getOutputParamValues splits
		// the result.
		Class<?> returnType = operation.getReturnType();
		Collection<Pair<String, Class<?>>> inputParams = new ArrayList<Pair<String,Class<?>>>(inputParamTypes.length);
		// Pairs each argument's WebParam name with its type, e.g. calc(@WebParam(name="a") int,
		// @WebParam(name="b") Order) gives ("a", int) and ("b", Order); an argument without
		// WebParam gets an empty name.
		for (int i = 0; inputParamTypes.length > i; ++i) {
			inputParams.add(new Pair<String, Class<?>>(getParameterName(iFaceMethod, i), inputParamTypes[i]));
		}
		// The values come back in the same order as inputParamTypes, and invokeWebService relies
		// on that to pass them positionally.
		Object[] inputParamValues = this.getInputParameterValues(inputParams);

		// Invoke the web service:
		Object returnValue = this.invokeWebService(port.getFirst(), inputParamTypes, inputParamValues);

		// Sanity check if the return value is the right one:
		if (returnValue != null && !returnType.isPrimitive() && !returnType.isAssignableFrom(returnValue.getClass())) {
			// Reached only for a non-null value of a non-primitive type; primitive returns are
			// skipped because reflection boxes them, so int.class.isAssignableFrom(Integer.class)
			// would wrongly fail.
			String msg = "Wrong return type for method '%s' for service '%s' at '%s'! Expected '%s'  but operation '%s' returns '%s'.";
			msg = String.format(msg, this.operationName, this.serviceName, this.portAddress, returnType, operation, returnValue.getClass());
			throw new ApplicationEnvironmentException(msg, 1500103L);
		}
		
		// Store outputs:
		this.actData.writeOutputValues(null, this.getOutputParamValues(returnType, returnValue));

		// All done: Signal the RTE that the ExecutionEnvironment now is finished:
		RuntimeEnvironment runtimeEnvironment = this.sessionContext.getRuntimeEnvironment();
		// Completion is signalled only after the outputs are written; any exception thrown earlier
		// skips this call.
		runtimeEnvironment.applicationClosed();
	}
	
	/**
	 * Retrieve the values from the specified process instance input data for the corresponding
	 * web service parameters.
	 * 
	 * @param inParams	all input parameters of the web service
	 * @return			array with single or complex parameter values for the web service in
	 * 					the same order as the given parameter definitions
	 */
	protected Object[] getInputParameterValues(Collection<Pair<String, Class<?>>> inParams) {
		// One slot per web service argument, filled in the same order as inParams is iterated.
		Object[] ret = new Object[inParams.size()];
		
		// Fetch all process data parameters of the activity sorted by position. We assume that
		// the positions of the parameters match exactly the order of the arguments in the web
		// service call! Since web service parameters can be complex, their inner fields have
		// part of this order and therefore the positions do not have to be consecutive.
		Deque<ProcessModelParameter> orderedInParams = ActivityData.getParametersSortedByPosition(this.actData.getInputParams());
		// Advances together with the loop so each value lands at its argument's position.
		int index = 0;
		for (Pair<String, Class<?>> inParam : inParams) {
			Object value = null;
			// peek returns null once all process parameters are used, and then every remaining
			// argument goes to the complex branch. Example: arguments "order" (a complex type) and
			// "id" with sorted inputs order_item, order_qty, id: "order" does not equal
			// "order_item", so the complex type is built and consumes both order_* entries, after
			// which "id" matches the head.
			ProcessModelParameter currentParam = orderedInParams.peek();
			if (currentParam != null && inParam.getFirst().equals(currentParam.getName())) {
				// Removing the matched parameter makes the next argument compare against the
				// following process parameter.
				value = this.actData.getInputValue(orderedInParams.remove(), true, true);
			} else {
				// The argument name becomes the prefix for its fields, and the recursion consumes
				// entries from the same queue, so the positions stay aligned.
				value = this.createComplexTypeForParameters(inParam.getSecond(), inParam.getFirst(), orderedInParams);
			}
			
			ret[index++] = value;
		}
		return ret;
	}
	
	/**
	 * Construct a value of a compelx parameter type as used in the web service stubs out
	 * of process data values.
	 * 
	 * @param type					type to be constructed (as generated in the stubs)
	 * @param paramNamePrefix		current prefix for the inner parameters
	 * @param orderedInParams		queue of yet to be processed inner paramter names
	 * 								(in the order they appear as arguments)
	 * @return						the complex type instantiated as instance of
	 * 								<code>type</code>
	 */
	protected Object createComplexTypeForParameters(
			Class<?> type,
			String paramNamePrefix,
			Queue<ProcessModelParameter> orderedInParams) {
		Object ret = null;
		try {
			// Class.newInstance needs an accessible no-argument constructor; any exception that
			// constructor throws is passed on unwrapped.
			ret = type.newInstance();
		} catch (InstantiationException ie) {
			String msg = "Could not instantiate complex type '%s' for an input parameter. Please check the generated type stubs for operation '%s' of service '%s' at '%s'.";
			msg = String.format(msg, type, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500023L, ie);
		} catch (IllegalAccessException iae) {
			String msg = "Could not access constructor for instantiating complex type '%s' for an input parameter. Please check the generated type stubs for operation '%s' of service '%s' at '%s'.";
			msg = String.format(msg, type, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500024L, iae);
		}
		// Fields are visited in propOrder order followed by XmlAttribute fields, which must match
		// the ordering of the process parameters by position.
		for(Pair<Field, ? extends Annotation> cand : this.getParamCandidates(type, true)) {
			// element throws NoSuchElementException once the queue is empty, so there must be at
			// least as many remaining process parameters as fields that get visited.
			ProcessModelParameter currentParam = orderedInParams.element();
			Field f = cand.getFirst();

			Class<?> fieldType = f.getType();
			String fieldName = f.getName();
			// Example: prefix "order" and field "qty" give "order_qty", which is compared with the
			// process parameter at the head of the queue.
			String prefixedFieldName = paramNamePrefix + "_" + fieldName;
			// Supplies the capitalised accessor suffix and whether the field counts as optional.
			Pair<String, Boolean> details = this.getFieldDetails(fieldName, f);
			String methodName = details.getFirst();

			Object value = null;
			if (prefixedFieldName.equals(currentParam.getName())) {
				// The third argument is true exactly when the field is not optional.
				value = this.actData.getInputValue(orderedInParams.remove(), true, !details.getSecond().booleanValue());
			} else {
				// A name mismatch treats the field as a nested complex type; if that field type
				// has no XmlType annotation, getParamCandidates throws.
				value = this.createComplexTypeForParameters(fieldType, prefixedFieldName, orderedInParams);
			}
			// A null value leaves the field at whatever the no-argument constructor set.
			if (value != null) {
				try {
					// Only access getter if current value collection has to be extended
					if (Collection.class.isAssignableFrom(fieldType) && value instanceof Collection<?>) {
						methodName = "get" + methodName;
						Method getter = ret.getClass().getMethod(methodName);
						@SuppressWarnings("unchecked")
						Collection<Object> collectionFieldRef = (Collection<Object>)getter.invoke(ret);
						collectionFieldRef.addAll((Collection<?>)value);
					} else {
						methodName = "set" + methodName;
						// The setter is looked up with the exact declared field type, so a setter
						// with any other parameter type is not found and raises
						// NoSuchMethodException.
						Method setter = ret.getClass().getMethod(methodName, fieldType);
						setter.invoke(ret, value);
					}
				} catch (NoSuchMethodException nsme) {
					String msg = "Complex input parameter type '%s' does not have an appropriate set-method '%s' for field '%s' This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationEnvironmentException(msg, 1500022L, nsme);
				} catch (IllegalAccessException iae) {
					String msg = "Could not invoke set-method '%s' of complex input parameter type '%s' due to an access problem. This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationEnvironmentException(msg, 1500024L, iae);
				} catch (InvocationTargetException ite) {
					String msg = "A problem occured when invoking set-method '%s' of complex input parameter type '%s' for operation '%s' of service '%s' at '%s'. Please check the inner exception.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:INVOCATION_TARGET_EXCEPTION", 1500025L, ite);
				}
			}
		}
		return ret;
	}
	
	/**
	 * In case the type has no alternative web service structure assigned, that value will be used
	 * to satisfy the one and only output parameter. If there is an alternative web service structure,
	 * the fields of this structure are used separately as output parameters.
	 * 
	 * @param type		type of the value to be used as result
	 * @param value		value to be assigned to the result output parameter
	 * @return			array with either the complex value as the only entry or individual
	 * 					values for each field of the assigned structure
	 */
	protected Object[] getOutputParamValues(Class<?> type, Object value) {
		// Fetch all process data parameters of the activity sorted by position. We assume that
		// the positions of the parameters match exactly the order of the arguments in the web
		// service call! Since web service parameters can be complex, their inner fields have
		// part of this order and therefore the positions do not have to be consecutive.
		Deque<ProcessModelParameter> orderedOutParams = ActivityData.getParametersSortedByPosition(this.actData.getOutputParams());
		
		// Filled in the position order of the output parameters, which is the order
		// writeOutputValues receives.
		List<Object> ret = new ArrayList<Object>(orderedOutParams.size());
		
		// All returned values belong to the one return parameter. Therefore it has to be named
		// PARAMETER_NAME_RETURN:
		if (orderedOutParams.size() > 0) {
			// If the first output parameter by position is named "result", the whole return value
			// becomes its single value; otherwise the value is split with "result" as the prefix,
			// so outputs must be named like result_total. Without output parameters the array
			// stays empty.
			if (PARAMETER_NAME_RETURN.equals(orderedOutParams.element().getName()))
				ret.add(value);
			else
				ret.addAll(this.getOutputParameterFromComplexType(type, PARAMETER_NAME_RETURN, value, orderedOutParams));
		}
		// Converts to a plain array in the order the values were added.
		return ret.toArray();
	}
	
	/**
	 * Determine the values of a web services result of a complex type. As convention,
	 * the properties of the result have to be named just as if the fields of this type
	 * where merged with the parameter name of the web service result and prefixed with
	 * this parameter name.
	 * 
	 * @param type				type of the complex value (as generated in the stubs)
	 * @param paramNamePrefix	current prefix for the inner parameters
	 * @param value				the complex value, may be <code>null</code>
	 * @param orderedOutParams	queue of yet to be processed output parameters
	 * 							(in the order of their positions)
	 * @return					the values for the output parameters
	 */
	protected List<Object> getOutputParameterFromComplexType(
			Class<?> type,
			String paramNamePrefix,
			Object value,
			Deque<ProcessModelParameter> orderedOutParams) {
		List<Object> parameterValues = new ArrayList<Object>();
		// false only changes the wording of error messages in getParamCandidates.
		List<Pair<Field, ? extends Annotation>> paramCandidates = this.getParamCandidates(type, false);
		// A type that has XmlType but no propOrder fields and no attributes is returned as one
		// whole value.
		if (!paramCandidates.isEmpty()) {
			for (Pair<Field, ? extends Annotation> cand : paramCandidates) {
				// Like the input side, element throws once the queue is empty, so every visited
				// field needs a remaining output parameter.
				ProcessModelParameter currentParam = orderedOutParams.element();
				Field f = cand.getFirst();

				Class<?> fieldType = f.getType();
				String fieldName = f.getName();
				String prefixedFieldName = paramNamePrefix + "_" + fieldName;
				Pair<String, Boolean> details = this.getFieldDetails(fieldName, f);
				String methodName = details.getFirst();
				boolean isOptional = details.getSecond();
				// Boolean and boolean fields are read through "is", e.g. field active gives
				// isActive(); every other type uses "get".
				String getterPrefix = (boolean.class == fieldType || Boolean.class == fieldType) ?
						"is" :
						"get";
				methodName = getterPrefix + methodName;
				try {
					// The getter is looked up on the declared type, not on the runtime class of
					// the value.
					Method getter = type.getMethod(methodName);
					Object fieldValue = null;
					// With a null parent every field reads as null, yet the recursion still runs,
					// so the queue is consumed and each nested output parameter receives null.
					if (value != null) {
						fieldValue = getter.invoke(value);
					}
					// A missing required field is detected only when its parent object exists.
					if (value != null && fieldValue == null && !isOptional) {
						String msg = "The field '%s' of the generated stub classes has no value. This is invalid with respect to the XSD since the corresponding XML element/attribute is not optional/nillable.";
						msg = String.format(msg, f);
						throw new ApplicationEnvironmentException(msg, 1500030L);
					}
					// When the name matches, the field value is taken and its parameter is
					// removed; otherwise the field is split further under the longer prefix.
					if (prefixedFieldName.equals(currentParam.getName())) {
						parameterValues.add(fieldValue);
						orderedOutParams.remove();
					} else {
						// A field type without XmlType reaching this point makes
						// getParamCandidates throw.
						parameterValues.addAll(this.getOutputParameterFromComplexType(fieldType, prefixedFieldName, fieldValue, orderedOutParams));
					}
				} catch (NoSuchMethodException nsme) {
					String msg = "Complex output parameter type '%s' does not have an appropriate get-method '%s' for field '%s' This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationEnvironmentException(msg, 1500022L, nsme);
				} catch (IllegalAccessException iae) {
					String msg = "Could not invoke get-method '%s' of complex output parameter type '%s' due to an access problem. This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationEnvironmentException(msg, 1500024L, iae);
				} catch (InvocationTargetException ite) {
					String msg = "A problem occured when invoking get-method '%s' of complex output parameter type '%s' for operation '%s' of service '%s' at '%s'. Please check the wrapped exception.";
					msg = String.format(msg, type, methodName, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:INVOCATION_TARGET_EXCEPTION", 1500025L, ite);
				}
			}
		} else {
			parameterValues.add(value);
		}
		return parameterValues;
	}
	
	/**
	 * Get all candidates of a complex web service type that are considered as parameters.
	 * (In case the web service uses one object as wrapper for all parameter, this will
	 * essentially return its fields.)
	 * 
	 * @param type		the <code>XmlType</code> class of the complex web service object
	 * @param inParam	whether the type is used for an input or an output parameter
	 * @return			a position-ordered list with all candidate fields and their
	 * 					<code>XmlElement</code> Annotations
	 */
	protected List<Pair<Field, ? extends Annotation>> getParamCandidates(Class<?> type, boolean inParam) {
		// Complex values are conveyed as several process element parameters each according
		// to the fields of the type. Additionally, XmlAttributes are read as parameters:
		XmlType typeAnnot = type.getAnnotation(XmlType.class);
		// Without XmlType there is no propOrder, so neither the order of fields nor the set of
		// fields could be determined.
		if (typeAnnot == null) {
			String msg = "Complex type '%s' for an %sput parameter is missing the annotation XmlType. Without it we cannot determine its fields and therefore its XML structure. Please check the generated type stubs for operation '%s' of service '%s' at '%s'.";
			msg = String.format(msg, type, inParam ? "in" : "out", this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500102L);
		}
		// getDeclaredFields returns only fields declared on this class, so fields declared in a
		// superclass are neither found in propOrder nor added as attributes.
		Field[] allFields = type.getDeclaredFields();
		List<Pair<Field, ? extends Annotation>> ret = new ArrayList<Pair<Field,? extends Annotation>>(allFields.length);
		
		// Add fields in the order they appear as "arguments" of a WSDL structure:
		for (String fieldName : typeAnnot.propOrder()) {
			if (!fieldName.isEmpty()) {
				try {
					Field f = type.getDeclaredField(fieldName);
					// The paired annotation is null for a field without XmlElement; such a field
					// is still kept as a candidate.
					Pair<Field, ? extends Annotation> pair = Pair.pair(f, f.getAnnotation(XmlElement.class));
					ret.add(pair);
				} catch (NoSuchFieldException nsfe) {
					String msg = "Complex %sput parameter type '%s' does not have the expected field '%s' altough it is specified in the corresponding annotation XmlType. This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
					msg = String.format(msg, inParam ? "in" : "out", type, fieldName, this.operationName, this.serviceName, this.portAddress);
					throw new ApplicationEnvironmentException(msg, 1500026L, nsfe);
				}
			}
		}
		
		// Add XmlAttributes as additional "arguments":
		for (Field f : allFields) {
			XmlAttribute xmlAttribute = f.getAnnotation(XmlAttribute.class);
			if (xmlAttribute != null) {
				Pair<Field, ? extends Annotation> pair = Pair.pair(f, xmlAttribute);
				ret.add(pair);
			}
		}
		
		return ret;
	}
	
	/**
	 * Get the name that has to be used for accessing the field getter and setter methods
	 * as well as its potential optionality (last resort) for a certain field.
	 * 
	 * @param fieldName			the name of the field
	 * @param field				the field itself
	 * @return					designator of the field and optionality
	 */
	protected Pair<String, Boolean> getFieldDetails(String fieldName, Field field) {
		// In case there is a different xml element specified for the field, we use this
		// name instead of the field's name:
		String fieldAccessName = fieldName; 

		// Primitive fields are never optional; object fields start out optional and can only be
		// narrowed by the annotations below.
		boolean optional = !field.getType().isPrimitive();
		
		XmlElement xmlElement = field.getAnnotation(XmlElement.class);
		XmlAttribute xmlAttribute = field.getAnnotation(XmlAttribute.class);
		// An element is optional if it is not required or is nillable, e.g. an Integer with
		// required=true and nillable=false is mandatory, while with nillable=true it is optional.
		if (xmlElement != null) {
			String xmlName = xmlElement.name();
			// "##default" is the JAXB marker for a name derived from the field, so only an
			// explicit name replaces the field name.
			if (StringTools.hasValue(xmlName) && !"##default".equals(xmlName))
				fieldAccessName = xmlName;
			optional = optional && (!xmlElement.required() || xmlElement.nillable());
		} else if (xmlAttribute != null) {
			String xmlName = xmlAttribute.name();
			if (StringTools.hasValue(xmlName) && !"##default".equals(xmlName))
				fieldAccessName = xmlName;
			// Attributes have no nillable flag, so only required decides.
			optional = optional && !xmlAttribute.required();
		}
		
		// Adaptation for all fields.
		fieldAccessName = Character.toUpperCase(fieldAccessName.charAt(0)) + fieldAccessName.substring(1);
		return Pair.pair(fieldAccessName, Boolean.valueOf(optional));
	}
	
	/**
	 * Retrieve the service class via the given class loader.
	 * 
	 * @param className		name of the service class to be loaded
	 * @param loader		class loader for retrieving <code>className</code>
	 * @return				the loaded service class
	 */
	protected Class<?> getServiceClass(String className, ClassLoader loader) {
		try {
			// The lookup is by fully qualified name.
			return loader.loadClass(className);
		} catch (ClassNotFoundException cnf) {
			String msg = "Could not load the service class '%s' for service '%s' at '%s'. Either the generated service stub classes are not in the classpath of the execution environment or their generation was erroneous.";
			msg = String.format(msg, className, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500000L, cnf);
		}
	}
	
	/**
	 * Create a new instance of the given service by loading the
	 * WSDL from the given URL.
	 * 
	 * @param serviceClass		class from which the service is to be instantiated
	 * @param name				the name of the service
	 * @return					the newly created service
	 */
	protected Service getServiceInstance(Class<?> serviceClass, QName name) {
		Pair<SSLSocketFactory, HostnameVerifier> sslCheck = null;
		// The process-wide default SSL socket factory and hostname verifier are relaxed only while
		// the service is constructed, since that constructor fetches the WSDL from the configured
		// URL; the previous pair is kept in sslCheck and restored in finally, even when
		// construction throws.
		try {
			// Suspend SSL check s.t. the WSDL can even be retrieved:
			if (this.allowUntrusted)
				sslCheck = TrustAllManager.disableSslCheckDefault();

			try {
				// The generated service class must offer a public constructor taking the WSDL URL
				// and the service QName.
				Constructor<?> con = serviceClass.getConstructor(URL.class, QName.class);
				return (Service)con.newInstance(this.portAddress, name);
			} catch (SecurityException se) {
				String msg = "Cannot retrieve the constructor of service class '%s' accepting URL and QName. Please check the generated stubs and the security for operation '%s' of service '%s' at '%s'.";
				msg = String.format(msg, serviceClass, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500001L, se);
			} catch (NoSuchMethodException nsme) {
				String msg = "The service class '%s' is missing the constructor accepting URL and QName. Please check the generated stubs for operation '%s' of service '%s' at '%s'.";
				msg = String.format(msg, serviceClass, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500002L, nsme);
			} catch (InstantiationException ie) {
				String msg = "Could not instantiate service class '%s' using the constructor accepting URL and QName. Please check the generated stubs for operation '%s' of service '%s' at '%s'.";
				msg = String.format(msg, serviceClass, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500003L, ie);
			} catch (IllegalAccessException iae) {
				String msg = "Cannot access the constructor of service class '%s' accepting URL and QName. It needs to be public. Please check the generated stubs for operation '%s' of service '%s' at '%s'.";
				msg = String.format(msg, serviceClass, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500004L, iae);
			} catch (InvocationTargetException ite) {
				String msg = "The constructor of service class '%s' (service '%s', operation '%s' at '%s') accepting URL and QName has thrown an exception. Please check the wrapped exception.";
				msg = String.format(msg, serviceClass, this.serviceName, this.operationName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500005L, ite);
			}
		} catch (GeneralSecurityException gse) {
			String msg = "Could not disable certificate check for retrieving WSDL for web service '%s' (operation: '%s', URL:'%s'). Please check the inner exception.";
			msg = String.format(msg, serviceClass, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:GENERAL_SECURITY_EXCEPTION", 1500201L, gse);
		} finally {
			// sslCheck stays null if the check was never disabled or disabling it threw, and then
			// nothing is restored.
			if (sslCheck != null)
				TrustAllManager.enableSslCheckDefault(sslCheck.getFirst(), sslCheck.getSecond());
		}
	}
	
	/**
	 * Get the port for a web service as defined by a <code>@WebEndpoint</code> annotation of
	 * a service method. The port is defined by the name given in the corresponding field of the 
	 * process element.
	 * 
	 * @param name			name of the port to be retrieved
	 * @param service		the service from which the port is to be retrieved
	 * @return				the port as first entry and its type as second
	 */
	protected Pair<BindingProvider, Class<?>> getPort(String name, Object service) {
		// Example: name "CalcPort" makes the method getCalcPort(); getDeclaredMethod finds only
		// no-argument methods declared on the service class itself, not inherited ones.
		String methodName = "get" + name;
		Class<? extends Object> servClass = service.getClass();
		try {
			Method locatorMethod = servClass.getDeclaredMethod(methodName);
			BindingProvider portObject = (BindingProvider)(locatorMethod.invoke(service));
			// The declared return type is the port interface that run searches for WebParam
			// annotations.
			Class<?> portClass = locatorMethod.getReturnType();
			return new Pair<BindingProvider, Class<?>>(portObject, portClass);
		} catch (NoSuchMethodException nsme) {
			String msg = "Cannot get the port via method '%s' of service class '%s' (operation: %s, service: '%s', URL: '%s'). Please check the generated stub classes and/or the WSDL.";
			msg = String.format(msg, methodName, servClass, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500012L, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not invoke port retrieval method '%s' of service class '%s' due to an access problem. This is usually a problem with the generation of the stubs for operation '%s' of service '%s' at '%s'.";
			msg = String.format(msg, methodName, servClass, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500014L, iae);
		} catch (InvocationTargetException ite) {
			String msg = "A problem occured when invoking port retrieval method '%s' of service class '%s' for operation '%s' of service '%s' at '%s'. Please check the inner exception.";
			msg = String.format(msg, methodName, servClass, this.operationName, this.serviceName, this.portAddress);
			throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:INVOCATION_TARGET_EXCEPTION", 1500015L, ite);
		}
	}
	
	/**
	 * Invoke the actual web service.
	 * 
	 * @param port							the port to be invoked
	 * @param operationParameterTypes 		the types of the operation to be invoked
	 * @param operationParameterValues		the values of the operation to be invoked
	 * @return								return value of the operation's method
	 */
	protected Object invokeWebService(BindingProvider port, Class<?>[] operationParameterTypes, Object[] operationParameterValues) {
		// Unlike getServiceInstance, this relaxes certificate checks only through this port's
		// request context, and only when allowUntrusted is set.
		if (this.allowUntrusted) {
			try {
				setTrustedTlsContext(port);
			} catch (NoSuchAlgorithmException nsae) {
				String msg = "Could not disable certificate check for invoking operation '%s' of web service '%s' at '%s'. The algorithm for 'SSL' could  not be retrieved";
				msg = String.format(msg, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationEnvironmentException(msg, 1500202L, nsae);
			} catch (GeneralSecurityException gse) {
				String msg = "Could not disable certificate check for invoking operation '%s' of web service '%s' at '%s'. Please check the inner exception.";
				msg = String.format(msg, this.operationName, this.serviceName, this.portAddress);
				throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:GENERAL_SECURITY_EXCEPTION", 1500201L, gse);
			}
		}
		
		// Setup endpoint address (otherwise we always contact the one of the WSDL):
		port.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, this.portAddress.toString());
		
		// Get method to be invoked by reflection:
		@SuppressWarnings("unchecked")
		Class<? extends BindingProvider> portClass = (Class<? extends BindingProvider>)port.getClass();
		try {
			// The parameter types taken from the stub method in run must match exactly, otherwise
			// NoSuchMethodException is raised.
			Method operationToInvoke = portClass.getMethod(this.operationName, operationParameterTypes);
			
			// Invoke method via reflection:
			Object returnValue = operationToInvoke.invoke(port, operationParameterValues);
			// May be null, e.g. for an operation without a return value.
			return returnValue;
		} catch (NoSuchMethodException nsme) {
			String msg = "Cannot get the method '%s' from port class '%s' for the web service '%s' at '%s'. Please check the generated stub classes and/or the WSDL.";
			msg = String.format(msg, this.operationName, portClass, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500012L, nsme);
		} catch (IllegalAccessException iae) {
			String msg = "Could not invoke method '%s' of port class '%s' of web service '%s' at '%s' due to an access problem. This is usually a problem with the generation of the stubs.";
			msg = String.format(msg, this.operationName, portClass, this.serviceName, this.portAddress);
			throw new ApplicationEnvironmentException(msg, 1500014L, iae);
		} catch (InvocationTargetException ite) {
			// A SOAP fault from the service is unwrapped so that its fault code becomes the error
			// identifier of the ApplicationFailedException; any other cause gets the generic
			// identifier.
			Throwable cause = ite.getCause();
			if (cause instanceof SOAPFaultException) {
				SOAPFault fault = ((SOAPFaultException)cause).getFault();
				String msg = "A SOAP fault occurred when invoking operation '%s' of web service '%s' at '%s':\nFault-Code %s\nFault-String: %s";
				msg = String.format(msg, this.operationName, this.serviceName, this.portAddress, fault.getFaultCode(), fault.getFaultString());
				throw new ApplicationFailedException(msg, fault.getFaultCode(), 1555555L, cause);
			} else {
				String msg = "A problem occured when invoking method '%s' of port class '%s' for web service '%s' at '%s'. Please check the inner exception.";
				msg = String.format(msg, this.operationName, portClass, this.serviceName, this.portAddress);
				throw new ApplicationFailedException(msg, "GenericJaxWsExecutionEnvironment:INVOCATION_TARGET_EXCEPTION", 1500015L, ite);
			}
		}
	}
	
	/**
	 * Add the optional WS-Security header user name and password handlers to 
	 * the given service instance.
	 * 
	 * @param service		the service instance where to attach the handlers
	 */
	protected void setupSoapHeaders(
			Service service,
			String userName,
			String password) {
		// The resolver returns an unmodifiable view of this list, so handlers added below still
		// appear in it; the chain is WS-Security first when a user name is set, then the logger.
		final List<Handler> handlers = new ArrayList<Handler>();
		final List<Handler> umList = Collections.unmodifiableList(handlers); // never changed
				// by the resolver's callers => unmodifiable
		service.setHandlerResolver(new HandlerResolver() {
			public List<Handler> getHandlerChain(PortInfo portInfo) {
				return umList;
			};
		});
		
		// Add the WSS handler if a user name is set and always the logger handler:
		if (userName != null)
			handlers.add(new WsSecurityUsernameTokenHandler(userName, password));
		// The resolver is taken into account when port proxies are created, so this method has to
		// run before getPort, as run does.
		handlers.add(new LoggerHandler(this.logger));
	}
	
	/**
	 * Accept untrusted certificates in https connections.
	 * 
	 * @param port		the port where certificate checks have to be disabled
	 * @throws NoSuchAlgorithmException			the algorithm for SSL is not supported
	 * @throws GeneralSecurityException			some other exception occurred
	 */
	private void setTrustedTlsContext(BindingProvider port)
			throws NoSuchAlgorithmException, GeneralSecurityException {
		// Set socket factory and hostname verifier accepting all certificates for this port only:
        port.getRequestContext().put(
        		"com.sun.xml.ws.transport.https.client.SSLSocketFactory",
        		TrustAllManager.getTrustfulSslSocketFactory());
        // Both request-context entries apply only to requests sent through this port, unlike the
        // process-wide change in getServiceInstance.
        port.getRequestContext().put(
        		"com.sun.xml.ws.transport.https.client.hostname.verifier",
        		new TrustAllManager.TrustAllHostNameVerifier());
	}
	
	/**
	 * Get the name of the parameter from the <code>@WebParam</code> annotated parameter
	 * of a web service's method. We require this since Java's reflection does not allow
	 * to fetch the parameter's name but just its position.
	 * 
	 * @param method		method with named variables
	 * @param index			position of the parameter of interest, 0-based
	 * @return				name of the parameter, <code>""</code> if none is
	 * 						specified
	 */
	public static String getParameterName(Method method, int index) {
		// Stays empty when the parameter has no WebParam annotation, and an empty name sends the
		// argument to the complex branch in getInputParameterValues.
		String name = "";
		// index must be below the method's parameter count, or the array access throws.
		for(Annotation annot : method.getParameterAnnotations()[index]) {
			if (annot instanceof WebParam) {
				name = ((WebParam)annot).name();
				break;
			}
		}
		return name;
	}
}
