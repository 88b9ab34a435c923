/*
 * Runs a configured script as a process activity and turns its outcome into completion,
 * suspension, a delayed retry or an application failure. init reads the retry, backoff and
 * secret-pattern settings from the activity configuration, and initResume adds the attempt count
 * saved by an earlier retry. run builds a script execution context from engine, extensions,
 * process context and a data adapter over the activity's parameters, executes the script once, and
 * sorts any failure by its cause. The attempts counter links these steps: run increments it,
 * suspendForRetry stores it under the RETRY savepoint, and resumeForRetry reads it back after the
 * process resumes.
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

import lombok.SneakyThrows;

public class ScriptingComponent extends SystemExecutionEnvironment {

	/**
	 * Savepoint name written by suspendForRetry and the key resumeForRetry passes to
	 * getApplicationState.
	 */
	protected static final String RETRY_SAVEPOINT = "RETRY";
	/**
	 * Not set by run, which uses and shuts down its own loader; read by unloadingClass.
	 */
	protected static ExtensionLoader extLoader;

	/**
	 * Executions so far, including those before earlier retry suspensions; reset by init and
	 * restored by resumeForRetry.
	 */
	protected int attempts;
	/**
	 * Upper bound for attempts; with the default of 3 the script runs at most three times before
	 * failing.
	 */
	protected long maxAttempts;
	protected long backoffInitialInterval;
	/**
	 * A configured negative value, including the default -1, means no cap and becomes
	 * Long.MAX_VALUE in init.
	 */
	protected long backoffMaxInterval;
	protected double backoffMultiplier;
	/**
	 * Filled once by init from RetryOnExceptions; the constructors create the empty list it
	 * appends to.
	 */
	protected List<Class<? extends Exception>> retryOnExceptions;
	/**
	 * Case-insensitive patterns handed to the script context for secret handling.
	 */
	protected List<Pattern> secretPatterns;
	/**
	 * Set only by initResume and passed to the execution control adapter so the script can tell a
	 * resumed run from a first one.
	 */
	private boolean resumed = false;

	public ScriptingComponent(ActivityInstance activityInstance) {
		// Passes a null registry, which run later hands to the extension contributions.
		super(activityInstance, null);
		this.retryOnExceptions = new ArrayList<>();
	}

	public ScriptingComponent(ActivityInstance activityInstance, Registry registry) {
		super(activityInstance, registry);
		this.retryOnExceptions = new ArrayList<>();
	}

	@Override
	public void init(SessionContext sessContext) {
		super.init(sessContext);
		this.attempts = 0;
		// Each setting falls back to its default when absent.
		this.maxAttempts = actData.getConfInteger("RetryMaxAttempts", 3l);
		this.backoffInitialInterval = actData.getConfInteger("RetryBackoffInitial",
				Constants.CONF_RETRY_BACKOFF_INITIAL_INTERVAL_DEFAULT);
		this.backoffMaxInterval = actData.getConfInteger("RetryBackoffMaxInterval", -1l);
		if (this.backoffMaxInterval < 0) {
			this.backoffMaxInterval = Long.MAX_VALUE;
		}
		this.backoffMultiplier = actData.getConfFloat("RetryBackoffMultiplier", 2.0);

		// Retry on exceptions
		String retryExString = actData.getConfString("RetryOnExceptions");
		if (retryExString != null) {
			// Entries are trimmed but not filtered, so each one must name a loadable class or init
			// fails with an environment exception.
			for (String className : retryExString.split(",")) {
				className = className.trim();
				try {
					Class<?> clazz = Class.forName(className);
					// Keeps only Throwable subclasses under Exception; a class that isn't one
					// stops init instead of being skipped.
					if (!Exception.class.isAssignableFrom(clazz)) {
						String msg = "The class '%s' is not an exception.";
						msg = String.format(msg, className);
						throw new ApplicationEnvironmentException(msg, 0L);
					}
					@SuppressWarnings("unchecked")
					Class<? extends Exception> exceptionClass = (Class<? extends Exception>) clazz;
					this.retryOnExceptions.add(exceptionClass);
				} catch (ClassNotFoundException ex) {
					String msg = "The exception class '%s' was not found.";
					msg = String.format(msg, className);
					throw new ApplicationEnvironmentException(msg, 0L, ex);
				}
			}
		}

		// Find secrets
		secretPatterns = Stream
				.of(	// Get default patterns
						actData.getConfString("SecretPatterns", "password, key, secret, token"),
						// Append addtional patterns
						actData.getConfString("AdditionalSecretPatterns"))
				// Filter out NULL strings
				.filter(Objects::nonNull)
				// Split strings up into parts
				.flatMap(s -> Stream.of(s.split(",")))
				// Trim strings
				.map(String::trim)
				// Filter out empty strings
				.filter(s -> !s.isEmpty())
				// Compile all patterns
				.map(s -> Pattern.compile(s, Pattern.CASE_INSENSITIVE))
				.collect(Collectors.toUnmodifiableList());
	}

	public void initResume(String savepointId, SessionContext sessionContext) {
		// init resets attempts to zero, so it must run before resumeForRetry or the restored count
		// would be lost.
		init(sessionContext);
		this.resumed = true;
		resumeForRetry();
	}

	@SneakyThrows
	public void run() {
		// Both settings are required, while LibDir may be null and is passed on as it is.
		String scriptEngine = actData.requireConfString("ScriptEngine");
		String script = actData.requireConfString("Script");
		String libDir = actData.getConfString("LibDir");

		SessionToken session = sessionContext.getClientSessionFactory().getSessionToken();

		// The wrapper lets try-with-resources close the engine provider once the run ends, however
		// it ends.
		try (IoTools.Quiet<EngineProvider> engineProvider = IoTools.quiet(logger, new EngineProvider(libDir, logger))) {
			ScriptEngineAdapter engineAdapter = engineProvider.getWrapped().getScriptEngineAdapter(scriptEngine);

			if (engineAdapter == null) {
				String msg = "No script engine found for the name '%s'.";
				msg = String.format(msg, scriptEngine);
				throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEngineError", 2000l);
			}

			logger.info(String.format("Using script engine %s (%s)",
					engineAdapter.getEngineName(), engineAdapter.getEngineVersion()));

			// Script configuration
			Map<String, Object> scriptConfiguration = ScriptingUtils
					.createScriptConfiguration(this.activityInstance.getConfiguration());

			// Declared outside the try so the finally below can shut it down; it stays null when
			// construction fails.
			ExtensionLoader loader = null;
			try {
				Map<String, Object> processContext = ScriptingUtils.createRuntimeProcessContext(
						sessionContext.getClientSessionFactory().getAuthenticatedAgent(),
						sessionContext.getEBPInstanceReference(), this.activityInstance);

				ActivityConfiguration actConf = this.activityInstance.getConfiguration();
				String extensionsString = actConf.getString("Extensions");

				// A loader failure is tolerated only when no "Extensions" are configured. Each run
				// has its own loader, shut down when the run ends.
				boolean loaderRequired = StringTools.hasValue(extensionsString);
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
					// Receives a null loader when construction failed and no extensions are
					// configured.
					activeExtensions = ExtensionLoader.getScriptingExtensions(loader, actConf, false);
					imports = ScriptingUtils.createImportsCollection(activeExtensions);
					contributions = ScriptingUtils.createScriptingExtensionContributions(
							activeExtensions,
							session,
							this.registry,
							actConf,
							sessionContext.getEBPInstanceReference(),
							false);
				} catch (ScriptEnvironmentException ex) {
					String msg = "The script engine returned with an unexpected runtime exception.";
					msg = String.format(msg, scriptEngine);
					throw new ApplicationEnvironmentException(msg, 1000L, ex);
				}

				// Data Adapter
				ScriptEngineAdapter.DataAdapter dataAdapter = new ScriptEngineAdapter.DataAdapter() {

					// Closeable inputs handed to the script; an output that is one of these
					// objects is left open, since the input side owns it.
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
						// A null output clears the parameter instead of storing null.
						if (value == null) {
							actData.unwriteOutputValue(paramName);
						} else {
							actData.writeOutputValue(paramName, value);
						}

						// Any other closeable output is closed once written, so a stream the
						// script created is not left open.
						if ((value instanceof AutoCloseable) && !coupled.contains(value)) {
							IoTools.closeLogged(logger, (AutoCloseable) value);
						}
					}
				};

				// Execution Control
				ExecutionControlAdapter executionControl = new RuntimeExecutionControlAdapter(
						sessionContext.getRuntimeEnvironment(),
						this.resumed);

				// Log Adapter
				LogAdapter log = new RuntimeLogAdapter(logger);

				// Collects configuration, parameters, adapters, process context, extension
				// contributions, imports and secret patterns into the single object passed to the
				// engine.
				ScriptExecutionContext context = new ScriptExecutionContext(
						scriptConfiguration,
						actData.getInputParams(),
						actData.getOutputParams(),
						dataAdapter,
						executionControl,
						log,
						processContext,
						contributions,
						imports,
						this.secretPatterns);

				//
				// Execution //
				//

				try {
					// Counted before execution, so a failure in this run already counts toward
					// maxAttempts.
					this.attempts++;
					// Exceptions thrown from the catch blocks below are not caught by the sibling
					// catch clauses; they pass only through the finally.
					engineAdapter.executeScript(script, context);
				} catch (ScriptEnvironmentException ex) {
					String msg = "The script failed to execute successfully. Reason: %s";
					msg = String.format(msg, ex.getMessage());
					throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError", 1000l,
							ex);
				} catch (ScriptExecutionException ex) {
					Throwable cause = ex.getCause();
					String errorState;
					int errorCode;

					// Cause decides the path: a forwarded application failure, a suspension, an
					// explicit retry request, or a general error checked against the retry rules.
					if (cause instanceof ApplicationFailedException) {
						// An application error was thrown, we forward it.
						throw (ApplicationFailedException) cause;
					} else if (cause instanceof SuspendException) {
						// Suspend was called, we suspend
						SuspendException suspendException = (SuspendException) cause;
						// Returning here after suspending skips applicationClosed below while
						// still running both finally blocks.
						suspend(suspendException.getDuration(), suspendException.getState());
						return;
					} else if (cause instanceof FailWithRetryException) {
						// A retry failure occurred
						// Check number of attempts and extract the appropriate error data
						if (this.attempts < this.maxAttempts) {
							suspendForRetry(cause);
							return;
						} else {
							errorState = ((FailWithRetryException) cause).getErrorState();
							// The error state comes from the retry exception, but the reported
							// cause is the exception it wraps.
							cause = cause.getCause();
							errorCode = 2000;
							String msg = "The script failed to execute successfully. Reason: %s";
							msg = String.format(msg, ex.getMessage());
							if (cause instanceof ConversionException) {
								// Conversion failed
								errorState = "ScriptingComponent:DataConversionFailed";
								errorCode = 3000;
								// Resets the cause to the FailWithRetryException itself, not the
								// conversion error inside it.
								cause = ex.getCause();
							}
							throw new ApplicationFailedException(msg, errorState, errorCode, cause);
						}
					} else if (this.attempts < this.maxAttempts) {
						// Retry the script if any check returns true

						// Extensions
						boolean retry = false;
						// Retry checks run in order (active extensions, then retry types set
						// through execution control, then configured types) and stop at the first
						// match.
						for (ScriptingExtension ext : activeExtensions.values()) {
							if (ext.shouldRetry(cause)) {
								// Done
								retry = true;
								break;
							}
						}

						if (!retry) {
							// RetryOn Exceptions in Configuration
							for (Class<? extends Exception> exceptionType : executionControl.getRetryOn()) {
								if (exceptionType.isInstance(cause)) {
									// One found. Done
									retry = true;
									break;
								}
							}
						}

						if (!retry) {
							// RetryOn Exceptions in Retry Configuration
							for (Class<? extends Exception> exceptionType : this.retryOnExceptions) {
								if (exceptionType.isInstance(cause)) {
									// One found. Done
									retry = true;
									break;
								}
							}
						}

						if (retry) {
							suspendForRetry(cause);
							return;
						} else {
							// Error without retry
							String msg = "The script failed to execute successfully. Reason: %s";
							msg = String.format(msg, ex.getMessage());
							if (cause instanceof ConversionException) {
								// Conversion failed
								errorState = "ScriptingComponent:DataConversionFailed";
								errorCode = 3000;
								// For conversion failures the cause passed on is the direct cause
								// of the execution exception.
								cause = ex.getCause();
							} else {
								// A general script error occurred
								errorState = "ScriptingComponent:GeneralScriptError";
								errorCode = 2000;
							}
							throw new ApplicationFailedException(msg, errorState, errorCode, cause);
						}

					} else {
						// Error without retry left
						String msg = "The script failed to execute successfully. Reason: %s";
						msg = String.format(msg, ex.getMessage());
						if (cause instanceof ConversionException) {
							// Conversion failed
							errorState = "ScriptingComponent:DataConversionFailed";
							errorCode = 3000;
							cause = ex.getCause();
						} else {
							// A general script error occurred
							errorState = "ScriptingComponent:GeneralScriptError";
							errorCode = 2000;
						}
						throw new ApplicationFailedException(msg, errorState, errorCode, cause);
					}
				} catch (RuntimeException ex) {
					String msg = "The script engine returned with an unexpected runtime exception.";
					msg = String.format(msg, scriptEngine);
					throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEngineError", 1000l, ex);
				} finally {
					List<Exception> cleanUpEx = new ArrayList<>();
					// Every contribution is closed even after one fails, so one faulty extension
					// does not keep the others open.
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

					// Two or more failures differ from one only in the message; the first
					// exception is always the recorded cause.
					if (cleanUpEx.size() > 1) {
						String msg = "Exceptions occured during clean-up of scripting extension contributions. Only the first one is recorded here. See log for the others.";
						// A throw from this finally takes the place of any exception or return
						// already leaving the try block.
						throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError",
								1000l, cleanUpEx.get(0));
					} else if (cleanUpEx.size() == 1) {
						String msg = "An exception occured during clean-up of scripting extension contributions.";
						throw new ApplicationFailedException(msg, "ScriptingComponent:ScriptEnvironmentError",
								1000l, cleanUpEx.get(0));
					}
				}

				// Reached only when the script completes without suspending or failing.
				sessionContext.getRuntimeEnvironment().applicationClosed();
			} finally {
				// Runs whether the script succeeded, failed or suspended, so configuration values
				// and the run's own loader are released every time.
				IoTools.closeLogged(this.logger, scriptConfiguration.values());
				if (loader != null) {
					loader.shutdown();
				}
			}
		}
	}

	/**
	 * Restores attempts from the RETRY savepoint; when there is no state, or the state is not a
	 * RetryState, the count stays at the zero init set.
	 */
	private void resumeForRetry() {
		try {
			byte[] stateBytes = this.sessionContext.getRuntimeEnvironment().getApplicationState(RETRY_SAVEPOINT);
			if (stateBytes != null) {
				try (ComponentObjectInputStream cois = new ComponentObjectInputStream(
						new ByteArrayInputStream(stateBytes))) {
					Serializable stateObject = (Serializable) cois.readObject();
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
	 * Persists the attempt count and suspends the activity for an exponentially growing delay in
	 * milliseconds.
	 */
	private void suspendForRetry(Throwable cause) {
		// Delay is initial times multiplier to the power attempts minus one; initial 1000 with
		// multiplier 2.0 on the third attempt gives 1000 * 2^2 = 4000 ms, shown as 4s.
		long newRetryDelay = (long) (this.backoffInitialInterval * Math.pow(this.backoffMultiplier, this.attempts - 1));
		// Caps the delay; with no configured maximum the cap is Long.MAX_VALUE and never applies.
		if (newRetryDelay > this.backoffMaxInterval) {
			newRetryDelay = this.backoffMaxInterval;
		}

		String msg = "The script was not successful. This was attempt %d of %d before failing. Next attempt in about %ds.";
		msg = String.format(msg, this.attempts, this.maxAttempts, newRetryDelay / 1000);
		logger.log(Level.WARNING, msg, cause);

		RetryState state = new RetryState(this.attempts);
		try {
			byte[] stateBytes = StreamTools.toByteArray(state);
			// State is stored before the savepoint and the suspension so a resumed run can read
			// the count back through resumeForRetry.
			this.sessionContext.getRuntimeEnvironment()
					.setApplicationState(stateBytes);
			this.sessionContext.getRuntimeEnvironment()
					.setSavepoint(RETRY_SAVEPOINT, false);
			this.sessionContext.getRuntimeEnvironment()
					.applicationSuspended(newRetryDelay);
		} catch (IOException | RuntimeException ex) {
			msg = "The script was not successful. Retrying not possible because the retry state could not be saved.";
			throw new ApplicationEnvironmentException(msg, 123003, ex);
		}
	}

	/**
	 * Script-requested suspension; state is saved under the SUSPENDED savepoint only when the
	 * script supplies one.
	 */
	private void suspend(long duration, Serializable state) {
		if (state != null) {
			try {
				byte[] stateBytes = StreamTools.toByteArray(state);
				this.sessionContext.getRuntimeEnvironment()
						.setApplicationState(stateBytes);
				this.sessionContext.getRuntimeEnvironment()
						.setSavepoint("SUSPENDED", false);
			} catch (IOException | RuntimeException ex) {
				String msg = "The script failed to suspend. The application state could not be saved.";
				throw new ApplicationFailedException(msg, "ScriptingComponent:GeneralScriptError", 2000l, ex);
			}
		}

		// Suspends for the requested duration even when no state was saved.
		this.sessionContext.getRuntimeEnvironment().applicationSuspended(duration);
	}

	/**
	 * Static hook for class unloading; it does nothing while the shared loader is unset.
	 */
	public static void unloadingClass(UnloadingClassEvent uce) {
		if (extLoader != null) {
			extLoader.shutdown();
		}
	}

}
