package de.bellero.adept2.app.client.actions;

import de.bellero.adept2.AbstractActivator;
import de.bellero.adept2.app.client.Activator;
import de.bellero.adept2.base.licensing.InvalidLicenceException;
import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.base.service.ServiceAccessControlException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.WorklistClientService;
import de.bellero.adept2.core.executionmanager.InstanceControl;
import de.bellero.adept2.model.datamanagement.InstanceDataContainer;
import de.bellero.adept2.model.datamanagement.InvalidDataContainerException;
import de.bellero.adept2.model.datamanagement.InvalidDataTypeException;
import de.bellero.adept2.model.datamanagement.NoSuchParameterException;
import de.bellero.adept2.model.execution.ExecutionContext;
import de.bellero.adept2.model.processmodel.InvalidTemplateStateException;
import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.processlistview.TemplateListView;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerDoubleClickAction;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.wizard.OverviewWizardDialogue;
import de.bellero.adept2.ui.wizards.StartInstanceWizard;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;
import de.bellero.adept2.util.io.IoTools;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.util.Locale;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.ClientMessagesLoader;

import org.apache.commons.configuration2.Configuration;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.progress.IProgressService;

/**
 * This action is called to create and start a new instance based on a selected
 * template.
 */
public class StartNewInstance extends TemplateManagerDoubleClickAction {

	protected static final String LOCAL_ID = "actions.StartNewInstance";

	/**
	 * Plugin ID, a dot, then LOCAL_ID.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + "." + LOCAL_ID;

	/**
	 * Resolves to "actions.StartNewInstance.StartInstSimpleFeedback".
	 */
	protected static final String CONF_SISF = LOCAL_ID + ".StartInstSimpleFeedback";

	final Logger logger;
	final Messages messages;
	final boolean simple;

	public StartNewInstance() {
		super();

		AbstractActivator activator = Activator.getDefault();
		// The active agent's locale selects the message bundle for all texts of this action.
		Locale locale = activator.getWorklistClientService().getActiveAgent().getLocale();
		this.logger = LoggerTools.getLogger(this);
		this.messages = ClientMessagesLoader.forLocale(locale);

		setText(this.messages.getString("Action.Title.StartInst"));
		setImageDescriptor(Actions.getDescriptor("/images/actions/start.png"));

		Configuration conf = activator.getPluginConfiguration();
		// A configured key takes precedence; without it the translation decides, and any value
		// other than "true" (case ignored) selects the progress monitor.
		if (conf.containsKey(CONF_SISF))
			this.simple = conf.getBoolean(CONF_SISF, true);
		else {

			this.simple = Boolean.parseBoolean(this.messages.getString("Conf.StartInstSimpleFeedback"));
		}
	}

	@Override
	public void doubleClick(DoubleClickEvent event) {

		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		start(selection);
	}

	@Override
	public void run() {
		start(getView().getSelection());
	}

