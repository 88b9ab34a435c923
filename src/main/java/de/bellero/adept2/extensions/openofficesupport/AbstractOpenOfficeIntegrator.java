package de.bellero.adept2.extensions.openofficesupport;

import ag.ion.bion.officelayer.application.IOfficeApplication;
import ag.ion.bion.officelayer.application.OfficeApplicationException;
import ag.ion.bion.officelayer.application.OfficeApplicationRuntime;
import ag.ion.bion.officelayer.desktop.IDesktopService;
import ag.ion.bion.officelayer.desktop.IFrame;
import ag.ion.bion.officelayer.document.DocumentException;
import ag.ion.bion.officelayer.document.IDocument;
import ag.ion.bion.officelayer.document.IDocumentService;
import ag.ion.bion.officelayer.event.ICloseEvent;
import ag.ion.bion.officelayer.event.ICloseListener;
import ag.ion.bion.officelayer.event.IDocumentModifyListener;
import ag.ion.bion.officelayer.event.IEvent;
import ag.ion.bion.officelayer.runtime.IOfficeProgressMonitor;

import de.bellero.adept2.core.runtimemanager.executionenvironments.ExecutionEnvironment;
import de.bellero.adept2.extensions.openofficesupport.operations.ConvertDocumentToPDFOperation;
import de.bellero.adept2.extensions.openofficesupport.operations.CreateDocumentFromTemplateOperation;
import de.bellero.adept2.extensions.openofficesupport.operations.CreateDocumentOperation;
import de.bellero.adept2.extensions.openofficesupport.operations.EditDocumentOperation;
import de.bellero.adept2.extensions.openofficesupport.operations.ShowDocumentOperation;
import de.bellero.adept2.model.execution.ActivityInstance;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.ApplicationFailedException;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.StringTools;
import de.bellero.adept2.util.io.IoTools;

import java.awt.Frame;
import java.io.Closeable;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

/**
 * This is the abstract integrator of this component. {@link ExecutionEnvironment}s for this component should inherit
 * from this class and realise the abstract methods using a respective {@link AbstractOpenOfficeOperation}, using GUI
 * or batch specific code if required.
 */
public abstract class AbstractOpenOfficeIntegrator extends ExecutionEnvironment {

	/**
	 * The configuration for the path to the OpenOffice installation.
	 */
	public static final String CONFIGURATION_OPEN_OFFICE_PATH = "Path";

	/**
	 * The countdown latch for notifying about OpenOffice being closed.
	 */
	protected final CountDownLatch closed = new CountDownLatch(1);

	/**
	 * The mutable reference for the java.awt Frame.
	 */
	protected final Mutable<Frame> awtFrame;

	/**
	 * The path to the OpenOffice installation to be used.
	 */
	private final String openOfficePath;

	/**
	 * The mutable reference for the DocumentService from the OOo libraries.
	 */
	protected final Mutable<IDocumentService> documentService;
	/**
	 * The mutable reference for the OOo application.
	 */
	protected final Mutable<IOfficeApplication> application;
	/**
	 * The mutable reference for the DesktopService from the OOo libraries.
	 */
	protected final Mutable<IDesktopService> desktopService;

	/**
	 * The mutable reference for the operation to be executed using this integrator.
	 */
	protected final Mutable<AbstractOpenOfficeOperation> ooOperation;

	/**
	 * The mutable reference for the frame of OpenOffice itself.
	 */
	protected final Mutable<IFrame> officeFrame;

	/**
	 * The mutable reference for the {@link OpenOfficeEnvironment}.
	 */
	protected final Mutable<OpenOfficeEnvironment> ooEnv;

	/**
	 * The cleanup of this integrator, registering the {@link CleanupTask} for closing.
	 */
	protected final Cleanup<RuntimeException> cleanup;

