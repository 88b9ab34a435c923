/*
 * Runs GenericExeExecutionEnvironment end to end with /bin/sh, and supplies the run and
 * htmlContext helpers that other component tests reuse. run fills a SettableDataContext and an
 * ActivityInstance from the given parameters and fakes the RuntimeEnvironment and the
 * ProgressMonitor with dynamic proxies. It then calls init and run on the component, in that
 * order, and returns the data context for assertions. sh fixes two positioned inputs plus STDIN,
 * so each test varies only the arguments and the outputs. The reset tests build their own runtime
 * proxy that records every call, and verdict runs ExeCheck on a modelled activity.
 */
package de.bellero.adept2.extensions.exesupport.environments;

import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.activity;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.check;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.conf;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.manager;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.param;
import static de.bellero.adept2.core.checks.processmodel.activity.AllExecutableComponentChecksTest.params;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.bellero.adept2.core.checks.processmodel.activity.ExecutableComponentCheck;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.exesupport.checks.ExeCheck;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultActivityInstance;
import de.bellero.adept2.model.execution.defaultimplementation.DefaultParameterDataContext;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.globals.ProcessConstants.ExecutionMode;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.model.runtimeenvironment.GUIContext;
import de.bellero.adept2.model.runtimeenvironment.ProgressMonitor;
import de.bellero.adept2.model.runtimeenvironment.RuntimeEnvironment;
import de.bellero.adept2.model.runtimeenvironment.SettableDataContext;
import de.bellero.adept2.model.runtimeenvironment.defaultimplementation.DefaultSessionContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext;
import de.bellero.adept2.ui.htmlgui.HTMLContext.HTTPReply;

import java.io.Serializable;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The EXE activity: the command line is built from the configured arguments and the inputs, STDIN is fed to the
 * process, STDOUT and the exit code are written back; a non-zero exit code without a return parameter fails.
 */
public class GenericExeExecutionEnvironmentTest
{
	/**
	 * Runs the execution environment as the runtime starts it, with a progress monitor and a runtime environment that
	 * records the close and answers the other calls of a running activity with their defaults.
	 */
	public static SettableDataContext run(Function<ActivityInstance, ExecutionEnvironment> env, String component, String operation,
			ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Serializable> in, List<ProcessModelParameter> out,
			AtomicBoolean closed, GUIContext gui)
	{
		// No session and no activity reference: the short form for components that need neither.
		return run(env, component, operation, conf, in, out, closed, gui, null, null);
	}

