package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.datamanagement.UDTValue;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.runtimeenvironment.ApplicationEnvironmentException;
import de.bellero.adept2.model.runtimeenvironment.InvalidExecutorThreadException;
import de.bellero.adept2.ui.eclipseguimanager.Activator;
import de.bellero.adept2.util.Cleanup;
import de.bellero.adept2.util.CleanupTask;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.UUIDTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.rap.rwt.RWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Context for the SWTGui. This Class implements the IEditorInput Interface to enable display in an Editor.
 * 
 * 
 */
public class EclipseEditorSWTContext implements IEditorInput, EclipseAwareSWTContext, SWTBrowserContext {

	/**
	 * Must equal SWTEditor.ID. getParentComposite opens the editor under this ID and fails if the
	 * part it gets is not an SWTEditor.
	 */
	public final static String editorID = "de.bellero.adept2.ui.swtgui.SWTEditor";

	protected final Logger logger;

	private SWTEditor editor;

	private Composite parentComposite;

	private final String name;

	private final String toolTipText;

	private final ImageDescriptor imageDescriptor;

	/**
	 * Held weakly and compared by checkForValidExecutorThread. Once the thread is collected, or
	 * close() nulls this field, every call that checks the thread throws
	 * InvalidExecutorThreadException.
	 */
	private WeakReference<Thread> thread;

	private boolean closable;

	private final EBPInstanceReference activity;

	private final ExecutionControlProperties exContProps;

	private final ProcessConstants.ExecutionMode exMode;

	private final ExecutionControlManager executionControlManager;

	/** Temporary files deployed for download. */
	private final Collection<File> tempFiles = Collections.synchronizedCollection(new HashSet<File>());

	/**
	 * Counted down once, by setParentComposite when SWTEditor builds its controls.
	 * getParentComposite waits on it after opening the editor.
	 */
	private final CountDownLatch initialisationLatch = new CountDownLatch(1);

	/**
	 * Also reported to the workbench through exists(). It stays false until the editor has created
	 * its controls.
	 */
	private boolean editorOpen = false;

	private final Display display;

	/** Pending enquiry or <code>null</code>. */
	private final Enquiry currentEnquiry;

	/** Answered enquiry or <code>null</code>. */
	private final Enquiry repliedEnquiry;

	protected final Cleanup<RuntimeException> cleanup;

	/**
	 * Creates a EclipseEditorSWTContext
	 * 
	 * @param flowNodeInstanceReference
	 *            Reference to the FlowNodeInstance
	 * @param executionControlManager
	 *            ExecutionControlManager for performing opertaions on the FlowNodeInstances
	 * @param display
	 *            Display of the Eclipse Application
	 * @param thread
	 *            The Thread this Context lives on
	 * @param name
	 *            Name for display
	 * @param exContProps
	 *            the execution control properties of the {@link ProcessConstants.FlowNodeInstanceState#RUNNING
	 *            RUNNING} activity corresponding to the created {@code EclipseEditorSWTContext} instance
	 * @param exMode
	 *            the {@link ProcessConstants.ExecutionMode ExecutionMode} of the {@link ProcessConstants.FlowNodeInstanceState#RUNNING RUNNING}
	 *            activity corresponding to the created {@code EclipseEditorSWTContext} instance
	 * @param currentEnquiry
	 *            the currently pending enquiry or <code>null</code> if no enquiry pending
	 * @param repliedEnquiry
	 *            the previously replied enquiry, if currently executed activity has been suspended by the activity end for replying the
	 *            enquiry <code>null</code> otherwise
	 * 
	 */
	public EclipseEditorSWTContext(final EBPInstanceReference flowNodeInstanceReference, final ExecutionControlManager executionControlManager,
			final Display display, final Thread thread, final String name, final ExecutionControlProperties exContProps,
			final ProcessConstants.ExecutionMode exMode, final Enquiry currentEnquiry, final Enquiry repliedEnquiry) {
		this.activity = flowNodeInstanceReference;
		this.executionControlManager = executionControlManager;
		this.thread = new WeakReference<Thread>(thread);
		this.display = display;
		this.currentEnquiry = currentEnquiry;
		this.repliedEnquiry = repliedEnquiry;
		this.logger = LoggerTools.getLogger(EclipseAwareSWTContext.class);
		this.name = name;
		this.exContProps = exContProps;
		this.exMode = exMode;
		this.toolTipText = name;
		this.closable = true;
		this.imageDescriptor = null;
		// register to clean up temp files
		cleanup = Cleanup.register(this).addTask(new TempFileDeleteTask(this));
	}

	void setEditor(final SWTEditor editor) {
		this.editor = editor;
	}