	private void start(IStructuredSelection selection) {
		// An empty selection does nothing; otherwise only the first element is used and must be a
		// TemplateReference.
		if (selection.isEmpty())
			return;

		TemplateReference templateRef = (TemplateReference) selection.getFirstElement();

		WorklistClientService service = Activator.getDefault().getWorklistClientService();
		SessionToken session = service.getSessionToken();
		InstanceControl instanceControl = service.getInstanceControl();

		ExecutionContext executionContext = null;
		InstanceDataContainer idc = null;

		// handle Input Data
		if (!templateRef.getInputParameters().isEmpty()) {
			// the process template requires input data
			StartInstanceWizard wizard = new StartInstanceWizard(templateRef.getInputParameters());
			OverviewWizardDialogue dialog = new OverviewWizardDialogue(getView().getViewSite().getWorkbenchWindow().getShell(), wizard);
			dialog.setPageSize(800, 300);
			// A result of 0 is Window.OK; any other value means the wizard was cancelled and
			// nothing is started.
			int re = dialog.open();

			// if the dialog was not canceled
			if (re == 0) {
				// Stays true until the input values are written, so the finally block closes the
				// container only when it will not reach the runnable; once written, the container
				// travels inside the execution context and the runnable closes it.
				boolean failed = true;
				try {
					try {
						idc = instanceControl.createInstanceDataContainer(session, templateRef.getID());
						wizard.writeInputValuesTo(templateRef.getInputParameters(), idc);
						failed = false;
					} catch (NoSuchParameterException | InvalidDataTypeException ex) {
						String msg = "An error occured while copying data for the new process instance.";
						StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
						return;
					}

					// Only the data container is supplied; every other part of the context is left
					// null.
					executionContext = service.getExecutionFactory().getExecutionContext(null, idc, null, null, null);
				} finally {
					if (idc != null && failed)
						IoTools.closeLogged(this.logger, idc);
				}
			} else {
				// canceled
				return;
			}
		}

		// The template name fills the placeholder; finalMsg is startMsg, a space, then the "done"
		// text.
		final String startMsg = String.format(this.messages.getString("Action.Msg.StartInst"), templateRef.getName());
		final String finalMsg =
				String.format("%s %s", startMsg, this.messages.getString("Action.Msg.StartInstDone"));
		final String errorMsg = this.messages.getString("Action.Msg.StartInstFailed");

		UUID templateID = templateRef.getID();
		URI[] rtMgr = null;
		// Auto-start runtime managers come only from a local execution service; otherwise null is
		// passed on.
		if (service instanceof LocalExecutionClientService) {
			rtMgr = ((LocalExecutionClientService) service).getAutoStartRuntimeManager();
		}

		// run the starting in a runnable which shows a progress monitor
		StartInstanceRunnable start =
				new StartInstanceRunnable(this.logger, instanceControl, session, templateID, executionContext, rtMgr, service, errorMsg, finalMsg,
						startMsg, getView());

		// simple feedback?
		if (this.simple)
			startWithMessage(start, startMsg);
		else
			startWithProgressMonitor(start);
	}

	private void startWithProgressMonitor(IRunnableWithProgress progress) {
		IWorkbench wb = PlatformUI.getWorkbench();
		IProgressService ps = wb.getProgressService();

		try {
			// Blocks with a busy cursor and may open a progress dialog; failures inside the
			// runnable arrive wrapped in InvocationTargetException and are only logged.
			ps.busyCursorWhile(progress);
		} catch (InvocationTargetException e) {
			this.logger.log(Level.SEVERE, "InvocationTargetException while opening the progress monitor ", e);
		} catch (InterruptedException e) {
			this.logger.log(Level.SEVERE, "Interrupted while opening the progress monitor.", e);
		}
	}

	/**
	 * The start runs on a plain thread so the UI stays responsive; every view update from it must
	 * therefore go through asyncExec.
	 */
	private void startWithMessage(Runnable runnable, String startMsg) {
		getView().setMessage(startMsg);
		new Thread(runnable).start();
	}

	/**
	 * This class and implicitly the {@link StartNewInstance} class is able to run
	 * in two modes (simple feedback, progress monitor). If the mode is not
	 * selected via the configuration, a translation provides the corresponding
	 * value.
	 */
	static class StartInstanceRunnable implements Runnable, IRunnableWithProgress {

		private final Logger logger;
		private final InstanceControl instanceControl;
		private final SessionToken startSession;
		private final UUID templateID;
		private ExecutionContext executionContext;
		private final URI[] rtMgr;
		private final WorklistClientService service;
		final String errorMsg;
		final String finalMsg;
		private final String startMsg;
		final TemplateListView view;

		/**
		 * This class starts a new process instance with an optional input data
		 * container. The flag if and through which Runtime Manager the process
		 * instance will be started are stored in the <code>rtMgr</code> parameter.
		 *
		 * @param logger
		 *            the logger
		 * @param instanceControl
		 *            creating and start is done by this instance
		 * @param startSession
		 *            the session under which the start is executed
		 * @param templateID
		 *            of the process to instantiate
		 * @param executionContext
		 *            contains the data for the process instance (may be null)
		 * @param rtMgr
		 *            URIs of runtime managers to which the process instance should be
		 *            autostarted (may be null)
		 * @param service
		 *            the client service from which the session token, instance
		 *            control and the execution factory have to be fetched
		 * @param errorMsg
		 *            feedback if starting fails
		 * @param finalMsg
		 *            feedback if starting succeeds
		 * @param startMsg
		 *            main message for starting process instances
		 * @param view
		 *            the view showing the feedback
		 */
		StartInstanceRunnable(Logger logger, InstanceControl instanceControl, SessionToken startSession, UUID templateID,
				ExecutionContext executionContext, URI[] rtMgr,
				WorklistClientService service, String errorMsg, String finalMsg, String startMsg, TemplateListView view) {

			this.logger = logger;
			this.instanceControl = instanceControl;
			this.startSession = startSession;
			this.templateID = templateID;
			this.executionContext = executionContext;
			this.rtMgr = rtMgr;
			this.service = service;
			this.errorMsg = errorMsg;
			this.finalMsg = finalMsg;
			this.startMsg = startMsg;
			this.view = view;
		}