	/**
	 * The standard parameterised constructor, receiving the {@link ActivityInstance} to be used for this integrator and
	 * registering a {@link CleanupTask} for the OOo integration.
	 *
	 * @param activityInstance
	 *            the {@link ActivityInstance} to be used for this integrator
	 */
	public AbstractOpenOfficeIntegrator(final ActivityInstance activityInstance) {

		// Only the configured path is read here; the office application and services are looked up
		// later by initOOApp.
		super(activityInstance);

		this.openOfficePath = activityInstance.getConfiguration().getString(CONFIGURATION_OPEN_OFFICE_PATH);

		// The holders are created empty and filled by the init steps. The close task copies these
		// holders rather than their values, so every holder must exist before line 126.
		this.application = new MutableObject<>();
		this.desktopService = new MutableObject<>();
		this.documentService = new MutableObject<>();
		this.awtFrame = new MutableObject<>();
		this.officeFrame = new MutableObject<>();

		this.ooEnv = new MutableObject<>();
		this.ooOperation = new MutableObject<>();

		// OoiCloseTask copies the holder references here, so it sees values set after
		// construction. Reassigning a holder field later would leave the task on the old holder.
		this.cleanup = Cleanup.register(this).addTask(new OoiCloseTask(this));

	}

	/**
	 * Checks whether the OpenOffice path is configured, throwing an exception if it is not.
	 */
	protected void initConfiguration() {

		// A missing or empty path fails at once with an ApplicationEnvironmentException. A path
		// that is set must also pass checkOpenOfficePath, which throws if it fails, so the log
		// line below is only reached for a usable path.
		if (StringTools.hasValue(this.openOfficePath))
			checkOpenOfficePath();
		else {

			String message = "OpenOffice path not set in the configuration.";

			this.logger.info(message);
			throw new ApplicationEnvironmentException(message, 1000002L);

		}

		// end else
		this.logger.info("Using '" + this.openOfficePath + "' as OpenOffice path.");

	}

	/**
	 * Checks whether the configured OpenOffice path is a valid installation directory.
	 */
	protected void checkOpenOfficePath() {

		File ooDir = new File(this.openOfficePath);
		String error;

		// The checks run in order: existence, then readability, then directory. Only an existing,
		// readable directory returns without an exception.
		if (!ooDir.exists())
			error = "does not exist";
		else if (!ooDir.canRead())
			error = " is not readable.";
		else if (ooDir.isDirectory())
			return;
		else
			error = " is not a directory.";

		String message = String.format("The specified path ('%s') for the OpenOffice installation %s",
				this.openOfficePath, error);

		this.logger.severe(message);
		throw new ApplicationFailedException(message, "ADEPT2:OpenOfficeIntegration:PathNotValid", 1000002L);

	}

	/**
	 * Creates a {@link Map} for configuring the OpenOffice application.
	 *
	 * @return the configuration
	 */
	protected Map<Object, Object> officeConfiguration() {

		// A new map is built on each call. "home" points the local office runtime at the
		// configured installation directory, and "type" selects a local rather than a remote
		// application.
		Map<Object, Object> ret = new HashMap<>();

		ret.put("home", this.openOfficePath);
		ret.put("type", "local");

		return ret;

	}

	/**
	 * Initialises the OpenOffice application, using the configured path to the OpenOffice installation.
	 *
	 * @param progressMonitor
	 *            the monitor for the activation progress, may be <b>null</b>
	 */
	protected void initOOApp(IOfficeProgressMonitor progressMonitor) {

		Map<Object, Object> configuration = officeConfiguration();
		IOfficeApplication app;

		this.logger.info("Initialising the OpenOffice application, using '" + this.openOfficePath
				+ "' as OpenOffice installation.");

		try {

			// The application is stored before activation. The close task only deactivates and
			// disposes it once an environment exists, so a failure in this block leaves it in the
			// holder.
			app = OfficeApplicationRuntime.getApplication(configuration);
			this.application.setValue(app);

			// A null monitor activates without progress reporting, as the batch integrator does.
			if (progressMonitor != null)
				app.activate(progressMonitor);
			else
				app.activate();

			this.desktopService.setValue(app.getDesktopService());

		} catch (OfficeApplicationException oae) {

			// Any OfficeApplicationException from lookup, activation or the desktop service ends
			// in an ApplicationFailedException with the cause attached.
			String message = "Open Office application cannot be provided. " + oae;

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, oae);

		}

