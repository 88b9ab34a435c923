/*
 * Runs a configured external executable as one activity step and feeds its results back into the
 * activity's data. The constructor inspects the activity's parameters once to learn whether STDIN,
 * STDOUT, STDERR and a position-0 return parameter exist. run turns the input values and the
 * argument template into a command line, resolves the executable, starts it, and hands over to
 * terminateExeApplication. That method pumps the three standard streams on separate threads, waits
 * for the process, stores or logs the output and writes the exit code. reset and kill record a
 * signal value and destroy the process, and exitAfterSignal acts on that value between steps once
 * the worker thread is interrupted.
 */
package de.bellero.adept2.extensions.exesupport.environments;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.model.datamanagement.ADEPT2UDTValue;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.TaskState;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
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

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * Exposes reset and kill, which may be called while run is blocked; both communicate with run only
 * through the signal field and the exeProcess reference.
 */
public class GenericExeExecutionEnvironment extends ExecutionEnvironment
{

  /**
   * Names of the configuration attributes for the executable, its command line arguments and the
   * position of a parameter.
   */
  public static final String ATC_COMMAND_URI = "CommandURI",
      ATC_ARGUMENTS = "CommandLineArguments", PATC_POSITION = "position";

  /**
   * STDIN is looked up among the readable parameters and the other two among the writable ones; a
   * stream whose parameter is absent is not fed (stdin) or is only logged (stdout, stderr).
   */
  public static final String PNAME_STDIN = "STDIN", PNAME_STDOUT = "STDOUT", PNAME_STDERR = "STDERR";

  /**
   * the process representing the exe
   */
  protected Process exeProcess = null;

  // The last signal received for this Thread
  private int signal;

  /**
   * Fixed in the constructor. When hasReturnParameter is true, a nonzero exit code is written out
   * like any other value instead of failing the activity.
   */
  protected final boolean hasReturnParameter, hasStdInParameter, hasStdOutParameter,
      hasStdErrParameter;

  /**
   * Holder for the stream that will be copied to the process's stdin; run fills it, the stdin
   * thread consumes, closes and clears it, and the constructor hands the same holder to the
   * cleanup task.
   */
  protected final Mutable<InputStream> stdInInput;

  /**
   * Registered for this environment in the constructor; run calls clean() as its last step.
   */
  protected final Cleanup<RuntimeException> cleanup;

  /**
   * The cast of the raw MutableObject to Mutable<InputStream> is what needs the unchecked
   * suppression.
   */
  @SuppressWarnings("unchecked")
  public GenericExeExecutionEnvironment(ActivityInstance activityInstance)
  {
    super(activityInstance);
    // Only the presence of each parameter is recorded here; the values are read later in run.
    hasStdInParameter =
        (activityInstance.getParameter(PNAME_STDIN, ActivityConstants.AccessType.READ) != null);
    hasStdOutParameter =
        (activityInstance.getParameter(PNAME_STDOUT, ActivityConstants.AccessType.WRITE) != null);
    hasStdErrParameter =
        (activityInstance.getParameter(PNAME_STDERR, ActivityConstants.AccessType.WRITE) != null);
    boolean localHasReturnParameter = false;
    // The position is compared as the exact string "0", so a configured value such as "00" does
    // not count as the return parameter; the loop stops at the first match.
    for (ProcessModelParameter parameter : activityInstance
        .getParameters(ActivityConstants.AccessType.WRITE))
    {
      String paramPos = parameter.getConfiguration().getString(PATC_POSITION);
      if (paramPos != null && paramPos.equals("0"))
      {
        localHasReturnParameter = true;
        break;
      }
    }
    hasReturnParameter = localHasReturnParameter;
    // Starts out holding null, which the stdin thread treats as nothing to write.
    stdInInput = (Mutable<InputStream>) new MutableObject();
    cleanup = Cleanup.register(this);
    cleanup.addTask(
        new CleanupTask.MutableCloseTask("GenExeEnvStdInClosing", logger, this.stdInInput));
  }