		@Override
		public void run() {
			// running without progress monitor is running right away
			try {
				run(null);
			} catch (InvocationTargetException e) {
				this.logger.log(Level.SEVERE, "InvocationTargetException while starting an instance without progress monitor!", e);
			} catch (InterruptedException e) {
				this.logger.log(Level.SEVERE, "Interrupted while starting an instance without progress monitor.", e);
			} finally {
				// Closes the container after the start, covering the case where
				// run(IProgressMonitor) exits through an exception.
				if ((this.executionContext != null) && (this.executionContext.getDataContainer() != null))
					IoTools.closeLogged(this.logger, this.executionContext.getDataContainer());
			}

		}

		@Override
		public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {

			try {

				if (monitor != null) {
					// Three units in total: one now, one after the start call, one before the
					// final message.
					monitor.beginTask(this.startMsg, 3);
					monitor.worked(1);
				}

				// fall back to create-and-start if the start-only call fails with an undeclared exception
				try {

					if (this.executionContext != null) {
						// start only method
						try {
							// The instance ID returned by getFirst() is not used; only whether the
							// call throws matters here.
							this.instanceControl.startInstance(this.startSession, this.templateID, this.executionContext, this.rtMgr, null)
									.getFirst();
						} catch (UndeclaredThrowableException e) {
							this.instanceControl.createAndStartInstance(this.startSession, this.templateID, this.executionContext, this.rtMgr,
									null);
						}
					} else
						// start only method
						try {
							this.instanceControl.startInstance(this.startSession, this.templateID, this.rtMgr, null).getFirst();
						} catch (UndeclaredThrowableException e) {
							this.instanceControl.createAndStartInstance(this.startSession, this.templateID, this.rtMgr, null);
						}

					if (monitor != null)
						monitor.worked(1);

					if (monitor != null) {
						monitor.worked(1);
						monitor.setTaskName(this.finalMsg);
					} else
						this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								StartInstanceRunnable.this.view.setMessage(StartInstanceRunnable.this.finalMsg);
							}
						});

					// give positive feedback for a moment
					Thread.sleep(2000);

				} catch (InternalServiceException ise) {

					// Give some more details if there is a problem with the licence
					if (ise.getCause() instanceof InvalidLicenceException) {

						// Only a licence cause is shown to the user; any other
						// InternalServiceException ends the start without a dialog. Shown through
						// asyncExec because this runs off the UI thread in both modes.
						this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
							@Override
							public void run() {
								StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), StartInstanceRunnable.this.errorMsg,
										ise.getCause());
							}
						});
					}

				} catch (InvalidTemplateStateException itse) {
					this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), StartInstanceRunnable.this.errorMsg, itse);
						}
					});
				} catch (InvalidDataContainerException idce) {
					this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), StartInstanceRunnable.this.errorMsg, idce);
						}
					});
				} catch (ServiceAccessControlException sace) {
					this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), StartInstanceRunnable.this.errorMsg, sace);
						}
					});
				} catch (InterruptedException ie) {
					// Only the feedback pause can be interrupted here, and the instance has
					// already been started by then, so this is logged rather than reported.
					this.logger.log(Level.WARNING, "Interrupted while giving feedback to the end-user.", ie);
				}

			} finally {
				// Monitor mode ends the task; simple mode clears the view message set by
				// startWithMessage.
				if (monitor != null)
					monitor.done();
				else
					this.view.getViewSite().getWorkbenchWindow().getShell().getDisplay().asyncExec(new Runnable() {
						@Override
						public void run() {
							StartInstanceRunnable.this.view.setMessage("");
						}
					});

				// Runs after every start attempt, whether it succeeded or failed, so the data
				// container taken from the wizard is released in both feedback modes.
				if ((this.executionContext != null) && (this.executionContext.getDataContainer() != null))
					IoTools.closeLogged(this.logger, this.executionContext.getDataContainer());
			}
		}

	}

}