		this.logger.info("OpenOffice application initialised, receiving document service...");

		try {

			// The document service is requested only after activation succeeded.
			this.documentService.setValue(app.getDocumentService());

		} catch (OfficeApplicationException e) {

			String message = "Couldn't receive document service: " + e;

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "", 0, e);

		}

		this.logger.info("OpenOffice initialised successfully");

	}

	/**
	 * This method closes the integrator, calling the registered {@link CleanupTask}, resetting all mutable references
	 * and disposing all used objects.
	 */
	protected void internalClose() {

		// This runs OoiCloseTask. After the first run that found an environment, further calls
		// return early, because the task clears the environment reference first.
		this.cleanup.clean();

	}

	/**
	 * Initialises the {@link OpenOfficeEnvironment} after the OpenOffice application has been initialised and grabbed
	 * the mutable references for this environment from the integrator.
	 */
	protected void initEnvironment() {

		this.logger.info("Initialising the OpenOffice environment.");

		// This takes whatever the holders contain now, so it must follow initOOApp and initOOGUI.
		// In the batch integrator both frames are still null here.
		this.ooEnv.setValue(new OpenOfficeEnvironment(this.desktopService.getValue(), this.awtFrame.getValue(),
				this.officeFrame.getValue(), this.documentService.getValue(), this.actData, this.logger));

	}

	/**
	 * Initialises and starts the operation to be executed.
	 */
	protected void initAndStartOperation() {

		String operationName = this.activityInstance.getOperationName();
		OpenOfficeEnvironment ooEnv = this.ooEnv.getValue();

		AbstractOpenOfficeOperation ooOp;

		// Operation names are matched ignoring case, so "ConvertToPDF" and "converttopdf" both
		// select the PDF conversion. Any other name throws ApplicationFailedException.
		if (operationName.equalsIgnoreCase("createDocument"))
			ooOp = new CreateDocumentOperation(ooEnv, this.logger);
		else if (operationName.equalsIgnoreCase("createDocumentFromTemplate"))
			ooOp = new CreateDocumentFromTemplateOperation(ooEnv, this.logger);
		else if (operationName.equalsIgnoreCase("showDocument"))
			ooOp = new ShowDocumentOperation(ooEnv, this.logger);
		else if (operationName.equalsIgnoreCase("editDocument"))
			ooOp = new EditDocumentOperation(ooEnv, this.logger);
		else if (operationName.equalsIgnoreCase("convertToPDF"))
			ooOp = new ConvertDocumentToPDFOperation(ooEnv, this.logger);
		else {

			String message = String.format("Tried to call unknown OpenOffice operation: '%s'.", operationName);

			this.logger.severe(message);
			throw new ApplicationFailedException(message, "ADEPT2:OpenOfficeIntegration:UnkownOperation", 0);

		}

		// The operation is stored before start() so the close task can call finish() on it.
		this.ooOperation.setValue(ooOp);

		ooOp.start();

	}

	/**
	 * Initialises the {@link IDocument} from the {@link OpenOfficeEnvironment}. Only then the references for the document can
	 * be grabbed and listeners attached.
	 */
	protected void initDocument() {

		OpenOfficeEnvironment ooEnv = this.ooEnv.getValue();

		// Without an environment or a loaded document, no listeners are attached and the frame is
		// not validated.
		if (ooEnv == null || ooEnv.getDocument() == null)
			return;

		IDocument document = ooEnv.getDocument();

		// The listeners go on the document only after the operation has loaded it. A document set
		// later is not covered.
		document.addCloseListener(new AbstractOpenOfficeIntegrator.CloseListener());
		document.addDocumentModifyListener(new AbstractOpenOfficeIntegrator.ModifyListener());

		// The AWT frame is null when no GUI was created, as in the batch integrator.
		if (this.awtFrame.getValue() != null)
			this.awtFrame.getValue().validate();

	}

	/**
	 * Initialises the graphical user interface required for OpenOffice to run with.
	 */
	protected abstract void initOOGUI();

	/**
	 * The close listener, informing the environment about closing the document. This listener will also call the
	 * {@link AbstractOpenOfficeIntegrator#internalClose()} method of the enclosing integrator.
	 */
	protected class CloseListener
			implements ICloseListener {

		/**
		 * The standard parameterless constructor.
		 */
		public CloseListener() {
			// no statement to be executed
		}

		/**
		 * Is called before closing the document - here the document of the environment is set to <b>null</b> and the
		 * integrator is closed.
		 *
		 * @param closeEvent
		 *            the close event
		 */
		@Override
		public void notifyClosing(final ICloseEvent closeEvent) {

			// The document is cleared before the close task runs, so ModifyListener and
			// initDocument see no document from here on.
			OpenOfficeEnvironment env = AbstractOpenOfficeIntegrator.this.ooEnv.getValue();

			if (env == null)
				return;

			env.setDocument(null);
			internalClose();

		}

		/**
		 * Not used.
		 *
		 * @param closeEvent
		 *            not used
		 * @param vetoable
		 *            not used
		 */
		@Override
		public void queryClosing(final ICloseEvent closeEvent, final boolean vetoable) {
			// the method needs to be implemented according to the interface, but it does intentionally nothing
		}

		/**
		 * Not used.
		 *
		 * @param eventObject
		 *            not used.
		 */
		@Override
		public void disposing(final IEvent eventObject) {
			// the method needs to be implemented according to the interface, but it does intentionally nothing
		}

	}

	/**
	 * The modify listener of this integrator gets notified if the document has been modified. It sets the document
	 * back to an unmodified state.
	 */
	protected class ModifyListener
			implements IDocumentModifyListener {

		/**
		 * This details if OpenOffice is within setting a document modified or not.
		 */
		protected final AtomicBoolean modifying;

		/**
		 * The standard parameterless constructor.
		 */
		public ModifyListener() {

			// The flag guards against re-entry. setModified(false) may raise another modify event,
			// and the nested call then returns at line 421.
			this.modifying = new AtomicBoolean();

		}

		/**
		 * This event gets thrown if any modification occurred to the document. Then it gets set to an unmodified
		 * state.
		 *
		 * @param event
		 *            the event triggered for the modification of the document
		 */
		@Override
		public void reactOnUnspecificEvent(final IEvent event) {

			// Events arriving before a document exists or after it was cleared are ignored.
			OpenOfficeEnvironment ooEnv = AbstractOpenOfficeIntegrator.this.ooEnv.getValue();

			if (ooEnv == null || ooEnv.getDocument() == null) {
				return;
			} else if (this.modifying.get()) {
				return;
			}

			IDocument document = ooEnv.getDocument();

			// The flag is reset in finally, so a failed reset neither blocks later events nor
			// stops the listener. The failure is only logged.
			this.modifying.set(true);

			try {

				document.setModified(false);

			} catch (DocumentException e) {
				logger.info("Unable to set the document to unmodified state, continuing anyway.");
			} finally {
				this.modifying.set(false);
			}

		}

		/**
		 * Not used.
		 *
		 * @param eventObject
		 *            not used.
		 */
		@Override
		public void disposing(final IEvent eventObject) {
			// the method needs to be implemented according to the interface, but it does intentionally nothing
		}

	}

	/**
	 * This task gets registered to the cleanup of this integrator, taking care of shutting down the OpenOffice
	 * application and disposing the used objects.
	 *
	 */
	protected final static class OoiCloseTask
			extends CleanupTask.AbstractCleanupTask<RuntimeException> {

		/**
		 * The countdown latch for notifying about OpenOffice being closed.
		 */
		private final CountDownLatch closed;

		/**
		 * The mutable reference for the OOo application.
		 */
		private final Mutable<IOfficeApplication> application;
		/**
		 * The mutable reference for the DocumentService from the OOo libraries.
		 */
		private final Mutable<IDocumentService> documentService;
		/**
		 * The mutable reference for the DesktopService from the OOo libraries.
		 */
		private final Mutable<IDesktopService> desktopService;

		/**
		 * The mutable reference for the java.awt Frame.
		 */
		final Mutable<Frame> awtFrame;

		/**
		 * The mutable reference for the frame of OpenOffice itself.
		 */
		final Mutable<IFrame> officeFrame;

		/**
		 * The mutable reference for the {@link OpenOfficeEnvironment}.
		 */
		private final Mutable<OpenOfficeEnvironment> ooEnv;

		/**
		 * The mutable reference for the operation to be executed using this integrator.
		 */
		private final Mutable<AbstractOpenOfficeOperation> ooOperation;

		/**
		 * The standard parameterised constructor setting all values from the corresponding {@link AbstractOpenOfficeIntegrator}.
		 *
		 * @param integrator
		 *            the integrator this task belongs to
		 */
		protected OoiCloseTask(final AbstractOpenOfficeIntegrator integrator) {

			// The class is static, so the task holds the shared holders but no reference to the
			// integrator itself.
			super("AooIntegratorClosing", integrator.logger);

			this.closed = integrator.closed;
			this.application = integrator.application;
			this.documentService = integrator.documentService;
			this.desktopService = integrator.desktopService;
			this.awtFrame = integrator.awtFrame;
			this.officeFrame = integrator.officeFrame;
			this.ooEnv = integrator.ooEnv;
			this.ooOperation = integrator.ooOperation;

		}

		/**
		 * Cleans up the integrator for this task (see
		 * {@link AbstractOpenOfficeIntegrator#internalClose()}).
		 */
		@Override
		public void cleanup(final boolean explicit) {

			OpenOfficeEnvironment ooEnv = this.ooEnv.getValue();

			// This returns when closing is skipped, or when no environment exists (never
			// initialised or already cleaned up). This makes repeated or re-entrant cleanup a
			// no-op.
			if (StreamTools.skipClosing() || ooEnv == null)
				return;

			logger.info("Internal close called.");

			// The environment is cleared before any shutdown step, so a cleanup triggered while
			// the document or office closes returns at the check above.
			this.ooEnv.setValue(null);

			// finish() collects the operation's results while the office is still active; they go to
			// the data context before the environment's close below discards the stored document.
			// The latch is counted down only after that, so waiters see a finished operation.
			if (this.ooOperation.getValue() != null)
				this.ooOperation.getValue().finish();
			ooEnv.writeDataContext();
			this.closed.countDown();

			IOfficeApplication app = this.application.getValue();

			// A failed deactivation is logged and shutdown continues with closing and disposal.
			try {
				app.deactivate();
			} catch (OfficeApplicationException e) {

				String message = "Unable to deactivate the OpenOffice application, continuing anyway.";

				logger.severe(message);

			}

			IoTools.closeLogged(this.logger, ooEnv);

			// Both services are disposed before the application that provided them.
			this.documentService.getValue().dispose();
			this.desktopService.getValue().dispose();
			app.dispose();

			// The AWT frame is the GUI context's: SWT_AWT disposes it after the context's composite,
			// whose socket GTK would destroy under SWT if the frame went first.
			this.awtFrame.setValue(null);

			// The office frame is wrapped as a Closeable so it goes through the same
			// IoTools.closeLogged call as the environment. Its holder is cleared only if a frame was
			// present.
			IoTools.closeLogged(this.logger, new Closeable() {

				@Override
				public void close() {

					IFrame iFrame = OoiCloseTask.this.officeFrame.getValue();

					if (iFrame != null) {

						iFrame.close();
						OoiCloseTask.this.officeFrame.setValue(null);

					} // end if

				} // end close

			});

		}

	}

}
