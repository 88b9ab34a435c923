/*
 * Eclipse editor that shows a network of labeled time points and edges in a Zest graph viewer,
 * checks its controllability, and lets the user step through an execution of it. The input must be
 * a TCNEditorInput. init stores the input, but the network only reaches the viewer once
 * createPartControl has built the widgets and calls updatePartControl, which runs doInitContent.
 * doInitContent sets the viewer input and runs the solver under a busy cursor, showing any
 * InconsistencyException in a collapsible error pane. It then builds the RTEDExecutionStrategy
 * that the Next Step button drives. Graph selections are relayed to the editor's own listeners,
 * and the single-arrow choice swaps content and label providers and is kept in dialog settings and
 * the memento.
 */
package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.RTEDExecutionStrategy;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.RTEDExecutionStrategy.ExecutionDecision;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.bellero.adept2.model.timemodel.tcn.xml.TCNXMLExport;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs.TCNEditorInput;
import de.tortero.dbis.bellero.time.ui.cstnueditor.layouts.StaticCSTNULayout;
import de.tortero.dbis.bellero.time.ui.cstnueditor.preferences.CSTNUEditorPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IWorkbenchPartConstants;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.zest.core.viewers.AbstractZoomableViewer;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.IZoomableWorkbenchPart;
import org.w3c.dom.Document;

/**
 * Serves as the zoomable part for the graph viewer, contributes a tabbed property sheet keyed by
 * its site id, and re-publishes the graph viewer's selection as its own selection provider.
 */
