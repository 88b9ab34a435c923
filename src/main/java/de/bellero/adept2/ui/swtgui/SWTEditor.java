package de.bellero.adept2.ui.swtgui;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.LocalExecutionClientService;
import de.bellero.adept2.core.client.SelectedGUIElementChangedEvent;
import de.bellero.adept2.core.client.SelectedGUIElementChangedListener;
import de.bellero.adept2.core.runtimemanager.ExecutionControlManager;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.execution.InvalidActivityStateException;
import de.bellero.adept2.model.execution.WrongAgentException;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.EBPInstanceReference;
import de.bellero.adept2.model.processmodel.InvalidInstanceStateException;
import de.bellero.adept2.model.runtimeenvironment.ActivityState;
import de.bellero.adept2.ui.eclipseguimanager.Activator;
import de.bellero.adept2.ui.events.SelectedEBPChangedEvent;
import de.bellero.adept2.util.LoggerTools;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.EclipseGuiMgrMessagesLoader;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.part.EditorPart;

/**
 * Basic Editor for the SWTPlugin.
 */
public class SWTEditor extends EditorPart implements ISaveablePart2, SelectedGUIElementChangedListener {

	/** The context of this editor, notified when closing is requested. */
	private EclipseAwareSWTContext guiListener;

	/** Supported Display. */
	private Display display;

	/** Defines whether this editor has already been initialized. - This was neccessary as setFocus was called once on Initialization. */
	private boolean initialised = false;

	/**
	 * Must equal EclipseEditorSWTContext.editorID, which is used to open this editor.
	 */
	public static final String ID = "de.bellero.adept2.ui.swtgui.SWTEditor";

	private final Messages messages;

	/** The Logger to use for all the SWTEditor specific messages */
	protected final Logger logger = LoggerTools.getLogger(this);

	/**
	 * Creates an empty Editor. The Editor will be filled via the init and createPartControl Methods.
	 *
	 */
	public SWTEditor() {
		LocalExecutionClientService service = Activator.getDefault().getLocalExecutionClientService();
		// Requires an active agent; its locale selects the UI messages.
		final Locale locale = service.getActiveAgent().getLocale();
		messages = EclipseGuiMgrMessagesLoader.forLocale(locale);
	}

