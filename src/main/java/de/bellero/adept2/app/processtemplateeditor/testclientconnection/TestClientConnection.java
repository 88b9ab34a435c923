package de.bellero.adept2.app.processtemplateeditor.testclientconnection;

import de.bellero.adept2.app.processtemplateeditor.Activator;
import de.bellero.adept2.app.processtemplateeditor.views.TestClientInstancesView;
import de.bellero.adept2.base.configuration.GlobalProperties;
import de.bellero.adept2.base.globalregistry.GlobalRegistry;
import de.bellero.adept2.base.security.AuthenticationException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.ClientSessionFactory;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.executionmanager.ExecutionManager;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.core.orgmodelmanager.OrgModelManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.execution.ExecutionFactory;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.EBPType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.tools.ProcessModelTools;
import de.bellero.adept2.ui.dialogues.CheckReportDialogue;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.ui.wizards.StartInstanceWizard;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;
import de.bellero.adept2.util.io.IoTools;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

@SuppressWarnings("restriction")
public class TestClientConnection {

	/** The global logger */
	protected final Logger logger = LoggerTools.getLogger(this);

	private static final int DEVELOPMENT_DEBUG_PORT = 0;

	private static final boolean DEVELOPMENT_DEBUG_SUSPEND = false;


	/**
	 * Captures the first path segment of the first quoted path on a "started in" line. For
	 * example, "Server '/demo/x' was started in 3s" yields the cluster name "demo".
	 */
	private static final Pattern CLUSTER_PATTERN = Pattern.compile("^[^']*'/([^/]*)/[^']*' .*started in .*");

	/**
	 * Group 1 is the service path, such as "/ProcessManager/pm1", and group 2 is the URL announced
	 * for it.
	 */
	private static final Pattern SERVICE_PATTERN = Pattern.compile("^Service '(.*)' is available via '(.*)'.$");

	private static final String testClientProduct = "de.bellero.adept2.app.testclient.TestClientProduct";

	/** Contains all connected services of the running TestClient process, <code>null</code> otherwise*/
	protected GlobalRegistry globalRegistry;

	/** Contains the ProcessManager of the running TestClient process, <code>null</code> otherwise*/
	protected ProcessManager processManager;

	/** Contains the ExecutionManager of the running TestClient process, <code>null</code> otherwise*/
	protected ExecutionManager executionManager;

	/** Contains the RuntimeManager URIs of the running TestClient process, <code>null</code> otherwise*/
	protected URI[] runtimeManagerUris;

	/** Contains the ClientSessionFactory (only for session token access) of the running TestClient process, <code>null</code> otherwise*/
	protected ClientSessionFactory testClientCSF;

	/** Contains the TestClient{@link Process}, <code>null</code> if not yet started or has been exited */
	protected Process tcProcess;


	/** Contains the thread, which waits for the test client exit code*/
	protected Thread waitForExitThread;

	private TestClientInstanceListener tcInstanceListener;

	public TestClientConnection() {
		// Every connection registers itself with the plug-in's single instance listener, which is
		// also the source of the callback URIs passed to the test client.
		tcInstanceListener = Activator.getSpecificDefault().getTestClientInstanceListener();
		tcInstanceListener.setTestClientConnect(this);
	}