public class CSTNUInstanceEditor extends EditorPart implements IZoomableWorkbenchPart, ITabbedPropertySheetPageContributor,
		ISelectionProvider, ISelectionChangedListener, IPersistableEditor {

	public static String ID = "de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUInstaceEditor";

	private Composite parentComposite;

	/* Preference Stores */
	private CSTNUEditorPreferences editorPreferences;
	/**
	 * Section "CSTNUEditor" of the plug-in's dialog settings; it outlives the editor, and the
	 * single-arrow choice is written back here on dispose so the next editor starts with it.
	 */
	private IDialogSettings dialogSettings;

	/* Indicates whether single arrows should be used or two arrows leading in both direction */
	private boolean singleArrow;

	/* The tcn displayed */
	private TCN<LabeledTimePoint, LabeledEdge> tcn;

	/* The zest graph viewer used to show the tcn */
	private GraphViewer tcnViewer;

	/* Indicator whether the tcn was modified */
	private boolean dirty;

	private Composite errorComposite;
	private Text errorText;
	/**
	 * Listeners of this editor as a selection provider; every access is synchronized on the set
	 * itself, and a HashSet keeps a listener added twice only once.
	 */
	private Set<ISelectionChangedListener> selectionListener = new HashSet<ISelectionChangedListener>();
	/**
	 * Null until the graph viewer first reports a selection, so getSelection returns null before
	 * that.
	 */
	private ISelection currentSelection;
	private SashForm viewerContentArea;
	private Composite tcnViewerComposite;

	public CSTNUInstanceEditor() {
		editorPreferences = new CSTNUEditorPreferences(CSTNUEditorActivator.getDefault().getPreferenceStore());
		dialogSettings = DialogSettings.getOrCreateSection(CSTNUEditorActivator.getDefault().getDialogSettings(), "CSTNUEditor");
		// A missing key reads as false, so without stored settings the editor starts with double
		// arrows.
		singleArrow = dialogSettings.getBoolean("SingleArrow");
		new TimeModelPreferences();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
		return;
	}

	@Override
	public void doSaveAs() {
		return;
	}

	protected void saveToFile(TCN<LabeledTimePoint, LabeledEdge> tcn, File file, int fileType,
			IProgressMonitor progressMonitor) throws IOException, CoreException {
		// Declared outside the inner try so the outer finally can close it whether the copy
		// succeeds or throws.
		InputStream inputStream = null;
		try {
			switch(fileType) {
			// Type 1 leaves the stream null, so the method returns below without writing the file,
			// refreshing or clearing the dirty flag; every other type is written as XML.
			case 1:
				break;
			default:
				inputStream = saveTCNToXML(tcn, progressMonitor);
			}
			// Also reached when XML export failed, since saveTCNToXML has already shown the error
			// and returned null.
			if (inputStream == null)
				return;

			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				StreamTools.copyStreamToStream(inputStream, outputStream);
			} finally {
				outputStream.close();
			}
		} finally {
			if(inputStream != null)
				inputStream.close();
		}
		// Reached only after the file is written and both streams are closed; the workspace root
		// is refreshed so the new file is seen, then the dirty flag is cleared. An exception above
		// skips both.
		ResourcesPlugin.getWorkspace().getRoot().refreshLocal(2, progressMonitor);
		setDirty(false);
	}

	private InputStream saveTCNToXML(TCN<LabeledTimePoint, LabeledEdge> tcn, Object object) {
		// Builds the XML document in memory and hands it back as a byte-array stream the caller
		// can copy anywhere; on export or write failure it shows an error dialog and returns null
		// instead of throwing.
		TCNXMLExport xmlExport = new TCNXMLExport();
		try {
			Document document = xmlExport.getDocumentForTCN(tcn);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLHelperTools.writeDocumentToStream(document, out);
			return new ByteArrayInputStream(out.toByteArray());
		} catch (XMLFormatException e) {
			MessageDialog.openError(getEditorSite().getShell(), "An error occurred", e.getMessage());
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			MessageDialog.openError(getEditorSite().getShell(), "An error occurred", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		// Checked before setSite, so a wrong input fails without the part being attached to the
		// site.
		if (!(input instanceof TCNEditorInput))
			throw new PartInitException("Wrong IEditorInput");
		setSite(site);
		setInput(input);
	}

	/**
	 * Throws RuntimeException rather than PartInitException for a wrong input, unlike init.
	 */
	protected void setInput(IEditorInput input) throws RuntimeException {
		setInputWithNotify(input);
	}

	/**
	 * Sets the TCN of the editor
	 *
	 * @param input
	 */
	protected void setInputWithNotify(IEditorInput input) throws RuntimeException {

		// A null input also fails this check, so doSetInput's close branch is reached only by
		// callers that invoke doSetInput directly.
		if (!(input instanceof TCNEditorInput)) {
			throw new RuntimeException("Wrong IEditorInput");
		}
		try {
			doSetInput(input);
			// Fired only after doSetInput succeeds; on CoreException the error is shown and no
			// input-change event is sent.
			firePropertyChange(IWorkbenchPartConstants.PROP_INPUT);
		} catch (CoreException x) {
			CSTNUEditorActivator.handleError(getSite().getShell(), "Error Opening Editor Input",
					"An error occurred while opening the editor input!", x.getStatus());
		}
	}

	/**
	 * Sets the input of this editor. A <code>null</code> input closes the
	 * editor.
	 *
	 * @param input
	 *            The new input for this editor.
	 *
	 * @throws CoreException
	 *             If there is a problem getting the input for editing.
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		if (input == null) {
			// close runs asynchronously, so the editor is closed after the current event finishes
			// rather than inside this call.
			close(isSaveOnCloseNeeded());
		} else {
			// The input is stored first so the title and content are built from it, and the dirty
			// flag is reset because a fresh input has no unsaved changes.
			super.setInput(input);
			setDirty(false);
			initializeTitle(input);
			updatePartControl(input);
		}
	}

	/*
	 * Updates the content of this editor according to the information of the
	 * new input.
	 */
	private void updatePartControl(IEditorInput input) throws CoreException {
		// During init the widgets do not exist yet, so this returns; createPartControl calls this
		// again once the viewer is built, which is when the network is actually loaded.
		if (tcnViewer == null) {
			return;
		}
		if (input instanceof TCNEditorInput) {
			initializeContentFromTCN((TCNEditorInput) input);
		}
	}

	private void initializeContentFromTCN(TCNEditorInput input) {
		// Also stored again at the end of doInitContent.
		tcn = input.getTCN();
		doInitContent(tcn);
	}

	IProgressMonitor getProgressMonitor() {
		IActionBars bars = getEditorSite().getActionBars();
		IStatusLineManager statusLine = bars.getStatusLineManager();
		IProgressMonitor pm = statusLine.getProgressMonitor();
		return pm;
	}

	/*
	 * Initialized the viewer with the model.
	 */
	protected void doInitContent(TCN<LabeledTimePoint, LabeledEdge> tcn) {
		tcn.getTimePoints().iterator();
		// Must precede doCheckControllability, which reads the network back from the viewer's
		// input rather than from the field.
		tcnViewer.setInput(tcn);
		tcnViewer.getGraphControl().layout(true);

		/* Check Controllability */
		doCheckControllability();
		/* Initializing the RTED execution strategy */
		TCN<LabeledTimePoint, LabeledEdge> cstnu = tcn;
		TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solverForTcn = TCNAlgorithms.getSolver(cstnu);
		TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = solverForTcn;
		try {
			// The strategy needs a changeable network; if the input is not one, the cast throws,
			// the exception is printed, and executionStrategy keeps its earlier value, null on
			// first load, so Next Step then reports that no strategy is available.
			ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> stnu = (ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge>) tcn;
			executionStrategy = new RTEDExecutionStrategy(solver, stnu);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.tcn = tcn;
	}

	/**
	 * Closes this editor in the UI thread of the <code>Display</code> of the
	 * site's <code>Shell</code>.
	 *
	 * @param save
	 *            <code>true</code> if the editor's contents should be saved
	 */
	public void close(final boolean save) {
		// The shell's display is used so the close is queued on the UI thread that owns this
		// editor.
		Display display = getSite().getShell().getDisplay();
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				getSite().getPage().closeEditor(CSTNUInstanceEditor.this, save);
			}
		});
	}

	/*
	 * Updates the editor's title and title image based on the new editor input.
	 * Called when the editor input is initially set.
	 */
	private void initializeTitle(IEditorInput input) {
		setPartName(input.getName());
		if (input.getImageDescriptor() != null)
			setTitleImage(JFaceResources.getResources().createImageWithDefault(input.getImageDescriptor()));
	}

	@Override
	public AbstractZoomableViewer getZoomableViewer() {
		return tcnViewer;
	}

	@Override
	public void dispose() {
		// Written before super.dispose so the last single-arrow choice is stored in the shared
		// dialog settings.
		dialogSettings.put("SingleArrow", singleArrow);
		super.dispose();
		if (getEditorInput() != null)
			if (getEditorInput().getImageDescriptor() != null)
				JFaceResources.getResources().destroyImage(getEditorInput().getImageDescriptor());
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	@Override
	public void createPartControl(Composite parent) {
		// All widgets hang off this composite; updatePartControl is called only after
		// createContent so the viewer exists when the network is loaded.
		parentComposite = new Composite(parent, SWT.NONE);
		createContent(parentComposite);
		try {
			updatePartControl(getEditorInput());
		} catch (CoreException e) {
			e.printStackTrace();
			ErrorDialog.openError(getSite().getShell(), "Error initalizing Content", e.getMessage(), e.getStatus());
		}
	}

	/*
	 * Creates this editor's content.
	 */
	protected void createContent(Composite parentComposite) {
		// Zero margins and spacing let the sash area and the bottom bar fill the editor edge to
		// edge.
		GridLayout gl_parentComposite = new GridLayout(1, false);
		gl_parentComposite.horizontalSpacing = 0;
		gl_parentComposite.verticalSpacing = 0;
		gl_parentComposite.marginWidth = 0;
		gl_parentComposite.marginHeight = 0;
		parentComposite.setLayout(gl_parentComposite);

		createViewerArea(parentComposite);
		// Must follow createViewerArea, which creates the sash; the two weights split the height
		// roughly 245 to 203 between the graph pane and the error pane while both are shown.
		viewerContentArea.setWeights(new int[] {245, 203});

		Composite composite1 = new Composite(parentComposite, SWT.BORDER);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		composite1.setLayout(gl_composite);
		GridData gd_composite = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		composite1.setLayoutData(gd_composite);


		Button btnSinglearrow = new Button(composite1, SWT.CHECK);
		btnSinglearrow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				setSingleArrow(button.getSelection());
			}
		});
		GridData gd_btnSinglearrow = new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1);
		btnSinglearrow.setLayoutData(gd_btnSinglearrow);
		btnSinglearrow.setText("Single Arrow");
		// Registers the editor, not the viewer, as the site's selection provider, so views such as
		// the property sheet receive selections forwarded by selectionChanged.
		this.getSite().setSelectionProvider(this);
		// The checkbox starts from the stored choice, and setSingleArrow installs the matching
		// content and label providers; it needs the viewer created by createViewerArea.
		btnSinglearrow.setSelection(singleArrow);
		setSingleArrow(btnSinglearrow.getSelection());

		// The editor hears the viewer's selections here; selectionChanged stores each one and
		// forwards it to the editor's listeners.
		tcnViewer.addSelectionChangedListener(this);
	}


	/*
	 * Creates the composite for the viewer area.
	 */
	protected Composite createViewerArea(Composite contentArea) {
		// Builds a vertical sash with two children, the graph pane (button bar plus viewer) and
		// the error pane, and returns the sash.
		Composite rightArea = new Composite(contentArea, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 1;
		rightArea.setLayoutData(layoutData);
		GridLayout gl_rightArea = new GridLayout(1, false);
		gl_rightArea.marginWidth = 0;
		gl_rightArea.marginHeight = 0;
		rightArea.setLayout(gl_rightArea);

		// TCN Viewer Sash
		viewerContentArea = new SashForm(rightArea, SWT.VERTICAL);
		viewerContentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayoutFactory factory = GridLayoutFactory.fillDefaults().spacing(0, 0);
		viewerContentArea.setLayout(factory.create());

		// Installed while the "Show Implicit Constraints" checkbox is cleared; checking it removes
		// the filter and clearing it adds the filter back.
		ViewerFilter edgeFilter = new ImplicitEdgeFilter();

		// tcn Viewer
		{
			tcnViewerComposite = new Composite(viewerContentArea, SWT.NONE);
			tcnViewerComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
			GridLayout gl_tcnViewerComposite = new GridLayout(1, false);
			gl_tcnViewerComposite.verticalSpacing = 0;
			gl_tcnViewerComposite.marginWidth = 0;
			gl_tcnViewerComposite.marginHeight = 0;
			tcnViewerComposite.setLayout(gl_tcnViewerComposite);
		}

		// Composite containing all Buttons
		Composite buttonBar = new Composite(tcnViewerComposite, SWT.NONE);
		GridLayout gl_buttonBar = new GridLayout(2, false);
		gl_buttonBar.marginWidth = 0;
		gl_buttonBar.marginHeight = 0;
		buttonBar.setLayout(gl_buttonBar);
		GridData gd_buttonBar = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		// The height hint keeps the bar at 25 pixels.
		gd_buttonBar.heightHint = 25;
		buttonBar.setLayoutData(gd_buttonBar);

		Button nextStep = new Button(buttonBar, SWT.PUSH);
		nextStep.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Each click advances the execution by one decision of the strategy built in
				// doInitContent.
				performNextStep();
			}
		});
		nextStep.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		nextStep.setText("Next Step");

		// "Show Implicit Constraints" Checkbox
		Button btnSolutionShowImplicitConstraints = new Button(buttonBar, SWT.CHECK);
		btnSolutionShowImplicitConstraints.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		btnSolutionShowImplicitConstraints.setText("Show Implicit Constraints");
		btnSolutionShowImplicitConstraints.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button b = (Button) e.widget;
				if (b.getSelection())
					tcnViewer.removeFilter(edgeFilter);
				else
					tcnViewer.addFilter(edgeFilter);
			}
		});
		// Initial state comes from dialog settings; the filter is installed below only when this
		// is unchecked.
		btnSolutionShowImplicitConstraints.setSelection(dialogSettings.getBoolean("Right.ShowImplicit"));

		// Actual viewer
		tcnViewer = new GraphViewer(tcnViewerComposite, SWT.NONE);
		Control control = tcnViewer.getControl();
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		tcnViewer.setLayoutAlgorithm(new StaticCSTNULayout(1));
		/* add selection listener */
		tcnViewer.getGraphControl().addSelectionListener(new HighlightManager());
		if (!btnSolutionShowImplicitConstraints.getSelection())
			tcnViewer.addFilter(edgeFilter);
		tcnViewer.setLayoutAlgorithm(new StaticCSTNULayout(1));

		// Error Composite
		{

			// Second child of the sash; setErrorMessage shows or hides it and maximizes the graph
			// pane when it is hidden.
			errorComposite = new Composite(viewerContentArea, SWT.NONE);
			errorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			errorComposite.setLayout(new GridLayout(1, false));
			Label lblModelIsInconsistent = new Label(errorComposite, SWT.NONE);
			lblModelIsInconsistent.setFont(SWTResourceManager.getFont("Segoe UI", 12, SWT.BOLD));
			lblModelIsInconsistent.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
			lblModelIsInconsistent.setText("Model is Inconsistent!");
			lblModelIsInconsistent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
			errorText = new Text(errorComposite, SWT.READ_ONLY | SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData gd_errorText = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
			gd_errorText.widthHint = 100;
			errorText.setLayoutData(gd_errorText);
			// Starts with the error pane hidden and the graph pane maximized; needs
			// errorComposite, errorText and tcnViewerComposite to exist already.
			setErrorMessage(null);
		}
		return viewerContentArea;
	}

	protected void doCheckControllability() {
		// Clears any earlier error first, so the pane stays hidden unless this run fails.
		setErrorMessage(null);
		IProgressService ps = getSite().getWorkbenchWindow().getWorkbench().getProgressService();
		// Reads the network from the viewer input, which doInitContent sets just before calling
		// this.
		final TCN<LabeledTimePoint, LabeledEdge> cstnu = (TCN<LabeledTimePoint, LabeledEdge>) tcnViewer
				.getInput();
		final TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = TCNAlgorithms
				.getSolver(cstnu);

		try {
			// The runnable may run off the UI thread, which is why the viewer refresh below is
			// posted with asyncExec instead of called directly.
			ps.busyCursorWhile(new IRunnableWithProgress() {
				@SuppressWarnings("unchecked")
				@Override
				public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					monitor.beginTask("Checking controllability...", 5);
					ChangeableTCN<LabeledTimePoint, LabeledEdge> result = (ChangeableTCN<LabeledTimePoint, LabeledEdge>) cstnu;
					monitor.worked(1);
					try {
						try {
							// The same object shown in the viewer is passed to the solver, and the
							// viewer is refreshed afterwards.
							solver.solve(result);
						} catch (InconsistencyException e) {
							// Wrapped so the checked inconsistency can leave the runnable; the
							// outer catch unwraps the cause.
							throw new InvocationTargetException(e);
						} finally {
							// The finally refreshes the viewer whether solving succeeded or
							// failed.
							monitor.worked(1);
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									tcnViewer.refresh();
								}
							});
						}

					} finally {
						monitor.done();
					}
				}
			});

		} catch (InvocationTargetException e) {
			// The cause's full stack trace becomes the error pane text, which also makes the pane
			// visible.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.getCause().printStackTrace(pw);
			setErrorMessage(sw.toString());

		} catch (InterruptedException e1) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Built in doInitContent; null until a changeable network has been loaded successfully.
	 */
	private RTEDExecutionStrategy executionStrategy;

	/**
	 * Performs the next execution step
	 */
	protected void performNextStep() {
		if (executionStrategy == null) {
			MessageDialog.openError(getSite().getShell(), "Error during Execution", "No execution strategy is available for this network.");
			return;
		}
		//fetch execution decision
		final ExecutionDecision executionDecision = executionStrategy.getExecutionDecision();
		// With no activated contingents the decision is executed straight away after an
		// information dialog; otherwise the user chooses between waiting for a contingent time
		// point and executing the decision.
		Collection<LabeledTimePoint> activatedContingents = executionStrategy.getActivatedContingents();
		if(activatedContingents.isEmpty()) {
			MessageDialog.openInformation(getSite().getShell(), "Execution Decision", "Executing "+executionDecision.getTimepoints()+" at time "+executionDecision.getGoTime());
			execute(executionDecision);
			tcnViewer.refresh();
		}
		else {
			boolean executeContingent;
			// An empty decision leaves nothing to execute now, so the only path is to pick a
			// contingent outcome.
			if(executionDecision.getTimepoints().isEmpty()) {
				executeContingent = true;
			}
			else {
				MessageDialog dialog = new MessageDialog(getSite().getShell(), "Execution Decision", null, "Wait for one of "+activatedContingents+"\n"+
						"or execute "+executionDecision.getTimepoints()+" at time "+executionDecision.getGoTime()+"? \n\n", MessageDialog.QUESTION, new String[]{"Wait","Execute"}, 0);
				// Button index 0 is Wait, so Wait opens the selection dialog and Execute runs the
				// decision; for example, with activated contingents [C] and decision [A] at time
				// 10, Execute calls execute for A at 10.
				executeContingent = dialog.open()==0;
			}
			if(executeContingent) {
				// query user
				ExecutionSelectionDialog dialog = new ExecutionSelectionDialog(getSite().getShell(), tcn, activatedContingents);
				// Only a return code of 0 executes the chosen decision; any other close leaves the
				// execution where it was.
				if(dialog.open()==0) {
					//execute
					ExecutionDecision execDec = dialog.getExecutionDecision();
					execute(execDec);
				}
			}
			else {
				execute(executionDecision);
			}
			// Refreshed in both branches, including after a failed execute, since execute reports
			// errors itself.
			tcnViewer.refresh();
		}
	}

	private void execute(ExecutionDecision executionDecision) {
		try {
			// Any exception from the strategy is shown in a dialog and printed, so performNextStep
			// always continues to its refresh.
			executionStrategy.execute(executionDecision.getTimepoints(), executionDecision.getGoTime());
		} catch (Exception e) {
			MessageDialog.openError(getSite().getShell(), "Error during Execution", "Could not execute execution decision "+executionDecision+"\nReason: "+e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the error message. Null will hide the error area
	 *
	 * @param message
	 */
	private void setErrorMessage(String message) {
		// Null collapses the sash to the graph pane alone; any other text, even empty, shows the
		// error pane with both panes at their weights.
		if (message == null) {
			errorComposite.setVisible(false);
			errorText.setText("");
			viewerContentArea.setMaximizedControl(tcnViewerComposite);
		} else {
			errorComposite.setVisible(true);
			errorText.setText(message);
			viewerContentArea.setMaximizedControl(null);
		}
		// Lays out the sash and all its descendants so the visibility change takes effect
		// immediately.
		errorComposite.getParent().layout(true, true);
	}

	/**
	 * Returns the label provider according to the preferences and the given
	 * flag singleArrow
	 *
	 * @param singleArrow
	 */
	private CSTNULabelProvider getGraphLabelProvider(boolean singleArrow) {
		// Makes the same choice on the same preference as getGraphContentProvider, so each content
		// provider is paired with its matching label provider.
		if (singleArrow) {
			switch (editorPreferences.getSingleArrowType()) {
			case SEPERATE_CONTINGENT:
				return new ContingentLabelProvider(editorPreferences);
			default:
				return new SingleArrowCSTNULabelProvider(editorPreferences);

			}
		} else
			return new CSTNULabelProvider(editorPreferences);
	}

	/**
	 * With single arrows the preference picks the contingent-separating or the plain single-arrow
	 * provider; without, the default provider is used.
	 */
	private CSTNUContentProvider getGraphContentProvider(boolean singleArrow) {
		if (singleArrow) {
			switch (editorPreferences.getSingleArrowType()) {
			case SEPERATE_CONTINGENT:
				return new ContingentContentProvider();
			default:
				return new SingleArrowCSTNUContentProvider();
			}
		} else
			return new CSTNUContentProvider();
	}

	@Override
	public void setFocus() {
		;
	}

	/**
	 * Set the editor to dirty state in case the tcn was modified
	 *
	 * @param dirty
	 */
	public void setDirty(boolean dirty) {
		// Fires PROP_DIRTY only on an actual change, so repeated calls with the same value send no
		// events.
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	@Override
	public String getContributorId() {
		return getSite().getId();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class adapter) {
		// A new page per request, with this editor as contributor so getContributorId selects the
		// tabs.
		if (adapter == IPropertySheetPage.class) {
			return new TabbedPropertySheetPage(this);
		}
		return super.getAdapter(adapter);
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		synchronized (selectionListener) {
			selectionListener.add(listener);
		}
	}

	@Override
	public ISelection getSelection() {
		return currentSelection;
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		synchronized (selectionListener) {
			selectionListener.remove(listener);
		}
	}

	@Override
	public void setSelection(ISelection selection) {
		;
	}

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		IStructuredSelection selection = (IStructuredSelection) event.getSelection();
		currentSelection = selection;
		notifySelectionChanged(currentSelection);
	}

	/**
	 * Notifies any selection changed listeners that the viewer's selection has
	 * changed. Only listeners registered at the time this method is called are
	 * notified.
	 *
	 * @param selection
	 *            the new selection
	 *
	 * @see ISelectionChangedListener#selectionChanged
	 */
	protected void notifySelectionChanged(ISelection selection) {
		ISelectionChangedListener[] listeners;
		synchronized (selectionListener) {
			// The copy is taken under the lock and the callbacks run outside it, so a listener may
			// add or remove listeners during notification without blocking or disturbing the loop.
			listeners = selectionListener.toArray(new ISelectionChangedListener[selectionListener.size()]);
		}
		SelectionChangedEvent raiseEvent = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener l : listeners) {
			try {
				l.selectionChanged(raiseEvent);
			} catch (Exception e) {
				// A failing listener is reported and the remaining listeners are still notified.
				CSTNUEditorActivator.handleError(getSite().getShell(), e);
			}
		}
	}

	protected void setSingleArrow(boolean singleArrow) {
		this.singleArrow = singleArrow;
		// The content provider is set before the matching label provider, both chosen from the
		// same flag.
		tcnViewer.setLabelProvider(null);
		tcnViewer.setContentProvider(getGraphContentProvider(singleArrow));
		tcnViewer.setLabelProvider(getGraphLabelProvider(singleArrow));
	}

	@Override
	public void saveState(IMemento memento) {
		// Per-editor memento, separate from the shared dialog settings written in dispose.
		memento.putBoolean("CSTNUEditor.SingleArrow", singleArrow);
	}

	@Override
	public void restoreState(IMemento memento) {
		Boolean bool = memento.getBoolean("CSTNUEditor.SingleArrow");
		// A missing key falls back to false; the value replaces the one the constructor read from
		// dialog settings.
		singleArrow = bool != null ? bool : false;
	}

	/**
	 * Null until initializeContentFromTCN runs, which happens only after the widgets exist.
	 */
	public TCN<LabeledTimePoint, LabeledEdge> getTCN() {
		return tcn;
	}

}
