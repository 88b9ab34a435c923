/*
 * Runs one configured script on a named script engine as a process activity, with retries done by
 * suspending and resuming rather than waiting. init reads the retry and secret-masking settings
 * from the activity configuration; initResume does the same and then restores the attempt count
 * saved under the RETRY savepoint. run loads the engine and optional extensions, builds a
 * ScriptExecutionContext whose data adapter reads inputs and writes outputs, executes the script
 * and maps each failure to a suspension, a retry or a failed application with an error state and
 * code. The attempts field links the runs: run increments it per execution, suspendForRetry saves
 * it and resumeForRetry restores it.
 */
package de.bellero.adept2.extensions.scripting.component;

import de.bellero.adept2.base.service.Registry;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.runtimemanager.executionenvironments.SystemExecutionEnvironment;
import de.bellero.adept2.extensions.scripting.common.Constants;
import de.bellero.adept2.extensions.scripting.common.ConversionException;
import de.bellero.adept2.extensions.scripting.common.ExecutionControlAdapter;
import de.bellero.adept2.extensions.scripting.common.FailWithRetryException;
import de.bellero.adept2.extensions.scripting.common.ImportsCollection;
import de.bellero.adept2.extensions.scripting.common.LogAdapter;
import de.bellero.adept2.extensions.scripting.common.RetryState;
import de.bellero.adept2.extensions.scripting.common.RuntimeExecutionControlAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.common.SuspendException;
import de.bellero.adept2.extensions.scripting.engines.EngineProvider;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.model.common.ActivityConfiguration;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ComponentObjectInputStream;
import de.bellero.adept2.model.runtimeenvironment.SessionContext;
import de.bellero.adept2.model.runtimeenvironment.UnloadingClassEvent;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The ScriptingComponent executes a script using the script engines and the
 * corresponding adapters from this bundle.<br>
 * <br>
 * It uses the script provided by its configuration parameter "Script" on the
 * engine defined by the configuration parameter "ScriptEngine". The scripting
 * environment contains the process data and other bound objects.<br>
 * <br>
 * <p>
 * The application implements retrying in a limited way since the application is
 * capable of suspending instead of sleeping. Retrying is done with exponential
 * back-off.
 * </p>
 * <p>
 * Another facility the application provides for scripts is loading scripting
 * extensions. These are implemented as {@link ScriptingExtension}'s and are
 * loaded using {@link ExtensionLoader}. Scripting extensions may request
 * retrying for specific failures.
 * </p>
 * 
 */
public class ScriptingComponent extends SystemExecutionEnvironment {
	
	/**
	 * The name of the savepoint marking a script to be retried.
	 */
	protected static final String RETRY_SAVEPOINT = "RETRY";
	
	/**
	 * Not set by run, which uses and shuts down its own loader; read by unloadingClass.
	 */
	protected static ExtensionLoader extLoader;
	
	/**
	 * The current attempt.
	 */
	protected int attempts;
	
	/**
	 * The configured attempts at retrying before failing for good.
	 */
	protected long maxAttempts;
	
	/**
	 * The initial retry back-off interval.
	 */
	protected long backoffInitialInterval;
	
	/**
	 * The maximum retry back-off interval.
	 */
	protected long backoffMaxInterval;
	
	/**
	 * The retry back-off multiplier.
	 */
	protected double backoffMultiplier;
	
	/**
	 * Default exceptions to retry on.
	 */
	protected List<Class<? extends Exception>> retryOnExceptions;
	
	/**
	 * Secret patterns to determine whether a value is of a secret type and
	 * should be blinded.
	 */
	protected List<Pattern> secretPatterns;
	
	/**
	 * Whether the application has been resumed.
	 */
	private boolean resumed = false;
	
	//
	// Initialization
	//
	
	/**
	 * Constructor without a registry.
	 * 
	 * @param activityInstance
	 *        The data of the application activity in the process.
	 */
	public ScriptingComponent(ActivityInstance activityInstance) {
		// No registry is passed on, so contributions in run receive a null registry from this
		// constructor.
		super(activityInstance, null);
		// The list is created here because init only appends the configured exception types to it.
		retryOnExceptions = new ArrayList<>();
	}
	