	/**
	 * Synchronized so concurrent start requests cannot launch two test client processes.
	 */
	private synchronized void startTestClient() {

		// if already started, do nothing
		if (processManager != null)
			return;

		String clusterName = null;
		String orgModelManagerURL = null;
		String processManagerURL = null;
		String executionManagerURL = null;
		String runtimeManagerUrl = null;
		boolean urlsReceived = false;

		// if not started, start the test client and get the service URIs
		try {
			if (isDevelopment()) {
				tcProcess = getDevelopmentProcess();
			} else { // Product?
				tcProcess = getTestClientEXEProcess();
			}

			// check if something went wrong during the starting
			if (tcProcess == null)
				return;

			// start error listener to be able to show the error messages of the test client
			new Thread(new Runnable() {

				// Draining stderr on its own thread keeps the child from blocking once its error
				// pipe buffer fills.
				public void run() {
					InputStream stdOut = tcProcess.getErrorStream();
					BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(stdOut));
					try {
						String line = stdOutReader.readLine();
						while (line != null) {
							// log the line to the internal logger
							logger.fine("TC_CON:STDERR: " + line);
							line = stdOutReader.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							stdOutReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}, "TestClientConnection.STDERR").start();

			// wait until test client starts and prints the service URIs
			InputStream stdOut = tcProcess.getInputStream();
			// Read the test client's startup output until the ProcessManager, ExecutionManager and
			// RuntimeManager URLs and the cluster name have all been seen. The GlobalRegistry and
			// OrgModelManager lines are optional. If the stream ends first, the loop stops with
			// urlsReceived still false and the check after the try block reports an aborted start.
			BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(stdOut));
			String line = stdOutReader.readLine();
			while (line != null && !urlsReceived) {
				Matcher matcher;
				if ((matcher = SERVICE_PATTERN.matcher(line)).matches()) {
					String service = matcher.group(1);
					String url = matcher.group(2);
					// The registry is fetched as soon as its line appears. The URLs below are
					// resolved by getURIs only after the loop, so the registry line may come
					// before or after them.
					if (service.startsWith("/GlobalRegistry/")) {
						try {
							globalRegistry = Activator.getSpecificDefault().getService(new URI[] { URI.create(url)},
									GlobalRegistry.class);
						} catch (ServiceNotKnownException snke) {
							String msg = "Cannot retrieve the global registry for URI '%s'. Aborting.";
							msg = String.format(msg, url);
							throw new RuntimeException(msg, snke);
						}
					} else if (service.startsWith("/OrgModelManager/")) {
						orgModelManagerURL = url;
					} else if (service.startsWith("/ProcessManager/")) {
						processManagerURL = url;
					} else if (service.startsWith("/ExecutionManager/")) {
						executionManagerURL = url;
					} else if (service.startsWith("/RuntimeManager/")) {
						runtimeManagerUrl = url;
					}
				} else { // Cluster name Pattern
					// The cluster pattern is tried only on lines that are not service
					// announcements.
					matcher = CLUSTER_PATTERN.matcher(line);
					if (matcher.matches()) {
						clusterName = matcher.group(1);
					}
				}

				// check if cluster name and service urls exist
				if (processManagerURL != null && executionManagerURL != null && runtimeManagerUrl != null && clusterName != null) {
					// break out of loop
					urlsReceived = true;
				} else {
					line = stdOutReader.readLine();
				}
			}
		} catch (IOException e) {
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "Unable to start test client!", e);
			return;
		}

		// Both conditions are needed. The loop can end at end of stream with the process already
		// dead, or with a live process that never printed all required URLs.
		if (tcProcess.isAlive() && urlsReceived) {
			// start STDOUT listener
			new Thread(new Runnable() {

				// After the URLs are parsed, stdout must keep being drained for the same reason,
				// so a second reader consumes the rest of the stream.
				public void run() {
					InputStream stdOut = tcProcess.getInputStream();
					BufferedReader stdOutReader = new BufferedReader(new InputStreamReader(stdOut));
					try {
						String line = stdOutReader.readLine();
						while (line != null) {
							logger.fine("TC_CON:STDOUT: " + line);
							line = stdOutReader.readLine();
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							stdOutReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}, "TestClientConnection.STDOUT").start();

			// When the process ends, WaitForExit clears the service fields, so the next
			// startTestClient call launches a new test client.
			waitForExitThread = new Thread(new WaitForExit());
			waitForExitThread.start();

			// contact services of test client instance
			OrgModelManager orgModelManager;
			try {
				// Without an announced OrgModelManager, the editor's own OrgModelManager supplies
				// the security manager used for authentication.
				if (orgModelManagerURL == null) {
					orgModelManager = Activator.getDefault().getAdministrationService().getOrgModelManager();
				} else {
					URI[] uris = getURIs(clusterName, orgModelManagerURL);
					orgModelManager = Activator.getSpecificDefault().getService(uris, OrgModelManager.class);
				}

				URI[] uris = getURIs(clusterName, processManagerURL);
				processManager = Activator.getSpecificDefault().getService(uris, ProcessManager.class);

				uris = getURIs(clusterName, executionManagerURL);
				executionManager = Activator.getSpecificDefault().getService(uris, ExecutionManager.class);

				runtimeManagerUris = getURIs(clusterName, runtimeManagerUrl);

			} catch (ServiceNotKnownException e) {
				e.printStackTrace();
				globalRegistry = null;
				orgModelManager = null;
				processManager = null;
				executionManager = null;
				runtimeManagerUris = null;
				throw new RuntimeException(e);
			}

			de.bellero.adept2.base.security.SecurityManager sm = orgModelManager.getGlobalSecurityManager();

			try {
				testClientCSF = sm.authenticate("supervisor", -3L, "UTF-8_PASSWORD",
						"password".getBytes(GlobalProperties.getUtf8Charset()), null);
				
				// Registers the listener's URIs with the session so the test client can report
				// instance changes back to this editor.
				testClientCSF.setClientURIs(tcInstanceListener.getURIs());
			} catch (AuthenticationException e) {
				e.printStackTrace();
				globalRegistry = null;
				orgModelManager = null;
				processManager = null;
				executionManager = null;

				throw new RuntimeException(e);
			}
		} else {
			StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(),
					"The TestClient seems to have aborted its start. Some essential data is missing. See its GUI, console "
							+ "output and/or log file for details.",
					null);
			return;
		}
	}


	/**
	 * Returns the matching service uris for the given cluster name and service url, if a global registry for is available.
	 * Otherwise a array constructed of the given service url will be returned.
	 * 
	 * @param clusterName
	 *            the name of the cluster
	 * @param serviceURL
	 *            the service url to be contacted
	 * 
	 * @return the service {@link URI} array corresponding to the given cluster name and service url
	 * 
	 * @throws ServiceNotKnownException
	 *             if no service can be identified with the given cluster name and service url
	 */
	private URI[] getURIs(String clusterName, String serviceURL) throws ServiceNotKnownException {
		// With a registry, the announced URL is mapped to the cluster's local service URIs.
		// Without one, the announced URL is used as the only URI.
		if (globalRegistry != null) {
			List<URI> localServiceUris = globalRegistry.getLocalServiceUris(clusterName, new URI[] { URI.create(serviceURL)});
			return localServiceUris.toArray(new URI[localServiceUris.size()]);
		} else {
			return new URI[] { URI.create(serviceURL)};
		}
	}

	private Process getTestClientEXEProcess() throws IOException {
		// get the preference store for our plug-in
		IPreferenceStore prefStore = Activator.getDefault().getPreferenceStore();

		// get the plug-in property
		String testClientCommand = prefStore.getString("TestClientEXE");

		// check if property exists
		if (testClientCommand != null && testClientCommand.length() > 0) {
			String[] cmdArr;
			int debugPort = prefStore.getInt("TestClientDebugPort");

			// Check if we have a debug port
			if (debugPort > 0) {
				boolean suspendDebug = prefStore.getBoolean("TestClientDebugPort");
				String debugCmd = String.format(getDebugCmd(), (suspendDebug ? "y" : "n"), debugPort);
				cmdArr = new String[] { testClientCommand, "--launcher.appendVmargs", "-vmargs", debugCmd };
			} else {
				cmdArr = new String[] { testClientCommand };
			}

			// The process runs in the executable's directory. For a bare command name the parent
			// is null, and exec then uses the editor's working directory.
			File execDir = new File(testClientCommand).getParentFile();
			// start the command
			return Runtime.getRuntime().exec(cmdArr, getEnvironment(), execDir);
		} else { // property does not exists
				// create error dialogue with information how to set property
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "TestClient executable not set!",
					"The executable of the Test Client needs to be set in the preferences.");

			// return null, so the start instance operation will be canceled
			return null;
		}

	}

	private Process getDevelopmentProcess() throws IOException {
		return Runtime.getRuntime().exec(getDevelopmentExecutable(), getEnvironment());
	}

	/**
	 * Copies the editor's whole environment as "KEY=value" entries, for example "PATH=/usr/bin",
	 * for Runtime.exec.
	 */
	private String[] getEnvironment() {
		// get all environment variables as map
		Map<String, String> env = System.getenv();
		String[] envArray = new String[env.size()];

		// transform map in array of "key=value" entries
		int i = 0;
		for (Map.Entry<String, String> e : env.entrySet()) {
			envArray[i] = e.getKey() + "=" + e.getValue();
			i++;
		}

		return envArray;
	}

	/**
	 * @return the processManager
	 */
	public ProcessManager getProcessManager() {
		return processManager;
	}

	/**
	 * @return the ExecutionManager
	 */
	public ExecutionManager getExecutionManager() {
		return executionManager;
	}


	@SneakyThrows
	public void startTemplate(Editor editor, Template originalTemplate, boolean updateID) {
		// connect to test client if not already connected
		startTestClient();

		// if components of the Test Client are not present, the connection could not be established
		// this could happen, if the TestClient Executable part failed, e.g. misconfigured environments
		// the status handler should show the reason for the failing connection
		// not starting the template via return 
		if (processManager == null)
			return;

		AdministrationService admService = Activator.getDefault().getAdministrationService();
		ProcessModelFactory pmf = admService.getProcessModelFactory();

		Template template;
		if (updateID) {
			// Must be set before cloning so the clone is a ChangeableTemplate and the cast below
			// succeeds. The original template keeps its ID.
			pmf.setCreateChangeable(true);
			template = ProcessModelTools.cloneTemplate(originalTemplate, pmf);
			((ChangeableTemplate) template).updateID(UUIDTools.createPositiveUUID());
		} else {
			template = originalTemplate;
		}
		

		// generate the corresponding default template status
		TemplateStatus templateStatus = pmf.createDefaultTemplateStatus(template.getID());
		// set the starter rule to enable that any agent can see the process template
		templateStatus.setStarterRule("Agent()");

		// create local collections for the subprocessTemplates            
		List<Template> templateList = new ArrayList<Template>();
		List<TemplateStatus> templateStatusList = new ArrayList<TemplateStatus>();

		// get the template manager
		TemplateManager templateManager = admService.getProcessManager().getTemplateManager();

		// get the session of the local clients
		SessionToken localSession = admService.getSessionToken();

		// install referenced processes
		getSubProcessTemplates(templateManager, localSession, template, templateList, templateStatusList);

		// store the template which is going to be tested to the collections
		templateList.add(template);
		templateStatusList.add(templateStatus);

		// transfer all templates to a temp array
		Template[] templates = new Template[templateList.size()];
		int counter = 0;
		for (Template tempTemplate : templateList) {
			templates[counter] = tempTemplate;
			counter++;
		}

		// transfer all template stati to a temp array
		counter = 0;
		TemplateStatus[] templateStatusArray = new TemplateStatus[templateStatusList.size()];
		for (TemplateStatus tempStatus : templateStatusList) {
			templateStatusArray[counter] = tempStatus;
			counter++;
		}

		// get the default shell of the main window
		Shell parentShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();

		// install templates
		SessionToken remoteSession = testClientCSF.getSessionToken();
		Locale locale = testClientCSF.getAuthenticatedAgent().getLocale();
		// transfer process templates to the Test Client
		CheckReport report = processManager.getTemplateManager().storeNewTemplates(remoteSession, templates, templateStatusArray,
				new Locale[] { locale });

		// Only FAILURE aborts. Results with warnings still start the instance.
		if (report.getCheckResult() == CheckReport.ResultType.FAILURE) {
			// if installing templates is not successful
			// show dialogue with detailed error message
			String msg = "The template could not be started in the test client, because it contains errors:";
			new CheckReportDialogue(parentShell, report, msg, 1, CheckReport.ResultType.FAILURE).open();
			return;
		}


		Set<ProcessModelParameter> templateInputParams = template.getParameters(ActivityConstants.AccessType.READ);
		InstanceControl instCont = executionManager.getInstanceControl();


		// there are input parameters, so show dialogue to get input informationen
		InstanceDataContainer idc = null;
		// When the template has no input parameters, the resource is null. Try-with-resources
		// skips closing a null resource, so idc stays null and the instance starts without an
		// execution context.
		try(IoTools.Quiet<InstanceDataContainer> wrapper=(templateInputParams.isEmpty() ? null : IoTools.quiet(logger, instCont.createInstanceDataContainer(remoteSession, template.getID())))){

			idc=(wrapper!=null ? wrapper.getWrapped() : null);
			if(idc!=null){
				// create the wizard with the given input parameters
				StartInstanceWizard wizard = new StartInstanceWizard(templateInputParams);
				OverviewWizardDialogue dialog = new OverviewWizardDialogue(parentShell, wizard);
				dialog.setPageSize(800, 300);
				// open wizard dialogue and check if "OK" was pressed
				if (dialog.open() != Dialog.OK) {
					return;
				}
				try {
					wizard.writeInputValuesTo(templateInputParams, idc);
				} catch (NoSuchParameterException | InvalidDataTypeException ex) {
					String msg = "An error occured while copying data for the new process instance.";
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
					return;
				}
			}

			// create instance parameters with empty execution context to enable the manual starting via the template
			// at this point it is assume that there are no authorization agents at the server, because no instantiating
			// agent is defined in the parameters
			UUID instanceID;
			try{
				if(idc!=null){
					ExecutionFactory emf=Activator.getDefault().getWorklistClientService().getExecutionFactory();
					ExecutionContext executionContext=emf.getExecutionContext(null, idc, null, null, null);
					 
					// startInstance is tried first. If it throws UndeclaredThrowableException,
					// createAndStartInstance is used instead, which returns the instance ID
					// directly.
					try{
						instanceID=instCont.startInstance(remoteSession, template.getID(), executionContext, runtimeManagerUris, tcInstanceListener.getURIs()).getFirst();
					}catch(UndeclaredThrowableException e){
						instanceID=instCont.createAndStartInstance(remoteSession, template.getID(), executionContext, runtimeManagerUris, tcInstanceListener.getURIs());
					}
				}else{
					try{
						instanceID = instCont.startInstance(remoteSession, template.getID(), runtimeManagerUris, tcInstanceListener.getURIs()).getFirst();
					} catch (UndeclaredThrowableException e){
						instanceID = instCont.createAndStartInstance(remoteSession, template.getID(), runtimeManagerUris, tcInstanceListener.getURIs());
					}
				}
			} catch (InvalidDataContainerException ex) {
				String msg = "The template can't be started by the Test Client because it has mandatory input parameters.";
				throw new RuntimeException(msg, ex);
			} catch (Exception e) {
				String msg = "Could not start the template in the Test Client. If the Test Client was closed in the last few seconds, wait a few more seconds and try again.";
				throw new RuntimeException(msg, e);
			}

			// The session token is fetched again for the instance lookup instead of reusing the
			// one used for installation.
			remoteSession = testClientCSF.getSessionToken();
			InstanceReference instance = processManager.getInstanceManager().getInstanceReference(remoteSession, instanceID);
			getView().instanceStarted(editor, instance);
		}
	}

	/**
	 * Recursively collects all referenced and embedded {@link Template}s of the given template. Referenced templates and
	 * their status are added to the given lists.
	 * 
	 * @param templateManager
	 *            the template manager to retrieve referenced templates from
	 * @param session
	 *            the session used to access the template manager
	 * @param template
	 *            the template whose sub process templates are collected
	 * @param templates
	 *            the list the referenced templates are added to
	 * @param templateStatusList
	 *            the list the status of the referenced templates are added to
	 */
	private void getSubProcessTemplates(TemplateManager templateManager, SessionToken session, Template template,
			List<Template> templates, List<TemplateStatus> templateStatusList) {
		// Only referenced templates are added to the lists, because embedded templates belong to
		// their parent. Both kinds are searched recursively. A template referenced from several
		// nodes is added once per reference.
		Collection<Node> nodes = template.getNodes();
		ExecutableBusinessProcess ebp;

		// Search for Lightweight process nodes in the current process and call subProcess check on them.
		for (Node node : nodes) {
			// Fetch the EBP
			ebp = node.getExecutableBusinessProcess();
			// Found EBP is a LWP?
			if (ebp != null && EBPType.LWP == ebp.getType()) {
				LightWeightProcess lwp;
				// Variable parallelism LWP?
				if (ebp instanceof VariableParallelismEBP) {
					lwp = ((VariableParallelismEBP) ebp).getLightWeightProcess();
				} else // No, simple LWP (embedded or referenced process)
				{
					lwp = (LightWeightProcess) ebp;
				}

				// Get the template according to LWP type.
				Template child = null;
				if (lwp instanceof ReferencedProcess) {
					UUID templId = ((ReferencedProcess) lwp).getTemplateID();
					child = templateManager.getTemplate(session, templId);
					templates.add(child);
					templateStatusList.add(templateManager.getTemplateStatus(session, templId));
				} else if (lwp instanceof EmbeddedProcess) {
					child = ((EmbeddedProcess) lwp).getTemplate();
				}

				// If template was found, check it and its child processes.
				if (child != null) {
					getSubProcessTemplates(templateManager, session, child, templates, templateStatusList);
				}
			}
		}
	}


	/**
	 * Callable from non-UI threads such as WaitForExit. syncExec runs the lookup on the display
	 * thread and blocks until it completes. The array lets the anonymous Runnable hand the view
	 * back.
	 */
	public TestClientInstancesView getView() {
		final TestClientInstancesView[] view = new TestClientInstancesView[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

			public void run() {
				try {
					// get the default instance of the test client instances view
					view[0] = (TestClientInstancesView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView(TestClientInstancesView.ID, null, IWorkbenchPage.VIEW_ACTIVATE);
				} catch (PartInitException e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}
		});

		return view[0];

	}

	/**
	 * Tries to detect if we are running with eclipse IDE.
	 * 
	 * @return true, if we think we run inside an eclipse IDE
	 * 
	 */
	private boolean isDevelopment() {
		// A "-launcher" entry in eclipse.commands decides the mode from the line after it: a
		// launcher path without "ProcessTemplateEditor" means development. Otherwise
		// eclipse.launcher decides. If neither property exists, product mode is assumed.
		String commandsString = System.getProperty("eclipse.commands");
		if (commandsString == null) {
			return false;
		}

		String[] commands = commandsString.split("\n");
		for( int i = 0; i < commands.length; i++ ) {
			
			if( commands[i].equals( "-launcher") && commands.length > (i+1)) {
				return !commands[i+1].contains("ProcessTemplateEditor");
			}
		}
		
		
		String launcherString = System.getProperty("eclipse.launcher");
		if (launcherString == null) {
			logger.warning("no property found for deciding on development / product mode");
			return false;
		}

		return !launcherString.contains("ProcessTemplateEditor");
	}

	/**
	 * Creates a command line array that uses the currently running jvm to start the test client
	 * 
	 * @return the command line array containing the executable needed to start a test client form commandline
	 */
	private String[] getDevelopmentExecutable() {
		// Builds a command that runs the test client in a new JVM with the editor's own JVM
		// arguments, classpath and main command. Names are rewritten from the editor to the test
		// client.
		List<String> cmdArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
		cmdArgs = new ArrayList(cmdArgs);

		for (int i = 0; cmdArgs.size() > i; i++) {
			String arg = cmdArgs.get(i);
			if (arg.startsWith("-Darflow.logdir")) {
				cmdArgs.set(i, arg.replaceAll("processtemplateeditor", "testclient"));
			} else if (arg.startsWith("-Darflow.confdir")) {
				StringBuilder confDir = new StringBuilder("-Darflow.confdir=");
				// cut other defaults dirs
				String baseDir = arg.substring(confDir.length());
				baseDir = baseDir.split(File.pathSeparator)[0];
				baseDir = baseDir.substring(0, baseDir.length() - "defaults".length());

				confDir.append(new File(baseDir, "defaults").getAbsolutePath());

				confDir.append(File.pathSeparatorChar);
				confDir.append(new File(baseDir, "client-defaults").getAbsolutePath());

				confDir.append(File.pathSeparatorChar);
				confDir.append(new File(baseDir, "test-client-server").getAbsolutePath());

				confDir.append(File.pathSeparatorChar);
				confDir.append(new File(baseDir, "../../de.bellero.adept2.app.testclient.conf/conf").getAbsolutePath());

				confDir.append(File.pathSeparatorChar);
				confDir.append(new File(baseDir, "../../../internalConf/activityOverrides").getAbsolutePath());

				confDir.append(File.pathSeparatorChar);
				confDir.append(new File(baseDir, "development-overrides-client").getAbsolutePath());

				cmdArgs.set(i, confDir.toString());
			} else if (arg.startsWith("-agentlib:jdwp")) {
				// Removing the debug agent keeps the child from inheriting the editor's debug
				// settings. Decrementing i re-examines the element that shifted into this index.
				cmdArgs.remove(i--); // remove debug argument, if set
			}
		}

		// add some args at the beginning
		cmdArgs.add(0, System.getProperty("java.home") + "/bin/java");
		cmdArgs.add("-classpath");
		cmdArgs.add(System.getProperty("java.class.path"));

		// get the command line and add rest of it
		String javaCommand = System.getProperty("sun.java.command");
		for (String cmdArg : javaCommand.split(" ")) {
			cmdArg = cmdArg.replaceAll("processtemplateeditor", "testclient");
			cmdArg = cmdArg.replaceAll("ProcessTemplateEditor", "TestClient");

			cmdArgs.add(cmdArg);
		}

		return cmdArgs.toArray(new String[cmdArgs.size()]);
	}

	private String getDebugCmd() {
		String ret = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=%s,address=*:%d";
		return ret;
	}

	/**
	 * Waits for the ending of the test client and resets all values.
	 * 
	 */
	public class WaitForExit implements Runnable {

		/**
		 * Blocks until the test client ends. A non-zero exit code is reported, and then the
		 * connection state is cleared.
		 */
		public void run() {
			try {
				// wait until test client is finished
				int ret = tcProcess.waitFor();
				if (ret != 0) {
					StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), "The Test Client process exited with code "
							+ ret + "!", null);
				}

				// reset variables since the test client is not running anymore
				tcProcess = null;
				// On interruption tcProcess keeps its value, but the service references below are
				// cleared in either case.
				waitForExitThread = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// set all valid objects to null, since they are not valid anymore
			globalRegistry = null;
			processManager = null;
			executionManager = null;
			testClientCSF = null;

			// call the test client exited method of the test client instances view
			getView().testClientExited();
		}
	}


	public void instanceStateChanged(final UUID instanceID) {

		// Runs later on the display thread, so the session and ProcessManager are read when the
		// task runs, not when the notification arrives.
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

			public void run() {
				SessionToken session = testClientCSF.getSessionToken();
				InstanceReference instance = processManager.getInstanceManager().getInstanceReference(session, instanceID);
				getView().instanceStateChanged(instance);
			}
		});
	}

	/**
	 * @return the session token of the test client instance
	 */
	public SessionToken getSession() {
		// Returns null while no test client is connected.
		if (testClientCSF == null)
			return null;
		return testClientCSF.getSessionToken();
	}

	/**
	 * @return the locale of the test client instance
	 */
	public Locale getLocale() {
		Locale ret = null;
		// The locale is null while no test client is connected.
		if (testClientCSF != null) {
			ret = testClientCSF.getAuthenticatedAgent().getLocale();
		}
		return ret;
	}
}