  /**
   * Starts the configured executable and waits for it to terminate. The command line arguments are
   * taken from the activity configuration; {@code %n} is replaced by the value of the n-th input
   * parameter, arguments containing whitespace may be enclosed in double quotes and {@code \"},
   * {@code \%} and {@code \\} escape the respective characters. The value of the STDIN parameter,
   * if present, is written to the standard input of the process.
   *
   * @see de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment
   * @see de.bellero.adept2.model.execution.data.ActivityData
   */
  @Override
  public void run()
  {
    RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();
    ProgressMonitor progressMonitor = sessionContext.getProgressMonitor();
    // When a reset is already pending, this stays null, and the command line is then never built,
    // so null never reaches createParameterStringForExeApplication.
    Object[] parameterValues = null;
    // Input values are read only when no reset is pending; otherwise parameterValues stays null.
    // Once a reset was seen, the later steps are skipped as well.
    boolean exit = exitAfterSignal(runtimeEnvironment);
    if (!exit)
    {
      parameterValues = actData.getInputValues();
    }

    // The STDIN value is turned into bytes even if a reset was already seen; scalar types are
    // written as their text form using the platform default charset, e.g. the integer 42 becomes
    // the two bytes of "42".
    if (hasStdInParameter)
    {
      ProcessModelParameter parameter = actData.getInputParam(PNAME_STDIN);
      String name = parameter.getName();
      InputStream stdIn;
      switch (parameter.getDataType())
      {
        case INTEGER:
          long l = actData.readInputInteger(name);
          stdIn = new ByteArrayInputStream(Long.toString(l).getBytes());
          break;
        case FLOAT:
          double d = actData.readInputFloat(name);
          stdIn = new ByteArrayInputStream(Double.toString(d).getBytes());
          break;
        case STRING:
          String s = actData.readInputString(name);
          stdIn = new ByteArrayInputStream(s.getBytes());
          break;
        case BOOLEAN:
          boolean b = actData.readInputBoolean(name);
          stdIn = new ByteArrayInputStream(Boolean.toString(b).getBytes());
          break;
        case DATE:
          Date date = actData.readInputDate(name);
          // A date is passed as its millisecond count since the epoch, not as formatted text.
          stdIn = new ByteArrayInputStream(Long.toString(date.getTime()).getBytes());
          break;
        case URI:
          URI uri = actData.readInputURI(name);
          // toASCIIString escapes any non-ASCII characters, so the bytes written are plain ASCII.
          stdIn = new ByteArrayInputStream(uri.toASCIIString().getBytes());
          break;
        case USERDEFINED:
          UDTValue udtValue = actData.readInputUDT(name);
          try
          {
            // The UDT supplies its own stream; it is not read here but copied later by the stdin
            // thread, which also closes it.
            stdIn = udtValue.getInputStream();
          }
          catch (IOException ioe)
          {
            String msg = "An IOException occurred when reading the value of UDT '%1$s' of input parameter '%2$s':\n%3$s";
            msg = String.format(msg, udtValue.getUserDefinedType(), name, ioe.getMessage());
            throw new ApplicationFailedException(msg,
                "ADEPT2:ExecEnvironment:UDTInputStreamReadingFailed", 810000);
          }
          break;
        // Any data type not handled above ends the activity with an exception before the process
        // is started.
        default:
          String msg =
              new StringBuilder("Unknown parameter type: ").append(parameter.getDataType())
                  .toString();
          String state = "Unknown parameter type.";
          throw new ApplicationFailedException(msg, state, 1100004);
      }
      // Read by the stdin thread created in terminateExeApplication, which runs after the process
      // exists.
      stdInInput.setValue(stdIn);
    }

    // Once exit is true it stays true, so a reset seen at any check skips every later step.
    exit = exit || exitAfterSignal(runtimeEnvironment);
    if (!exit)
    {
      // build command line, start process
      String commandLineParameters = actData.getConfString(ATC_ARGUMENTS, "");
      logger.info("Command line parameters: " + commandLineParameters);
      // The template comes from the CommandLineArguments configuration (empty when missing) and is
      // split into separate arguments, so no shell quoting is involved.
      String[] commandLine = createParameterStringForExeApplication(commandLineParameters, parameterValues);
      logger.info("Command line after parsing: " + Arrays.toString(commandLine));
      progressMonitor.beginTask(-1);
      progressMonitor.setTaskState(TaskState.CALCULATING);

      // The configured URI may be absolute, a class path resource name or a bare name looked up
      // along PATH.
      URI executablePath = absolutePathToExecutable(actData.getConfURI(ATC_COMMAND_URI));
      startExeApplication(executablePath, commandLine);
    }

    // wait for the process to terminate + handle signals
    if (!exit && !exitAfterSignal(runtimeEnvironment))
      terminateExeApplication(parameterValues);

    // Reached after a reset as well as after a normal run; an exception thrown earlier skips these
    // three steps.
    progressMonitor.setTaskState(TaskState.FINISHED);
    progressMonitor.endTask();
    cleanup.clean();
  }

