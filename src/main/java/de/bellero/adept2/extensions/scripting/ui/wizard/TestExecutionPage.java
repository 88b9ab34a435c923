/*
 * Runs the script being edited against test input values and shows the outputs, a
 * pass/warning/fail icon and a log, inside the scripting wizard. createControl builds the input
 * and output parameter editors, the execute button, the icon and the log area. changeNotify and
 * loadData keep both editors in step with the wizard's parameter set. executeScript assembles
 * configuration, extension contributions and adapters into a ScriptExecutionContext, runs the
 * engine adapter, closes what it opened and reports messages to the script page. Both logger
 * classes write into the same log widget and set the shared warnings flag, which executeScript
 * reads once the run is over.
 */
package de.bellero.adept2.extensions.scripting.ui.wizard;

import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.extensions.scripting.common.ExecutionControlAdapter;
import de.bellero.adept2.extensions.scripting.common.ImportsCollection;
import de.bellero.adept2.extensions.scripting.common.LogAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEngineAdapter;
import de.bellero.adept2.extensions.scripting.common.ScriptEnvironmentException;
import de.bellero.adept2.extensions.scripting.common.ScriptError;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionContext;
import de.bellero.adept2.extensions.scripting.common.ScriptExecutionException;
import de.bellero.adept2.extensions.scripting.common.ScriptingExtension;
import de.bellero.adept2.extensions.scripting.common.ScriptingUtils;
import de.bellero.adept2.extensions.scripting.common.SuspendException;
import de.bellero.adept2.extensions.scripting.common.TestExecutionControlAdapter;
import de.bellero.adept2.extensions.scripting.ext.ExtensionLoader;
import de.bellero.adept2.extensions.scripting.ui.Activator;
import de.bellero.adept2.extensions.scripting.ui.Images;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.defaultimplementation.DefaultEBPInstanceReference;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;
import de.bellero.adept2.ui.util.jface.viewers.ParameterValuesUIComponent;
import de.bellero.adept2.util.StackTraceTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.slf4j.helpers.MessageFormatter;

/**
 * A page that allows testing the given script and visually see the results of the execution.
 *
 */
class TestExecutionPage extends ScriptingComponentWizardPage {

	/**
	 * Identifier handed to the superclass as this page's name.
	 */
	public static final String PAGE_NAME = "de.bellero.tools.Scripting#testExecution";

	/**
	 * Prefixes written before each log line; TestExecutionLogger and TestLogAdapter both use them,
	 * so their lines look the same.
	 */
	private static final String LOG_LEVEL_ERROR = "ERROR";
	private static final String LOG_LEVEL_WARN = "WARNING";
	private static final String LOG_LEVEL_INFO = "INFO";
	private static final String LOG_LEVEL_DEBUG = "DEBUG";

	/**
	 * Holds the test inputs: the data adapter reads them during a run, and isComplete() decides
	 * whether the execute button is enabled.
	 */
	private ParameterValuesUIComponent inputParamsComponent;

	/**
	 * The data adapter fills this during a run; resetOutput disables and clears it until a run
	 * ends with showResult set.
	 */
	private ParameterValuesUIComponent outputParamsComponent;

	/**
	 * Shows the success, warning or error icon from the last run; it has no image until the first
	 * run.
	 */
	private Label lblTextExecResult;

	/**
	 * Cleared at the start of each run and appended to by executeScript and by both logger
	 * classes.
	 */
	private StyledText logOutput;

	/**
	 * Reset to false at the start of each run and set by any WARNING record or warn() call; it
	 * picks the warning icon and is passed to the script page.
	 */
	private boolean logOutputContainsWarnings;

	/**
	 * A single slot, so each addCleanup call replaces the previous runnable.
	 */
	private Runnable cleanup;

	/**
	 * Initialise the page.
	 *
	 * @param ecWizard wizard to add the page to
	 *
	 */
	public TestExecutionPage(ScriptingComponentWizard ecWizard) {
		super(ecWizard, PAGE_NAME);
		setTitle("Test Execution");
		setDescription("Define the input with which to test your script.");
	}