	@Override
	public boolean exists() {
		return editorOpen;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getToolTipText() {
		return toolTipText;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return imageDescriptor;
	}

	@Override
	public IPersistableElement getPersistable() {
		// With no persistable element, this input is not saved for a workbench restart.
		return null;
	}

	@Override
	public Object getAdapter(final Class adapter) {
		return null;
	}

	void setFocus() {
		if (parentComposite != null) {
			parentComposite.setFocus();
		}
	}

	void setParentComposite(final Composite parent) {
		parentComposite = parent;
		// Released before editorOpen is set, so a waiting thread may briefly see exists() return
		// false.
		initialisationLatch.countDown();
		editorOpen = true;
	}

	@Override
	public void closeRequested() {
		// This only finishes the activity. SWTEditor.promptToSaveOnClose still vetoes the close
		// itself.
		if (closable) {
			executionControlManager.finishActivity(Activator.getDefault().getLocalExecutionClientService().getSessionToken(), activity);
		}
	}

	/**
	 * @see de.bellero.adept2.ui.swtgui.SWTContext#getParentComposite()
	 */
	@Override
	public Composite getParentComposite() {
		// Only the thread this context was created for may obtain the composite.
		checkForValidExecutorThread();
		if (parentComposite == null) {
			// open an editor (if not already open)
			final RuntimeException[] e = new RuntimeException[1];
			// syncExec blocks the caller until the UI thread has tried to open the editor.
			display.syncExec(new Runnable() {
				@Override
				public void run() {
					final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
					try {
						// Opening with this context as input makes SWTEditor.init and
						// createPartControl run, and createPartControl calls setParentComposite.
						final IEditorPart editor = page.openEditor(EclipseEditorSWTContext.this, editorID);
						if (editor instanceof SWTEditor) {
							setEditor((SWTEditor) editor);
						} else if (editor != null) {
							final String message = String.format("Illegal editor opened for ID '%s'. Found '%s', expected (subclass of) '%s'.", editorID,
									editor.getClass().getName(), SWTEditor.class.getName());
							logger.log(Level.SEVERE, message);
							e[0] = new ApplicationEnvironmentException(message, 0L);
						} else {
							final String message = String.format("Tried to open an external editor but internal needed! Editor ID used: '%s'"
									+ " (Wrong Editor ID?)", editorID);
							logger.severe(message);
							e[0] = new ApplicationEnvironmentException(message, 0L);
						}
					} catch (final PartInitException pie) {
						final String message = String.format("PartInitException occurred while opening the Editor with ID '%s'", editorID);
						logger.log(Level.SEVERE, message, pie);
						e[0] = new ApplicationEnvironmentException(message, 0L, pie);
					}
				}
			});
			if (e[0] != null) {
				throw e[0];
			}
			try {
				// Blocks until setParentComposite has run. If interrupted, the interrupt flag is
				// restored and parentComposite may still be null.
				initialisationLatch.await();
			} catch (final InterruptedException e1) {
				Thread.currentThread().interrupt();
			}
		}
		return parentComposite;
	}

	@Override
	public void close() {
		// Temp files are removed even if the editor was never opened.
		cleanup.clean();
		if (editorOpen) {
			// If the editor is open but no SWTEditor is set, the fields are left as they are.
			if (editor != null) {
				editor.close();

				editorOpen = false;
				parentComposite = null;
				// After this, checkForValidExecutorThread rejects every thread.
				thread = null;
				editor = null;
			}
		}
	}

	private void checkForValidExecutorThread() throws InvalidExecutorThreadException {
		// Covers both a thread field nulled by close() and a cleared weak reference. A null thread
		// never equals the current thread.
		final Thread compThread = Optional.ofNullable(thread).map(t -> t.get()).orElse(null);
		if (!Thread.currentThread().equals(compThread)) {
			throw new InvalidExecutorThreadException();
		}
	}

	@Override
	public IWorkbench getWorkbench() {
		return PlatformUI.getWorkbench();
	}

	@Override
	public URL deployForDownload(final UDTValue content, final String filePrefix, final String fileSuffix) {
		// Returns null when the content stream fails; the failure is logged at INFO only.
		URL ret = null;
		try (InputStream is = content.getInputStream();) {
			ret = deployForDownload(is, filePrefix, fileSuffix);
		} catch (final IOException ioe) {
			String msg = "Problems with the content stream of the provided UDT value (UDT name: '%1$s') for deploying as file '%2$s.%3$s'. Ignoring.";
			msg = String.format(msg, content.getUserDefinedType(), filePrefix, fileSuffix);
			logger.log(Level.INFO, msg, ioe);
		}
		return ret;
	}

	@Override
	public URL deployForDownload(final InputStream content, final String filePrefix, final String fileSuffix) {
		URL url = null;
		try {
			// File.createTempFile needs a prefix of at least three characters. A random UUID
			// string (36 characters) replaces a null prefix.
			final String prefix = filePrefix == null ? UUIDTools.createRandomUUID().toString() : filePrefix;
			// Example: prefix "report" and suffix "pdf" give a file such as report8123456.pdf in
			// the temp directory. A null suffix yields ".null".
			final File file = File.createTempFile(prefix, new StringBuilder(".").append(fileSuffix).toString());
			// collect for later clean up
			tempFiles.add(file);
			// copy content to file
			try (OutputStream os = new FileOutputStream(file);) {
				content.transferTo(os);
				os.flush();
			}
			url = new URL(new StringBuilder("http://foo?").append(file.getName()).toString());
			// The stream opened here is handed to the RWT resource manager and is not closed in
			// this method.
			RWT.getResourceManager().register(url.getQuery(), new FileInputStream(file));
		} catch (final IOException ioe) {
			String msg = "Problems closing the input stream for deploying as file '%1$s.%2$s'. Ignoring.";
			msg = String.format(msg, filePrefix, fileSuffix);
			logger.log(Level.INFO, msg, ioe);
		}
		return url;
	}

	/**
	 * Intended to be used only by subclasses (maybe in anonymous implementations of {@link SWTBrowserContext}.
	 *
	 * @return the {@link EBPInstanceReference EBPInstanceReference} referring to what is called "activity" in the
	 *         documentation of the specific methods of {@link SWTContext SWTContext} and its subinterfaces
	 */
	protected EBPInstanceReference getEBPInstanceReference() {
		return activity;
	}

	/**
	 * Intended to be used only by subclasses (maybe in anonymous implementations of {@link SWTBrowserContext}.
	 *
	 * @return the {@link ProcessConstants.ExecutionMode ExecutionMode} of the {@link RUNNING} activity corresponding to this {@code EclipseEditorSWTContext} instance
	 */
	protected ProcessConstants.ExecutionMode getExecutionMode() {
		return exMode;
	}

	/**
	 * Intended to be used only by subclasses (maybe in anonymous implementations of {@link SWTBrowserContext}.
	 *
	 * @return the execution control properties of the {@link RUNNING RUNNING} activity corresponding to this {@code EclipseEditorSWTContext} instance
	 */
	protected ExecutionControlProperties getExecutionControlProperties() {
		return exContProps;
	}

	/**
	 * Intended to be used only by subclasses (maybe in anonymous implementations of {@link SWTBrowserContext}.
	 *
	 * @return the {@link ExecutionControlManager} for the {@link ProcessEngine} driving the {@link RUNNING} activity corresponding to this
	 *         {@code EclipseEditorSWTContext} instance
	 */
	protected ExecutionControlManager getExecutionControlManager() {
		return executionControlManager;
	}

	/**
	 * @return the currently pending enquiry or <code>null</code> if no enquiry pending
	 */
	protected Enquiry getCurrentEnquiry() {
		return currentEnquiry;
	}

	/**
	 * @return the previously replied enquiry, if currently executed activity has been suspended by the activity end for replying the enquiry
	 *         <code>null</code> otherwise
	 */
	protected Enquiry getRepliedEnquiry() {
		return repliedEnquiry;
	}

	/**
	 * Cleanup task for removing temporary files.
	 *
	 */
	protected static final class TempFileDeleteTask extends CleanupTask.AbstractCleanupTask<RuntimeException> {
		/** Temporary files deployed for download. */
		private final Collection<File> tempFiles;

		/**
		 * Constructor.
		 *
		 * @param obj
		 *            instance to clean up
		 */
		protected TempFileDeleteTask(final EclipseEditorSWTContext obj) {
			// Keeps only the file collection, not the context itself.
			super("EclipseEditorSwtContextTempFileDeleting", obj.logger);
			tempFiles = obj.tempFiles;
		}

		@Override
		public void cleanup(final boolean explicit) {
			for (final Iterator<File> it = tempFiles.iterator(); it.hasNext();) {
				final File tempFile = it.next();
				try {
					// A file that cannot be deleted now is scheduled for deletion at JVM exit and
					// is still dropped from the collection.
					if (!tempFile.delete()) {
						tempFile.deleteOnExit();
					}
					it.remove();
				} catch (final RuntimeException re) {
					String msg = "Deletion of temporary file '%1$s' failed. It may be deleted on exit or it may even remain.";
					msg = String.format(msg, tempFile.getPath());
					logger.log(Level.INFO, msg, re);
				}
			}
		}
	}

}