  /**
   * Destroying the process lets a blocked waitFor return; the value 28 is the one exitAfterSignal
   * treats as a reset.
   */
  @Override
  public boolean reset()
  {
    if (exeProcess != null)
      exeProcess.destroy();
    // reset signal
    return signal(28);
  }

  @Override
  public boolean signal(int signal)
  {
    // Only recorded here; it takes effect when exitAfterSignal next runs on an interrupted thread
    // and dispatch returns true.
    this.signal = signal;
    return true;
  }

  @Override
  public boolean suspend()
  {
    // Suspending is not supported, so callers are always told it failed.
    return false;
  }

  @Override
  public boolean kill()
  {
    // The value 14336 is the one exitAfterSignal turns into an ApplicationFailedException.
    if (exeProcess != null)
      exeProcess.destroy();
    // kill signal
    return signal(14336);
  }

  // signal-handling method
  protected boolean exitAfterSignal(RuntimeEnvironment runtimeEnvironment)
  {
    // Thread.interrupted clears the interrupt flag, so each interruption is examined once; the
    // recorded signal is read only when dispatch returns true. A kill throws, a reset calls
    // applicationReset and returns true, and every other value returns false with the interrupt
    // already consumed.
    boolean ret = false;
    if (Thread.interrupted())
    {
      if (runtimeEnvironment.dispatch())
        switch (signal)
        {
          case 14336:
            throw new ApplicationFailedException("EXE-Component was killed",
                "ADEPT2:GenericExeExecEnvironment:ApplicationKilled", 1400000);
          case 28:
            ret = true;
            runtimeEnvironment.applicationReset();
            break;
          default:
          // Ignore
        }
    }
    return ret;
  }

  // start the application process
  protected void startExeApplication(URI path, String[] commandString)
  {
    // The executable path goes first, followed by the parsed arguments; getPath turns a file URI
    // such as file:/opt/tool into /opt/tool.
    String[] command = new String[commandString.length + 1];
    command[0] = path.getPath();
    System.arraycopy(commandString, 0, command, 1, commandString.length);
    Runtime rt = Runtime.getRuntime();
    logger.info("Executing command '" + Arrays.toString(command) + "'.");
    try
    {
      // The array form of exec starts the program directly, with each element as one argument and
      // no shell interpretation.
      this.exeProcess = rt.exec(command);
    }
    catch (IOException e1)
    {
      // The IOException is logged with the full command and then rethrown wrapped, so the activity
      // fails.
      logger.log(Level.SEVERE,
          String.format("An IO Exception occurred while executing '%s'! Aborting!",
              Arrays.toString(command)),
          e1);
      throw new ApplicationFailedException(
          "The EXE-Component could not be started, an IOException was raised. Cancelling execution",
          "ADEPT2:GenericExeExecEnvironment:EXEStartFailed", 1000000, e1);
    }
  }

