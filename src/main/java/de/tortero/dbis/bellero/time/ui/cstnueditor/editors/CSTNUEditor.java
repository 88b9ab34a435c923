package de.tortero.dbis.bellero.time.ui.cstnueditor.editors;

import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginData;
import de.bellero.adept2.model.common.defaultimplementation.DefaultPluginDataContainer;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.timemodel.GuardedInterval;
import de.bellero.adept2.model.timemodel.InconsistencyException;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.TCNTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.AbstractTCN;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.bellero.adept2.model.timemodel.tcn.graphml.GraphMLExport;
import de.bellero.adept2.model.timemodel.tcn.graphml.GraphMLImport;
import de.bellero.adept2.model.timemodel.tcn.xml.TCNXMLExport;
import de.bellero.adept2.model.timemodel.tcn.xml.TCNXMLImport;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.processvisualisation.preferences.LocalTimeModellingService;
import de.bellero.adept2.ui.processvisualisation.preferences.TimeModelPreferences;
import de.bellero.adept2.util.StreamTools;
import de.bellero.adept2.util.xml.XMLFormatException;
import de.bellero.adept2.util.xml.XMLHelperTools;
import de.tortero.dbis.bellero.time.ui.cstnueditor.CSTNUEditorActivator;
import de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting;
import de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs.ConstraintPairDialog;
import de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs.LabeledEdgeDialog;
import de.tortero.dbis.bellero.time.ui.cstnueditor.dialogs.TimePointDialog;
import de.tortero.dbis.bellero.time.ui.cstnueditor.editorinputs.TemplateTimeModelEditorInput;
import de.tortero.dbis.bellero.time.ui.cstnueditor.inputs.XMLRootHandler;
import de.tortero.dbis.bellero.time.ui.cstnueditor.layouts.JungZestLayoutWrapper;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.UpdateListener;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IPersistableEditor;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.progress.IProgressService;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;
import org.eclipse.zest.core.viewers.AbstractZoomableViewer;
import org.eclipse.zest.core.viewers.GraphViewer;
import org.eclipse.zest.core.viewers.IZoomableWorkbenchPart;
import org.eclipse.zest.core.widgets.GraphItem;
import org.eclipse.zest.core.widgets.GraphNode;
import org.eclipse.zest.layouts.Filter;
import org.eclipse.zest.layouts.LayoutAlgorithm;
import org.eclipse.zest.layouts.LayoutItem;
import org.eclipse.zest.layouts.LayoutStyles;
import org.eclipse.zest.layouts.algorithms.CompositeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.DirectedGraphLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.GridLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.HorizontalLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.HorizontalShift;
import org.eclipse.zest.layouts.algorithms.HorizontalTreeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.RadialLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.SpringLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.TreeLayoutAlgorithm;
import org.eclipse.zest.layouts.algorithms.VerticalLayoutAlgorithm;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This is the CSTNUEditor. It enables the user to load/save and edit constraint networks with contingent constraints.
 */
