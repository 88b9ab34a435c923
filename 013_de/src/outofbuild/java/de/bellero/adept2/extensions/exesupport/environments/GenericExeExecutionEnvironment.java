package de.bellero.adept2.extensions.exesupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.DataContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.TaskState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GenericExeExecutionEnvironment extends ExecutionEnvironment {

	/**
	 * The activity template configuration field for the command line arguments of a generic executable, format: <br/>
	 * %1 (%2, %n, ...) insert value for parameter at position 1 (2, n, ...)<br/>
	 * <b>%</b> separates the parameter position<br/>
	 * <b>"</b> separates single arguments, allows for using whitespace<br/>
	 * <b>\</b> escape char. for "%\"
	 */
	public static final String ATC_ARGUMENTS = "CommandLineArguments";

	/** The ATC URI of the executable. */
	public static final String ATC_COMMAND_URI = "CommandURI";
	/** The activity template parameter configuration field for the positional input parameters. */
	public static final String PATC_POSITION = "position";

	/** The parameter name in the activity template used for referencing the stdin stream. */
	public static final String PNAME_STDIN = "STDIN";

	/** The parameter name in the activity template used for referencing the stdout stream. */
	public static final String PNAME_STDOUT = "STDOUT";

	/** The parameter name in the activity template used for referencing the stderr stream. */
	public static final String PNAME_STDERR = "STDERR";

	/** The process object of the executable. */
	protected Process exeProcess = null;

	/**
	 * The last signal sent to this <code>ExecutionEnvironment</code>.
	 */
	private int signal;

	/** True if the activity has a parameter with "position" 0. */
	protected final boolean hasReturnParameter;

	/** True if the activity template contains a parameter named STDIN with mode=READ. */
	protected final boolean hasStdInParameter;

	/** True if the activity template contains a parameter named STDOUT with mode=WRITE. */
	protected final boolean hasStdOutParameter;

	/** True if the activity template contains a parameter named STDERR with mode=WRITE. */
	protected final boolean hasStdErrParameter;

	/** The stream containing STDIN. */
	protected InputStream stdInInput;

	/**
	 * The constructor for the <code>GenericExeExecutionEnvironment</code>.
	 *
	 * @param activityInstance
	 *            the activity instance
	 */
	public GenericExeExecutionEnvironment(ActivityInstance activityInstance) {
		super(activityInstance);

		// find "special" parameters STDIN, STDOUT, STDERR:
		hasStdInParameter = activityInstance.getParameter(PNAME_STDIN, AccessType.READ) != null;
		// STDOUT and STDERR count only as WRITE parameters, STDIN only as a READ parameter. A
		// parameter with the right name but another access type is ignored.
		hasStdOutParameter = activityInstance.getParameter(PNAME_STDOUT, AccessType.WRITE) != null;
		hasStdErrParameter = activityInstance.getParameter(PNAME_STDERR, AccessType.WRITE) != null;

		// check whether the exe returns a value ( <-> activity has a write-parameter with position "0"):
		boolean localHasReturnParameter = false;
		// Only WRITE parameters whose "position" value is exactly "0" count as the return
		// parameter. Strings such as "00" do not.
		for (ProcessModelParameter parameter : activityInstance.getParameters(AccessType.WRITE)) {
			String paramPos = parameter.getConfiguration().getString(PATC_POSITION);
			if (paramPos != null && paramPos.equals("0")) {
				localHasReturnParameter = true;
				break;
			}
		}
		// Assigned through a local variable because a final field can be set only once and the
		// loop must finish first.
		hasReturnParameter = localHasReturnParameter;
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();
		ProgressMonitor progressMonitor = sessionContext.getProgressMonitor();
		Object[] parameterValues = null;
		boolean exit = exitAfterSignal(runtimeEnvironment);
		if (!exit) {
			parameterValues = getInputParameterValues();
		}

		// prepare stream for STDIN:
		if (hasStdInParameter) {
			ProcessModelParameter parameter = activityInstance.getParameter(PNAME_STDIN, AccessType.READ);
			try {
				String name = parameter.getName();
				DataContext dataContext = sessionContext.getDataContext();

				// Values are sent as their text form in the platform default charset. For example,
				// INTEGER 42 becomes "42", and DATE becomes epoch milliseconds, so new Date(0)
				// gives "0".
				switch (parameter.getDataType()) {
				case INTEGER:
					long l = dataContext.retrieveIntegerParameterValue(name);
					stdInInput = new ByteArrayInputStream(Long.toString(l).getBytes());
					break;
				case FLOAT:
					double d = dataContext.retrieveFloatParameterValue(name);
					stdInInput = new ByteArrayInputStream(Double.toString(d).getBytes());
					break;
				case STRING:
					String s = dataContext.retrieveStringParameterValue(name);
					stdInInput = new ByteArrayInputStream(s.getBytes());
					break;
				case BOOLEAN:
					boolean b = dataContext.retrieveBooleanParameterValue(name);
					stdInInput = new ByteArrayInputStream(Boolean.toString(b).getBytes());
					break;
				case DATE:
					Date date = dataContext.retrieveDateParameterValue(name);
					stdInInput = new ByteArrayInputStream(Long.toString(date.getTime()).getBytes());
					break;
				case URI:
					URI uri = dataContext.retrieveURIParameterValue(name);
					stdInInput = new ByteArrayInputStream(uri.toASCIIString().getBytes());
					break;
				case USERDEFINED:
					UDTValue udtValue = dataContext.retrieveUDTParameterValue(name);
					stdInInput = udtValue.getValueAsStream();
					break;
				default:
					String message = "Unknown parameter type: " + parameter.getDataType();
					String state = "Unknown parameter type.";
					throw new ApplicationFailedException(message, state, 1100004L);
				}
			} catch (InvalidDataTypeException e) {
				String message = String.format("Parameter '%s' expected to have type '%s'", parameter.getName(), parameter.getDataType());
				throw new ApplicationEnvironmentException(message, -401001L);
			} catch (NoSuchParameterException e) {
				String message = "Parameter expected to exist: " + parameter.getName();
				throw new ApplicationEnvironmentException(message, -401000L);
			}
		}

		// Build and start Process

		exit = exit || exitAfterSignal(runtimeEnvironment);
		if (!exit) {
			String commandLineParameters = activityInstance.getConfiguration().getString(ATC_ARGUMENTS);
			logger.info("Command line parameters: " + commandLineParameters);

			// create the actual command to be executed
			String[] commandLine = createParameterStringForExeApplication(commandLineParameters, parameterValues);

			logger.info("Command line after parsing: " + Arrays.toString(commandLine));

			progressMonitor.beginTask(-1);
			progressMonitor.setTaskState(TaskState.CALCULATING);
			URI executablePath = absolutePathToExecutable(activityInstance.getConfiguration().getURI(ATC_COMMAND_URI));
			startExeApplication(executablePath, commandLine);
		}

		if (!exit && !exitAfterSignal(runtimeEnvironment)) {
			terminateExeApplication(parameterValues);
		}

		// finish up
		progressMonitor.setTaskState(TaskState.FINISHED);
		// Reached whether or not a reset stopped the earlier steps. Only an exception, such as the
		// one for a kill or a failed exit code, skips it.
		progressMonitor.endTask();

	}

	@Override
	public boolean reset() {
		if (exeProcess != null) {
			exeProcess.destroy();
		}
		// signal() only records the value. It takes effect once exitAfterSignal sees the thread
		// interrupted, and exitAfterSignal treats this value as a reset.
		return signal(28);
	}

	@Override
	public boolean signal(int signal) {
		this.signal = signal;
		return true;
	}

	@Override
	public boolean suspend() {
		// Suspending is not supported; an external process cannot be paused here.
		return false;
	}

	@Override
	public boolean kill() {
		if (exeProcess != null) {
			exeProcess.destroy();
		}

		// Recorded value that exitAfterSignal turns into an ApplicationFailedException.
		return signal(14336);
	}

	/**
	 * Dispatches signals received by this thread and exits the thread if the signal indicates that the application
	 * should stop running.
	 *
	 * @param runtimeEnvironment
	 *            the RuntimeEnvironment to be used for calling "applicationReset()" if necessary
	 * @return true if the run method must stop the execution and finish immediately, otherwise false
	 */
	protected boolean exitAfterSignal(RuntimeEnvironment runtimeEnvironment) {
		// Without an interrupt this returns false and leaves the flag cleared. With one, only the
		// values stored by reset() and kill() change the flow; any other signal lets execution
		// continue.
		boolean ret = false;
		// reset interrupted status:
		if (Thread.interrupted()) {
			if (runtimeEnvironment.dispatch()) {
				switch (signal) {
				case 28: // signal sent by reset()
					ret = true;

					runtimeEnvironment.applicationReset();
					break;
				case 14336: // signal sent by kill()
					throw new ApplicationFailedException("EXE-Component was killed", "ADEPT2:GenericExeExecEnvironment:ApplicationKilled", 1400000L);
				default:
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Starts the executable at the given path with the given arguments (already including substituted parameter
	 * values).
	 *
	 * @param path
	 *            the URI of the executable
	 * @param commandString
	 *            array of arguments with substituted parameter values
	 * @throws ApplicationFailedException
	 *             if an IOException is raised by the Runtime Environment while trying to execute the command string
	 */
	protected void startExeApplication(URI path, String[] commandString) {
		String[] command = new String[commandString.length + 1];
		// The executable becomes the first element, before the parsed arguments. For example,
		// file:/opt/tool with ["a", "b"] gives ["/opt/tool", "a", "b"].
		command[0] = path.getPath();
		System.arraycopy(commandString, 0, command, 1, commandString.length);

		Runtime rt = Runtime.getRuntime();

		logger.info("Executing command '" + Arrays.toString(command) + "'.");
		try {
			// Runtime.exec with an array passes each argument to the process as-is, without a
			// shell. Quoting and escaping are handled only by the template parser.
			exeProcess = rt.exec(command);
		} catch (IOException e1) {
			logger.log(Level.SEVERE, String.format("An IO Exception occurred while executing '%s'! Aborting!", Arrays.toString(command)), e1);
			throw new ApplicationFailedException("The EXE-Component could not be started, an IOException was raised. Cancelling execution", "ADEPT2:GenericExeExecEnvironment:EXEStartFailed",
					1000000L, e1);
		}
	}

	/**
	 * Waits for the started external application to terminate after finishing. Writes the output parameters with the
	 * exit value of the application and then ends the {@link #run()}.
	 *
	 * @param outputParameters
	 *            the parameter values used when writing the output values
	 * @throws ApplicationFailedException
	 *             if the RuntimeEnvironment raises an ApplicationFailedException, or the execution of the EXE fails
	 *             (exit value &lt;&gt; 0 and no return parameter)
	 */
	protected void terminateExeApplication(final Object[] outputParameters) {
		boolean isExeProcessTerminated = false;
		boolean exitAfterSignal = false;
		RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();

		// Start readers for STDERR and STDOUT:
		final ByteArrayOutputStream stdErrOutput = new ByteArrayOutputStream();
		final ByteArrayOutputStream stdOutOutput = new ByteArrayOutputStream();
		// Counts down once per output reader thread, so the wait below ends only when both STDERR
		// and STDOUT are fully read or have failed. The STDIN writer is not counted.
		final CountDownLatch stdErrOutLatch = new CountDownLatch(2);
		final Logger logger = this.logger;
		// Start STDERR thread:
		Thread stdErrThread = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream errorStream = exeProcess.getErrorStream();
				int r;
				try {
					while ((r = errorStream.read()) != -1) {
						stdErrOutput.write(r);
					}
					stdErrOutput.close();
				} catch (IOException ioe) {
					logger.log(Level.INFO, "Problem reading STDERR of the process.", ioe);
				} finally {
					stdErrOutLatch.countDown();
				}
			}
		}, Thread.currentThread().getName() + "-STDERR");
		stdErrThread.start();
		// Start STDOUT thread:
		Thread stdOutThread = new Thread(new Runnable() {

			@Override
			public void run() {
				InputStream outputStream = exeProcess.getInputStream();
				int r;
				try {
					while ((r = outputStream.read()) != -1) {
						stdOutOutput.write(r);
					}
					stdOutOutput.close();
				} catch (IOException ioe) {
					logger.log(Level.INFO, "Problem reading STDOUT of the process.", ioe);
				} finally {
					stdErrOutLatch.countDown();
				}
			}
		}, Thread.currentThread().getName() + "-STDOUT");
		stdOutThread.start();
		// Start STDIN thread:
		Thread stdInThread = new Thread(new Runnable() {

			@Override
			public void run() {
				OutputStream outputStream = exeProcess.getOutputStream();
				try {
					int i;
					if (hasStdInParameter) {
						while ((i = stdInInput.read()) != -1) {
							outputStream.write(i);
						}
					}
				} catch (IOException ioe) {
					logger.log(Level.INFO, "Problem writing STDIN of the process.", ioe);
				} finally {
					try {
						// Closing the pipe gives the child end of input. Without a STDIN parameter
						// nothing is written, so the child sees an empty input right away.
						outputStream.close();
					} catch (IOException e) {
						logger.log(Level.INFO, "Problem closing STDIN of the process (might already be closed to previous IOException).", e);
					}
				}
			}
		}, Thread.currentThread().getName() + "-STDIN");
		stdInThread.start();

		// wait until the execution terminates:
		while (!isExeProcessTerminated) {
			try {
				exeProcess.waitFor();
				isExeProcessTerminated = true; // this prepares us for postponing the termination of the run until
												// after writing the output parameters and STDOUT / STDERR
			} catch (InterruptedException e) {
				// Sets the flag again so that exitAfterSignal, which checks and clears it with
				// Thread.interrupted(), sees the interruption and dispatches the signal.
				Thread.currentThread().interrupt(); // reset interrupted-Flag
				// exit if we received a signal that caused the interruption
				// (otherwise we finish the current command, and afterwards report the signal)
				exitAfterSignal = exitAfterSignal(runtimeEnvironment);
				// Only a reset signal ends the wait early. For any other signal the loop calls
				// waitFor again and the process keeps running.
				isExeProcessTerminated = exitAfterSignal;
			}
		}

		if (!exitAfterSignal)
			exitAfterSignal = exitAfterSignal(runtimeEnvironment);

		// Clears any pending interrupt. The output must be collected completely, and a leftover
		// flag would make the latch wait throw at once.
		Thread.interrupted(); // ignore Interruptions from here on!

		// wait for the readers of stdout/stderr to finish
		boolean stdOutErrTerminated = false;
		// Retries after an interruption, so the buffers are never read while a reader thread may
		// still be writing to them.
		while (!stdOutErrTerminated) {
			try {
				stdErrOutLatch.await();
				stdOutErrTerminated = true;
			} catch (InterruptedException ie) {
				logger.log(Level.INFO, "Interrupted while waiting for the output reader threads to finish.", ie);
			}
		}

		// Log or store output:
		try {
			// STDERR is handled before STDOUT. An IOException for one is logged and does not stop
			// the other.
			ByteArrayInputStream stdErr = new ByteArrayInputStream(stdErrOutput.toByteArray());
			if (hasStdErrParameter) {
				storeOutput(stdErr, activityInstance.getParameter(PNAME_STDERR, AccessType.WRITE));
			} else {
				// InputStreamReader without a charset decodes with the platform default charset.
				logOutput(new InputStreamReader(stdErr), Level.INFO, "STD_ERR");
			}
		} catch (IOException ioe) {
			logger.log(Level.WARNING, "Problem storing / logging STDERR of the process.", ioe);
		}

		try {
			ByteArrayInputStream stdOut = new ByteArrayInputStream(stdOutOutput.toByteArray());
			if (hasStdOutParameter) {
				storeOutput(stdOut, activityInstance.getParameter(PNAME_STDOUT, AccessType.WRITE));
			} else {
				logOutput(new InputStreamReader(stdOut), Level.INFO, "STD_OUT");
			}
		} catch (IOException ioe) {
			logger.log(Level.WARNING, "Problem storing / logging STDOUT of the process.", ioe);
		}

		// Stays Integer.MIN_VALUE when a reset stopped the wait. exitValue() would throw
		// IllegalThreadStateException for a process that has not yet exited.
		int exitValue = Integer.MIN_VALUE;
		if (!exitAfterSignal) {
			exitValue = exeProcess.exitValue();
			logger.info("The EXE-Component has an exitValue of " + exitValue);
		}

		// Signals that arrived while the output was being collected are handled here. A reset
		// skips writing outputs and applicationClosed(), and a kill throws.
		if (!exitAfterSignal && !exitAfterSignal(runtimeEnvironment)) {
			// write Output Parameters (return-value, user-defined parameters)
			writeOutputValues(exitValue, outputParameters);

			// check return code
			if (exitValue != 0 && !hasReturnParameter) {
				String message = String.format("The EXE process returned a value unequal 0 (exit code: %s)! Application failed", exitValue);
				throw new ApplicationFailedException(message, "ADEPT2:GenericExeExecEnvironment:EXEExitCode:" + exitValue, 1000001L);
			}
			// notify Runtime Environment that the application terminated normally
			runtimeEnvironment.applicationClosed();
		}
	}

	/**
	 * Creates the command line for the started EXE application from the given command string including parameters by
	 * reading the individual parameter values from parameterValues.
	 *
	 * @param commandStringTemplate
	 *            the command string, the parts should be separated by ' ' (whitespace)
	 * @param parameterValues
	 *            values of input parameters
	 * @return String Array of commandString parts (Command and Parameters separated)
	 */
	public String[] createParameterStringForExeApplication(String commandStringTemplate, Object[] parameterValues) {
		// Splits the template into arguments at unquoted whitespace and substitutes %n with the
		// n-th input value. For example -f %1 "a b" x\%y with values ["in.txt"] gives ["-f",
		// "in.txt", "a b", "x%y"]. An empty or all-whitespace template gives an empty array.
		List<String> result = new ArrayList<String>();

		for (int i = 0; i < commandStringTemplate.length();) {
			// skip whitespace
			while (i < commandStringTemplate.length() && Character.isWhitespace(commandStringTemplate.charAt(i))) {
				i++;
			}
			if (i >= commandStringTemplate.length()) {
				break;
			}
			StringBuilder command = new StringBuilder();

			// Returns the index after the argument and its trailing whitespace, so the loop always
			// advances.
			i = parseNextCommand(commandStringTemplate, parameterValues, command, i);

			result.add(command.toString());

		}

		return result.toArray(new String[result.size()]);
	}

	/**
	 * Parses the next parameter, replacing all parameter references with the actual parameter values, and allocating
	 * blocks correctly.
	 */
	private int parseNextCommand(String commandStringTemplate, Object[] parameterValues, StringBuilder command, int currentIndex) {
		int i = currentIndex;
		boolean block = false;
		int commandStart = i;
		char currentChar = commandStringTemplate.charAt(i);

		while (i < commandStringTemplate.length()) {
			switch (currentChar) {
			// Any character after a backslash is taken literally. Escaping a character other than
			// ", % or \ only adds a warning. A trailing backslash is dropped with a log entry.
			case '\\': {
				i++;
				if (i >= commandStringTemplate.length()) {
					logger.severe(String.format("Spurious '\\' at the end of the Command String '%s'", commandStringTemplate));
					break;
				}
				currentChar = commandStringTemplate.charAt(i);
				switch (currentChar) {
				case '"':
				case '%':
				case '\\':
					command.append(currentChar);
					break;
				default:
					logger.warning(String.format("Unnecessarily escaped char '%s' in Command String '%s' (at Position %d), ignoring!", currentChar, commandStringTemplate, i));
					command.append(currentChar);
					break;
				}
				break;
			}
			case '"': {
				if (block) {
					if (i + 1 < commandStringTemplate.length() && !Character.isWhitespace(commandStringTemplate.charAt(i + 1))) {
						logger.warning(String.format("No Whitespace between block end and next parameter in Command String '%s'(at Position %d)", commandStringTemplate, i + 1));
					} else {
						i++;
						// skip trailing whitespace
						while (i < commandStringTemplate.length() && Character.isWhitespace(commandStringTemplate.charAt(i))) {
							i++;
						}
						return i;
					}
				} else {
					// Quotes are not part of the argument. A quote in the middle of a word, as in
					// ab"c d", starts a block after the warning, giving abc d.
					if (i == commandStart) {
						block = true;
					} else {
						logger.warning(String.format("Unescaped Blockmarker inside command in Command String '%s' (at Position %d)", commandStringTemplate, i));
						block = true;
					}
				}
				break;
			}
			case '%': {
				if (i + 1 < commandStringTemplate.length()) {
					// parse Parametername:
					StringBuilder paramIndex = new StringBuilder(2);
					currentChar = commandStringTemplate.charAt(i + 1);
					// Reads all following digits, so %12 refers to position 12, not to position 1
					// followed by "2".
					while (Character.isDigit(currentChar)) {
						i++;
						paramIndex.append(currentChar);
						if (i + 1 < commandStringTemplate.length()) {
							currentChar = commandStringTemplate.charAt(i + 1);
						} else {
							break;
						}
					}
					// A % followed by a non-digit stays a literal %. A % at the very end is
					// dropped.
					if (paramIndex.length() == 0) {
						logger.severe(String.format("Incorrect use of '%%', no Parameter number given in Command String '%s' (at Position %d)", commandStringTemplate, i));
						command.append('%');
					} else {
						// Positions in the template are 1-based, so %1 is array index 0. %0 gives
						// index -1 and therefore an empty string.
						int paramPos = Integer.parseInt(paramIndex.toString()) - 1;
						command.append(getParameterValue(parameterValues, paramPos));
					}
				} else {
					logger.severe(String.format("Spurious '%%' at the end of the Command String '%s'", commandStringTemplate));
				}
				break;
			}
			default:
				command.append(currentChar);
				break;
			}
			i++;
			if (i >= commandStringTemplate.length()) {
				break;
			}
			currentChar = commandStringTemplate.charAt(i);

			// Inside a block, whitespace is copied into the argument. Outside a block, it ends the
			// argument.
			if (Character.isWhitespace(currentChar)) {
				if (!block) {
					// skip trailing whitespace
					while (i < commandStringTemplate.length() && Character.isWhitespace(commandStringTemplate.charAt(i))) {
						i++;
					}
					return i;
				}
				command.append(currentChar);
				i++;
				if (i >= commandStringTemplate.length()) {
					break;
				}
				currentChar = commandStringTemplate.charAt(i);
				while (i < commandStringTemplate.length() && Character.isWhitespace(currentChar)) {
					command.append(currentChar);
					i++;
					if (i < commandStringTemplate.length()) {
						currentChar = commandStringTemplate.charAt(i);
					}
				}
			}
		}
		// An unclosed block makes the rest of the template one argument.
		if (block) {
			logger.severe(String.format("Block not closed in '%s'", commandStringTemplate));
		}
		return i;
	}

	/**
	 * Gets the Parameter values from the input parameter values array, taking care of ArrayIndexOutOfBounds exceptions.
	 */
	private String getParameterValue(Object[] parameterValues, int paramPos) {
		String value = "";
		// Never throws: an out-of-range position or a null value becomes an empty string and is
		// only logged as a warning.
		if (paramPos >= 0 && paramPos < parameterValues.length) {
			if (parameterValues[paramPos] != null) {
				value = parameterValues[paramPos].toString();
			} else {
				String msg = String.format("No valid value for parameter at position '%s' provided for '%s' ('%s').", paramPos, activityInstance.getName(),
						activityInstance.getConfiguration().getString(ATC_COMMAND_URI));
				logger.warning(msg);
			}
		} else {
			String msg = String.format("Parameter at position '%s' not provided for '%s' ('%s').", paramPos, activityInstance.getName(),
					activityInstance.getConfiguration().getString(ATC_COMMAND_URI));
			logger.warning(msg);
		}
		return value;
	}

	/**
	 * Retrieves and checks the absolute path of the executable.
	 *
	 * @param executablePath
	 *            given path of the executable
	 * @return file specified by the executablePath
	 * @throws ApplicationEnvironmentException
	 *             ApplicationEnvironmentException if the program specified in the activity template cannot be found on
	 *             the server
	 */
	private URI absolutePathToExecutable(URI executablePath) {
		// check for existence
		try {
			// new File(URI) throws IllegalArgumentException for relative or non-file URIs. That
			// case falls through to the other lookups.
			if (new File(executablePath).exists()) {
				return executablePath;
			}
		} catch (IllegalArgumentException e) {
			// not an absolute file URI, look for it elsewhere
		}

		// check for resource
		try {
			URL url = getExecutableAsResource(executablePath.toString());
			if (url != null) {
				return url.toURI();
			}
		} catch (URISyntaxException e) {
			logger.log(Level.SEVERE, String.format("URI Syntax exception while trying to get the the executable '%s' from the classloader!", executablePath), e);
		}

		// for all paths defined in the PATH variable
		for (String path : System.getenv("PATH").split(File.pathSeparator)) {
			StringBuilder filename = new StringBuilder(path);
			filename.append(File.separatorChar);
			filename.append(executablePath.toString());
			// check for existence of file <PATH-entry>/<executable>
			File executableFile = new File(filename.toString());
			if (executableFile.exists()) {
				return executableFile.toURI();
			}
		}

		// did not find the executable
		String message = String.format("Could not find the executable '%s'! Please check the configuration of the activity and/or the correct installation of the application!", executablePath);
		logger.severe(message);
		throw new ApplicationEnvironmentException(message, 1000002L);
	}

	/**
	 * Uses the classloader to find the executable in question.
	 *
	 * @param executable
	 *            the name of the executable
	 * @return URL of the executable, or null if not found
	 */
	private URL getExecutableAsResource(String executable) {
		URL ret = getClass().getClassLoader().getResource(executable);
		if (ret != null) {
			return ret;
		}

		return null;
	}

	/**
	 * Writes STDOUT or STDERR into the given output parameter (<code>String</code> or <code>UDT</code>).
	 *
	 * @param inputStream
	 *            the <code>InputStream</code> with the STDOUT / STDERR contents.
	 * @param parameter
	 *            the output parameter of the activity (STDOUT or STDERR)
	 * @throws IOException
	 *             if there are problems reading from the stream
	 * @throws ApplicationEnvironmentException
	 *             if the output parameter does not exist or has an unexpected type
	 */
	private void storeOutput(InputStream inputStream, ProcessModelParameter parameter) throws IOException {
		try {
			String name = parameter.getName();
			if (parameter.getDataType() == AdeptDataType.STRING) {
				StringBuilder string = new StringBuilder();
				int r;
				// Each byte becomes one char of the same value, for example 0x41 becomes 'A'.
				// Multi-byte sequences are not combined into one character.
				while ((r = inputStream.read()) != -1) {
					string.append((char) r);
				}
				sessionContext.getDataContext().storeStringParameterValue(name, string.toString());
			} else if (parameter.getDataType() == AdeptDataType.USERDEFINED) {
				ADEPT2UDTValue value = new ADEPT2UDTValue(parameter.getUDTName(), inputStream);
				sessionContext.getDataContext().storeUDTParameterValue(name, value);
			}
		} catch (InvalidDataTypeException e) {
			String message = String.format("Parameter '%s' expected to have type '%s'", parameter.getName(), parameter.getDataType());
			throw new ApplicationEnvironmentException(message, -401001L);
		} catch (NoSuchParameterException e) {
			String message = "Parameter expected to exist: " + parameter.getName();
			throw new ApplicationEnvironmentException(message, -401000L);
		}
	}

	/**
	 * Logs the contents of STDOUT or STDERR using the given logging {@link Level}. The whole output is logged as one
	 * message, using the format: <code>prefix + ": " + output</code>
	 *
	 * @param outputReader
	 *            the <code>InputStreamReader</code> with the STDOUT / STDERR contents.
	 * @param level
	 *            the logging level
	 * @param prefix
	 *            the prefix of the logged message
	 * @throws IOException
	 *             if problems occur while reading the STDOUT or STDERR stream
	 */
	private void logOutput(InputStreamReader outputReader, Level level, String prefix) throws IOException {
		// read the complete output:
		StringBuilder s = new StringBuilder();
		int r;
		while ((r = outputReader.read()) != -1) {
			s.append((char) r);
		}
		// The whole output becomes one log record, for example "STD_OUT: done".
		logger.log(level, String.format("%1$s: %2$s", prefix, s.toString()));
	}

}