	/**
	 * A web form context that answers the form at once with the given reply; the page it is given goes to page, if
	 * any.
	 */
	public static HTMLContext htmlContext(HTTPReply reply, AtomicReference<String> page)
	{
		// Each method the component calls on the form context is answered by its name; any other
		// method throws, so an unexpected call fails the test.
		return (HTMLContext) Proxy.newProxyInstance(HTMLContext.class.getClassLoader(), new Class<?>[] { HTMLContext.class },
				(p, m, a) -> {
					switch (m.getName())
					{
						case "getRelativeLink":
							// The HTML template test expects this text in place of the %BaseURL%
							// reference in the rendered page.
							return "./form-4711";
						case "setInitialContent":
							// The page is given as the first argument; with a null holder it is
							// simply dropped.
							if (page != null)
							{
								page.set((String) a[0]);
							}
							return null;
						case "waitForHTTPReply":
							// Returns the canned reply at once, so the component never waits for a
							// user.
							return reply;
						case "setFinalResponse":
							return null;
						default:
							throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	/** As above, for a session of the given user at the given activity of a process instance. */
	public static SettableDataContext run(Function<ActivityInstance, ExecutionEnvironment> env, String component, String operation,
			ChangeableActivityConfiguration conf, Map<ProcessModelParameter, Serializable> in, List<ProcessModelParameter> out,
			AtomicBoolean closed, GUIContext gui, ClientSessionFactory session, EBPInstanceReference activityRef)
	{
		// Inputs and outputs are registered in map order and list order; the same parameters also
		// go into the activity instance below.
		SettableDataContext dc = new SettableDataContext();
		in.forEach(dc::addInputParameter);
		out.forEach(dc::addOutputParameter);
		// The component, operation, configuration and parameters given to run go into the
		// instance; every other argument is the same for all callers.
		ActivityInstance ai = new DefaultActivityInstance(UUID.randomUUID(), null, null, "template", "instance", component, operation, "default",
				component, component, "", component, null, null, null, "NullContext", new ExecutionControlProperties(false, false, false),
				false, null, null, conf, in.keySet(), out,
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
		// Answers the calls a running component makes. applicationClosed sets the flag that
		// callers assert, and dispatch answers false here, whereas the reset tests answer true or
		// the result of reset().
		RuntimeEnvironment rte = (RuntimeEnvironment) Proxy.newProxyInstance(RuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { RuntimeEnvironment.class }, (p, m, a) -> {
					switch (m.getName())
					{
						case "getLogger":
							return Logger.getLogger(component);
						case "getLocalisedActivityInstance":
							return ai;
						case "applicationClosed":
							closed.set(true);
							return null;
						case "dispatch":
							return false;
						case "setSavepoint":
						case "setApplicationState":
						case "getApplicationState":
						case "getLastSavepoint":
							return null;
						default:
							// Any call not listed throws, so a component that begins to use
							// another runtime method fails these tests.
							throw new UnsupportedOperationException(m.getName());
					}
				});
		ProgressMonitor monitor = (ProgressMonitor) Proxy.newProxyInstance(ProgressMonitor.class.getClassLoader(),
				new Class<?>[] { ProgressMonitor.class }, (p, m, a) -> null);
		// The factory receives the same instance that the runtime proxy returns from
		// getLocalisedActivityInstance.
		ExecutionEnvironment ee = env.apply(ai);
		// The current thread is given as the activity's thread, and run below is called on that
		// same thread.
		ee.init(new DefaultSessionContext(session, "session", activityRef, dc, gui, rte, monitor, ExecutionMode.PRODUCTION, null, null,
				Thread.currentThread()));
		ee.run();
		return dc;
	}

	/**
	 * The position configuration ties a parameter to the command line: positions 1 and up are
	 * referenced as %1, %2 in the arguments, while position 0 receives the exit code.
	 */
	static ProcessModelParameter at(String name, AdeptDataType type, String position)
	{
		return param(name, type, conf("position", position));
	}

	static SettableDataContext sh(String arguments, ProcessModelParameter... out)
	{
		// A LinkedHashMap, so the inputs are registered in a fixed order.
		Map<ProcessModelParameter, Serializable> in = new LinkedHashMap<>();
		in.put(at("greeting", AdeptDataType.STRING, "1"), "hello world");
		in.put(at("count", AdeptDataType.INTEGER, "2"), 7L);
		// STDIN has no position; its value goes to the process's standard input, which the cat in
		// the first test copies to STDOUT.
		in.put(param("STDIN", AdeptDataType.STRING, null), "from stdin");
		AtomicBoolean closed = new AtomicBoolean();
		SettableDataContext dc = run(GenericExeExecutionEnvironment::new, "de.bellero.exe.EXE", "execute",
				conf("CommandURI", "file:///bin/sh", "CommandLineArguments", arguments), in, List.of(out), closed, null);
		// Reached only when run returns normally; in that case the component must have reported
		// the close.
		assertTrue(closed.get());
		return dc;
	}

	@Test
	void passesInputsAndStdinAndWritesStdout() throws Exception
	{
		// %1 stays one argument although its value holds a blank; the quoted block is one argument too
		SettableDataContext dc = sh("-c \"echo \\\"$0|$1\\\"; cat\" %1 %2", param("STDOUT", AdeptDataType.STRING, null));
		// sh -c binds the words after the script to $0 and $1, so $0 is "hello world" from %1 and
		// $1 is 7 from %2. echo therefore prints "hello world|7" and a newline, and cat then
		// appends the STDIN text, which has no trailing newline.
		assertEquals("hello world|7\nfrom stdin", dc.storedStringParameterValue("STDOUT"));
	}

	/** The exit code is written to the return parameter at position 0 (as a long). */
	@Test
	void exitCodeIsWrittenToTheReturnParameterInsteadOfFailing() throws Exception
	{
		// exit 4 with a return parameter at position 0: the run completes normally and rc holds 4.
		SettableDataContext dc = sh("-c \"exit 4\" %1 %2", at("rc", AdeptDataType.INTEGER, "0"));
		assertEquals(4, dc.storedIntegerParameterValue("rc"));
	}

	@Test
	void nonZeroExitWithoutReturnParameterFails()
	{
		// exit 2 with no outputs: the non-zero code fails the run, so the close assertion in sh is
		// never reached.
		assertThrows(ApplicationFailedException.class, () -> sh("-c \"exit 2\" %1 %2"));
	}

	/** A reset pending when the activity runs stops it: the reset is reported and no process is started. */
	@Test
	void pendingResetStartsNoProcess()
	{
		// This context is built by hand because the runtime proxy here differs from run's proxy:
		// it records every call, and any method not listed answers null instead of throwing.
		Map<ProcessModelParameter, Serializable> in = Map.of(at("greeting", AdeptDataType.STRING, "1"), "hello");
		SettableDataContext dc = new SettableDataContext();
		in.forEach(dc::addInputParameter);
		ChangeableActivityConfiguration conf = conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "-c \"exit 0\" %1");
		ActivityInstance ai = new DefaultActivityInstance(UUID.randomUUID(), null, null, "template", "instance", "de.bellero.exe.EXE", "execute",
				"default", "de.bellero.exe.EXE", "de.bellero.exe.EXE", "", "de.bellero.exe.EXE", null, null, null, "NullContext",
				new ExecutionControlProperties(false, false, false), false, null, null, conf, in.keySet(), List.of(),
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
		List<String> calls = new java.util.ArrayList<>();
		RuntimeEnvironment rte = (RuntimeEnvironment) Proxy.newProxyInstance(RuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { RuntimeEnvironment.class }, (p, m, a) -> {
					calls.add(m.getName());
					switch (m.getName())
					{
						case "getLogger":
							return Logger.getLogger("de.bellero.exe.EXE");
						case "getLocalisedActivityInstance":
							return ai;
						case "dispatch":
							// Answers true, unlike run's proxy, which answers false.
							return true;
						default:
							return null;
					}
				});
		ProgressMonitor monitor = (ProgressMonitor) Proxy.newProxyInstance(ProgressMonitor.class.getClassLoader(),
				new Class<?>[] { ProgressMonitor.class }, (p, m, a) -> null);
		GenericExeExecutionEnvironment ee = new GenericExeExecutionEnvironment(ai);
		ee.init(new DefaultSessionContext(null, "session", null, dc, null, rte, monitor, ExecutionMode.PRODUCTION, null, null,
				Thread.currentThread()));
		// The reset is requested before run, so it is already pending when run begins.
		ee.reset();
		// Interrupts this thread, which is the one given to the session context, before run
		// starts.
		Thread.currentThread().interrupt();
		try
		{
			ee.run();
		}
		finally
		{
			// Clears the interrupt flag whatever run did, so the flag does not leak into later
			// tests on this thread.
			Thread.interrupted();
		}
		// The reset was reported and the close was not, so the activity ended as reset and no
		// normal close happened.
		assertTrue(calls.contains("applicationReset"));
		assertFalse(calls.contains("applicationClosed"));
	}

	/** A reset dispatched while the process runs ends the activity as reset, not as failed by the exit code of the destroyed process. */
	@Test
	void resetWhileRunningIsReportedAsReset() throws Exception
	{
		// exec replaces the shell with sleep, so destroying the process ends sleep itself; the 30
		// seconds only need to outlast the reset.
		ChangeableActivityConfiguration conf = conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "-c \"exec sleep 30\"");
		ActivityInstance ai = new DefaultActivityInstance(UUID.randomUUID(), null, null, "template", "instance", "de.bellero.exe.EXE", "execute",
				"default", "de.bellero.exe.EXE", "de.bellero.exe.EXE", "", "de.bellero.exe.EXE", null, null, null, "NullContext",
				new ExecutionControlProperties(false, false, false), false, null, null, conf, Set.of(), List.of(),
				new DefaultParameterDataContext(new HashMap<>(), new HashMap<>()), null, null, null, null);
		GenericExeExecutionEnvironment ee = new GenericExeExecutionEnvironment(ai);
		// The proxy is called on the runner thread and on any thread the component uses, so the
		// list must accept concurrent adds.
		List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
		RuntimeEnvironment rte = (RuntimeEnvironment) Proxy.newProxyInstance(RuntimeEnvironment.class.getClassLoader(),
				new Class<?>[] { RuntimeEnvironment.class }, (p, m, a) -> {
					calls.add(m.getName());
					switch (m.getName())
					{
						case "getLogger":
							return Logger.getLogger("de.bellero.exe.EXE");
						case "getLocalisedActivityInstance":
							return ai;
						case "dispatch":
							// as the runtime does: the pending reset request is handed to the component
							return ee.reset();
						default:
							return null;
					}
				});
		ProgressMonitor monitor = (ProgressMonitor) Proxy.newProxyInstance(ProgressMonitor.class.getClassLoader(),
				new Class<?>[] { ProgressMonitor.class }, (p, m, a) -> null);
		// Keeps whatever run throws on the runner thread, so that the test thread can assert
		// nothing was thrown.
		AtomicReference<Throwable> failure = new AtomicReference<>();
		// A separate thread, because run blocks until the process ends and the test has to
		// interrupt it in the meantime.
		Thread runner = new Thread(() -> {
			try
			{
				ee.init(new DefaultSessionContext(null, "session", null, new SettableDataContext(), null, rte, monitor,
						ExecutionMode.PRODUCTION, null, null, Thread.currentThread()));
				ee.run();
			}
			catch (Throwable t)
			{
				failure.set(t);
			}
		});
		runner.start();
		// the reset request interrupts the component while it waits for the process
		while (runner.isAlive() && (ee.exeProcess == null || runner.getState() != Thread.State.WAITING))
			Thread.sleep(10);
		// The loop above ends only once exeProcess is set and the runner is WAITING, or once the
		// runner has died. This way the interrupt meets the wait for the process, not its start.
		runner.interrupt();
		runner.join();
		// No exception: the exit code of the destroyed process must not fail the activity.
		assertNull(failure.get());
		assertTrue(calls.contains("applicationReset"));
		assertFalse(calls.contains("applicationClosed"));
	}

	/** A command given by name only is looked up on the PATH. */
	@Test
	void commandNameIsFoundOnThePath()
	{
		AtomicBoolean closed = new AtomicBoolean();
		// No inputs or outputs, so the closed flag is the only sign that the command was found and
		// exited with 0.
		run(GenericExeExecutionEnvironment::new, "de.bellero.exe.EXE", "execute",
				conf("CommandURI", "sh", "CommandLineArguments", "-c \"exit 0\""), Map.of(), List.of(), closed, null);
		assertTrue(closed.get());
	}

	/**
	 * Builds an activity with two string inputs at positions 1 and 2 and the single given output,
	 * runs ExeCheck on it, and returns whether the result is a failure. expectedOK is passed to
	 * the shared check helper.
	 */
	static boolean verdict(ChangeableActivityConfiguration conf, ProcessModelParameter out, boolean expectedOK) throws Exception
	{
		// Wraps an ExeCheck in the shared check manager and fetches the check that is registered
		// for the EXE component name.
		ExecutableComponentCheck check = manager(m -> new ExeCheck(null, m)).getCheck("de.bellero.exe.EXE");
		return check(check, activity("de.bellero.exe.EXE", "execute", "NullContext", conf,
				params(at("a", AdeptDataType.STRING, "1"), at("b", AdeptDataType.STRING, "2")), params(out)), expectedOK)
				.isFailure();
	}

	@Test
	void checkWantsAFileCommandAllPositionsInTheArgumentsAndAnIntegerReturnAtZero() throws Exception
	{
		ProcessModelParameter rc = at("rc", AdeptDataType.INTEGER, "0");
		// The accepted case: a file URI, both positions referenced, and an integer return at
		// position 0.
		assertFalse(verdict(conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "%1 %2"), rc, true));
		// The path is given without the file scheme.
		verdict(conf("CommandURI", "/bin/sh", "CommandLineArguments", "%1 %2"), rc, false);
		// The input at position 2 is not referenced in the arguments.
		verdict(conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "%1"), rc, false);
		// The return parameter has a string type.
		verdict(conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "%1 %2"), at("rc", AdeptDataType.STRING, "0"), false);
		// The integer output sits at position 1 instead of 0.
		verdict(conf("CommandURI", "file:///bin/sh", "CommandLineArguments", "%1 %2"), at("rc", AdeptDataType.INTEGER, "1"), false);
	}
}