public class CSTNUEditor extends EditorPart implements IZoomableWorkbenchPart, ITabbedPropertySheetPageContributor,
        ISelectionProvider, ISelectionChangedListener, IPersistableEditor {
	
	public static String ID = "de.tortero.dbis.bellero.time.ui.cstnueditor.editors.CSTNUEditor";
	
	/** The parent composite used for this editor. */
    private Composite parentComposite;
    
    /** A reference to a {@link TimeManager}. */
    private TimeManager             timeManager;
    
    /** A reference to the {@link TemplateTimeModel} used while editing. */
    TemplateTimeModel templateTimeModel;
	
	/** The {@link GraphViewer} for the solution. */
	private GraphViewer solutionViewer;
	
    /**The {@link GraphViewer} for the base graph. */
	GraphViewer baseViewer;
	
	/** A reference to the current {@link LayoutAlgorithm}. */
	private LayoutAlgorithm currentLayoutAlgorithm;
	
	/** All supported layout methods. */
	LayoutAlgorithm layoutObjects[] = {new StaticCSTNULayout(LayoutStyles.NO_LAYOUT_NODE_RESIZING), new SpringLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING),
								   new DirectedGraphLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new GridLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new HorizontalLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new VerticalLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING),
								   new HorizontalShift(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new TreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new HorizontalTreeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new RadialLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), 
								   new CompositeLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING,
										   new LayoutAlgorithm[]{new DirectedGraphLayoutAlgorithm(LayoutStyles.NO_LAYOUT_NODE_RESIZING), new HorizontalShift(LayoutStyles.NO_LAYOUT_NODE_RESIZING)}),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 0),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 6),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 1),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 2),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 3),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 4),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 7),
								   new JungZestLayoutWrapper(LayoutStyles.NO_LAYOUT_NODE_RESIZING, 8)
								 };
	
			
	
	/** Indicates whether this editor is dirty. */
	private boolean dirty;
	
	/** A reference to the selection box to choose the current layout. */
	private Combo layoutCombo;
	
	/** A reference to the area to print error messages. */
	private Text errorText;
	
	/** A reference to the area to print error messages. */
	private Composite errorComposite;
	
	/** A reference to the 'save as' menu item. */
	private MenuItem mntmSaveAs;
	
	/** A reference to 'add edge' menu item of the baseViewer. */
	private MenuItem mntmAddEdge;
	
	/** A reference to the context menu of the base viewer. */
	private Menu baseViewerMenu;
	
	/** A reference to 'remove time point' menu item of the baseViewer. */
	private MenuItem mntmRemoveTimePoint;
	
	/** The initial state of editing (depending on input). */
	private boolean editingEnabled;
	
	/** A reference to a {@link TimeModellingService} to create time models. */
	private TimeModellingService timeModellingService;
	
	/** A reference to 'remove edge' menu item of the baseViewer. */
	private MenuItem mntmRemoveEdge;

	private SashForm rightContentArea;

	private Composite solutionViewerComposite;

	private Set <ISelectionChangedListener> selectionListener;
	
	/** A reference to the current selection of the viewers. */
	private ISelection currentSelection;

	/** A reference to the CSTNUPreferences. */
	private CSTNUEditorPreferences editorPreferences;
	
	/** A reference to the 'single arrow' button. */
	private Button btnSinglearrow;

	/** A reference to the current state of the 'single arrow' checkbox. */
	private boolean singleArrow;	
	
	/**Reference to encapsulated dialog area */
	private IDialogSettings dialogSettings;

	/** A reference to the 'duration' button. */
	private Button btnCalculateDuration;

	/** A reference to the 'show implicit constraints' checkbox for the solution viewer. */
	private Button btnSolutionShowImplicitConstraints;

	/** A reference to the 'show implicit constraints' checkbox for the base viewer. */
	private Button btnBaseShowImplicitConstraints;
	
	/** A reference to the TCN in the editor. */
	private TCN<LabeledTimePoint, LabeledEdge> tcn;

	/**
	 * Initialisiert einen neuen {@link CSTNUEditor}
	 */
	public CSTNUEditor() {
		// filter out all edges which are not forward edges in every layout
		for (LayoutAlgorithm layout : layoutObjects){
			// Every layout in layoutObjects gets this filter, so node placement only ever follows
			// forward edges. The filter returns true, meaning "leave out", for any LabeledEdge
			// whose flow direction is not FORWARD.
			layout.setFilter(new Filter() {

				@Override
				public boolean isObjectFiltered(final LayoutItem object) {
					// Layout items that do not wrap a GraphItem are never left out.
					if (object.getGraphData() instanceof GraphItem){
						final GraphItem item = (GraphItem) object.getGraphData();
						final boolean[] result = new boolean[1];
						// SWT lets widget data be read only on the UI thread. syncExec makes this
						// filter usable from any thread, and on the UI thread it runs the block at
						// once. The one-element array carries the result out of the anonymous
						// Runnable.
						Display.getDefault().syncExec(new Runnable() {
							
							@Override
							public void run() {
								if (item.getData() instanceof LabeledEdge){
									LabeledEdge edge = (LabeledEdge) item.getData();
									result[0] = !TCNEdge.FlowDirection.FORWARD.equals(edge.getFlowDirection());
								} else {
									// Graph items whose data is not a LabeledEdge, such as time
									// points or constraint pairs, are always kept for layout.
									result[0] = false;
								}
								
							}
						});
						return result[0];
					} else {						
						return false;
					}
				}
			});
		}
		
		// initialize required attributes
		dirty = false;
		// Guarded by synchronizing on the set itself. Being a set, it registers a listener at most
		// once.
		selectionListener = new HashSet<ISelectionChangedListener>();
		editorPreferences = new CSTNUEditorPreferences(
				CSTNUEditorActivator.getDefault().getPreferenceStore());
		
		//Use DialogSettings encapsulated by the CSTNUEditorActivator to save UI elements state between sessions
		dialogSettings = DialogSettings.getOrCreateSection(
				CSTNUEditorActivator.getDefault().getDialogSettings(), "CSTNUEditor");
		// DialogSettings.getBoolean gives false when the key was never stored, so single-arrow
		// mode is off on first use.
		singleArrow = dialogSettings.getBoolean("SingleArrow");
				
		TimeModelPreferences timeModelPreferences = new TimeModelPreferences();
		// This fetches the time manager from the activator already during construction.
		this.timeModellingService = new LocalTimeModellingService(
				this.getTimeManager(), timeModelPreferences);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doSave(IProgressMonitor monitor) {
		// hole input
		IEditorInput input = getEditorInput();
		// Only storage inputs are saved in place. Template and time-model inputs are opened with
		// editing disabled, and Save writes nothing for them.
		if (input instanceof IStorageEditorInput) {
			// speichere an aktueller Stelle
			IStorageEditorInput storageInput = (IStorageEditorInput) input;
			try {
				// erstelle Inhalt, der gespeichert werden soll
				TCN<LabeledTimePoint, LabeledEdge> tcn = (TCN<LabeledTimePoint, LabeledEdge>) baseViewer
						.getInput();
				// bestimme Typ
				String contentType = getContentType(storageInput);
				InputStream inputStream = null;
				try {
					// wenn .graphml, dann in GraphML konvertiere, sonst in CSTNU
					// XML
					if (contentType.equals("graphml")) {
						// The format is taken from the file's root element, not its extension.
						// Only a root named exactly "graphml" is written back as GraphML; any
						// other name is written as CSTNU XML.
						inputStream = saveTCNToGraphML(tcn, monitor);
					} else {
						inputStream = saveTCNToXML(tcn, monitor);
					}
					// Null means the export failed and an error dialog was already shown, so the
					// workspace file is left as it was.
					if (inputStream != null) {
						// hole File
						IFile file = ResourcesPlugin.getWorkspace().getRoot()
								.getFile(storageInput.getStorage().getFullPath());
						// speicher neuen Inhalt
						file.setContents(inputStream, true, true, monitor);
						setDirty(false);
					}
				} finally {
					if (inputStream != null) {
						inputStream.close();
					}
				}
			} catch (CoreException e) {
				MessageDialog.openError(getEditorSite().getShell(),
						"An error occurred", e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				MessageDialog.openError(getEditorSite().getShell(),
						"An error occurred", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doSaveAs() {
		// rufe intere Methode auf
		try {
			// Erstelle TCN zum speichern
			TCN<LabeledTimePoint, LabeledEdge> tcn = (TCN<LabeledTimePoint, LabeledEdge>) baseViewer
					.getInput();
			// speichere Inhalt sn neuem Ort
			doSaveAs(tcn);
		} catch (Exception ex) {
			CSTNUEditorActivator.handleError(getEditorSite().getShell(), ex);
		}
	}

	/**
	 * Speichert den gegebenen {@link TCN} unter neuem Pfad.
	 * 
	 * @param tcn
	 *            - der zu speichernde {@link TCN}
	 * @throws CoreException
	 *             - wenn beim Speichern des Inhalts etwas schief ging
	 */
	public void doSaveAs(TCN<LabeledTimePoint, LabeledEdge> tcn)
			throws CoreException {

		// kreiere Dialog zum Auswählen des neuen Ortes
		IWorkbenchWindow window = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow();
		FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
		String initialPath = ResourcesPlugin.getWorkspace().getRoot()
				.getLocation().toOSString();
		dialog.setText("Save As");
		// setzte Initialpfad auf ROOT
		if (initialPath != null) {
			dialog.setFilterPath(initialPath);
		}
		// The order of these filters must match the switch in saveToFile. Index 0 is CSTNU XML and
		// index 1 is GraphML.
		dialog.setFilterExtensions(new String[] { "*.xml", "*.graphml" });
		dialog.setFilterNames(new String[] { "CSTNU", "GraphML" });

		// wähle Ort
		String fileName = dialog.open();
		if (fileName == null) {
			return;
		}
		// wähle Typ
		int fileType = dialog.getFilterIndex();
		File file = new File(fileName);
		// wenn Datei bereits exisitert, so frage, ob überschreiben werden soll.
		if (file.exists()) {
			MessageDialog confirm = new MessageDialog(
					null,
					"Confirm file overwrite", null,
					"The file " + file
							+ " already exists. Overwrite the file?",
					MessageDialog.QUESTION, new String[] { "Overwrite",
							"Cancel" }, 0);
			// Window.OK is 0, which is the index of the "Overwrite" button, so only that button
			// continues.
			if (confirm.open() != Window.OK) {
				return;
			}
		} else {
			try {
				file.createNewFile();
			} catch (IOException e) {
				throw new CoreException(
						CSTNUEditorActivator.getErrorStatus(e));
			}
		}
		// Speichere Inhalt
		try {
			this.saveToFile(tcn, file, fileType, this.getProgressMonitor());
		} catch (IOException e) {
			throw new CoreException(CSTNUEditorActivator.getErrorStatus(e));
		}
	}

	/**
	 * Speichert einen {@link TCN} nach Typ (0 = CSTNU per default, 1 = GraphML)
	 * in eine Datei. Datei wird von bisherigem Inhalt bereinigt.
	 * 
	 * @param tcn
	 *            - der zu speichernde {@link TCN}
	 * @param file
	 *            - {@link File}, in die gespeichert werden soll
	 * @param fileType
	 *            - Typ
	 * @param progressMonitor
	 *            - ein {@link IProgressMonitor}
	 * @throws IOException
	 *             - wenn beim Schreiben der Datei ein Fehler auftritt
	 * @throws CoreException
	 *             - wenn der Workspace nicht aktualisiert werden konnte
	 */
	protected void saveToFile(TCN<LabeledTimePoint, LabeledEdge> tcn, File file,
			int fileType, IProgressMonitor progressMonitor)
			throws IOException, CoreException {
		InputStream inputStream = null;
		try {
			// Type 1 writes GraphML. Every other value, including 0, writes CSTNU XML.
			switch (fileType) {
			case 1: {
				// save as GraphML
				inputStream = saveTCNToGraphML(tcn, progressMonitor);
				break;
			}
			default: {
				// za default auf CSTNU setzen
				inputStream = saveTCNToXML(tcn, progressMonitor);
				break;
			}
			}
			if (inputStream == null) {
				return;
			}
			// FileOutputStream truncates an existing file, so its old content is replaced and not
			// appended to.
			FileOutputStream outputStream = new FileOutputStream(file);
			try {
				StreamTools.copyStreamToStream(inputStream, outputStream);
			} finally {
				outputStream.close();
			}
		} finally {
			// schließe Inputstream
			if (inputStream != null) {
				inputStream.close();
			}
		}
		// aktualisiere Workspace
		ResourcesPlugin
				.getWorkspace()
				.getRoot()
				.refreshLocal(IResource.DEPTH_INFINITE,
						progressMonitor);
		if (tcn == baseViewer.getInput()) {
			setDirty(false);
		}
	}

	/**
	 * Speichert einen TCN in einem {@link InputStream}.
	 * @param tcn - der zu speichernde {@link TCN}
	 * @param progressMonitor - ein {@link IProgressMonitor}
	 * @return einen Stream zu dem gespeicherten TCN
	 */
	private InputStream saveTCNToGraphML(
			TCN<LabeledTimePoint, LabeledEdge> tcn, IProgressMonitor progressMonitor) {
		// GraphML export needs the time model operations from the time manager's modelling
		// service.
		GraphMLExport graphExport = new GraphMLExport(this.getTimeManager()
				.getTimeModellingService().getTimeModelFactory()
				.getTimeModelOperations());
		try {
			// Abstraktion auf Stream
			return graphExport.getInputStreamForTCN(tcn);
		} catch (IOException e) {
			new ErrorDialog(
					getSite().getShell(),
					"Error saving model.",
					"An IOException occurred while saving the model to file!",
					new Status(IStatus.ERROR,
							"de.tortero.dbis.bellero.time.ui.cstnueditor",
							e.getMessage(), e), IStatus.ERROR).open();
			// Returns null after the dialog, and callers treat null as "nothing to write".
			return null;
		} catch (IllegalArgumentException e) {
			new ErrorDialog(
					getSite().getShell(),
					"Error saving model.",
					"An error occurred while saving the model to file!",
					new Status(IStatus.ERROR,
							"de.tortero.dbis.bellero.time.ui.cstnueditor",
							e.getMessage(), e), IStatus.ERROR).open();
			return null;
		}
	}

	/**
	 * Speichert einen {@link TCN} in einen {@link InputStream} als CSTNU.
	 * 
	 * @param tcn
	 *            - Speicherinput
	 * @param object
	 *            - wird nicht verwendet
	 * @return ein {@link InputStream} zu dem Inhalt oder null bei einem Fehler
	 */
	private InputStream saveTCNToXML(
			TCN<LabeledTimePoint, LabeledEdge> tcn, Object object) {
		// The second parameter is not used. The whole document is buffered in memory before it is
		// handed back as a stream.
		TCNXMLExport xmlExport = new TCNXMLExport();
		// Inhalt konvertieren
		try {
			Document document = xmlExport.getDocumentForTCN(tcn);
			// auf Outputstream abstrahieren
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			XMLHelperTools.writeDocumentToStream(document, out);
			// und auf InputStream umwandeln
			return new ByteArrayInputStream(out.toByteArray());
		} catch (XMLFormatException e) {
			MessageDialog.openError(getEditorSite().getShell(),
					"An error occurred", e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			MessageDialog.openError(getEditorSite().getShell(),
					"An error occurred", e.getMessage());
			e.printStackTrace();
		}
		// Reached only after one of the error dialogs above.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// überprüfe Eingabetyp
		if ((input instanceof TemplateInput)
				|| (input instanceof IStorageEditorInput)
				|| (input instanceof TemplateTimeModelEditorInput)) {
			setSite(site);
			setInput(input);
		} else {
			throw new PartInitException("Wrong IEditorInput");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setInput(IEditorInput input) throws RuntimeException {
		setInputWithNotify(input);
	}

	/**
	 * Setzt den gegebenen Input und benachrichtigt andere Listener.
	 * 
	 * @param input
	 *            - der gegebene {@link IEditorInput}
	 * @throws RuntimeException
	 *             - wenn inkompatibler Eingabetyp oder wenn Inhalt nicht
	 *             initialisiert werden konnte
	 */
	protected void setInputWithNotify(IEditorInput input)
			throws RuntimeException {
		// überprüfe, ob Eingabetyp krompatibel
		if ((input instanceof TemplateInput)
				|| (input instanceof IStorageEditorInput)
				|| (input instanceof TemplateTimeModelEditorInput)) {
			try {
				// setze Input
				doSetInput(input);
				// benachrichtige
				firePropertyChange(PROP_INPUT);
			} catch (CoreException x) {
				CSTNUEditorActivator.handleError(getSite().getShell(),
						"Error Opening Editor Input",
						"An error occurred while opening the editor input!",
						x.getStatus());
			}
		} else {
			throw new RuntimeException("Wrong IEditorInput");
		}
	}

	/**
	 * Setzt den Input zur unterliegenden instanz, initialisiert das Modell und
	 * setzt den Titel.
	 * 
	 * @param input
	 *            - der Input
	 * @throws CoreException
	 *             - wenn so schief ging
	 */
	protected void doSetInput(IEditorInput input) throws CoreException {
		// A null input closes the editor. isSaveOnCloseNeeded decides whether a save is offered.
		if (input == null) {
			close(isSaveOnCloseNeeded());
		} else {
			// The input is stored first, because initializeTitle and the content loaders read the
			// new input.
			super.setInput(input);
			setDirty(false);
			initializeTitle(input);
			updatePartControl(input);
		}
	}

	/**
	 * Aktualisiert Inhalt
	 * 
	 * @param input
	 *            - der {@link IEditorInput}
	 * @throws CoreException
	 *             - {@link #initializeContentFromFile(IStorageEditorInput)}
	 */
	private void updatePartControl(IEditorInput input) throws CoreException {
		// nur initialisieren, wenn Container bereits existiert
		if ((solutionViewer != null) && (baseViewer != null)) {
			if (input instanceof TemplateInput) {
				initializeContentFromTemplate((TemplateInput) input);
			} else if (input instanceof IStorageEditorInput) {
				initializeContentFromFile((IStorageEditorInput) input);
			} else if (input instanceof TemplateTimeModelEditorInput) {
				initializeContentFromTimeModel((TemplateTimeModelEditorInput) input);
			}
		}
	}

	/**
	 * Initialisiert den Inhalt von einem {@link TemplateTimeModelEditorInput}.
	 * 
	 * @param input
	 *            - der Input
	 */
	private void initializeContentFromTimeModel(
			TemplateTimeModelEditorInput input) {
		// schalte Editing ab
		setEditingEnabled(false);
		// hole TemplateTimeModel
		TemplateTimeModel timeModel = input.getTimeModel();
		this.templateTimeModel = timeModel;
		// hole TCN
		TCN<LabeledTimePoint, LabeledEdge> cstnu = ((TCNTemplateTimeModel) this.templateTimeModel)
				.getBaseTimeModel();
		// initialisiere Inhalt
		this.doInitContent(cstnu);
	}

	/**
	 * Initialisiert den Inhalt von einer Datei.
	 * 
	 * @param input
	 *            - der Input
	 * @throws CoreException
	 *             - wenn Datei nicht gefunden wurde oder Datei unbekanntes
	 *             Dateiformat hat
	 */
	private void initializeContentFromFile(IStorageEditorInput input)
			throws CoreException {
		setEditingEnabled(true);
		try {
			// hole Inputstream zur Datei
			InputStream inputStream = input.getStorage().getContents();
			// bestimme Typ
			String contentType = getContentType(input);
			try {
				// falls XML, dann interpretiere als CSTNU
				if ("cstnu".equalsIgnoreCase(contentType)) {
					initializeContentFromCSTNU(inputStream);
				} else if ("graphml".equalsIgnoreCase(contentType)) {
					// falls GraphML, dann ansprechende Methode für Interpretation
					// aufrufen
					initilizeContentFromGraphML(inputStream);
				} else {
					// unbekannter Datentyp, kann nicht gelesen werden
					throw new CoreException(new Status(IStatus.ERROR,
							"de.tortero.dbis.bellero.time.ui.cstnueditor",
							"Unsupported File Type"));
				}
			} catch (XMLFormatException e) {
				// Fehler beim Einlesen der Datei
				throw new CoreException(
						new Status(
								IStatus.ERROR,
								"de.tortero.dbis.bellero.time.ui.cstnueditor",
								"Error loading file.", e));
			} catch (Exception e) {
				// sonstiger Fehler
				throw new CoreException(
						new Status(
								IStatus.ERROR,
								"de.tortero.dbis.bellero.time.ui.cstnueditor",
								"Error loading file.", e));
			} finally {
				inputStream.close();
			}
		} catch (IOException e1) {
			// I/O-Fehler
			throw new CoreException(
					new Status(
							IStatus.ERROR,
							"de.tortero.dbis.bellero.time.ui.cstnueditor",
							"Error loading file.", e1));
		}
	}

	/**
	 * Bestimmt den Typ einer Datei aus dem Root-Element.
	 * 
	 * @param input
	 *            - der Input
	 * @return den Dateityp oder einen {@link CoreException}, wenn aus
	 *         irgendeinem Grund kein Typ bestimmt werden konnte
	 * @throws CoreException
	 *             - wenn kein Typ bestimmt werden konnte
	 * @throws IOException
	 *             - Fehler beim Lesen des InpuStrams
	 */
	private String getContentType(IStorageEditorInput input)
			throws CoreException, IOException {
		// hole InputStream zur Datei
		InputStream inputStream = input.getStorage().getContents();
		try {
			// kreiere RootHandler zum Auslesen des Dateityps
			XMLRootHandler handler = new XMLRootHandler(true);
			// parse Datei hinsichtlich des Root-Elements
			try {
				if (!handler.parseContents(new InputSource(inputStream))) {
					// falls Parsing nicht erfolgreich, cancel
					throw new CoreException(Status.CANCEL_STATUS);
				}
			} catch (SAXException e) {
				throw new CoreException(Status.CANCEL_STATUS);
			} catch (ParserConfigurationException e) {
				throw new CoreException(Status.CANCEL_STATUS);
			}
			// return und erhalte TypInformation
			return handler.getRootName();
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Setzt die Bearbeitung auf aktiv oder inaktiv.
	 * 
	 * @param enabled
	 *            - status der Aktivierung
	 */
	protected void setEditingEnabled(boolean enabled) {
		// Needs the menus from createLeftArea, so it may be called only after createPartControl
		// has built the controls. mntmRemoveEdge is not changed here.
		this.editingEnabled = enabled;
		baseViewerMenu.setEnabled(enabled);
		mntmAddEdge.setEnabled(enabled);
		mntmSaveAs.setEnabled(enabled);
		mntmRemoveTimePoint.setEnabled(enabled);
	}

	/**
	 * Initialisiert den Inhalt aus einem GraphML-{@link InputStream}.
	 * 
	 * @param inputStream
	 *            - der zu initialisierende Input
	 * @throws XMLFormatException
	 *             - wenn XML Datei oder TCN fehlerhaft sind
	 * @throws IOException
	 *             - wenn Eingabestream Fehler enthält
	 */
	private void initilizeContentFromGraphML(InputStream inputStream)
			throws XMLFormatException, IOException {
		GraphMLImport graphImport = new GraphMLImport(this.getTimeManager()
				.getTimeModellingService().getTimeModelFactory()
				.getTimeModelOperations());
		// interpretiere des InputStream als GraphML
		TCN<LabeledTimePoint, LabeledEdge> tcn = graphImport
				.getTCNFromStream(inputStream);
		// Initialisiere anschließend den Inhalt
		doInitContent(tcn);
	}

	/**
	 * Initialisiert den CSTNU aus dem übergebenen Inputstream und setzt
	 * diesen Inhalt.
	 * 
	 * @param inputStream
	 *            - input
	 * @throws XMLFormatException
	 *             - Wenn XML-Datei fehlerhaft ist
	 * @throws IOException
	 *             - wenn Stream fehlerhaft ist
	 */
	private void initializeContentFromCSTNU(InputStream inputStream)
			throws XMLFormatException, IOException {
		TCNXMLImport impor = new TCNXMLImport();
		TCN<LabeledTimePoint, LabeledEdge> tcn = impor.getTCNFromStream(inputStream);
		doInitContent(tcn);
	}

	/**
	 * Initialisiere den Inhalt von einer {@link TemplateInput}.
	 * 
	 * @param input
	 *            - die {@link TemplateInput}, aus der initialisiert werden soll
	 */
	private void initializeContentFromTemplate(final TemplateInput input) {
		// erzeuge TCN aus einem Template
		// deaktiviere editing
		setEditingEnabled(false);
		// erzeuge StatusLine
		getProgressMonitor().beginTask("Create CSTNU", IProgressMonitor.UNKNOWN);
		// starte Inhaltserzeugung in neuem Thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					TemplateInput.Holder templateHolder = input.load();
					Template template = templateHolder.template;
					// This field is written on the worker thread and read by the runnable posted
					// just below.
					templateTimeModel = timeModellingService.createTimeModelForTemplate(template);
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							getProgressMonitor().worked(1);
							try {
								// hole TCN
								TCN<LabeledTimePoint, LabeledEdge> cstnu = ((TCNTemplateTimeModel) templateTimeModel)
										.getBaseTimeModel();
								// initialisiere Inhalt
								doInitContent(cstnu);
							} catch (Exception e) {
								getProgressMonitor().setCanceled(false);
								MessageDialog.openError(Display.getCurrent()
										.getActiveShell(), "An error occurred",
										e.getMessage());
							}
							getProgressMonitor().done();
						}
					});
				} catch (Exception e) {
					final String message = e.getClass().getSimpleName() + ": "
							+ e.getMessage();
					e.printStackTrace();
					Display.getDefault().asyncExec(new Runnable() {
						@Override
						public void run() {
							MessageDialog.openError(Display.getCurrent()
									.getActiveShell(), "An error occurred",
									message);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Liefert den ProgressMonitor.
	 * 
	 * @return einen Progressmonitor
	 */
	IProgressMonitor getProgressMonitor() {
		IActionBars bars = getEditorSite().getActionBars();
		IStatusLineManager statusLine = bars.getStatusLineManager();
		IProgressMonitor pm = statusLine.getProgressMonitor();
		return pm;
	}

	/**
	 * Initialisiert den Inhalt aus einem bestimmten TCN.
	 * 
	 * @param tcn
	 *            - der TCN
	 */
	protected void doInitContent(TCN<LabeledTimePoint, LabeledEdge> tcn) {
		// bestimme anhand der ersten beiden Knoten, ob Koordinaten bereits
		// gesetzt sind
		Iterator<LabeledTimePoint> iterator = tcn.getTimePoints().iterator();
		// An empty network makes next() throw NoSuchElementException here. Loaded content must
		// therefore hold at least one time point.
		LabeledTimePoint node = iterator.next();
		// Only the first two time points are checked for stored layout data. If either one has it,
		// the whole network counts as already placed. The key is the CSTNULayouting class name,
		// the same key that addTimePoint and updateLocation use, so all three must stay in step.
		boolean positionsAvailable = node.getPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting") != null;
		// hole zweiten Knoten
		if (iterator.hasNext()) {
			node = iterator.next();
			positionsAvailable |= node.getPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting") != null;
		}
		// wenn schon Positionen gesetzt, dann standard, sonst Jung-Layout
		if (positionsAvailable) {
			// Index 0 is the StaticCSTNULayout entry of layoutObjects.
			setLayoutAlgorithm(0);
		} else {
			// Index 15 is the JungZestLayoutWrapper built with argument 3. Reordering or inserting
			// entries in layoutObjects shifts this index, and the same goes for index 0 here and
			// in the mouse listener.
			setLayoutAlgorithm(15);
		}
		// wenn nicht AbstractTCN, dann sperren
		if (!(tcn instanceof AbstractTCN)) {
			setEditingEnabled(false);
		}
		// Setze Inhalt
		this.baseViewer.setInput(tcn);
		// Layout aktualisieren
		this.baseViewer.getGraphControl().layout(true);
		// Setze Modell
		this.tcn = tcn;
	}

	/**
	 * Liefert den Manager
	 * 
	 * @return einen {@link TimeManager}
	 */
	TimeManager getTimeManager() {
		// Fetched from the activator on first use and cached afterwards.
		if (this.timeManager == null) {
			this.timeManager = CSTNUEditorActivator.getTimeManager();
		}
		return this.timeManager;
	}

	/**
	 * Schließt den Editor.
	 * 
	 * @param save
	 *            - true wenn vor dem Schließen gespeichert werden soll
	 */
	public void close(final boolean save) {
		Display display = getSite().getShell().getDisplay();
		// Closing is deferred to a later pass of the UI event loop, so it does not happen inside
		// the setInput call that asked for it.
		display.asyncExec(new Runnable() {
			@Override
			public void run() {
				getSite().getPage().closeEditor(CSTNUEditor.this, save);
			}
		});
	}

	/**
	 * Initialisiere Titel.
	 * 
	 * @param input
	 *            - Eingabe
	 */
	private void initializeTitle(IEditorInput input) {
		setPartName(input.getName());
		if (input.getImageDescriptor() != null) {
			setTitleImage(JFaceResources.getResources()
					.createImageWithDefault(input.getImageDescriptor()));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AbstractZoomableViewer getZoomableViewer() {
		return this.baseViewer;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		//save current state of single arrow checkbox
		dialogSettings.put("SingleArrow", singleArrow);
		super.dispose();
		// Releases the image created by createImageWithDefault in initializeTitle; JFace counts
		// references per descriptor.
		if ((getEditorInput() != null)
				&& (getEditorInput().getImageDescriptor() != null))
			JFaceResources.getResources().destroyImage(
					getEditorInput().getImageDescriptor());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDirty() {
		return this.dirty;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createPartControl(Composite parent) {
		this.parentComposite = new Composite(parent, SWT.NONE);
		createContent(this.parentComposite);
		try {
			// The input was already set in init, before any controls existed. This call is what
			// actually loads it into the viewers.
			updatePartControl(getEditorInput());
		} catch (CoreException e) {
			e.printStackTrace();
			ErrorDialog.openError(this.getSite().getShell(),
					"Error initalizing Content", e.getMessage(), e.getStatus());
		}
	}

	/**
	 * Kreiert den Inhalt.
	 * 
	 * @param parentComposite
	 *            - das Parentcomposite
	 * @return das erzeugte Composite
	 */
	protected Composite createContent(Composite parentComposite) {
		GridLayout gl_parentComposite = new GridLayout(1, false);
		gl_parentComposite.horizontalSpacing = 0;
		gl_parentComposite.verticalSpacing = 0;
		gl_parentComposite.marginWidth = 0;
		gl_parentComposite.marginHeight = 0;
		parentComposite.setLayout(gl_parentComposite);
		// kreiere Sashform, um Flächen darzustellen
		final SashForm contentArea = new SashForm(parentComposite, SWT.NONE);
		contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true,
				1, 1));
		GridLayout parentLayout = new GridLayout(2, false);
		parentLayout.verticalSpacing = 0;
		parentLayout.horizontalSpacing = 0;
		parentLayout.marginWidth = 0;
		parentLayout.marginHeight = 0;
		contentArea.setLayout(parentLayout);
		// kreiere jeweiligen Inhaltsbereiche
		createLeftArea(contentArea);
		createRightArea(contentArea);

		Composite arrowComposite = new Composite(parentComposite, SWT.BORDER);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		arrowComposite.setLayout(gl_composite);
		arrowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false,
				false, 1, 1));
		// Checkbox hinzufügen
		btnSinglearrow = new Button(arrowComposite, SWT.CHECK);
		btnSinglearrow.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Button button = (Button) e.widget;
				setSingleArrow(button.getSelection());
			}
		});
		btnSinglearrow.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true,
				false, 1, 1));
		btnSinglearrow.setText("Single Arrow");
		// The editor passes on selections from both viewers as the site's selection provider.
		getSite().setSelectionProvider(this);
		// update viewer filters
		btnSinglearrow.setSelection(singleArrow);
		// This comes after both areas are built, because setSingleArrow sets providers on both
		// viewers.
		setSingleArrow(btnSinglearrow.getSelection());

		// fuege listener hinzu
		baseViewer.addSelectionChangedListener(this);
		solutionViewer.addSelectionChangedListener(this);

		return contentArea;
	}

	/**
	 * Erzeugt den rechten Bereich der Ansicht.
	 * 
	 * @param contentArea
	 *            - der Haupttcontainer
	 * @return das rechte Composite
	 */
	protected Composite createRightArea(Composite contentArea) {
		Composite rightArea = new Composite(contentArea, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 1;
		rightArea.setLayoutData(layoutData);

		String[] items = new String[layoutObjects.length];
		for (int i = 0; i < layoutObjects.length; i++) {
			// JungZestLayoutWrapper entries are labelled by toString, others by class name. Combo
			// order is array order, so combo indices equal layoutObjects indices.
			if (layoutObjects[i] instanceof JungZestLayoutWrapper) {
				items[i] = layoutObjects[i].toString();
			} else {
				items[i] = layoutObjects[i].getClass().getSimpleName();
			}
		}
		GridLayout gl_rightArea = new GridLayout(1, false);
		gl_rightArea.marginWidth = 0;
		gl_rightArea.marginHeight = 0;
		rightArea.setLayout(gl_rightArea);

		rightContentArea = new SashForm(rightArea, SWT.VERTICAL);
		rightContentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true, 1, 1));
		// initialisiere innere Bereiche
		GridLayoutFactory factory = GridLayoutFactory.fillDefaults().spacing(0,
				0);
		rightContentArea.setLayout(factory.create());

		// kreiere viewer Filter zum Entfernen von impliziten Constraints
		final ViewerFilter edgeFilter = new ImplicitEdgeFilter();

		solutionViewerComposite = new Composite(rightContentArea, SWT.NONE);
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		solutionViewerComposite.setLayout(gl_composite);

		Composite buttonBar = new Composite(solutionViewerComposite, SWT.NONE);
		GridLayout gl_buttonBar = new GridLayout(2, false);
		gl_buttonBar.marginWidth = 0;
		gl_buttonBar.marginHeight = 0;
		buttonBar.setLayout(gl_buttonBar);
		GridData gd_buttonBar = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		gd_buttonBar.heightHint = 25;
		buttonBar.setLayoutData(gd_buttonBar);

		// kreire den Button, um die Dauer des Netzwerkes zu berechnen
		this.btnCalculateDuration = new Button(buttonBar, SWT.NONE);
		this.btnCalculateDuration.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				calculateDuration();
			}
		});

		this.btnCalculateDuration.setText("Calculate Duration");
		// Disabled until a controllability check has filled the solution viewer.
		this.btnCalculateDuration.setEnabled(false);

		// erstelle checkbox to toggle the display of implicit constraints
		this.btnSolutionShowImplicitConstraints = new Button(buttonBar,
				SWT.CHECK);
		this.btnSolutionShowImplicitConstraints.setLayoutData(new GridData(
				SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		this.btnSolutionShowImplicitConstraints
				.setText("Show Implicit Constraints");
		this.btnSolutionShowImplicitConstraints
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button b = (Button) e.widget;
						if (b.getSelection()) {
							CSTNUEditor.this.solutionViewer
									.removeFilter(edgeFilter);
						} else {
							CSTNUEditor.this.solutionViewer
									.addFilter(edgeFilter);
						}
					}
				});
		this.btnSolutionShowImplicitConstraints
				.setSelection(dialogSettings.getBoolean("Right.ShowImplicit"));

		/*initialize continuable graph viewer*/
		solutionViewer = new GraphViewer(solutionViewerComposite, SWT.NONE);
		Control control = solutionViewer.getControl();
		control.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		final Menu solutionViewerMenu = new Menu(control);
		control.setMenu(solutionViewerMenu);
		this.mntmSaveAs = new MenuItem(solutionViewerMenu, SWT.NONE);
		this.mntmSaveAs.setText("Save As");
		this.mntmSaveAs.addSelectionListener(new SelectionListener() {
			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					TCN<LabeledTimePoint, LabeledEdge> tcn = (TCN<LabeledTimePoint, LabeledEdge>) solutionViewer
							.getInput();
					// speichereau neuen Ort
					doSaveAs(tcn);
				} catch (CoreException ex) {
					CSTNUEditorActivator.handleError(getEditorSite()
							.getShell(), ex);
				}
			}

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
		});
		// The solution viewer always uses the static layout, whatever is chosen in the combo.
		solutionViewer.setLayoutAlgorithm(new StaticCSTNULayout(
				LayoutStyles.NO_LAYOUT_NODE_RESIZING));
		solutionViewer.getGraphControl().addSelectionListener(
				new HighlightManager());
		// The filter is present exactly when the checkbox is clear. The listener above adds or
		// removes it on each toggle to keep that in step.
		if (!btnSolutionShowImplicitConstraints.getSelection()) {
			solutionViewer.addFilter(edgeFilter);
		}

		// initialisiere Fehlerbereich
		errorComposite = new Composite(rightContentArea, SWT.NONE);
		errorComposite.setLayout(new GridLayout(1, false));
		// fuege Titel hinzu
		Label lblModelIsInconsistent = new Label(errorComposite, SWT.NONE);
		lblModelIsInconsistent.setFont(SWTResourceManager.getFont("Segoe UI",
				12, SWT.BOLD));
		lblModelIsInconsistent.setForeground(SWTResourceManager
				.getColor(SWT.COLOR_RED));
		lblModelIsInconsistent.setText("Model is Inconsistent!");
		lblModelIsInconsistent.setLayoutData(new GridData(SWT.FILL, SWT.FILL,
				true, false, 1, 1));
		// fügt einen Container für den Fehlertext hinzu
		this.errorText = new Text(errorComposite, SWT.BORDER | SWT.READ_ONLY
				| SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gd_errorText = new GridData(SWT.FILL, SWT.FILL, false, true, 1,
				1);
		gd_errorText.widthHint = 100;
		this.errorText.setLayoutData(gd_errorText);
		// setzte Gewichte
		rightContentArea.setWeights(new int[] { 2, 1 });

		// fuere Fehleranzeige initialisieren
		setErrorMessage(null);

		return rightArea;
	}

	/**
	 * Berechnet die Dauer des TCNs und gibt diese als Messagedialog aus.
	 */
	protected void calculateDuration() {
		// query for durations
		TCN<LabeledTimePoint, LabeledEdge> cstnu = (TCN<LabeledTimePoint, LabeledEdge>) this.solutionViewer
				.getInput();
		// if null, the network has not been checked for controllability yet
		if (cstnu == null) {
			ErrorDialog
					.openError(
							getSite().getShell(),
							"Cannot calculate duration of the network!",
							"Please check that the network has been checked for controllability!",
							CSTNUEditorActivator
									.getErrorStatus("Check network for controllability first!"));
			return;
		}
		LabeledTimePoint sourceNode;
		LabeledTimePoint targetNode;
		try {
			sourceNode = cstnu.getTimeBaseEvent();
			// check source node
			if (sourceNode == null) {
				ErrorDialog
						.openError(
								getSite().getShell(),
								"Cannot calculate duration of the network!",
								"The network does not have a unique source node",
								CSTNUEditorActivator
										.getErrorStatus("The network does not have a unique source node"));
				return;
			}
			// query for targets
			targetNode = TCNAlgorithms.getTargetTimePoint(cstnu);
			if (targetNode == null) {
				ErrorDialog
						.openError(
								getSite().getShell(),
								"Cannot calculate duration of the network!",
								"The network does not have a unique destination node",
								CSTNUEditorActivator
										.getErrorStatus("The network does not have a unique destination node"));
				return;
			}
		} catch (IllegalArgumentException e) {
			ErrorDialog.openError(getSite().getShell(), "Error!",
					e.getMessage(), CSTNUEditorActivator.getErrorStatus(e));
			return;
		}
		// now query for overall duration
		GuardedInterval<TimeDistance> restrictableDuration = TCNAlgorithms
				.getRestrictableDuration(cstnu, sourceNode, targetNode);
		// now rather display it...
		CSTNULabelProvider labelProvider = this
				.getGraphLabelProvider(this.singleArrow);
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Overall Duration:\t");
		// The text has the form [[flexible min, guarded min] [guarded max, flexible max]],
		// followed by the contingency. Each value is formatted by the label provider for the
		// current single-arrow mode.
		stringBuilder
				.append("[[")
				.append(labelProvider
						.getValueString(restrictableDuration
								.getFlexibleMinimum()))
				.append(", ")
				.append(labelProvider
						.getValueString(restrictableDuration
								.getGuardedMinimum()))
				.append("] [")
				.append(labelProvider
						.getValueString(restrictableDuration
								.getGuardedMaximum()))
				.append(", ")
				.append(labelProvider
						.getValueString(restrictableDuration
								.getFlexibleMaximum())).append("]]")
				.append("\n\n");

		stringBuilder
				.append("Contingency:\t  ")
				.append(labelProvider
						.getValueString(restrictableDuration
								.getContingency()));

		// open message dialog
		MessageDialog.openInformation(getSite().getShell(),
				"STNPSU Duration Range", stringBuilder.toString());
	}

	/**
	 * Setzt die Inhalte der Fehleranzeige und ändert die Ansicht entsprechend.
	 * 
	 * @param string
	 *            - der Fehlertext oder null, um die Fehleranzeige auszublenden
	 */
	protected void setErrorMessage(String string) {
		// Null hides the error pane by maximizing the solution viewer composite. Any text shows
		// both panes at the 2:1 weights.
		if (string == null) {
			this.errorComposite.setVisible(false);
			this.errorText.setText("");
			// minimiere
			rightContentArea.setMaximizedControl(solutionViewerComposite);
		} else {
			// maximiere
			this.errorComposite.setVisible(true);
			this.errorText.setText(string);
			rightContentArea.setMaximizedControl(null);
		}
		// Both levels are laid out again so that the change in visibility takes effect at once.
		this.errorComposite.getParent().layout(true, true);
	}

	/**
	 * Erzeugt den linken Bereich im Contentbereich.
	 * 
	 * @param contentArea
	 *            - der Hauptcontainer
	 * @return das linke Composite
	 */
	protected Composite createLeftArea(Composite contentArea) {
		Composite leftArea = new Composite(contentArea, SWT.NONE);
		GridLayout gl_leftArea = new GridLayout(1, true);
		gl_leftArea.horizontalSpacing = 0;
		gl_leftArea.verticalSpacing = 0;
		gl_leftArea.marginHeight = 0;
		gl_leftArea.marginWidth = 0;
		leftArea.setLayout(gl_leftArea);
		leftArea.setLayoutData(new GridData(SWT.FILL));

		Composite buttonBar = new Composite(leftArea, SWT.NONE);
		GridLayout gl_buttonBar = new GridLayout(3, false);
		gl_buttonBar.marginWidth = 0;
		gl_buttonBar.marginHeight = 0;
		buttonBar.setLayout(gl_buttonBar);
		GridData gd_buttonBar = new GridData(SWT.FILL, SWT.CENTER, true, false,
				1, 1);
		gd_buttonBar.heightHint = 25;
		gd_buttonBar.minimumHeight = 25;
		buttonBar.setLayoutData(gd_buttonBar);
		leftArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		layoutCombo = new Combo(buttonBar, SWT.READ_ONLY);
		GridData gd_layoutCombo = new GridData(SWT.FILL, SWT.CENTER, false,
				true, 1, 1);
		gd_layoutCombo.minimumWidth = 250;
		layoutCombo.setLayoutData(gd_layoutCombo);
		String[] items = new String[layoutObjects.length];
		for (int i = 0; i < layoutObjects.length; i++) {
			if (layoutObjects[i] instanceof JungZestLayoutWrapper) {
				items[i] = layoutObjects[i].toString();
			} else {
				items[i] = layoutObjects[i].getClass().getSimpleName();
			}
		}
		layoutCombo.setItems(items);
		layoutCombo.select(0);
		layoutCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				Combo source = (Combo) e.widget;
				int index = source.getSelectionIndex();
				setLayoutAlgorithm(index);
			}
		});

		// kreire Anzeigecheckbutton
		this.btnBaseShowImplicitConstraints = new Button(buttonBar, SWT.CHECK);
		this.btnBaseShowImplicitConstraints.setLayoutData(new GridData(
				SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		this.btnBaseShowImplicitConstraints
				.setText("Show Implicit Constraints");

		Button btnCheckControllability = new Button(buttonBar, SWT.NONE);
		btnCheckControllability.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER,
				false, false, 1, 1));
		btnCheckControllability.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				doCheckControllability();
			}
		});
		btnCheckControllability.setText("Check Controllability");

		// Initialisiere Bereiche
		Composite graphArea = new Composite(leftArea, SWT.NONE);
		graphArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 1;
		graphArea.setLayoutData(layoutData);
		graphArea.setLayout(new FillLayout(SWT.HORIZONTAL | SWT.VERTICAL));
		
		/*initializing continuable graph viewer*/
		baseViewer = new GraphViewer(graphArea, SWT.NONE);
		Control control = baseViewer.getControl();
		baseViewerMenu = new Menu(control);
		control.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// The context menu opens only while editing is enabled. The display coordinates of
				// the click are kept in the menu's data for Add Time Point.
				if (editingEnabled) {
					baseViewerMenu.setLocation(e.x, e.y);
					baseViewerMenu.setData(new Point(e.x, e.y));
					baseViewerMenu.setVisible(true);
				}
			}
		});

		mntmSaveAs = new MenuItem(baseViewerMenu, SWT.NONE);
		mntmSaveAs.addSelectionListener(new SelectionAdapter() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				// hole Koordinaten
				MenuItem menuItem = (MenuItem) e.widget;
				Menu menu = menuItem.getParent();
				// fuege neuen Knoten ein.
				Point point = (Point) menu.getData();
				// The stored point is in display coordinates. toControl converts it to
				// graph-control coordinates before the time point is placed.
				point = baseViewer.getGraphControl().toControl(point);
				addTimePoint(point.x, point.y);
			}
		});
		mntmSaveAs.setText("Add Time Point");

		mntmRemoveTimePoint = new MenuItem(baseViewerMenu, SWT.NONE);
		mntmRemoveTimePoint.addSelectionListener(new SelectionAdapter() {

			/**
			 * {@inheritDoc}
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeTimePoint();
			}
		});
		mntmRemoveTimePoint.setText("Remove Time Point");

		mntmAddEdge = new MenuItem(baseViewerMenu, SWT.NONE);
		mntmAddEdge.setEnabled(false);
		mntmAddEdge.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// single arrow -> Dialog mit Paar
				if (singleArrow) {
					addEdgePair();
				} else {
					addEdge();
				}
			}
		});
		mntmAddEdge.setText("Add Edge");

		mntmRemoveEdge = new MenuItem(baseViewerMenu, SWT.NONE);
		mntmRemoveEdge.setEnabled(false);
		mntmRemoveEdge.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				removeEdge();
			}
		});
		mntmRemoveEdge.setText("Remove Edge");

		// This sets the combo's first entry directly and leaves currentLayoutAlgorithm null. The
		// first setLayoutAlgorithm(0) call still counts as a change and is applied.
		baseViewer.setLayoutAlgorithm(
				layoutObjects[layoutCombo.getSelectionIndex()], false);
		// fuege listener zum Update von Knoteninformationen hinzu
		baseViewer.getGraphControl().getLightweightSystem().getUpdateManager()
				.addUpdateListener(new UpdateListener() {
					// Called before every revalidation of the graph control. Each node's position
					// is synced into its time point's layout plugin data on every pass.
					@Override
					public void notifyValidating() {
						// für alle Knoten: Position aktualisieren
						for (GraphNode modelNode : baseViewer
								.getGraphControl().getNodes()) {
							updateLocation(modelNode);
						}
					}

					@Override
					public void notifyPainting(Rectangle damage, Map dirtyRegions) {
						// nichts zu tun
					}
				});
		baseViewer.getGraphControl().addSelectionListener(
				new HighlightManager());
		// aktiviere (de-)aktiviere menus
		baseViewer.getGraphControl().addSelectionListener(
				new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						boolean addEdge = false;
						boolean removeTimePoint = false;
						boolean removeEdge = false;
						IStructuredSelection selection = (IStructuredSelection) baseViewer
								.getSelection();
						// Add Edge is enabled only for exactly two selected time points. Remove
						// Time Point and Remove Edge need exactly one selected item.
						if (selection.size() == 2) {
							Object[] objects = selection.toArray();
							if ((objects[0] instanceof LabeledTimePoint)
									&& (objects[1] instanceof LabeledTimePoint)) {

								addEdge = true;
							}
						}
						if (selection.size() == 1) {
							Object object = selection.getFirstElement();
							if (object instanceof LabeledTimePoint) {
								removeTimePoint = true;
							}
							if (object instanceof LabeledEdge) {
								removeEdge = true;
							}
							// In single-arrow mode edges appear as ConstraintPair elements, which
							// can also be removed.
							if (object instanceof SingleArrowCSTNUContentProvider.ConstraintPair) {
								removeEdge = true;
							}
						}
						mntmRemoveTimePoint.setEnabled(removeTimePoint);
						mntmAddEdge.setEnabled(addEdge);
						mntmRemoveEdge.setEnabled(removeEdge);
					}
				});

		// öffne Edges neu
		baseViewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				if (editingEnabled) {
					IStructuredSelection selection = (IStructuredSelection) event
							.getSelection();
					if (!(selection.isEmpty()) && (selection.size() == 1)) {
						Object object = selection.getFirstElement();
						if (object instanceof LabeledEdge) {
							LabeledEdge edge = (LabeledEdge) object;
							editEdge(edge);
						}
						if (object instanceof SingleArrowCSTNUContentProvider.ConstraintPair) {
							SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) object;
							editConstraintPair(pair);
						}
					}
				}
			}
		});

		// fuege Filter zum ein- und ausblenden von impliziten Kanten hinzu
		final ViewerFilter edgeFilter = new ImplicitEdgeFilter();
		// Implicit edges are hidden by default. The saved "Left.ShowImplicit" setting can remove
		// the filter again just below.
		baseViewer.addFilter(edgeFilter);

		// aktiviere checkbox
		this.btnBaseShowImplicitConstraints
				.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						Button b = (Button) e.widget;
						if (b.getSelection()) {
							CSTNUEditor.this.baseViewer.removeFilter(edgeFilter);
						} else {
							CSTNUEditor.this.baseViewer.addFilter(edgeFilter);
						}
					}
				});
		this.btnBaseShowImplicitConstraints
				.setSelection(dialogSettings.getBoolean("Left.ShowImplicit"));
		if (btnBaseShowImplicitConstraints.getSelection()) {
			baseViewer.removeFilter(edgeFilter);
		}
		// nach Mausklick neu layouten
		baseViewer.getGraphControl().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// After a left-button release the base viewer switches to the static layout at
				// index 0. Later layout passes then use it instead of an automatic one.
				if (e.button == 1) {
					setLayoutAlgorithm(0);
					solutionViewer.getGraphControl().applyLayout();
				}
			}
		});
		return leftArea;
	}

	/**
	 * Liefert den Labelprovider für den graph.
	 * 
	 * @param singleArrow
	 *            - gibt an, ob einfacher Pfeil
	 * @return den {@link CSTNULabelProvider}
	 */
	private CSTNULabelProvider getGraphLabelProvider(boolean singleArrow) {
		// default
		if (singleArrow) {
			// nach preferences Typ auswählen
			switch (editorPreferences.getSingleArrowType()) {
			case SEPERATE_CONTINGENT:
				return new ContingentLabelProvider(editorPreferences);
			default:
				return new SingleArrowCSTNULabelProvider(editorPreferences);
			}
		} else {
			return new CSTNULabelProvider(editorPreferences);
		}
	}

	/**
	 * Liefert den Contentprovider für den Graphen.
	 * 
	 * @param singleArrow
	 *            - gibt an, ob einfacher Pfeil
	 * @return den {@link CSTNUContentProvider}
	 */
	private CSTNUContentProvider getGraphContentProvider(boolean singleArrow) {
		// default
		if (singleArrow) {
			// nach preferences Typ auswählen
			switch (editorPreferences.getSingleArrowType()) {
			case SEPERATE_CONTINGENT:
				return new ContingentContentProvider();
			default:
				return new SingleArrowCSTNUContentProvider();
			}
		} else {
			return new CSTNUContentProvider();
		}
	}

	/**
	 * Öffnet den Constraintpairdialog zum Editieren eines existierenden
	 * ConstraintPairs.
	 * 
	 * @param pair
	 *            - das bereits existierende Paar
	 */
	protected void editConstraintPair(
			SingleArrowCSTNUContentProvider.ConstraintPair pair) {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
		// lade Dialog mit existierendem ConstraintPair
		ConstraintPairDialog dialog = new ConstraintPairDialog(getEditorSite()
				.getShell(), this.getGraphLabelProvider(btnSinglearrow.getSelection()));
		dialog.init(cstnu, pair);
		dialog.create();
		if (dialog.open() == LabeledEdgeDialog.OK) {
			// Forward and backward edges are written separately, and a missing side is skipped. An
			// STNU gets updateContingentConstraint for both; any other network gets
			// updateConstraint.
			SingleArrowCSTNUContentProvider.ConstraintPair pair2 = dialog.getConstraintPair();
			LabeledEdge e = pair2.getForward();
			if (e != null) {
				if (cstnu instanceof ChangeableSTNU) {
					((ChangeableSTNU)cstnu).updateContingentConstraint(e);
				} else {
					cstnu.updateConstraint(e);
				}
			}
			e = pair2.getBackward();
			if (e != null) {
				if (cstnu instanceof ChangeableSTNU) {
					((ChangeableSTNU)cstnu).updateContingentConstraint(e);
				} else {
					cstnu.updateConstraint(e);
				}
			}
			baseViewer.refresh(false);
			notifyEdit();
		}
	}

	/**
	 * Entfernt eine Edge aus dem Graphen.
	 */
	protected void removeEdge() {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
		IStructuredSelection selection = (IStructuredSelection) baseViewer
				.getSelection();
		if (selection.size() != 1) {
			return;
		}
		Object object = selection.getFirstElement();
		if (object instanceof LabeledEdge) {
			LabeledEdge edge = (LabeledEdge) object;
			cstnu.removeEdge(edge);
			baseViewer.refresh(false);
			notifyEdit();
		} else if (object instanceof SingleArrowCSTNUContentProvider.ConstraintPair) {
			SingleArrowCSTNUContentProvider.ConstraintPair pair = (SingleArrowCSTNUContentProvider.ConstraintPair) object;
			// A pair may have only one direction; both present edges are removed.
			if (pair.getForward() != null) {
				cstnu.removeEdge(pair.getForward());
			}
			if (pair.getBackward() != null) {
				cstnu.removeEdge(pair.getBackward());
			}
			baseViewer.refresh(false);
			notifyEdit();
		}
	}

	/**
	 * Öffnet den Dialog zum Editieren von Kanten.
	 * 
	 * @param edge
	 *            - existierende Kante
	 */
	protected void editEdge(LabeledEdge edge) {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) this.baseViewer
				.getInput();
		// öffne, wenn Kanten selektiert
		LabeledEdgeDialog dialog = new LabeledEdgeDialog(getEditorSite()
				.getShell());
		dialog.init(cstnu, edge);
		dialog.create();
		if (dialog.open() == LabeledEdgeDialog.OK) {
			LabeledEdge newEdge = dialog.getLabeledEdge();
			if (cstnu instanceof ChangeableSTNU) {
				((ChangeableSTNU)cstnu).updateContingentConstraint(newEdge);
			} else {
				cstnu.updateConstraint(newEdge);
			}
			this.baseViewer.refresh(false);
			notifyEdit();
		}
	}

	/**
	 * Benachrichtigt Listener, das der Inhalt verändert wurde.
	 */
	private void notifyEdit() {
		setDirty(true);
		// Any change to the base network invalidates the last solution. The solution viewer is
		// emptied and Calculate Duration is disabled until the next controllability check.
		solutionViewer.setInput(null);
		solutionViewer.refresh();
		btnCalculateDuration.setEnabled(false);
		setErrorMessage(null);
	}

	/**
	 * Entfernt einen Time-Point aus dem Graph
	 */
	protected void removeTimePoint() {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
		IStructuredSelection selection = (IStructuredSelection) baseViewer
				.getSelection();
		// Removal acts only on a single selection and does nothing otherwise.
		if (selection.size() != 1) {
			return;
		}
		Object object = selection.getFirstElement();
		if (object instanceof LabeledTimePoint) {
			LabeledTimePoint timePoint = (LabeledTimePoint) object;
			cstnu.removeTimePoint(timePoint);
			baseViewer.refresh(false);
			notifyEdit();
		}
	}

	/**
	 * Fügt eine neue Edge nach Auswahl eines Knotenpaars hinzu.
	 */
	protected void addEdge() {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
		IStructuredSelection selection = (IStructuredSelection) baseViewer
				.getSelection();
		if (selection.size() != 2) {
			return;
		}
		Object[] objects = selection.toArray();
		if (objects[0] instanceof LabeledTimePoint) {
			LabeledTimePoint from = (LabeledTimePoint) objects[0];
			if (objects[1] instanceof LabeledTimePoint) {
				LabeledTimePoint to = (LabeledTimePoint) objects[1];
				LabeledEdgeDialog dialog = new LabeledEdgeDialog(getEditorSite()
						.getShell());
				// existiert schon: mit existierender Edge initialisieren,
				// ansonsten from und to suchen
				LabeledEdge oldEdge = cstnu.getEdge(from, to);
				if (oldEdge == null) {
					dialog.init(cstnu, from, to);
				} else {
					dialog.init(cstnu, oldEdge);
				}
				dialog.create();
				if (dialog.open() == LabeledEdgeDialog.OK) {
					LabeledEdge newEdge = dialog.getLabeledEdge();
					if (cstnu instanceof ChangeableSTNU) {
						((ChangeableSTNU)cstnu).updateContingentConstraint(newEdge);
					} else {
						cstnu.updateConstraint(newEdge);
					}
					baseViewer.refresh(false);
					notifyEdit();
				}
			}
		}
	}

	/**
	 * Fuege neue Kante ein, in dem ein Paar gewählt wird.
	 */
	protected void addEdgePair() {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
				
		// öffne, wenn Kanten selektiert
		IStructuredSelection selection = (IStructuredSelection) baseViewer
				.getSelection();
		if (selection.size() != 2) {
			return;
		}
		Object[] objects = selection.toArray();
		if (objects[0] instanceof LabeledTimePoint) {
			LabeledTimePoint from = (LabeledTimePoint) objects[0];
			if (objects[1] instanceof LabeledTimePoint) {
				LabeledTimePoint to = (LabeledTimePoint) objects[1];
				SingleArrowCSTNUContentProvider.ConstraintPair constraintPair = new SingleArrowCSTNUContentProvider.ConstraintPair(
						from, to);

				// öffne, wenn CSTNU selektiert
				ConstraintPairDialog dialog = new ConstraintPairDialog(
						getEditorSite().getShell(), this.getGraphLabelProvider(btnSinglearrow.getSelection()));
				dialog.init(cstnu, constraintPair);
				dialog.create();
				if (dialog.open() == ConstraintPairDialog.OK) {
					SingleArrowCSTNUContentProvider.ConstraintPair pair = dialog
							.getConstraintPair();
					LabeledEdge e = pair.getForward();
					if (e != null) {
						if (cstnu instanceof ChangeableSTNU) {
							((ChangeableSTNU)cstnu).updateContingentConstraint(e);
						} else {
							cstnu.updateConstraint(e);
						}
					}
					e = pair.getBackward();
					if (e != null) {
						if (cstnu instanceof ChangeableSTNU) {
							((ChangeableSTNU)cstnu).updateContingentConstraint(e);
						} else {
							cstnu.updateConstraint(e);
						}
					}
					baseViewer.refresh(false);
					notifyEdit();
				}
			}
		}
	}

	/**
	 * Fügt einen Zeitpunkt in den TCN ein.
	 * @param xLocation - Position auf der X-Achse des Anzeigebereichs.
	 * @param yLocation - Position auf der Y-Achse des Anzeigebereichs.
	 */
	protected void addTimePoint(int xLocation, int yLocation) {
		AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge> cstnu = (AbstractTCN<LabeledTimePoint, LabeledValueSet, LabeledEdge>) baseViewer
				.getInput();
		TimePointDialog dialog = new TimePointDialog(
				getEditorSite().getShell());
		dialog.init(cstnu);
		dialog.create();
		if (dialog.open() == LabeledEdgeDialog.OK) {
			// hole neuen Zeitpunkt
			LabeledTimePoint newTimePoint = dialog.getTimePoint();
			// erzeuge Map
			Map<String, String> map = new HashMap<String, String>();
			// The position is stored under the same layout key that doInitContent and
			// updateLocation read. This lets updateLocation put the new node where the user
			// clicked.
			CSTNULayouting layout = ModelViewer.createView(
					map, CSTNULayouting.class);
			// setze Positionsdaten
			layout.setXCoord(xLocation);
			layout.setYCoord(yLocation);
			// setze Layoutdaten für Instanz
			((DefaultPluginDataContainer) newTimePoint)
					.addSupportedPlugin(
							"de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
							"de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
							new DefaultPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting", map));
			cstnu.insertTimePoint(newTimePoint);
			baseViewer.refresh(false);
			// muss insofern intial sein
			this.baseViewer.getGraphControl().layout();
			notifyEdit();
		}
	}

	/**
	 * Aktualisiere die Informationen eines {@link LabeledTimePoint}s. Derzeit
	 * werden hier nur Layoutinformationen gehalten.
	 * 
	 * @param node
	 *            - der Knoten
	 */
	protected void updateLocation(GraphNode node) {
		// besorge Inhalt des Knotens
		Object element = node.getData();
		// wenn Container existiert
		if (element instanceof DefaultPluginDataContainer) {
			DefaultPluginDataContainer container = (DefaultPluginDataContainer) element;
			updateLocation(node, container);
		}
	}

	/**
	 * Setzt einen bestimmten Layout Algorithmus.
	 * @param index - der neue Layout Algorithmus
	 */
	protected void setLayoutAlgorithm(int index) {
		// besorge Algorithmus
		LayoutAlgorithm layoutAlgorithm = CSTNUEditor.this.layoutObjects[index];
		// wenn anders als currentLayoutAlgorithm, dann ändern und sonst updaten
		if (CSTNUEditor.this.currentLayoutAlgorithm != layoutAlgorithm) {
			CSTNUEditor.this.currentLayoutAlgorithm = layoutAlgorithm;
			CSTNUEditor.this.baseViewer.setLayoutAlgorithm(
					CSTNUEditor.this.currentLayoutAlgorithm, true);
			solutionViewer.getGraphControl().applyLayout();
			layoutCombo.select(index);
		}

	}

	/**
	 * Aktualisiere Position im Zeitpunkt.
	 * 
	 * @param node
	 *            - der Graphknoten zur Information
	 * @param container
	 *            - der Zeitpunkt selbst
	 */
	protected void updateLocation(GraphNode node,
			DefaultPluginDataContainer container) {
		// wenn noch keine Koordinaten am Knoten gesetzt, dann aus dem Container
		// übernehmen, ansonsten Container aktualisieren
		if ((node.getLocation().x <= 0) && (node.getLocation().y <= 0)) {
			// nutze Daten aus Container zum Aktualisieren
			// untersuche, ob die Koordinaten für einen bestimmten Container
			// bereits gesetzt sind
			PluginData pluginData = container
					.getPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting");
			// wenn ja, dann übernehme diese
			if (pluginData != null) {
				CSTNULayouting layoutData = ModelViewer
						.createView(pluginData.getPluginData(),
								CSTNULayouting.class);
				node.setLocation(layoutData.getXCoord(), layoutData.getYCoord());
			}
		} else {
			// untersuche, ob die aktuellen Daten gespeist werden müssen
			PluginData pluginData = container
					.getPluginData("de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting");
			Map<String, String> map;
			if (pluginData != null) {
				// kreiere neue Map aus Inhalten
				map = new HashMap<String, String>(pluginData.getPluginData());
			} else {
				// erzeuge leere Map
				map = new HashMap<String, String>();
			}
			boolean change = false;
			CSTNULayouting layoutData = ModelViewer
					.createView(map, CSTNULayouting.class);
			// untersuche inhalte und setze Objekte
			if (layoutData.getXCoord() != node.getLocation().x) {
				layoutData.setXCoord(node.getLocation().x);
				change = true;
			}
			if (layoutData.getYCoord() != node.getLocation().y) {
				layoutData.setYCoord(node.getLocation().y);
				change = true;
			}
			// wenn Veränderung notwendig
			if (change) {
				// setze Layoutdaten für Instanz
				container
						.addSupportedPlugin(
								"de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
								"de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting",
								new DefaultPluginData(
										"de.tortero.dbis.bellero.time.ui.cstnueditor.common.CSTNULayouting", map));
				// This runs on every graph revalidation through the UpdateListener. Moving a node,
				// or a layout placing nodes at new positions, therefore marks the editor dirty
				// without any explicit edit.
				setDirty(true);
			}
		}
	}

	/**
	 * Überprüft die Konsistenz und zeigt die Lösung an.
	 */
	protected void doCheckControllability() {
		setErrorMessage(null);
		final IProgressService ps = getSite().getWorkbenchWindow()
				.getWorkbench().getProgressService();
		final TCN<LabeledTimePoint, LabeledEdge> cstnu = (TCN<LabeledTimePoint, LabeledEdge>) baseViewer
				.getInput();
		// reset solutionviewer and set create button (de)activate
		solutionViewer.setInput(null);
		btnCalculateDuration.setEnabled(false);
		// nutze TCNAlgorithms, um Controllability zu checken
		final TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver = TCNAlgorithms
				.getSolver(cstnu);
		try {
			ps.busyCursorWhile(new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor)
						throws InvocationTargetException, InterruptedException {
					// Five units are announced but only two are reported before done(); the bar
					// does not reach full before it closes.
					monitor.beginTask("Checking controllability...", 5);
					// The solver works on a clone, so the network in the base viewer is never
					// changed by the check.
					ChangeableTCN<LabeledTimePoint, LabeledEdge> result = (ChangeableTCN<LabeledTimePoint, LabeledEdge>) cstnu
							.clone();
					// mache Schritt
					monitor.worked(1);
					try {
						try {
							solver.solve(result);
						} catch (InconsistencyException e) {
							throw new InvocationTargetException(e);
						} finally {
							// mache Schritt
							monitor.worked(1);
							// setze Inhalt asynchron 
							Display.getDefault().asyncExec(new Runnable() {
								
								@Override
								public void run() {
									solutionViewer.setInput(result);
									btnCalculateDuration.setEnabled(true);
									
								}
							});
						}
					} finally {
						monitor.done();
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Any failure from the runnable, including InconsistencyException, arrives wrapped in
			// InvocationTargetException. The cause's full stack trace is shown in the error pane.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// fange und schreibe Fehler
			e.getCause().printStackTrace(pw);
			setErrorMessage(sw.toString());
		} catch (InterruptedException e) {
			// restauriere Interruptstatus
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFocus() {
		// nichts zu tun
	}

	/**
	 * Setzt die Dirty-PropertyChange eines Editors
	 * 
	 * @param dirty
	 *            - true, wenn der Inhalt geändert wurde und noch nicht
	 *            gespeichert wurde
	 */
	public void setDirty(boolean dirty) {
		// The property change fires only when the flag actually changes.
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getContributorId() {
		// The contributor id is the editor site's id.
		return getSite().getId();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getAdapter(Class adapter) {
		if (adapter == IPropertySheetPage.class)
			return new TabbedPropertySheetPage(this);

		return super.getAdapter(adapter);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		synchronized (selectionListener) {
			selectionListener.add(listener);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ISelection getSelection() {
		// Null until the first selection change in either viewer.
		return currentSelection;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		synchronized (selectionListener) {
			selectionListener.remove(listener);
		}
	}

	/**
	 * unsupported.
	 */
	@Override
	public void setSelection(ISelection selection) {
		// do nothing
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		// trage ein und propagiere Änderung
		IStructuredSelection selection = (IStructuredSelection) event
				.getSelection();
		// Both viewers report here, and their selections must be IStructuredSelection.
		currentSelection = selection;
		notifySelectionChanged(currentSelection);

	}

	/**
	 * Benachrichtigt die Listener.
	 * 
	 * @param selection
	 *            - neue Auswahl
	 */
	protected void notifySelectionChanged(ISelection selection) {
		ISelectionChangedListener[] listeners;
		synchronized (selectionListener) {
			// Listeners are copied under the lock and called outside it. A listener may therefore
			// add or remove listeners during notification without deadlock or
			// concurrent-modification errors.
			listeners = selectionListener
					.toArray(new ISelectionChangedListener[selectionListener
							.size()]);
		}
		SelectionChangedEvent raiseEvent = new SelectionChangedEvent(this,
				selection);
		for (ISelectionChangedListener l : listeners) {
			try {
				l.selectionChanged(raiseEvent);
			} catch (Exception e) {
				CSTNUEditorActivator.handleError(getSite().getShell(), e);
			}
		}
	}

	/**
	 * Setzt die singleArrow Option für den neuen Wert.
	 * 
	 * @param singleArrow
	 *            - true, wenn Option aktiviert werden soll, sonst false
	 */
	protected void setSingleArrow(boolean singleArrow) {
		this.singleArrow = singleArrow;
		// kreiere labelprovider
		this.baseViewer.setLabelProvider(null);
		this.solutionViewer.setLabelProvider(null);
		this.baseViewer.setContentProvider(this
				.getGraphContentProvider(this.singleArrow));
		this.solutionViewer.setContentProvider(this
				.getGraphContentProvider(this.singleArrow));
		this.baseViewer.setLabelProvider(this
				.getGraphLabelProvider(this.singleArrow));
		this.solutionViewer.setLabelProvider(this
				.getGraphLabelProvider(this.singleArrow));
	}

	/**
	 * Handler, um den Zustand des Editors zu speichern.
	 * 
	 * @param memento
	 *            - das gegebene {@link IMemento}
	 */
	public void saveState(IMemento memento) {
		// speichere Single Arrow Zustand
		memento.putBoolean("CSTNUEditor.SingleArrow", this.singleArrow);
	}

	/**
	 * Handler, um den Zustand des Editors zu laden.
	 * 
	 * @param memento
	 *            - das gegebene {@link IMemento}
	 */
	public void restoreState(IMemento memento) {
		// lade Single Arrow Zustand
		Boolean bool = memento.getBoolean("CSTNUEditor.SingleArrow");
		// default ist false
		this.singleArrow = bool != null ? bool.booleanValue() : false;
	}

	/**
	 * 
	 * @return Liefert das in dem Editor angezeigte TCN Modell.
	 */
	public TCN<LabeledTimePoint, LabeledEdge> getTCN(){
		// The network last passed to doInitContent, or null before any content is loaded.
		return this.tcn;
	}
	
}