	@Override
	public void createControl(Composite parent) {
		// Page-wide settings
		Composite pageArea = new Composite(parent, SWT.NONE);
		GridLayout gl_pageArea = new GridLayout();
		gl_pageArea.marginWidth = 10;
		pageArea.setLayout(gl_pageArea);

		// Input parameters
		createCaptionLabel(pageArea, "Input Values");
		// The small height hint together with vertical grab makes the editor's height come from
		// the free space in the layout, not from its preferred size.
		this.inputParamsComponent = new ParameterValuesUIComponent(pageArea, getLocale(), false);
		GridData gd_viewerInputParams = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gd_viewerInputParams.heightHint = 10;
		this.inputParamsComponent.getControl().setLayoutData(gd_viewerInputParams);
		createDescriptionLabel(pageArea, 1,
			"Set the desired values for the input parameters of your script. "
				+ "Then click on \"Execute Script\" to see the output.");

		// Button and result
		Composite resultArea = new Composite(pageArea, SWT.NONE);
		// Right-aligned, two-column row: the execute button in the first column, the result icon
		// in the second.
		GridDataFactory.swtDefaults().align(SWT.END, SWT.CENTER).applyTo(resultArea);
		GridLayoutFactory.fillDefaults().numColumns(2).applyTo(resultArea);

		Button btnExecuteScript = new Button(resultArea, SWT.NONE);
		btnExecuteScript.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnExecuteScript.setText("Execute Script");
		btnExecuteScript.setImage(Activator.getDefault().getImage(Images.class, "/images/script_execute.png"));

		this.lblTextExecResult = new Label(resultArea, SWT.CENTER | SWT.BORDER);
		// A fixed 20x20 hint reserves room for the icon even before it has an image.
		GridDataFactory.fillDefaults().hint(20, 20).applyTo(this.lblTextExecResult);

		btnExecuteScript.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				executeScript();
			}
		});

		// Keeps the button's enabled state in step with the inputs; the next line sets the first
		// state, because the listener only fires on later updates.
		this.inputParamsComponent.addValueUpdateListener(
			() -> btnExecuteScript.setEnabled(this.inputParamsComponent.isComplete()));

		btnExecuteScript.setEnabled(this.inputParamsComponent.isComplete());

		// Output parameters
		createCaptionLabel(pageArea, "Output Values");
		this.outputParamsComponent = new ParameterValuesUIComponent(pageArea, getLocale(), true);
		GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		gridData_1.heightHint = 10;
		this.outputParamsComponent.getControl().setLayoutData(gridData_1);

		createCaptionLabel(pageArea, "Log");
		// Read-only wrapped log; continuation lines are indented by 10 pixels, and the hint keeps
		// the default width with a preferred height of 50.
		this.logOutput = new StyledText(pageArea,
			SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP | SWT.MULTI | SWT.READ_ONLY);
		this.logOutput.setWordWrap(true);
		this.logOutput.setWrapIndent(10);
		GridDataFactory.fillDefaults().grab(true, true).hint(-1, 50).applyTo(this.logOutput);

		// Wrap up
		setControl(pageArea);
		refresh();
	}

	/**
	 * Mirrors the wizard's parameter edits into the two editors. Every branch ends with
	 * resetOutput, since outputs from an earlier run no longer match the changed setup.
	 */
	@Override
	public void changeNotify(PnPWizardChangeType type, Object affectedObject) {
		// The editors are created in createControl, so events that arrive before then are ignored.
		if (!isControlCreated()) {
			return;
		}

		if (type == PnPWizardChangeType.READ_PARAMETER_ADDED) {
			ProcessModelParameter param = (ProcessModelParameter) affectedObject;
			this.inputParamsComponent.addParameter(param);
			resetOutput();
		} else if (type == PnPWizardChangeType.READ_PARAMETER_CHANGED) {
			// For CHANGED events, affectedObject is a two-element array holding the old and then
			// the new parameter.
			ProcessModelParameter oldParam = ((ProcessModelParameter[]) affectedObject)[0];
			ProcessModelParameter newParam = ((ProcessModelParameter[]) affectedObject)[1];
			Serializable oldValue = null;
			// On a rename the value is read under the old name and written back under the new one.
			// For example, renaming "x" to "y" while "x" holds 5 leaves "y" holding 5.
			if (!oldParam.getName().equals(newParam.getName())) {
				oldValue = this.inputParamsComponent.getValue(oldParam.getName());
			}

			this.inputParamsComponent.removeParameter(oldParam);
			this.inputParamsComponent.addParameter(newParam);

			if (oldValue != null) {
				this.inputParamsComponent.setValue(newParam.getName(), oldValue);
			}

			resetOutput();
		} else if (type == PnPWizardChangeType.READ_PARAMETER_REMOVED) {
			ProcessModelParameter param = (ProcessModelParameter) affectedObject;
			this.inputParamsComponent.removeParameter(param);
			resetOutput();
		} else if (type == PnPWizardChangeType.WRITE_PARAMETER_ADDED) {
			ProcessModelParameter param = (ProcessModelParameter) affectedObject;
			this.outputParamsComponent.addParameter(param);
			resetOutput();
		} else if (type == PnPWizardChangeType.WRITE_PARAMETER_CHANGED) {
			// No value is carried over for outputs, because resetOutput clears all output values
			// anyway.
			ProcessModelParameter oldParam = ((ProcessModelParameter[]) affectedObject)[0];
			ProcessModelParameter newParam = ((ProcessModelParameter[]) affectedObject)[1];
			this.outputParamsComponent.removeParameter(oldParam);
			this.outputParamsComponent.addParameter(newParam);
			resetOutput();	
		} else if (type == PnPWizardChangeType.WRITE_PARAMETER_REMOVED) {
			ProcessModelParameter param = (ProcessModelParameter) affectedObject;
			this.outputParamsComponent.removeParameter(param);
			resetOutput();	
		} else if (type == PnPWizardChangeType.CONFIGURATION_CHANGED) {
			// A configuration change can alter the script's behaviour, so only the outputs are
			// reset; inputs and parameters stay.
			resetOutput();
		}
	}

	/**
	 * Set a Runnable that will be executed when this page is disposed, after the regular
	 * dispose() of the super class.
	 *
	 * @param cleanup runnable to execute on dispose()
	 *
	 * @return previous cleanup runnable, if any
	 */
	public Runnable addCleanup(Runnable cleanup) {
		// Returning the previous runnable lets a caller that needs both actions run the old one
		// from inside the new one.
		Runnable ret = this.cleanup;
		this.cleanup = cleanup;
		return ret;
	}

	@Override
	public void dispose() {
		// attempt regular clean up
		try {
			// The finally block runs the extra cleanup even if super.dispose() throws; that
			// exception still propagates afterwards.
			super.dispose();
		} finally {
			// run the additional clean up even if the regular one failed
			if (this.cleanup != null) {
				this.cleanup.run();
			}
		}
	}

	@Override
	protected void loadData() {
		// Values are cleared before the parameters are replaced, so no entries are left over from
		// earlier data.
		this.inputParamsComponent.clearValues();
		this.inputParamsComponent.setParameters(getData().getParameters(AccessType.READ));
		this.outputParamsComponent.setParameters(getData().getParameters(AccessType.WRITE));
		resetOutput();
	}

	/**
	 * Test values live only in the editors and are not written back to the wizard data.
	 */
	@Override
	protected void saveData() {
		// Not used
	}

	/**
	 * Get the test input values as currently entered.
	 *
	 * @return mapping of parameter name -> value
	 */
	public Map<String, Serializable> getTestInputValues() {
		return this.inputParamsComponent.getValues();
	}

	/**
	 * Get the test output values set by the script on the last invocation of executeScript(). Keys
	 * in the map are the parameter names.
	 *
	 * @return mapping of parameter name -> value
	 */
	public Map<String, Serializable> getTestOutputValues() {
		return this.outputParamsComponent.getValues();
	}

	/**
	 * Execute the script with the test inputs and return whether the script was executed
	 * successfully (a suspension of the script is not considered an error). Will output any
	 * encountered errors to the log output as well as provide new test output values.
	 *
	 * @return true on success
	 */
	boolean executeScript() {
		// Returns false without running when mandatory inputs are missing, after an information
		// dialog and after showing the wizard's test execution page.
		if (!this.inputParamsComponent.isComplete()) {
			String msg = "Some mandatory input parameters require a value to execute the script.";
			MessageDialog.openInformation(
				Display.getCurrent().getActiveShell(), "Incomplete input parameters", msg);

			// Go to input tab
			getWizard().getContainer().showPage(getECWizard().getTestExecutionPage());
			return false;
		}

		// Clean up from last time
		this.logOutput.setText("");
		resetOutput();
		this.logOutputContainsWarnings = false;

		// Common flags and messages
		String scriptEngine = getECWizard().data_getScriptEngine();
		ScriptEngineAdapter adapter = getECWizard().getScriptEngineAdapter(scriptEngine);
		// success and showResult are tracked separately. A run that finishes but leaves a
		// mandatory output null still shows its outputs, but with the error icon.
		boolean success = false;
		boolean showResult = false;
		List<ScriptError> scriptMessages = new ArrayList<>();

		// Without an adapter only an error message is recorded; success stays false and the error
		// icon is shown.
		if (adapter == null) {
			// Should never happen normally :)
			String msg = "No script engine found for the name '%s'.";
			msg = String.format(msg, scriptEngine);
			scriptMessages.add(new ScriptError(msg));
		} else {
			String script = getECWizard().data_getScript();

			// Prepare common parts (uuids won't really be usable)
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			// Process context built from the active agent and the wizard's node, for use by the
			// running script.
			Map<String, Object> processContext =
				ScriptingUtils.createTestExecutionProcessContext(service.getActiveAgent(), getData().getNodeData().getNode());

			// Non-adapter references that still need explicit clean-up
			Map<String, ScriptingExtension.Contribution> contributions = null;
			Map<String, Object> scriptConfiguration =
				ScriptingUtils.createScriptConfiguration(getData().getConfiguration());
			try {
				// Load contributions
				Map<String, ScriptingExtension> exts =
					ExtensionLoader.getScriptingExtensions(getECWizard().getExtensionLoader(), getData().getConfiguration(), true);
				ImportsCollection imports = ScriptingUtils.createImportsCollection(exts);
				// Arguments here are not actually needed
				EBPInstanceReference ebpInstanceReference = new DefaultEBPInstanceReference(
					EBPType.ACTIVITY, UUID.randomUUID(), UUID.randomUUID(), UUID.randomUUID(), 0, 0, new URI[0]);
				contributions = ScriptingUtils.createScriptingExtensionContributions(
					exts, service.getSessionToken(), service, getData().getConfiguration(), ebpInstanceReference, true);

				// Set up adapters
				ScriptEngineAdapter.DataAdapter dataAdapter = new ScriptEngineAdapter.DataAdapter() {
					@Override
					public Object getInputValue(String parameterName) {
						return TestExecutionPage.this.inputParamsComponent.getValue(parameterName);
					}

					@Override
					public void setOutputValue(String parameterName, Object value) {
						TestExecutionPage.this.outputParamsComponent.setValue(parameterName, (Serializable) value);
					}
				};
				boolean immediateSuspend = false;
				// The test control adapter is created with immediate suspension switched off.
				ExecutionControlAdapter executionControl = new TestExecutionControlAdapter(immediateSuspend, null);
				LogAdapter log = new TestLogAdapter();

				// Put everything together
				ScriptExecutionContext context = new ScriptExecutionContext(
					scriptConfiguration, getData().getParameters(AccessType.READ),
					getData().getParameters(AccessType.WRITE), dataAdapter, executionControl, log, processContext,
					contributions, imports, ScriptingUtils.DEFAULT_SECRET_PATTERNS);

				// Start time is logged truncated to whole seconds.
				this.logOutput.append(">>> Test execution started at ");
				this.logOutput.append(LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString());
				this.logOutput.append(".\n\n");

				Instant start = Instant.now();
				// The finally block writes the duration even when the script throws. The duration
				// is truncated to whole seconds, so a 1.8-second run shows "1s".
				try {
					adapter.executeScript(script, context);
				} finally {
					this.logOutput.append("\n");
					this.logOutput.append(">>> Test execution took ");
					this.logOutput.append(
						Duration.between(start, Instant.now()).truncatedTo(ChronoUnit.SECONDS).getSeconds() + "s.");
					this.logOutput.append("\n");
				}

				// If nothing was thrown, then everything went well
				success = true;
				showResult = true;
				
				// Ensure all non-optional outputs were set
				for (ProcessModelParameter param : getData().getParameters(AccessType.WRITE)) {
					if (!param.isOptional() && getECWizard().getTestExecutionPage()
						.getTestOutputValues().get(param.getName()) == null) {
						String msg = "The script must provide a value for the non-optional output parameter '%s'.";
						msg = String.format(msg, param.getName());
						scriptMessages.add(new ScriptError(msg));
						success = false;
					}
				}
			} catch (ScriptEnvironmentException ex) {
				// Errors that should normally only occur while the environment is set up
				this.logOutput.append(">>> Test execution terminated with an error:");
				this.logOutput.append("\n\n");
				this.logOutput.append(StackTraceTools.stackTraceToString(ex));

				scriptMessages.add(new ScriptError(ex.getMessage(), ex));
			} catch (ScriptExecutionException ex) {
				Throwable cause = ex.getCause();
				
				// A suspension counts as success; SuspendException's duration is shown in
				// milliseconds.
				if (cause instanceof SuspendException) {
					SuspendException suspendException = (SuspendException) cause;
					
					success = true;
					showResult = true;
					
					this.logOutput.append("Script has suspended for ");
					this.logOutput.append(suspendException.getDuration() + "ms");
					this.logOutput.append(" and did provide state");
					this.logOutput.append(".");
				} else {
					this.logOutput.append(">>> Test execution terminated with an error:");
					this.logOutput.append("\n\n");
					
					// Without a cause the full stack of the wrapper is printed; otherwise its
					// message followed by the cause's stack.
					if (cause == null) {
						this.logOutput.append(StackTraceTools.stackTraceToString(ex));
					} else {
						this.logOutput.append(ex.getMessage());
						this.logOutput.append("\n");
						this.logOutput.append(StackTraceTools.stackTraceToString(cause));
					}
					
					scriptMessages.addAll(ex.getScriptErrors());
				}
			} catch (RuntimeException ex) {
				this.logOutput.append("Script test execution terminated with an exception:\n");
				this.logOutput.append(StackTraceTools.stackTraceToString(ex));

				String msg = "The test execution returned with an unexpected runtime exception.";
				msg = String.format(msg, scriptEngine);
				scriptMessages.add(new ScriptError(msg, ex));

				showResult = false;	
			} finally {
				// Always clean up references
				IoTools.closeLogged(getTestExecutionLogger(), scriptConfiguration.values());

				if (contributions != null) {
					for (Entry<String, ScriptingExtension.Contribution> contribution : contributions.entrySet()) {
						try {
							contribution.getValue()._close();
						} catch (ScriptEnvironmentException ex) {
							String msg = "An exception occured during clean-up of scripting extension contribution %s.";
							msg = String.format(msg, contribution.getKey());

							scriptMessages.add(new ScriptError(msg, ex));
							getLogger().log(Level.SEVERE, ex.getMessage(), ex);
						} catch (RuntimeException ex) {
							String msg =
								"An unexpected runtime exception occured during clean-up of scripting extension contribution %s.";
							msg = String.format(msg, contribution.getKey());

							scriptMessages.add(new ScriptError(msg, ex));
							getLogger().log(Level.SEVERE, ex.getMessage(), ex);
						}
					}
				}
			}
		}

		// Update results
		getECWizard().getScriptPage().setScriptErrors(scriptMessages, true, this.logOutputContainsWarnings);

		// When showResult is false the outputs stay disabled, as resetOutput left them at the
		// start.
		if (showResult) {
			this.outputParamsComponent.getControl().setEnabled(true);
		}

		// Success with warnings shows the warning icon, success without warnings the success icon,
		// and anything else the error icon.
		String resultIcon;
		if (success) {
			if (this.logOutputContainsWarnings) {
				resultIcon = "/images/scriptmsg_warning.png";
			} else {
				resultIcon = "/images/scriptmsg_success.png";
			}
		} else {
			resultIcon = "/images/scriptmsg_error.png";
		}

		this.lblTextExecResult.setImage(Activator.getDefault().getImage(Images.class, resultIcon));
		return success;
	}

	/**
	 * Disable output pane and clear output values.
	 */
	void resetOutput() {
		// The log is left as it is, so the last run's log stays readable after parameter or
		// configuration changes.
		this.outputParamsComponent.getControl().setEnabled(false);
		this.outputParamsComponent.clearValues();
		// Let log output untouched
	}

	/**
	 * Provide a logger instance for use in ScriptExecutionContext objects during test execution.
	 * The logger writes its output to the log area of this page.
	 *
	 * @return logger instance
	 */
	Logger getTestExecutionLogger() {
		// Each call creates a new logger that writes into this page's log area.
		return new TestExecutionLogger();
	}

	/**
	 * Maps java.util.logging levels onto the log prefixes by identity: SEVERE becomes ERROR,
	 * WARNING becomes WARNING and sets the flag, INFO stays INFO, and every other level becomes
	 * DEBUG.
	 */
	private class TestExecutionLogger extends Logger {

		TestExecutionLogger() {
			// Created with no resource bundle, so messages are used as they are given.
			super("ScriptTextExecutionLogger", null);
		}

		@Override
		public void log(LogRecord record) {
			String level;
			if (record.getLevel() == Level.SEVERE) {
				level = LOG_LEVEL_ERROR;
			} else if (record.getLevel() == Level.WARNING) {
				level = LOG_LEVEL_WARN;
				TestExecutionPage.this.logOutputContainsWarnings = true;
			} else if (record.getLevel() == Level.INFO) {
				level = LOG_LEVEL_INFO;
			} else {
				level = LOG_LEVEL_DEBUG;
			}

			String message = record.getMessage();
			Object[] parameters = record.getParameters();
			// MessageFormat is applied only when there are parameters and the message contains "{"
			// followed by a digit. For example, "Read {0} rows" with parameters [3] becomes "Read
			// 3 rows".
			if (parameters != null && parameters.length > 0
				&& Pattern.compile("\\{\\d").matcher(message).find()) { // =~ /\{\d/
				message = MessageFormat.format(message, parameters);
			}

			TestExecutionPage.this.logOutput.append(level);
			TestExecutionPage.this.logOutput.append(": ");
			TestExecutionPage.this.logOutput.append(message == null ? "null" : message);
			TestExecutionPage.this.logOutput.append("\n");

			// An attached throwable is written as a stack trace on the lines after the message.
			if (record.getThrown() != null) {
				TestExecutionPage.this.logOutput.append(StackTraceTools.stackTraceToString(record.getThrown()));
				TestExecutionPage.this.logOutput.append("\n");
			}
		}

	}

	/**
	 * LogAdapter for scripts using SLF4J-style "{}" patterns; every level reports as enabled, so
	 * no message is filtered out.
	 */
	private class TestLogAdapter implements LogAdapter {

		@Override
		public boolean isDebugEnabled() {
			return true;
		}

		@Override
		public void debug(String messagePattern, Object... args) {
			log(LOG_LEVEL_DEBUG, messagePattern, args);
		}

		@Override
		public boolean isInfoEnabled() {
			return true;
		}

		@Override
		public void info(String messagePattern, Object... args) {
			log(LOG_LEVEL_INFO, messagePattern, args);
		}

		@Override
		public boolean isWarnEnabled() {
			return true;
		}

		@Override
		public void warn(String messagePattern, Object... args) {
			// The flag is set before the line is written, so any warn call turns the result icon
			// to a warning even on success.
			TestExecutionPage.this.logOutputContainsWarnings = true;
			log(LOG_LEVEL_WARN, messagePattern, args);
		}

		@Override
		public boolean isErrorEnabled() {
			return true;
		}

		@Override
		public void error(String messagePattern, Object... args) {
			log(LOG_LEVEL_ERROR, messagePattern, args);
		}

		private void log(String level, String messagePattern, Object... args) {
			// A trailing Throwable argument is taken out of the arguments so it does not fill a
			// placeholder. For example, warn("Failed {}", "x", ex) writes "WARNING: Failed x"
			// followed by ex's stack trace.
			Throwable throwableCandidate = MessageFormatter.getThrowableCandidate(args);

			if (throwableCandidate != null) {
				args = MessageFormatter.trimmedCopy(args);
			}

			String message = MessageFormatter.arrayFormat(messagePattern, args, throwableCandidate).getMessage();

			TestExecutionPage.this.logOutput.append(level);
			TestExecutionPage.this.logOutput.append(": ");
			TestExecutionPage.this.logOutput.append(message == null ? "null" : message);
			TestExecutionPage.this.logOutput.append("\n");

			if (throwableCandidate != null) {
				TestExecutionPage.this.logOutput.append(StackTraceTools.stackTraceToString(throwableCandidate));
				TestExecutionPage.this.logOutput.append("\n");
			}
		}
	}
}