	/**
	 * Constructor with an explicit registry.
	 * 
	 * @param activityInstance
	 *        The data of the application activity in the process.
	 * @param registry
	 *        The registry providing the services for the application.
	 */
	public ScriptingComponent(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance, registry);
		retryOnExceptions = new ArrayList<>();
	}
	
	//
	// Script Execution
	//
	
	@Override
	public void init(SessionContext sessContext) {
		super.init(sessContext);
		// Reset on every init; initResume overwrites it afterwards from the saved retry state.
		attempts = 0;
		
		// Counts total executions, the first included: with 3, attempts 1 and 2 may retry, while a
		// failure on attempt 3 fails for good because 3 < 3 is false.
		maxAttempts = actData.getConfInteger("RetryMaxAttempts", 3L);
		backoffInitialInterval = actData.getConfInteger("RetryBackoffInitial", Constants.CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT);
		// -1 is a sentinel for no cap and is replaced by Long.MAX_VALUE, so the computed delay is
		// never clipped.
		backoffMaxInterval = actData.getConfInteger("RetryBackoffMaxInterval", (long) -1);
		if (backoffMaxInterval < 0) {
			backoffMaxInterval = Long.MAX_VALUE;
		}
		backoffMultiplier = actData.getConfFloat("RetryBackoffMultiplier", 2.0);
		
		// A comma-separated list of fully qualified class names; each is trimmed and loaded, and
		// any entry that is not found or not an Exception subtype aborts init. An empty entry, as
		// from a trailing comma, is passed on as a class name too.
		String retryExString = actData.getConfString("RetryOnExceptions");
		if (retryExString != null) {
			for (String className : retryExString.split(",")) {
				className = className.trim();
				try {
					Class<?> clazz = Class.forName(className);
					if (!(Exception.class.isAssignableFrom(clazz))) {
						String msg = "The class '%s' is not an exception.";
						msg = String.format(msg, className);
						throw new ApplicationEnvironmentException(msg, 0L);
					}
					// Unchecked, but safe after the isAssignableFrom check above.
					Class<? extends Exception> exceptionClass = (Class<? extends Exception>) clazz;
					retryOnExceptions.add(exceptionClass);
				} catch (ClassNotFoundException ex) {
					String msg = "The exception class '%s' was not found.";
					msg = String.format(msg, className);
					throw new ApplicationEnvironmentException(msg, 0L, ex);
				}
			}
		}
		
		// SecretPatterns falls back to the four default words, and AdditionalSecretPatterns is
		// added on top; absent values are dropped, blanks removed and each word compiled
		// case-insensitively. For example "password, key" with no additional value gives two
		// patterns.
		secretPatterns = Stream.of(
				actData.getConfString("SecretPatterns", "password, key, secret, token"),
				actData.getConfString("AdditionalSecretPatterns"))
				.filter(Objects::nonNull)
				.flatMap(s -> Stream.of(s.split(",")))
				.map(String::trim)
				.filter(s -> !s.isEmpty())
				.map(s -> Pattern.compile(s, Pattern.CASE_INSENSITIVE)).collect(Collectors.toUnmodifiableList());
	}
	
	/**
	 * init must come first: it resets attempts to zero, and resumeForRetry then replaces that with
	 * the saved count.
	 */
	@Override
	public void initResume(String savepointId, SessionContext sessionContext) {
		init(sessionContext);
		resumed = true;
		resumeForRetry();
	}
	
	/**
	 * Reaching applicationClosed marks normal completion; the suspend and retry paths return
	 * before it, so the runtime sees a suspension instead.
	 */
	@Override
	public void run() {
		String scriptEngine = actData.requireConfString("ScriptEngine");
		String script = actData.requireConfString("Script");
		String libDir = actData.getConfString("LibDir");
		// The session token is handed to the extension contributions below.
		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();
		
		// The engine provider is wrapped by IoTools.quiet with the logger and closed when run
		// leaves this block, whichever way.
		try (IoTools.Quiet<EngineProvider> engineProvider = IoTools.quiet(logger, new EngineProvider(libDir, logger))) {
			ScriptEngineAdapter engineAdapter = engineProvider.getWrapped().getScriptEngineAdapter(scriptEngine);
			if (engineAdapter == null) {
				String msg = "No script engine found for the name '%s'.";
				msg = String.format(msg, scriptEngine);
				throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEngineError", 2000L);
			}
			logger.info(String.format("Using script engine %s (%s)",
					engineAdapter.getEngineName(),
					engineAdapter.getEngineVersion()));
			
			Map<String, Object> scriptConfiguration = ScriptingUtils.createScriptConfiguration(activityInstance.getConfiguration());
			// Declared outside the try so the outer finally can shut the loader down after every
			// outcome.
			ExtensionLoader loader = null;
			try {
				Map<String, Object> processContext = ScriptingUtils.createRuntimeProcessContext(
						sessionContext.getClientSessionFactory().getAuthenticatedAgent(),
						sessionContext.getEBPInstanceReference(),
						activityInstance);
				
				ActivityConfiguration actConf = activityInstance.getConfiguration();
				String extensionsString = actConf.getString("Extensions");
				boolean loaderRequired = StringTools.hasValue(extensionsString);
				// A loader failure is fatal only when extensions are configured. Otherwise the
				// loader stays null.
				try {
					loader = new ExtensionLoader(libDir, logger);
				} catch (IOException ioe) {
					if (loaderRequired) {
						String msg = "Cannot load the script extensions.";
						throw new ApplicationEnvironmentException(msg, 1000L, ioe);
					}
				}
				Map<String, ScriptingExtension> activeExtensions;
				ImportsCollection imports;
				Map<String, ScriptingExtension.Contribution> contributions;
				try {
					// loader may be null here when it failed to load and no extensions were
					// configured.
					activeExtensions = ExtensionLoader.getScriptingExtensions(loader, actConf, false);
					imports = ScriptingUtils.createImportsCollection(activeExtensions);
					contributions = ScriptingUtils.createScriptingExtensionContributions(activeExtensions,
							session, this.registry, actConf, sessionContext.getEBPInstanceReference(), false, logger);
				} catch (ScriptEnvironmentException ex) {
					String msg = "The script engine returned with an unexpected runtime exception.";
					msg = String.format(msg, scriptEngine);
					throw new ApplicationEnvironmentException(msg, 1000L, ex);
				}
				
				ScriptEngineAdapter.DataAdapter dataAdapter = new ScriptEngineAdapter.DataAdapter() {
					
					// Holds values handed out as inputs, so setOutputValue does not close a
					// resource the process still owns.
					protected final Collection<AutoCloseable> coupled = new HashSet<>();
					
					@Override
					public Object getInputValue(String paramName) {
						ProcessModelParameter param = actData.requireInputParam(paramName);
						Object ret = actData.getInputValue(param, false, false);
						if (ret instanceof AutoCloseable) {
							coupled.add((AutoCloseable) ret);
						}
						return ret;
					}
					
					@Override
					public void setOutputValue(String paramName, Object value) {
						// A null output removes the parameter's value instead of writing null.
						if (value == null) {
							actData.unwriteOutputValue(paramName);
						} else {
							actData.writeOutputValue(paramName, value);
						}
						// An AutoCloseable output that did not come from an input is closed once
						// it has been written; one taken from getInputValue is left open.
						if ((value instanceof AutoCloseable) && !(coupled.contains(value))) {
							IoTools.closeLogged(logger, (AutoCloseable) value);
						}
					}
				};
				// The resumed flag lets the control adapter tell the script whether this run
				// follows a suspension.
				ExecutionControlAdapter executionControl = new RuntimeExecutionControlAdapter(sessionContext.getRuntimeEnvironment(), this.resumed);
				LogAdapter log = new RuntimeLogAdapter(this.logger);
				ScriptExecutionContext context = new ScriptExecutionContext(
						scriptConfiguration,
						this.actData.getInputParams(),
						this.actData.getOutputParams(),
						dataAdapter,
						executionControl,
						log,
						processContext,
						contributions,
						imports,
						secretPatterns);
				try {
					// Incremented before executing, so the first run counts as attempt 1, and a
					// resumed run continues from the restored count.
					this.attempts++;
					engineAdapter.executeScript(script, context);
				} catch (ScriptEnvironmentException ex) {
					String msg = "The script failed to execute successfully. Reason: %s";
					msg = String.format(msg, ex.getMessage());
					throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError", 1000L, ex);
				} catch (ScriptExecutionException ex) {
					// The engine wraps the script's failure; the cause decides between rethrow,
					// suspend, retry or failure.
					Throwable cause = ex.getCause();
					String errorState = "ScriptingComponent:GeneralScriptError";
					int errorCode = 2000;
					if (cause instanceof ApplicationFailedException) {
						// An application failure raised by the script passes through unchanged,
						// keeping its own state and code.
						throw (ApplicationFailedException) cause;
					} else if (cause instanceof SuspendException) {
						SuspendException suspendException = (SuspendException) cause;
						this.suspend(suspendException.getDuration(), suspendException.getState());
						// Returning here still runs both finally blocks but skips
						// applicationClosed.
						return;
					} else if (cause instanceof FailWithRetryException) {
						// A FailWithRetryException retries without consulting the retry rules
						// below; once attempts are used up it fails with the exception's own error
						// state and its inner cause.
						if (this.attempts < this.maxAttempts) {
							this.suspendForRetry(cause);
							return;
						}
						errorState = ((FailWithRetryException) cause).getErrorState();
						cause = cause.getCause();
					} else if (this.attempts < this.maxAttempts) {
						boolean retry = false;
						
						for (ScriptingExtension ext : activeExtensions.values()) {
							if (ext.shouldRetry(cause)) {
								retry = true;
								break;
							}
						}
						if (!retry) {
							for (Class<? extends Exception> exceptionType : executionControl.getRetryOn()) {
								if (exceptionType.isInstance(cause)) {
									retry = true;
									break;
								}
							}
						}
						if (!retry) {
							for (Class<? extends Exception> exceptionType : this.retryOnExceptions) {
								if (exceptionType.isInstance(cause)) {
									retry = true;
									break;
								}
							}
						}
						if (retry) {
							this.suspendForRetry(cause);
							return;
						}
					}
					
					String msg = "The script failed to execute successfully. Reason: %s";
					msg = String.format(msg, ex.getMessage());
					// Conversion failures get their own state and code 3000 instead of the general
					// error 2000.
					if (cause instanceof ConversionException) {
						errorState = "ScriptingComponent:DataConversionFailed";
						errorCode = 3000;
						cause = ex.getCause();
					}
					throw new ApplicationFailedException(msg, errorState, errorCode, cause);
				} catch (RuntimeException ex) {
					String msg = "The script engine returned with an unexpected runtime exception.";
					msg = String.format(msg, scriptEngine);
					throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEngineError", 1000L, ex);
				} finally {
					// Every contribution is closed even if an earlier one fails; failures are
					// logged and collected.
					List<Exception> cleanUpEx = new ArrayList<>();
					for (Map.Entry<String, ScriptingExtension.Contribution> contribution : contributions.entrySet()) {
						try {
							contribution.getValue()._close();
						} catch (ScriptEnvironmentException ex) {
							String msg = "An exception occured during clean-up of scripting extension contribution %s.";
							msg = String.format(msg, contribution.getKey());
							logger.log(Level.SEVERE, msg, ex);
							cleanUpEx.add(ex);
						} catch (RuntimeException ex) {
							String msg = "An exception occured during clean-up of scripting extension contribution %s.";
							msg = String.format(msg, contribution.getKey());
							logger.log(Level.SEVERE, msg, ex);
							cleanUpEx.add(ex);
						}
					}
					// Throwing from this finally replaces any exception already in flight and
					// cancels the return on the suspend and retry paths.
					if (cleanUpEx.size() > 1) {
						String msg = "Exceptions occured during clean-up of scripting extension contributions. Only the first one is recorded here. See log for the others.";
						throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError", 1000L, cleanUpEx.get(0));
					}	else if (cleanUpEx.size() == 1) {
						String msg = "An exception occured during clean-up of scripting extension contributions.";
						throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError", 1000L, cleanUpEx.get(0));
					}
				}
				sessionContext.getRuntimeEnvironment().applicationClosed();
			} finally {
				// Configuration values are closed even when run fails, and the loader is shut down
				// only if it was created.
				IoTools.closeLogged(logger, scriptConfiguration.values());
				if (loader != null) {
					loader.shutdown();
				}
			}
		}
	}
	
	/**
	 * Collects data from a previous round when the application runs as part of
	 * a retry operation.
	 */
	private void resumeForRetry() {
		// A failure here is only logged, so the resumed run still proceeds; if it strikes before
		// the assignment, attempts stays at zero from init and counting restarts.
		try {
			byte[] stateBytes = this.sessionContext.getRuntimeEnvironment().getApplicationState(RETRY_SAVEPOINT);
			if (stateBytes != null) {
				try (ComponentObjectInputStream cois = new ComponentObjectInputStream(new ByteArrayInputStream(stateBytes))) {
					Serializable stateObject = (Serializable) cois.readObject();
					// Any other stored object is ignored, leaving attempts at zero.
					if (stateObject instanceof RetryState) {
						this.attempts = ((RetryState) stateObject).getAttempts();
					}
				}
			}
		} catch (IOException | RuntimeException | ClassNotFoundException ex) {
			String msg = "The previous application state could not be restored.";
			logger.log(Level.SEVERE, msg, ex);
		}
	}
	
	/**
	 * Suspend with intent to retry, calculating the delay as needed.
	 * 
	 * @param cause
	 *        The reason why the application was not successful.
	 */
	private void suspendForRetry(Throwable cause) {
		// Delay = initial × multiplier^(attempts − 1). With an initial interval of 1000 and
		// multiplier 2, attempts 1, 2 and 3 give 1000, 2000 and 4000, each capped at
		// backoffMaxInterval. A double beyond the long range saturates at Long.MAX_VALUE in the
		// cast.
		long newRetryDelay = (long) (this.backoffInitialInterval * Math.pow(this.backoffMultiplier, this.attempts - 1));
		if (newRetryDelay > this.backoffMaxInterval) {
			newRetryDelay = this.backoffMaxInterval;
		}
		String msg = "The script was not successful. This was attempt %d of %d before failing. Next attempt in about %ds.";
		// The delay is divided by 1000 for the log, so the figure is in whole seconds and rounds
		// down.
		msg = String.format(msg, this.attempts, this.maxAttempts, newRetryDelay / 1000);
		logger.log(Level.WARNING, msg, cause);
		
		// Only the attempt count is carried over to the resumed run.
		RetryState state = new RetryState(this.attempts);
		try {
			byte[] stateBytes = StreamTools.toByteArray(state);
			// The state is stored before the RETRY savepoint is set and the suspension requested;
			// resumeForRetry reads it back by that savepoint name.
			this.sessionContext.getRuntimeEnvironment().setApplicationState(stateBytes);
			this.sessionContext.getRuntimeEnvironment().setSavepoint(RETRY_SAVEPOINT, false);
			this.sessionContext.getRuntimeEnvironment().applicationSuspended(newRetryDelay);
		} catch (IOException | RuntimeException ex) {
			msg = "The script was not successful. Retrying not possible because the retry state could not be saved.";
			// If saving fails, no suspension is requested, and the exception leaves run as an
			// environment error.
			throw new ApplicationEnvironmentException(msg, 123003L, ex);
		}
	}
	
	/**
	 * Suspend with optional application state.
	 * 
	 * @param duration
	 *        The time to wait before resuming the application.
	 * @param state
	 *        The application state to pass to the resumed application.
	 */
	private void suspend(long duration, Serializable state) {
		// Without a state object the application is suspended without storing anything.
		if (state != null) {
			try {
				byte[] stateBytes = StreamTools.toByteArray(state);
				this.sessionContext.getRuntimeEnvironment().setApplicationState(stateBytes);
				// Saved under a savepoint name different from RETRY_SAVEPOINT, which is the only
				// one resumeForRetry reads.
				this.sessionContext.getRuntimeEnvironment().setSavepoint("SUSPENDED", false);
			} catch (IOException | RuntimeException ex) {
				String msg = "The script failed to suspend. The application state could not be saved.";
				// On a save failure no suspension is requested and the application fails instead.
				throw new ApplicationFailedException(msg, "ScriptingComponent:GeneralScriptError", 2000L, ex);
			}
		}
		this.sessionContext.getRuntimeEnvironment().applicationSuspended(duration);
	}

	/**
	 * The event is not inspected; only a shared loader, if one has been set, is shut down.
	 */
	public static void unloadingClass(UnloadingClassEvent uce) {
		if (null != extLoader) {
			extLoader.shutdown();
		}
	}
}