	/**
	 * Inits the Editor as an SWTEditor. Sets the input and part name for the editor. Checks whether the input was for the SWTEditor. Is called by
	 * Eclipse.
	 */
	@Override
	public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
		// createPartControl, setFocus and guiSelectionChanged cast the input to
		// EclipseEditorSWTContext.
		if (!(input instanceof EclipseEditorSWTContext)) {
			throw new PartInitException("Input must be of Type EclipseEditorSWTContext");
		}
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		// Makes the workbench read isDirty() as true, so a user's close goes through
		// promptToSaveOnClose.
		this.firePropertyChange(IWorkbenchPartConstants.PROP_DIRTY);
	}

	/**
	 * This is a callback that will allow us to create the editors UI and initialize it. It will give us a parent composite to construct the UI from.
	 * Used by Eclipse for Editor UI setup.
	 */
	@Override
	public void createPartControl(final Composite parent) {

		display = parent.getDisplay();

		final EclipseEditorSWTContext input = (EclipseEditorSWTContext) getEditorInput();

		LocalExecutionClientService service = Activator.getDefault().getLocalExecutionClientService();

		final FormToolkit toolkit = new FormToolkit(parent.getDisplay());

		// When an enquiry is pending, its section is the first sash child and the activity GUI
		// fills the rest. The expansion listener relies on this order.
		final SashForm container = new SashForm(parent, SWT.VERTICAL);
		toolkit.adapt(container);

		// add ligth weight component for the enquiry UI if enquiry is pending
		final Enquiry currEnq = input.getCurrentEnquiry();
		if (currEnq != null) {
			// rich text object for enquiry reply UI section
			final Section section = toolkit.createSection(container, Section.TITLE_BAR | Section.TWISTIE);
			section.setText(messages.getString("SWTEnqMsg"));
			section.setExpanded(true);

			// changing sash weights on expansion events, otherwise section takes only the minimum height
			section.addExpansionListener(new IExpansionListener() {
				// Section height saved at collapse and restored as its weight on expansion.
				private int oldSize = 1;

				@Override
				public void expansionStateChanging(final ExpansionEvent e) {
				}

				@Override
				public void expansionStateChanged(final ExpansionEvent e) {
					if (e.getState()) {
						// Example: a section of 200 and a second child of 400 give weights {200,
						// 200}.
						container.setWeights(new int[] { oldSize, container.getChildren()[1].getSize().y - oldSize });
					} else {
						oldSize = section.getSize().y;
						// Collapsed, the section keeps a weight of 20 for its title bar. Example:
						// a container 600 high gives {20, 580}.
						container.setWeights(new int[] { 20, container.getSize().y - 20 });
					}
				}
			});

			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			section.setLayoutData(gridData);

			final Composite enquiryContainer = toolkit.createComposite(section);
			enquiryContainer.setLayout(new GridLayout(2, false));
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			enquiryContainer.setLayoutData(gridData);

			// add label with message: [auth]asks you
			final String user = currEnq.getOriginator().getAgentUserName();
			String msg = String.format(messages.getString("SWTDescription"), user);
			final Label lblDescription = toolkit.createLabel(enquiryContainer, msg, SWT.NONE);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.horizontalSpan = 2;
			lblDescription.setLayoutData(gridData);

			// add labels for question info
			final Label lblEnquiry = toolkit.createLabel(enquiryContainer, messages.getString("SWTQuestion"), SWT.NONE);
			gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
			lblEnquiry.setLayoutData(gridData);
			final Label lblEnquiryComment = toolkit.createLabel(enquiryContainer, currEnq.getQuestion(), SWT.BORDER | SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
			gridData.heightHint = 50;
			lblEnquiryComment.setLayoutData(gridData);

			// add answer input text area
			msg = messages.getString("SWTYourReply");
			final Label lblReply = toolkit.createLabel(enquiryContainer, msg, SWT.NONE);
			gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
			lblReply.setLayoutData(gridData);
			final Text txtReply = toolkit.createText(enquiryContainer, "", SWT.MULTI | SWT.BORDER | SWT.WRAP);
			gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			gridData.heightHint = 75;
			txtReply.setLayoutData(gridData);

			// add button for answering
			msg = messages.getString("SWTSendReply");
			final Button btnReply = toolkit.createButton(enquiryContainer, msg, SWT.NONE);
			gridData = new GridData();
			gridData.horizontalSpan = 2;
			btnReply.setLayoutData(gridData);

			// disable button if:
			// not suspensible or
			// if execution mode = VIEW
			final boolean suspensible = input.getExecutionControlProperties().isSuspensible()
					&& input.getExecutionMode() != ProcessConstants.ExecutionMode.VIEW_ONLY;
			btnReply.setEnabled(suspensible);

			final EBPInstanceReference activity = input.getEBPInstanceReference();
			final ExecutionControlManager ecm = input.getExecutionControlManager();
			btnReply.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(final SelectionEvent e) {

				}

				@Override
				public void widgetSelected(final SelectionEvent ev) {
					// Disabled against repeated sends. It is enabled again only if the reply
					// fails.
					btnReply.setEnabled(false);
					final String reply = txtReply.getText();
					// Suspending and waiting up to 15 s must not block the UI thread.
					final Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							String msg = null;
							ActivityState actState = null;
							boolean replied = false;
							final SessionToken session = service.getSessionToken();
							// The reply needs a suspended activity, or replyEnquiry throws
							// InvalidActivityStateException.
							ecm.suspendActivity(session, activity, false);
							try {
								actState = ecm.waitForTermination(session, activity, 15000);
							} catch (final InterruptedException ie) {
								msg = "Interrupted while waiting for the termination of activity '%s' when replying. Ignoring reply.";
								logger.log(Level.INFO, String.format(msg, activity), ie);
							}
							// The reply is sent when not interrupted and the state is TERMINATED
							// or unknown (null), e.g. after the 15000 ms wait.
							if (msg == null && (actState == null || actState.getState() == ActivityState.State.TERMINATED)) {
								try {
									service.getActivityStarting(activity).replyEnquiry(service.getSessionToken(), activity, reply);
									replied = true;
								} catch (final InvalidActivityStateException iase) {
									msg = "Cannot reply enquiry of activity '%s'. The activity is not suspended. Ignoring reply.";
									logger.log(Level.WARNING, String.format(msg, activity), iase);
								} catch (final InvalidInstanceStateException iise) {
									msg = "Cannot reply enquiry of activity '%s'. The corresponding process instance is not running any more. Ignoring reply.";
									logger.log(Level.WARNING, String.format(msg, activity), iise);
								} catch (final WrongAgentException wae) {
									msg = "Cannot reply enquiry of activity '%s'. The corresponding agent is not one of the enquiry recipients. Ignoring reply.";
									logger.log(Level.WARNING, String.format(msg, activity), wae);
								}
							}
							if (!replied) {
								// Widgets may only be touched on the display thread. The button
								// may be disposed if the editor closed meanwhile.
								display.asyncExec(new Runnable() {
									@Override
									public void run() {
										if (!btnReply.isDisposed()) {
											btnReply.setEnabled(true);
										}
									}
								});
							}
						}
					});
					thread.start();
				}
			});
			section.setClient(enquiryContainer);
		}

		// Added after the enquiry section so that section stays the first sash child. This also
		// releases the context's initialisation latch.
		input.setParentComposite(container);
		guiListener = input;

		// Removed again in close().
		Activator.getDefault().getLocalExecutionClientService().addGUIListener(this);
	}

	/**
	 * This makes sure, the EclipseEditorSWTContext knows the focus, too.
	 */
	@Override
	public void setFocus() {
		// The first call happens while the editor opens and is skipped.
		if (!initialised) {
			// We just started up the Editor - no setFocus needed
			initialised = true;
		} else {
			((EclipseEditorSWTContext) getEditorInput()).setFocus();

			EBPInstanceReference instanceReference = ((EclipseEditorSWTContext) getEditorInput()).getEBPInstanceReference();

			if (instanceReference != null) {
				// guiSelectionChanged ignores events whose source is this editor, so this does not
				// loop back.
				Activator.getDefault().getLocalExecutionClientService()
						.guiSelectionChanged(new SelectedEBPChangedEvent(instanceReference, this));
			}
		}
	}

	/**
	 * Closes this Editor and stops listening for GUI selection changes.
	 */
	public void close() {
		Activator.getDefault().getLocalExecutionClientService().removeGUIListener(this);
		// close() may be called off the UI thread. syncExec blocks until the editor is closed.
		final Display disp = this.getSite().getShell().getDisplay();
		disp.syncExec(new Runnable() {
			@Override
			public void run() {
				// With save set to false there is no save prompt, so promptToSaveOnClose and
				// closeRequested are not triggered.
				getSite().getPage().closeEditor(SWTEditor.this, false);
			}
		});
	}

	/**
	 * An SWTEditor is always "dirty" - a close needs to be granted by closeRequested of the Context.
	 */
	@Override
	public boolean isDirty() {
		// Always dirty, so a user's close is routed through promptToSaveOnClose.
		return true;
	}

	/**
	 * SaveAs not allowed.
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Save not allowed.
	 */
	@Override
	public void doSave(final IProgressMonitor monitor) {

	}

	/**
	 * Save not allowed.
	 */
	@Override
	public void doSaveAs() {
	}

	/**
	 * Saves the SWTEditor from closing. Initial callback for the closeRequested-functionality of the EclipseAwareSWTContext.
	 */
	@Override
	public int promptToSaveOnClose() {
		if (guiListener != null) {
			guiListener.closeRequested();
		}
		// CANCEL vetoes the user's close. The editor closes only through close().
		return ISaveablePart2.CANCEL;
	}

	@Override
	public void guiSelectionChanged(final SelectedGUIElementChangedEvent event) {
		if (event instanceof SelectedEBPChangedEvent) {
			final SelectedEBPChangedEvent activityEvent = (SelectedEBPChangedEvent) event;
			if (activityEvent.getSource() != this && activityEvent.getElement() != null) {
				// Select and Focus node
				display.syncExec(new Runnable() {
					@Override
					public void run() {
						final EBPInstanceReference reference = ((EclipseEditorSWTContext) getEditorInput()).getEBPInstanceReference();
						// Only the editor of the selected activity is brought to the top.
						if (reference.equals(activityEvent.getElement())) {
							getSite().getPage().bringToTop(SWTEditor.this);
						}
					}
				});
			}
		}
	}

}
