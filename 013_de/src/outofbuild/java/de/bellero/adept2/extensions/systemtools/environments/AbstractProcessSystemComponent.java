package de.bellero.adept2.extensions.systemtools.environments;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;

import java.util.UUID;
import java.util.logging.Level;

/**
 * Base for system components that operate on a process instance. Its helpers turn a missing or bad
 * input, or a missing service, into an exception that ends the activity.
 */
public abstract class AbstractProcessSystemComponent extends SystemExecutionEnvironment {

	public static final String AC_OPERATION = "Operation";
	
	public static final String PARAM_INSTANCE_ID = "InstanceID";
	public static final String PARAM_NODE_ID = "NodeID";
	
	public AbstractProcessSystemComponent(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance, registry);
	}
	
	/**
	 * Returns the "InstanceID" of the current DataContext as a UUID. If the
	 * parameter is not found or has the wrong type, an
	 * ApplicationEnvironmentException will be thrown; if it can't be parsed, an
	 * ApplicationFailedException will be thrown.
	 */
	UUID getInstanceIDOrFail() {

		DataContext dataContext = this.sessionContext.getDataContext();
		String parameterName = PARAM_INSTANCE_ID;
		// Declared outside the try so the parse-error message can show the raw string that failed
		// to parse.
		String value = null;

		// Try to read the instance ID from the parameter 'InstanceID'
		try {
			
			value = dataContext.retrieveStringParameterValue(parameterName);
			// UUID.fromString throws IllegalArgumentException for a malformed string, which is
			// reported below as an ApplicationFailedException.
			return UUID.fromString(value);

		} catch (InvalidDataTypeException e) {

			String message = String.format(
					"Parameter '%s' has inconsistent type, expected %s.",
					parameterName, ProcessConstants.AdeptDataType.STRING);
			throw new ApplicationEnvironmentException(message, -401001L, e);
			
		} catch (NoSuchParameterException e) {
			
			String message = String.format(
					"Expected parameter '%s' to exist.", parameterName);
			throw new ApplicationEnvironmentException(message, -401000L, e);
			
		} catch (IllegalArgumentException e) {
			
			// The UUID could not be parsed
			String message = String.format(
					"Unable to parse '%s' to a UUID: %s", value, e.getMessage());
			// A parse failure is logged as well as thrown, unlike the two parameter errors above.
			logger.log(Level.WARNING, message, e);
			
			String state = "No instance ID";
			throw new ApplicationFailedException(message, state,
					1100001L);
			
		}
	}
	
	/**
	 * Returns the execution manager which is registered at the registry.
	 * Throws an ApplicationFailedException if no execution manager was found.
	 */
	ExecutionManager getExecutionManagerOrFail() {
		try {
			
			// The registry lookup uses the client session token of this activity's own session.
			SessionToken session = this.sessionContext.getClientSessionFactory().getSessionToken();
			ExecutionManager executionManager = registry.getServiceOfType(session,
					"ExecutionManager", ExecutionManager.class);
			return executionManager;
			
		} catch (ServiceNotKnownException e) {
			
			String message = "Execution manager not reachable.";
			String state = "No execution manager";
			throw new ApplicationFailedException(message, state,
					1600000L, e);
		}
	}
	
	/**
	 * Returns the process model factory which is registered at the registry.
	 * Throws an ApplicationFailedException if no process model factory was found.
	 */
	ProcessModelFactory getProcessModelFactoryOrFail() {
		ProcessModelFactory pmf = null;

		try {
			
			pmf = registry.getModelFactory(
					"ProcessModelFactory",
					ProcessModelFactory.class);
			
		} catch (ServiceNotKnownException e) {
			
			String message = "Process model factory not reachable.";
			String state = "No process model factory";
			throw new ApplicationFailedException(message, state,
					1600000L, e);
		}

		return pmf;
	}
	
}