  // wait for the application process to terminate and collect its output
  protected void terminateExeApplication(Object[] outputParameters)
  {
    // exitAfterSignal becomes true only when a reset was recognised; it then suppresses reading
    // the exit value and writing the outputs.
    boolean exeProcessTerminated = false, exitAfterSignal = false;
    RuntimeEnvironment runtimeEnvironment = sessionContext.getRuntimeEnvironment();

    final ByteArrayOutputStream stdErrOutput = new ByteArrayOutputStream();
    ByteArrayOutputStream stdOutOutput = new ByteArrayOutputStream();

    // Counted down once by the stdout reader and once by the stderr reader in their finally
    // blocks, so the await below returns even when a read fails; the stdin writer is not counted.
    final CountDownLatch stdErrOutLatch = new CountDownLatch(2);

    // Local copy so the anonymous Runnables can reach the logger.
    final Logger logger = this.logger;
    // Push exe stderr output to buffer
    Thread stdErrThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Both output streams are drained on their own threads while the main thread waits,
        // because a process can block once an unread pipe buffer fills up.
        InputStream errorStream = GenericExeExecutionEnvironment.this.exeProcess.getErrorStream();
        try
        {
          errorStream.transferTo(stdErrOutput);
        }
        catch (IOException ioe)
        {
          logger.log(Level.INFO, "Problem reading STDERR of the process.", ioe);
        }
        finally
        {
          stdErrOutLatch.countDown();
        }
      }
    }, Thread.currentThread().getName() + "-STDERR");
    stdErrThread.start();

    // Push exe stdout output to buffer
    Thread stdOutThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        InputStream outputStream = GenericExeExecutionEnvironment.this.exeProcess.getInputStream();
        try
        {
          outputStream.transferTo(stdOutOutput);
        }
        catch (IOException ioe)
        {
          logger.log(Level.INFO, "Problem reading STDOUT of the process.", ioe);
        }
        finally
        {
          stdErrOutLatch.countDown();
        }
      }
    }, Thread.currentThread().getName() + "-STDOUT");
    stdOutThread.start();

    // Push the STDIN value to the exe and close its input afterwards
    Thread stdInThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // The try-with-resources closes the process's stdin in every case, so a program reading
        // its input sees end of file even when there is no STDIN parameter.
        try (OutputStream outputStream = GenericExeExecutionEnvironment.this.exeProcess.getOutputStream())
        {
          if (GenericExeExecutionEnvironment.this.hasStdInParameter)
          {
            // The source stream is closed after copying and the holder cleared, so the cleanup
            // task no longer finds it.
            try (InputStream input = GenericExeExecutionEnvironment.this.stdInInput.getValue())
            {
              if (input != null)
              {
                input.transferTo(outputStream);
              }
            }
            GenericExeExecutionEnvironment.this.stdInInput.setValue(null);
          }
        }
        catch (IOException ioe)
        {
          logger.log(Level.INFO, "Problem writing STDIN of the process.", ioe);
        }
      }
    }, Thread.currentThread().getName() + "-STDIN");
    stdInThread.start();

    // waitFor is retried after each interrupt. The interrupt flag is set again so that
    // exitAfterSignal sees it; only a recognised reset ends the wait early, a kill throws out of
    // this method, and any other signal resumes waiting.
    while (!exeProcessTerminated)
    {
      try
      {
        exeProcess.waitFor();
        exeProcessTerminated = true;
      }
      catch (InterruptedException e1)
      {
        Thread.currentThread().interrupt(); // Reset interruption status
        exitAfterSignal = exitAfterSignal(runtimeEnvironment);
        exeProcessTerminated = exitAfterSignal;
      }
    }

    // After a normal termination the signals are checked once more, so a reset that arrived
    // meanwhile still skips the output step.
    if (!exitAfterSignal)
      exitAfterSignal = exitAfterSignal(runtimeEnvironment);
    // Clear interrupts which the call to exitAfterSignal might not have cleared.
    Thread.interrupted();
    boolean stdOutErrTerminated = false;
    // Waiting for the readers is retried after every interrupt, so the buffers are never read
    // while a reader thread may still be writing to them.
    while (!stdOutErrTerminated)
    {
      try
      {
        stdErrOutLatch.await();
        stdOutErrTerminated = true;
      }
      catch (InterruptedException ie)
      {
        logger.log(Level.INFO,
            "Interrupted while waiting for the output reader threads to finish.", ie);
      }
    }
    // The complete stderr text goes to the STDERR parameter when there is one, otherwise into the
    // log at INFO level.
    byte[] stdErr = stdErrOutput.toByteArray();
    if (hasStdErrParameter)
    {
      try
      {
        // storeOutput writes only STRING and USERDEFINED parameters; for any other type nothing is
        // stored and no error is raised.
        storeOutput(stdErr, actData.getOutputParam(PNAME_STDERR));
      }
      catch (IOException e1)
      {
        logger.log(Level.WARNING, "Problem storing / logging STDERR of the process.", e1);
      }
    }
    else
    {
      logOutput(stdErr, Level.INFO, "STD_ERR");
    }

    // Handled the same way as stderr, using the STDOUT parameter.
    byte[] stdOut = stdOutOutput.toByteArray();
    if (hasStdOutParameter)
    {
      try
      {
        storeOutput(stdOut, actData.getOutputParam(PNAME_STDOUT));
      }
      catch (IOException e1)
      {
        logger.log(Level.WARNING, "Problem storing / logging STDOUT of the process.", e1);
      }
    }
    else
    {
      logOutput(stdOut, Level.INFO, "STD_OUT");
    }

    // Retrieve exit status of the application - if the execution has not been
    // interrupted and the process has terminated properly.
    int exitValue = Integer.MIN_VALUE;
    // The exit value is read only when no reset was seen; otherwise it keeps Integer.MIN_VALUE and
    // is never written.
    if (!exitAfterSignal)
    {
      exitValue = exeProcess.exitValue();
      logger.info("The EXE-Component has an exitValue of " + exitValue);
    }

    // A last signal check; a reset here skips writing outputs and applicationClosed.
    if (!exitAfterSignal && !exitAfterSignal(runtimeEnvironment))
    {
      // Set exit status of the application as output parameter of the activity.
      actData.writeOutputValues((long) exitValue, outputParameters);
      actData.closeUnknown(outputParameters);

      // Without a return parameter a nonzero exit fails the activity, e.g. exit code 3 gives the
      // state "ADEPT2:GenericExeExecEnvironment:EXEExitCode:3".
      if (exitValue != 0 && !hasReturnParameter)
      {
      // throw an activity exception, if the application exits with an
      // exit value unequal 0.
        String message = String.format(
            "The EXE process returned a value unequal 0 (exit code: %s)! Application failed",
            exitValue);
        throw new ApplicationFailedException(message,
            "ADEPT2:GenericExeExecEnvironment:EXEExitCode:" + exitValue, 1000001);
      }
    // if everything went well, the application has closed.
      runtimeEnvironment.applicationClosed();
    }
  }

  // create a command string with parameter values from input parameters
  public String[] createParameterStringForExeApplication(String commandStringTemplate,
      Object[] parameterValues)
  {
    // Each pass skips leading whitespace and lets parseNextCommand consume one argument. For the
    // template -f "%1 x" \%2 with input values {"a"}, the result is ["-f", "a x", "%2"]: the
    // quotes keep the space, %1 takes the first value, and \% stays literal.
    List<String> result = new ArrayList<>();

    for (int i = 0; i < commandStringTemplate.length();)
    {
      // Skip empty parameters and whitespace (i.e. multiple whitespace in a row instead of single separators).
      while (i < commandStringTemplate.length()
          && Character.isWhitespace(commandStringTemplate.charAt(i)))
        i++;
      // Check if this is the end
      if (i >= commandStringTemplate.length())
        break;

      StringBuilder command = new StringBuilder();
      i = parseNextCommand(commandStringTemplate, parameterValues, command, i);
      result.add(command.toString());
    }
    return result.toArray(new String[result.size()]);
  }

  /**
   * Returns the index just past the argument and any whitespace after it. The block flag marks
   * that a double quote was seen; while it is set, whitespace is copied into the argument instead
   * of ending it. Quote characters themselves are never appended.
   */
  private int parseNextCommand(String commandStringTemplate, Object[] parameterValues,
      StringBuilder command, int currentIndex)
  {
    int i = currentIndex;
    boolean block = false;
    int commandStart = i;
    char currentChar = commandStringTemplate.charAt(i);
    while (i < commandStringTemplate.length())
    {
      switch (currentChar)
      {
        case ('"'):
          if (!block)
          {
            // A quote in the middle of an argument is logged and also opens a block, e.g. a"b c"
            // yields the single argument ab c.
            if (i == commandStart)
            {
              // block at the beginning of a parameter
              block = true;
            }
            else
            {
              logger.warning(String.format(
                  "Unescaped Blockmarker inside command in Command String '%s' (at Position %d)",
                  commandStringTemplate, i));
              block = true;
            }
          }
          else
          {
            // block end
            if (i + 1 >= commandStringTemplate.length()
                || Character.isWhitespace(commandStringTemplate.charAt(i + 1)))
            {
              // This is the correct end of the command
              ++i;
              while (i < commandStringTemplate.length()
                  && Character.isWhitespace(commandStringTemplate.charAt(i)))
              {
                // Skip all empty parameters and whitespace
                ++i;
              }
              return i; // We will process the next parameter in the next loop
            }
            logger.warning(String.format(
                "No Whitespace between block end and next parameter in Command String '%s'(at Position %d)",
                commandStringTemplate, i + 1));
          }
          break;
        case ('\\'):
          // Escaped char
          ++i;
          // A backslash at the very end adds nothing; any other escaped character is appended
          // without the backslash, with a warning unless it is a quote, percent sign or backslash.
          if (i >= commandStringTemplate.length())
          {
            logger.severe(String.format("Spurious '\\' at the end of the Command String '%s'",
                commandStringTemplate));
          }
          else
          {
            currentChar = commandStringTemplate.charAt(i);
            switch (currentChar)
            {
              case ('"'):
              case ('%'):
              case ('\\'):
                command.append(currentChar);
                break;
              default:
                // Skip escapechar and just append the char.
                logger.warning(String.format(
                    "Unnecessarily escaped char '%s' in Command String '%s' (at Position %d), ignoring!",
                    currentChar, commandStringTemplate, i));
                command.append(currentChar);
            }
          }
          break;
        case ('%'):
          // Replace with corresponding parameter
          if (i + 1 >= commandStringTemplate.length())
          {
            logger.severe(String.format("Spurious '%%' at the end of the Command String '%s'",
                commandStringTemplate));
          }
          else
          {
            StringBuilder paramIndex = new StringBuilder(2);
            currentChar = commandStringTemplate.charAt(i + 1);
            // Digits are collected greedily, so %12 refers to the twelfth input value, not the
            // first followed by 2.
            while (Character.isDigit(currentChar))
            {
              ++i;
              paramIndex.append(currentChar);
              if (i + 1 < commandStringTemplate.length())
              {
                currentChar = commandStringTemplate.charAt(i + 1);
              }
              else
              {
                break;
              }
            }
            // A percent sign not followed by a digit is kept literally, e.g. %x stays %x; this
            // break leaves only the inner switch, and the character after % is then handled
            // normally.
            if (paramIndex.length() == 0)
            {
              logger.severe(String.format(
                  "Incorrect use of '%%', no Parameter number given in Command String '%s' (at Position %d)",
                  commandStringTemplate, i));
              command.append('%');
              break;
            }
            // Template positions start at 1 while the array starts at 0, so %0 becomes -1 and
            // yields an empty string; a digit run too large for an int makes parseInt throw
            // NumberFormatException.
            int paramPos = Integer.parseInt(paramIndex.toString()) - 1;
            command.append(getParameterValue(parameterValues, paramPos));
          }
          break;
        default:
          command.append(currentChar);
      }
      ++i;
      if (i >= commandStringTemplate.length())
      {
        break;
      }
      currentChar = commandStringTemplate.charAt(i);
      // A character that is not whitespace continues the current argument and is handled at the
      // top of the loop.
      if (!Character.isWhitespace(currentChar))
      {
        // currentChar is no Whitespace, thus no parameter end.
        continue;
      }
      if (block)
      {
        // We are inside a command, keep whitespace
        command.append(currentChar);
        ++i;
        if (i >= commandStringTemplate.length())
        {
          break;
        }
        currentChar = commandStringTemplate.charAt(i);
        // Inside a block the whole run of whitespace is copied; the first following character is
        // left in currentChar for the next pass of the loop.
        while (i < commandStringTemplate.length() && Character.isWhitespace(currentChar))
        {
          command.append(currentChar);
          ++i;
          if (i < commandStringTemplate.length())
          {
            currentChar = commandStringTemplate.charAt(i);
          }
        }
      }
      else
      {
        // End of parameter
        while (i < commandStringTemplate.length()
            && Character.isWhitespace(commandStringTemplate.charAt(i)))
        {
          // Skip all empty parameters and whitespace
          ++i;
        }
        return i;
      }
    }
    // Reaching the end with the block still open is only logged; the collected text is still used
    // as the last argument.
    if (block)
    {
      logger.severe(String.format("Block not closed in '%s'", commandStringTemplate));
    }
    return i;
  }

  /**
   * A missing position and a null value both yield an empty string after a warning, so that
   * argument is still passed to the program, but empty.
   */
  private String getParameterValue(Object[] parameterValues, int paramPos)
  {
    // 1) Check if we know what to use as parameter.
    if (paramPos >= 0 && paramPos < parameterValues.length)
    {
      if (parameterValues[paramPos] != null)
      {
        // 2) We have a value, return it.
        return parameterValues[paramPos].toString();
      }
      else
      {
        // 2a) We have no value
        String msg =
            String.format("No valid value for parameter at position '%s' provided for '%s' ('%s').",
                paramPos, activityInstance.getName(), actData.getConfString(ATC_COMMAND_URI));
        logger.warning(msg);
      }
    }
    else
    {
      // 1a) The parameterPosition is out of bounds
      String msg = String.format("Parameter at position '%s' not provided for '%s' ('%s').",
          paramPos, activityInstance.getName(), actData.getConfString(ATC_COMMAND_URI));
      logger.warning(msg);
    }
    return "";
  }

  // get a file-URN for the executable
  private URI absolutePathToExecutable(URI executablePath)
  {
    // If the executablePath is already absolute and the file exists, return directly.
    if (executablePath.isAbsolute() && new File(executablePath).exists())
    {
      return executablePath;
    }
    // If the executablePath is not an absolute path, try to interpret as resource.
    try
    {
      // The URI text is used as a class path resource name; the returned URL is converted back
      // into a URI.
      URL url = getExecutableAsResource(executablePath.toString());
      if (url != null)
        return url.toURI();
    }
    catch (URISyntaxException e)
    {
      logger.log(Level.SEVERE, String.format(
          "URI Syntax exception while trying to get the the executable '%s' from the classloader!",
          executablePath), e);
    }

    // If an executable file still has not been found, we try if it can be found in the PATH variable.
    String[] pathDirs = System.getenv("PATH").split(File.pathSeparator);
    // Each PATH entry is joined with the URI text, e.g. /usr/bin plus tool gives /usr/bin/tool,
    // and the first existing file wins; the text is used exactly as configured.
    for (String path : pathDirs)
    {
      StringBuilder filename = new StringBuilder(path);
      filename.append(File.separatorChar);
      filename.append(executablePath.toString());
      File executableFile = new File(filename.toString());
      if (executableFile.exists())
      {
        return executableFile.toURI();
      }
    }

    // If nothing helps, throw exception.
    String message = String.format(
        "Could not find the executable '%s'! Please check the configuration of the activity and/or the correct installation of the application!",
        executablePath);
    logger.severe(message);
    // Raised only when all three lookups fail.
    throw new ApplicationEnvironmentException(message, 1000002);
  }

  // get an URL for a named file (resource)
  private URL getExecutableAsResource(String executable)
  {
    // The class loader resolves the name from the class path root, not relative to this class's
    // package.
    URL ret = getClass().getClassLoader().getResource(executable);
    if (ret != null)
      return ret;
    return null;
  }

  private void storeOutput(byte[] output, ProcessModelParameter parameter) throws IOException
  {
    String name = parameter.getName();
    // The bytes are decoded with the platform default charset.
    if (parameter.getDataType() == ProcessConstants.AdeptDataType.STRING)
    {
      actData.writeOutputString(name, new String(output));
    }
    else if (parameter.getDataType() == ProcessConstants.AdeptDataType.USERDEFINED)
    {
      // The try-with-resources closes the UDT value right after it has been written.
      try (UDTValue value = new ADEPT2UDTValue(output, parameter.getUDTName());)
      {
        actData.writeOutputUDT(name, value);
      }
    }
  }

  private void logOutput(byte[] output, Level level, String prefix)
  {
    // The whole captured output goes into one log record, prefixed with the stream name.
    logger.log(level, String.format("%1$s: %2$s", prefix, new String(output)));
  }

}
