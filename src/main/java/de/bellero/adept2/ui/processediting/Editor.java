/*
 * Hosts a GEF graphical editor that shows and edits either a process template or a running process
 * instance, which it loads and saves through editor inputs. setInput picks or builds a template or
 * instance input and loads it; setTemplate or setInstance then swaps the model, re-registers the
 * editor with the shared UpdateManager and rebuilds the viewer. Model change events mark the
 * editor dirty when a transaction starts and rerun the checks when it ends. performChecks builds a
 * list of check groups from preferences and the current check set, runs it on the template, and
 * turns each report entry into a workspace problem marker and an edit-part error status. Editors
 * for embedded subprocesses register with their parent, which folds their dirty state into its
 * own, saves them first in doSave and closes them when its own input is released.
 */
package de.bellero.adept2.ui.processediting;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.NodeDependencyProvider;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdateNodeSystemDependency;
import de.bellero.adept2.core.checks.processmodel.ProcessCheckService;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheck;
import de.bellero.adept2.core.checks.processmodel.ProcessTemplateCheckRunner;
import de.bellero.adept2.core.client.ModellingClientService;
import de.bellero.adept2.core.processmanager.TemplateManager;
import de.bellero.adept2.core.updatemanager.ChangeListener;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataEdge;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.EmbeddedProcess;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateStatus;
import de.bellero.adept2.model.processmodel.VariableParallelismEBP;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.model.processmodel.tools.NodeRelations;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteBorderNodesAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteBranchAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteDataElementAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.DeleteNodeAction;
import de.bellero.adept2.ui.processediting.actions.changeoperations.RemoveDataAccessAction;
import de.bellero.adept2.ui.processediting.dnd.ActivityTransferDropTargetListener;
import de.bellero.adept2.ui.processediting.dnd.SubProcessTransferDropTargetListener;
import de.bellero.adept2.ui.processediting.editorinputs.EmbeddedTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.FileTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.IFileInstanceInput;
import de.bellero.adept2.ui.processediting.editorinputs.IFileTemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceChangingInput;
import de.bellero.adept2.ui.processediting.editorinputs.InstanceInput;
import de.bellero.adept2.ui.processediting.editorinputs.ProcessInput;
import de.bellero.adept2.ui.processediting.editorinputs.SilentException;
import de.bellero.adept2.ui.processediting.editorinputs.TemplateInput;
import de.bellero.adept2.ui.processediting.editorinputs.TransientTemplateInput;
import de.bellero.adept2.ui.processediting.wizards.DataElementWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnPWizard;
import de.bellero.adept2.ui.processediting.wizards.pnp.PnpWizardDialogue;
import de.bellero.adept2.ui.processvisualisation.OutlinePage;
import de.bellero.adept2.ui.processvisualisation.PaletteFactory;
import de.bellero.adept2.ui.processvisualisation.ProblemMarker;
import de.bellero.adept2.ui.processvisualisation.ProcessVisualiser;
import de.bellero.adept2.ui.processvisualisation.UISettings;
import de.bellero.adept2.ui.processvisualisation.actions.PrintTemplateAction;
import de.bellero.adept2.ui.processvisualisation.parts.DataEdgeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.ProcessEditPartFactory;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.Selection;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroup;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionGroupDefinition;
import de.bellero.adept2.ui.processvisualisation.selectionmanager.SelectionManager;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogue;
import de.bellero.adept2.ui.sardialogue.StaffAssignmentRuleDialogueRegistry;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.util.ArgChecks;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.LoggerTools;

import java.beans.PropertyChangeListener;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.draw2d.ConnectionLayer;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.FlowLayout;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.StackLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.LayerConstants;
import org.eclipse.gef.MouseWheelHandler;
import org.eclipse.gef.MouseWheelZoomHandler;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gef.palette.PaletteRoot;
import org.eclipse.gef.tools.PanningSelectionTool;
import org.eclipse.gef.ui.palette.FlyoutPaletteComposite;
import org.eclipse.gef.ui.parts.GraphicalEditorWithFlyoutPalette;
import org.eclipse.gef.ui.parts.GraphicalViewerKeyHandler;
import org.eclipse.gef.ui.parts.SelectionSynchronizer;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorRegistry;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IPropertyListener;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.ISaveablePart2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.ide.IGotoMarker;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.contentoutline.IContentOutlinePage;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * Graphical editor for process templates and process instances.
 */
public class Editor extends GraphicalEditorWithFlyoutPalette implements ChangeListener, MouseListener, KeyListener,
      ITabbedPropertySheetPageContributor, IResourceChangeListener, IReusableEditor, ISaveablePart2,
      ProcessVisualiser {

   /**
    * The editor ID is the activator's plug-in ID; the same string also identifies the context menu
    * registered in configureGraphicalViewer.
    */
   public static final String ID = Activator.getDefault().getPluginID();

   /**
    * reference to the logger
    */
   protected final Logger logger;

   /**
    * When an instance is shown, this holds the instance, template mirrors instance.getTemplate(),
    * and getTemplate prefers the instance's template; setTemplate clears this field again.
    */
   Instance instance;
   /**
    * Updated in propertyChange when the instance swaps its template object, so the viewer contents
    * and this field stay on the same object.
    */
   Template template;
   /**
    * Only set for template inputs; setInstance resets it to null. doSave and doSaveAs hand it to
    * TemplateInput together with the template.
    */
   private TemplateStatus templateStatus;

   /** Dirty flag. */
   private boolean localDirty;
   // localDirty or any child editor dirty
   private boolean overallDirty;
   // containing the nodeID to the node that steers this chilElement
   Map<IEditorPart, Integer> childEditors = new HashMap<IEditorPart, Integer>();

   /**
    * Has an effect only once setZoomLevel has stored a level; doAutoFit then reapplies that level
    * on every model event.
    */
   private boolean autoZoom;
   private String autoZoomLevel;

   /**
    * Created in configureGraphicalViewer, so it stays null until the viewer exists; several
    * methods test it for null for that reason.
    */
   private SelectionManager selectionManager;
   /**
    * Shared update manager from the modelling client service; the editor listens on exactly one
    * model at a time, either the instance or the template, and must deregister from the same
    * object it registered on.
    */
   private UpdateManager updateManager;

   /**
    * Holds the "open" and "additions" groups that other contributions fill; registered with the
    * site against the selection manager.
    */
   private MenuManager contextMenuManager;

   /**
    * Each editor has its own palette factory; its root feeds the flyout palette, and the factory
    * itself is passed to the SelectionManager.
    */
   private PaletteFactory PALETTE = new PaletteFactory();

   /**
    * Copied from the input's isSaveAllowed in setInput; isDirty reports nothing while this is
    * false, and setLocalDirty refuses to clear the flag.
    */
   private boolean saveable;

   /**
    * Created lazily by getAdapter and created again whenever the previous page has been disposed.
    */
   OutlinePage outlinePage;
   private IPropertySheetPage propertyPage;

   /**
    * Source of the three check preferences; the listener below is added in the constructor and
    * removed in dispose.
    */
   IPreferenceStore preferencesStore;
   IPropertyChangeListener preferenceChangeListener;
   /**
    * Created in init; it clears markers when this editor is hidden and reruns checks when it
    * becomes visible.
    */
   IPartListener2 partListener;

   // Default Values
   protected boolean autoRunConsistencyChecks = true;
   /**
    * The constructor overwrites these defaults with the stored preferences, and the preference
    * listener keeps them up to date.
    */
   protected boolean autoRunStructureChecks = true;
   /**
    * Picks the extra check group that performChecks runs for templates; instances always get the
    * production execution checks.
    */
   protected ProcessCheckService.CheckSet checkSet = ProcessCheckService.CheckSet.BASIC_MODELLING;

   /**
    * Created together with the viewer; it is passed to the SelectionManager and to every
    * ProcessEditPartFactory built in refreshGraphUI.
    */
   protected UISettings uiSettings;

   /**
    * Stays false while super.init runs setInput. Until then load errors are only recorded in
    * setInputException and not shown to the user.
    */
   private boolean isInitialised = false;
   /**
    * Holds the failure of the last setInput call, or null after a successful load; init rethrows
    * it as a PartInitException.
    */
   Exception setInputException;

   /**
    * Bound to this editor's undo context; setTemplate hands it each new template, and dispose
    * releases it.
    */
   private ChangeOperationTracker changeOpTracker;

   /**
    * Reacts only when a registered child becomes dirty. A child turning clean is picked up the
    * next time updateOverallDirty runs, for example from unregisterChildEditor.
    */
   private final IPropertyListener childEditorListener = new IPropertyListener() {

      @Override
      public void propertyChanged(Object source, int propId) {
         if (propId == IEditorPart.PROP_DIRTY && ((EditorPart) source).isDirty()) {
            updateOverallDirty();
         }
      }
   };

   /**
    * Lets the Problems view jump to the element named by a marker: it reads the marker's
    * elementType and elementId attributes, resolves them to an edit part and reveals that part in
    * the viewer.
    */
   @SuppressWarnings("deprecation")
   private IGotoMarker gotoMarker = new IGotoMarker() {

      @Override
      public void gotoMarker(IMarker marker) {
         // A missing type defaults to an empty string, so the type comparison further down fails
         // and the method returns after logging.
         String elementType = marker.getAttribute("elementType", "");
         String elementIdentifierStr = marker.getAttribute("elementId", null);
         // A marker without an identifier cannot be mapped to any element, so it is ignored
         // silently.
         if (elementIdentifierStr == null) {
            return;
         }
         URI elementIdentifier;
         try {
            elementIdentifier = new URI(elementIdentifierStr);
         } catch (URISyntaxException e1) {
            String errorMessage = String
                  .format("Cannot reveal the affected process element '%s' : The element identifier is no ADEPT2ProcessElementIdentifier!",
                        elementIdentifierStr);
            logger.log(Level.SEVERE, errorMessage, e1);
            return;
         }
         // The type stored on the marker must match, ignoring case, the type encoded in the
         // identifier URI; otherwise the marker is not trusted to point into this model.
         if (!elementType.equalsIgnoreCase(ProcessElementIdentifierTools.getElementType(elementIdentifier))) {
            String errorMessage = String
                  .format("Cannot reveal the affected process element '%s': The type '%s' of the passed ADEPT2ProcessElementIdentifier does not match the expected type '%s'!",
                        elementIdentifierStr,
                        ProcessElementIdentifierTools.getElementType(elementIdentifier), elementType);
            logger.log(Level.SEVERE, errorMessage);
            return;
         }

         // The two arrays run in parallel from the root of the path: index 0 describes the
         // template and index 1 the element directly below it.
         String[] typesOfIdentifierPath = ProcessElementIdentifierTools.getTypesOfIdentifierPath(elementIdentifier);
         String[] idsOfIdentifierPath = ProcessElementIdentifierTools.getPathIDsOfIdentifierPath(elementIdentifier);

         String elementIdStr = null;
         // Template markers reveal the path root; node, ebp, parameter and dataelement markers
         // reveal the first step below the template. For example, types [template, node] with IDs
         // ["7", "12"] give type "node" and ID "12".
         if (elementType.equalsIgnoreCase("template")) {
            elementIdStr = idsOfIdentifierPath[0];
            elementType = typesOfIdentifierPath[0];
         } else if (elementType.equalsIgnoreCase("node")) {
            elementIdStr = idsOfIdentifierPath[1];
            elementType = typesOfIdentifierPath[1];
         } else if (elementType.equalsIgnoreCase("ebp")) {
            elementIdStr = idsOfIdentifierPath[1];
            elementType = typesOfIdentifierPath[1];
         } else if (elementType.equalsIgnoreCase("parameter")) {
            elementIdStr = idsOfIdentifierPath[1];
            elementType = typesOfIdentifierPath[1];
         } else if (elementType.equalsIgnoreCase("dataelement")) {
            elementIdStr = idsOfIdentifierPath[1];
            elementType = typesOfIdentifierPath[1];
         } else {
            String errorMessage = String
                  .format("Cannot reveal the affected process element '%s': The type '%s' of the passed ADEPT2ProcessElementIdentifier is not supported, yet!",
                        elementIdentifierStr, elementType);
            logger.log(Level.SEVERE, errorMessage);
            return;
         }

         // The ID is parsed as a long and narrowed with intValue, so only the low 32 bits are used
         // for the lookup.
         int elementId = -1;
         try {
            elementId = new Long(elementIdStr).intValue();
         } catch (NumberFormatException e) {
            String errorMessage = String
                  .format("Cannot reveal the affected process element '%s' with ID='%s': An NumberFormatException occurred!",
                        elementType, elementIdentifierStr);
            logger.log(Level.SEVERE, errorMessage, e);
            return;
         }
         // findEditPart resolves only the template, dataelement and node types; any other type
         // looks up a null model and ends in the warning branch.
         EditPart part = findEditPart(elementType, elementId);
         if (part != null) {
            getGraphicalViewer().reveal(part);
         } else {
            logger.warning(
                  "Can't find Element for Marker: " + elementType + ":" + elementIdentifierStr);
         }
      }
   };

   /**
    * Markers created by this editor's checks; deleteMarkers deletes each of them before a new
    * check run adds fresh ones.
    */
   private final Set<IMarker> markers = new HashSet<IMarker>();

   /**
    * Scopes undo and redo to this editor inside the workbench-wide operation history; the action
    * handlers, the history limit and the change tracker all use it, and dispose flushes it.
    */
   private final IUndoContext undoContext;

   // most recent check report for the current editor's template model instance
   private CheckReport currentReport;

   /**
    * Constructor
    */
   public Editor() {
      // The logger is assigned first because the listeners and callbacks created further down log
      // through it.
      logger = LoggerTools.getLogger(this);

      // The undo context must exist before the tracker is created, since the tracker is bound to
      // it.
      undoContext = new ObjectUndoContext(this);
      changeOpTracker = new ChangeOperationTracker(this, undoContext);

      // loadDefaultTool installs a PanningSelectionTool only while no tool is active, so reloading
      // the default tool keeps the tool the user picked from the palette.
      setEditDomain(new DefaultEditDomain(this) {
         @Override
         public void loadDefaultTool() {
            if (getActiveTool() == null) {
               setActiveTool(new PanningSelectionTool());
            }
         }
      });

      // Fetched once, so the same manager is used for every later addListener and removeListener
      // call.
      updateManager = Activator.getDefault().getModellingClientService().getUpdateManager();

      preferencesStore = Activator.getDefault().getPreferenceStore();

      autoRunConsistencyChecks = preferencesStore.getBoolean("ChecksRunConsistencyPreference");
      autoRunStructureChecks = preferencesStore.getBoolean("ChecksRunStructurePreference");
      // Enum.valueOf needs the stored string to be an exact constant name; any other value makes
      // the constructor throw.
      checkSet = ProcessCheckService.CheckSet
            .valueOf(preferencesStore.getString("ChecksRunCheckSet"));

      // Each preference key re-reads its own value. Switching a check kind on reruns the checks,
      // switching it off does not, and a new check set reruns them only when it differs from the
      // current one. Failures are reported through StatusTools and not passed to the preference
      // store.
      preferenceChangeListener = new IPropertyChangeListener() {

         @Override
         public void propertyChange(PropertyChangeEvent event) {
            try {
               if ("ChecksRunConsistencyPreference".equals(event.getProperty())) {
                  autoRunConsistencyChecks = preferencesStore.getBoolean("ChecksRunConsistencyPreference");
                  if (autoRunConsistencyChecks) {
                     performChecks();
                  }
               }
               if ("ChecksRunStructurePreference".equals(event.getProperty())) {
                  autoRunStructureChecks = preferencesStore.getBoolean("ChecksRunStructurePreference");
                  if (autoRunStructureChecks) {
                     performChecks();
                  }
               }
               if ("ChecksRunCheckSet".equals(event.getProperty())) {
                  ProcessCheckService.CheckSet newCheckSet = ProcessCheckService.CheckSet
                        .valueOf(preferencesStore.getString("ChecksRunCheckSet"));
                  if (newCheckSet != checkSet) {
                     checkSet = newCheckSet;
                     performChecks();
                  }
               }
            } catch (Exception ex) {
               String msg = "A problem occurred when changing the process check configuration. Please reset it and fix the problem before changing the configuration again.";
               StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
            }
         }
      };

      // Removed again in dispose; without that the store would keep calling into a closed editor.
      preferencesStore.addPropertyChangeListener(preferenceChangeListener);
   }

   /**
    * @return The active check set for this editor.
    */
   public ProcessCheckService.CheckSet getCheckSet() {
      return checkSet;
   }

   /**
    * Use this to change the active check set for this editor. This will automatically run checks for the new check set.
    *
    * @param checkSet
    * @throws Exception
    */
   public void setCheckSet(ProcessCheckService.CheckSet checkSet) throws Exception {
      // Setting the same check set does nothing: no checks run and no event is fired.
      if (this.checkSet == checkSet) {
         return;
      }

      // The field is assigned before the checks run, so if performChecks throws, the new set stays
      // active and PROP_INPUT is not fired.
      this.checkSet = checkSet;

      performChecks();

      // PROP_INPUT tells views that depend on the editor input, such as the property page, to
      // refresh after the new report is ready.
      firePropertyChange(PROP_INPUT);
   }

   @Override
   public void init(IEditorSite site, IEditorInput input) throws PartInitException {
      // super.init sets the site and the input through setInput, so setInput has finished before
      // the listeners below are registered.
      super.init(site, input);
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      // Only POST_CHANGE events are needed; resourceChanged reacts to the backing file being moved
      // or deleted.
      workspace.addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
      // Only the hidden and visible callbacks act, and only for this editor: hiding it removes its
      // markers and resets element statuses, and showing it again reruns the checks so its
      // problems reappear.
      partListener = new IPartListener2() {
         @Override
         public void partActivated(IWorkbenchPartReference partRef) {}

         @Override
         public void partBroughtToTop(IWorkbenchPartReference partRef) {}

         @Override
         public void partClosed(IWorkbenchPartReference partRef) {}

         @Override
         public void partDeactivated(IWorkbenchPartReference partRef) {}

         @Override
         public void partHidden(IWorkbenchPartReference partRef) {
            if (partRef.getPart(false) == Editor.this) {
               deleteMarkers(ResourcesPlugin.getWorkspace().getRoot());
            }
         }

         @Override
         public void partInputChanged(IWorkbenchPartReference partRef) {}

         @Override
         public void partOpened(IWorkbenchPartReference partRef) {}

         @Override
         public void partVisible(IWorkbenchPartReference partRef) {
            if (partRef.getPart(false) == Editor.this) {
               try {
                  performChecks();
               } catch (Exception ex) {
                  String msg = "A problem occurred when trying to display the editor (again). The process checks failed.";
                  StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
               }
            }
         }
      };

      site.getPage().addPartListener(partListener);
      // A load failure recorded during super.init is raised here as a PartInitException, so the
      // workbench opens no working editor for that input.
      if (setInputException != null) {
         String msg = "The editor input '%s' could not be loaded!";
         msg = String.format(msg, input.getName());
         throw new PartInitException(msg, setInputException);
      }
      // From now on setInput reports load errors to the user itself.
      isInitialised = true;
   }

   @SuppressWarnings("rawtypes")
   @Override
   protected void createActions() {
      super.createActions();
      // Registered here so the workbench print command can find the action in the action registry.
      getActionRegistry().registerAction(new PrintTemplateAction(this));

      // Undo-Redo
      UndoActionHandler undoAction = new UndoActionHandler(getSite(), undoContext);
      RedoActionHandler redoAction = new RedoActionHandler(getSite(), undoContext);
      // Using the workbench undo and redo IDs lets the global Edit menu entries and key bindings
      // reach these handlers.
      undoAction.setId(ActionFactory.UNDO.getId());
      redoAction.setId(ActionFactory.REDO.getId());
      IActionBars actionBars = getEditorSite().getActionBars();
      actionBars.setGlobalActionHandler(ActionFactory.UNDO.getId(), undoAction);
      actionBars.setGlobalActionHandler(ActionFactory.REDO.getId(), redoAction);
      getActionRegistry().registerAction(undoAction);
      getActionRegistry().registerAction(redoAction);

      IOperationHistory history = getOperationhistory();
      // At most 100 operations of this editor's context are kept in the shared history.
      history.setLimit(undoContext, 100);
   }

   @Override
   protected void configureGraphicalViewer() {
      super.configureGraphicalViewer();
      final GraphicalViewer viewer = getGraphicalViewer();
      // The printable layers hold only a primary layer with a stack layout and a connection layer.
      // The connection layer is added after the primary layer, so connections are painted on top
      // of the nodes.
      ScalableRootEditPart rootEditPart = new ScalableRootEditPart() {
         @SuppressWarnings("rawtypes")
         @Override
         protected LayeredPane createPrintableLayers() {
            final LayeredPane pane = new LayeredPane();
            pane.setOpaque(true);
            final Layer connectionLayer = new ConnectionLayer();
            connectionLayer.setPreferredSize(new Dimension(5, 5));
            final Layer primaryLayer = new Layer();
            primaryLayer.setLayoutManager(new StackLayout());
            pane.add(primaryLayer, LayerConstants.PRIMARY_LAYER);
            pane.add(connectionLayer, LayerConstants.CONNECTION_LAYER);
            return pane;
         }
      };
      // A change to the figure provider, to the visibility of hidden nodes or to the graph
      // orientation rebuilds the whole graph through refreshGraphUI.
      uiSettings = new UISettings(viewer);
      uiSettings.addUIListener(new PropertyChangeListener() {
         @Override
         public void propertyChange(java.beans.PropertyChangeEvent evt) {
            if (evt.getPropertyName().equals("FigureProvider") || // Refresh the UI if the FigureProvider has changed
                  evt.getPropertyName().equals("EditorHiddenNodesVisiblePreference") ||
                  evt.getPropertyName().equals("GraphOrientationPreference")
            // or the figure visibility
            ) {
               refreshGraphUI();
            }
         }
      });
      // The scalable root part also supplies the ZoomManager that getAdapter returns.
      viewer.setRootEditPart(rootEditPart);
      viewer.setKeyHandler(new GraphicalViewerKeyHandler(viewer));

      // The selection manager is the selection provider for the context menu here and for the site
      // in initializeGraphicalViewer, so it must exist before either of them.
      selectionManager = new SelectionManager(viewer, getPalette(), viewer.getEditDomain(), uiSettings);

      // The "open" and "additions" separators are named anchors where other contributions can
      // place menu items; "Display Options" always comes last.
      contextMenuManager = new MenuManager("My Context Menu", ID);
      contextMenuManager.add(new Separator("open"));
      contextMenuManager.add(new Separator("additions"));
      // Other plug-ins can contribute their actions here
      contextMenuManager.add(new Separator());
      contextMenuManager.add(new Action("Display Options") {
         @Override
         public void run() {
            uiSettings.showConfigDialog(getSite().getShell());
         }
      });
      getSite().registerContextMenu(contextMenuManager, selectionManager);
      viewer.setContextMenu(contextMenuManager);

      // The editor handles raw mouse and key events itself: mouseDown drives selection and icon
      // clicks, a double click opens wizards, and the Delete key runs the delete actions.
      viewer.getControl().addMouseListener(this);
      viewer.getControl().addKeyListener(this);
      // Scroll-wheel zoom
      viewer.setProperty(MouseWheelHandler.KeyGenerator.getKey(SWT.MOD1), MouseWheelZoomHandler.SINGLETON);

      // DND-Support
      viewer.addDropTargetListener(new ActivityTransferDropTargetListener(viewer));
      // Sub-Process nach PR
      viewer.addDropTargetListener(
            new SubProcessTransferDropTargetListener(viewer,
                  SubProcessTransferDropTargetListener.TransferType.TEMPLATE_PROXY_PR));
      // Reference-Subprocess nach PM
      viewer.addDropTargetListener(
            new SubProcessTransferDropTargetListener(viewer,
                  SubProcessTransferDropTargetListener.TransferType.TEMPLATE_REFERENCE_PM));
      // Template-Resource nach PM->EBP
      viewer.addDropTargetListener(
            new SubProcessTransferDropTargetListener(viewer,
                  SubProcessTransferDropTargetListener.TransferType.TEMPLATE_RESOURCE));
   }

   @Override
   protected void initializeGraphicalViewer() {
      // Das Widget dem Framework bekannt machen
      getSite().setSelectionProvider(selectionManager);

      // Viewer contents can only be set once the viewer exists; a setInput call during init leaves
      // that to this point.
      refreshGraphUI();
   }

   @Override
   public void dispose() {
      // The resource listener, selection groups, model listener, preference listener, change
      // tracker, part listener and undo context are released below, and the input last.
      super.dispose();

      // dispose the resource change listener of the workspace
      final IWorkspace workspace = ResourcesPlugin.getWorkspace();
      workspace.removeResourceChangeListener(this);

      // remove all selection groups
      if (selectionManager != null) {
         // Every selection group is removed through its definition, so no group keeps references
         // to this viewer.
         for (SelectionGroup grp : selectionManager.getAllGroups()) {
            selectionManager.removeGroup(grp.getDefinition());
         }
      }

      // unregister as a listener of model changes
      if (getInstance() != null) {
         // Deregisters from the same object setInstance or setTemplate registered on: the instance
         // if there is one, otherwise the template.
         updateManager.removeListener(getInstance(), this);
      } else if (getTemplate() != null) {
         updateManager.removeListener(getTemplate(), this);
      } else {
         logger.log(Level.WARNING, "Editor could not deregister from listener!");
      }

      ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
      preferencesStore.removePropertyChangeListener(preferenceChangeListener);

      // The tracker is bound to this editor's undo context, which is flushed two lines below.
      changeOpTracker.dispose();

      if (partListener != null) {
         getSite().getPage().removePartListener(partListener);
      }
      // Flushes the undo and redo operations of this context and the context itself from the
      // workbench history.
      getOperationhistory().dispose(undoContext, true, true, true);

      // The input is released last, after all listeners are gone, so no callback reaches a
      // disposed model.
      disposeInput();
   }

   private void disposeInput() {
      // Errors while releasing the input are only logged, so the rest of the teardown still runs.
      if (getEditorInput() instanceof ProcessInput) {
         try {
            ((ProcessInput) getEditorInput()).dispose();
         } catch (Exception ex) {
            String msg = "An exception occured while disposing the content of this editor!";
            logger.log(Level.WARNING, msg, ex);
         }
      }
      // Check if we have been a child editor -> deregister from parent
      if (getEditorInput() instanceof EmbeddedTemplateInput) {
         // A child editor removes itself from its parent, which makes the parent recompute its
         // dirty flag.
         EmbeddedTemplateInput subProcessInput = (EmbeddedTemplateInput) getEditorInput();
         subProcessInput.getParentEditor().unregisterChildEditor(this);
      }

      // Close all child editors
      if (getSite().getWorkbenchWindow().getActivePage() != null) {
         // A copy of the keys is iterated because closing a child disposes it, and its
         // disposeInput removes it from this map. Children are closed without a save prompt.
         for (IEditorPart childEditor : new ArrayList<IEditorPart>(childEditors.keySet())) {
            getSite().getWorkbenchWindow().getActivePage().closeEditor(childEditor, false);
         }
      }
      // Cleared even when there is no active page, so no stale child entries outlive the input.
      childEditors.clear();
   }

   public SelectionManager getSelectionManager() {
      return selectionManager;
   }

   public UISettings getUISettings() {
      return uiSettings;
   }

   @Override
   public void commandStackChanged(EventObject event) {
      // Any change on the GEF command stack makes the workbench re-query isDirty.
      firePropertyChange(IEditorPart.PROP_DIRTY);
      /*
       * from super class: Updates the state of all registered actions. More specifically this method is called
       * whenever the command stack in the edit domain changes. It can also be called directly with null if you
       * know that the selection has not changed.
       */
      super.commandStackChanged(event);
   }

   @Override
   public boolean isDirty() {
      // An editor that cannot be saved never reports itself dirty, even if its model has changed.
      if (isSaveable() && overallDirty) {
         return true;
      }
      return false;
   }

   public void markDirty() {
      // Other code calls this to flag unsaved changes it made outside a change transaction.
      setLocalDirty(true);
   }

   protected void setLocalDirty(boolean dirty) {
      // Setting the flag is always allowed; clearing it only happens when the editor is saveable.
      // The dirty state is recomputed only when the local flag actually changes.
      if (isSaveable() || dirty) {
         if (localDirty != dirty) {
            localDirty = dirty;
            updateOverallDirty();
         }
      }
   }

   protected void updateOverallDirty() {
      // The overall flag is true when this editor or any registered child is dirty, and PROP_DIRTY
      // fires only when the result changes. For example, local false with one of two children
      // dirty gives true, and the event fires once.
      boolean newOverallDirty = localDirty;
      if (!newOverallDirty) {
         for (IEditorPart childEditor : childEditors.keySet()) {
            if (childEditor.isDirty()) {
               newOverallDirty = true;
               break;
            }
         }
      }
      if (overallDirty != newOverallDirty) {
         overallDirty = newOverallDirty;
         firePropertyChange(IEditorPart.PROP_DIRTY);
      }
   }

   @Override
   public int promptToSaveOnClose() {
      // When closing the workspace child editors are closed by the parent editor
      // The asynchronous opening of the dialog propagates in the workbench and causes a
      // "WorkbenchException: Abnormal Workbench Shutdown" error later on.
      if (getSite().getWorkbenchWindow().getWorkbench().isClosing() && isChildEditor()) {
         // NO tells the workbench to close without saving; the parent editor decides about saving.
         return ISaveablePart2.NO;
      }

      // The prompt names this part; what else it says depends on whether this is a child editor or
      // a parent with children.
      String title = "Save Resource";
      // Create the MessageDialog
      StringBuilder msg = new StringBuilder();
      msg.append("'").append(getPartName()).append("' has been modified. Save changes?");
      // childs only changes will be saved to parent

      if (isChildEditor()) {
         // A child editor only writes its changes into the parent's model; they reach storage when
         // the root editor is saved.
         msg.append(
               "\n\nChanges will only be saved to the parent editor. Since this is a child editor, saved changes will only be persisted when the root editor is saved.");
      } else if (childEditors.size() > 0) {
         // Every descendant is listed, not only direct children, because closing and saving this
         // editor affects all of them.
         msg.append("\n\nAll (direct and indirect) child editors will be saved and closed as well:");
         for (IEditorPart childEditor : getChildEditors(null, true)) {
            String partName = (childEditor instanceof EditorPart) ? ((EditorPart) childEditor).getPartName()
                  : childEditor.getTitle();
            msg.append("\n").append(partName);
         }
      }
      // The three buttons have indexes 0 (Yes), 1 (No) and 2 (Cancel); index 0 is the default
      // button.
      MessageDialog dialog = new MessageDialog(getSite().getShell(), title, null, msg.toString(),
            MessageDialog.QUESTION, 0, new String[] {
            IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL, IDialogConstants.CANCEL_LABEL });
      // Open the dialog and return the selected button
      int result = dialog.open();

      // open returns the index of the pressed button, and -1 when the dialog is closed without
      // pressing one; closing it that way counts as Cancel.
      switch (result) {
         case -1:
         case 2:
            return ISaveablePart2.CANCEL;
         case 0:
            return ISaveablePart2.YES;
         case 1:
            return ISaveablePart2.NO;
      }
      // The dialog has exactly three buttons, so any other result is not expected.
      throw new AssertionError();
   }

   /**
    * @param editor a list of editors for the resulted list, null creates a new list
    * @param recursive if true it adds recursivly the children's editors to the list
    * @return list of all (recursive, if true) children's editors
    */
   public List<IEditorPart> getChildEditors(List<IEditorPart> editor, boolean recursive) {
      // Results are appended to the given list, or to a new one when null is passed, so the
      // recursion can share one list.
      if (editor == null) {
         editor = new ArrayList<IEditorPart>();
      }
      // The recursive walk is depth-first: each child comes right before its own descendants. With
      // children B (which has child C) and D, the result is B, C, D, though B and D come in
      // HashMap order.
      if (recursive) {
         for (IEditorPart childEditor : this.childEditors.keySet()) {
            editor.add(childEditor);
            if (childEditor instanceof Editor) {
               ((Editor) childEditor).getChildEditors(editor, true);
            }
         }
      } else {
         editor.addAll(this.childEditors.keySet());
      }
      return editor;
   }

   private boolean isChildEditor() {
      // Only editors opened on an embedded subprocess count as children; their input knows the
      // parent editor.
      return getEditorInput() instanceof EmbeddedTemplateInput;
   }

   @Override
   public void doSave(IProgressMonitor monitor) {
      try {
         // save all child editors
         for (IEditorPart childEditor : childEditors.keySet()) {
            // Dirty children are saved first and without a monitor. As the close prompt says,
            // their changes go to this editor's model, so they are included when this editor
            // writes its own input.
            if (childEditor.isDirty()) { // child knows, if he has changes to save!!!
               childEditor.doSave(null);
            }
         }

         // save the real template-editor
         if (getEditorInput() instanceof TemplateInput) {
            TemplateInput templateInput = (TemplateInput) getEditorInput();
            // The input may return a new holder after writing. setTemplate then swaps in the
            // reloaded model, re-registers the listeners and reruns the checks. The dirty flag is
            // cleared before that swap.
            TemplateInput.Holder holder = templateInput.doSave(getTemplate(), getTemplateStatus(), monitor);
            setLocalDirty(false);
            if (holder != null) {
               setTemplate(holder);
            }
         } else if (getEditorInput() instanceof InstanceInput) {
            InstanceInput instanceInput = (InstanceInput) getEditorInput();
            // The same pattern for instances: dirty is cleared, and a returned holder replaces the
            // model through setInstance.
            InstanceInput.Holder holder = instanceInput.doSave(getInstance(), monitor);
            setLocalDirty(false);
            if (holder != null) {
               setInstance(holder);
            }
         } else {
            // Inputs that are neither template nor instance inputs are not saved, and the dirty
            // state stays as it is.
            logger.info(
                  "Saving is not supported for this kind of Content (" + getEditorInput().getClass() + ") .");
         }
      } catch (SilentException e) {
         // child editors are saved without a monitor
         if (monitor != null) {
            // A SilentException cancels the save without an error dialog; cancelling the monitor
            // tells the workbench that nothing was saved.
            monitor.setCanceled(true);
         }
      } catch (Exception ex) {
         if (monitor != null) {
            // Other failures also cancel the monitor and are then shown through StatusTools.
            monitor.setCanceled(true);
         }
         String type;
         // Any input that is not a template input is reported as an instance in the message.
         if (getEditorInput() instanceof TemplateInput) {
            type = "template";
         } else {
            type = "instance";
         }
         String msg = "An error occured while trying to save the %s!";
         msg = String.format(msg, type);
         StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
      }
   }

   @Override
   public boolean isSaveAsAllowed() {
      // Template inputs always allow Save As because doSaveAs can fall back to writing a new file;
      // other inputs decide for themselves.
      return (getEditorInput() instanceof TemplateInput) ? true
            : ((ProcessInput) getEditorInput()).isSaveAsAllowed();
   }

   @Override
   public void doSaveAs() {
      try {
         if (getEditorInput() instanceof TemplateInput) {
            TemplateInput templateInput = (TemplateInput) getEditorInput();
            TemplateInput newInput;
            // Inputs with their own Save As support write the copy themselves; otherwise the
            // template is written to a new file through FileTemplateInput.
            if (templateInput.isSaveAsAllowed()) {
               newInput = templateInput.doSaveAs(getTemplate(), getTemplateStatus(), null);
            } else {
               newInput = FileTemplateInput.saveTemplateToNewFile(getTemplate(), null);
            }
            if (newInput != null) {
               // setInput rebinds the editor to the new input and reloads the model from it; a
               // null result leaves the editor on its current input.
               setInput(newInput);
            }
         } else {
            InstanceInput instanceInput = (InstanceInput) getEditorInput();
            if (!instanceInput.isSaveAsAllowed()) {
               // Throwing sends this case into the shared error report below.
               throw new Exception("'Save as...' not supported here!");
            }
            InstanceInput newInput = instanceInput.doSaveAs(getInstance(), null);
            if (newInput != null) {
               setInput(newInput);
            }
         }
      } catch (Exception ex) {
         String type;
         if (getEditorInput() instanceof TemplateInput) {
            type = "template";
         } else {
            type = "instance";
         }
         String msg = "An error occured while trying to save the %s!";
         msg = String.format(msg, type);
         StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
      }
   }

   @SuppressWarnings("rawtypes")
   @Override
   public Object getAdapter(Class type) {
      if (type == IContentOutlinePage.class) {
         // A new page is created when there is none or when the outline view has disposed the
         // previous one.
         if (outlinePage == null || outlinePage.isDisposed()) {
            outlinePage = new OutlinePage(getGraphicalViewer(), getSelectionSynchronizer());
         }
         return outlinePage;
      }
      if (type == ZoomManager.class) {
         // ScalableRootEditPart stores its ZoomManager as a viewer property keyed by the class's
         // toString value.
         return getGraphicalViewer().getProperty(ZoomManager.class.toString());
      }
      if (type == IPropertySheetPage.class) {
         if (propertyPage == null) {
            // The page uses this editor as its contributor, so getContributorId selects which tabs
            // it shows.
            propertyPage = new TabbedPropertySheetPage(this);
         }
         return propertyPage;
      }
      if (type == IGotoMarker.class) {
         // Gives the Problems view the marker navigation defined above.
         return gotoMarker;
      }

      if (type == Instance.class) {
         // Returns null for template editors.
         return getInstance();
      }

      return super.getAdapter(type);
   }

   /** @return the instance of the editor, if any */
   @Override
   public Instance getInstance() {
      return instance;
   }

   @Override
   public Template getTemplate() {
      // For instances the template always comes from the instance.
      return (instance != null) ? instance.getTemplate() : template;
   }

   public TemplateStatus getTemplateStatus() {
      return templateStatus;
   }

   protected FlyoutPaletteComposite.FlyoutPreferences getPalettePreferences() {
      // The flyout palette's stored layout preferences come from the palette factory.
      return PaletteFactory.createPalettePreferences();
   }

   public PaletteFactory getPalette() {
      return PALETTE;
   }

   protected PaletteRoot getPaletteRoot() {
      return PALETTE.getRoot();
   }

   @Override
   public void setInput(IEditorInput inp) {
      boolean inputSet = false;
      IEditorInput input = inp;
      // Setting the current input again does nothing and keeps the loaded model.
      if (getEditorInput() == input) {
         return;
      }
      // The current input and its child editors are released before the new input is loaded.
      disposeInput();

      TemplateInput templateInput = null;
      InstanceInput instanceInput = null;
      // The input types are tested in this order. Plain file inputs are chosen by extension: a
      // file ending in ".instance" opens as an instance, any other file, even one with no
      // extension, opens as a template.
      if (input instanceof TemplateInput) {
         templateInput = (TemplateInput) input;
      } else if (input instanceof InstanceInput) {
         instanceInput = (InstanceInput) input;
      } else if (input instanceof IFileEditorInput) {
         IFileEditorInput fileEditorInput = (IFileEditorInput) input;
         IFile file = fileEditorInput.getFile();
         String extension = file.getFileExtension();
         if (extension != null && extension.equals("instance")) {
            instanceInput = new IFileInstanceInput(fileEditorInput);
         } else {
            templateInput = new IFileTemplateInput(fileEditorInput);
         }
      }
      if (templateInput == null && instanceInput == null) {
         // This is thrown before the try block, so it is not recorded in setInputException.
         throw new IllegalArgumentException(
               "This editor does not know how to handle " + input + " IEditorInputs");
      }
      try {
         // An editor that already shows a model uses setInputWithNotify, so listeners see the
         // switch. setInstance also fills template, so this is true after any earlier load.
         boolean reused = (template != null) ? true : false;
         if (templateInput != null) {
            TemplateInput.Holder holder = templateInput.load();
            setTemplate(holder);
            // Whether saving is allowed comes from the input type that was actually loaded.
            setSaveable(templateInput.isSaveAllowed());
            input = templateInput;
         } else if (instanceInput != null) {
            InstanceInput.Holder holder = instanceInput.load();
            setInstance(holder);
            setSaveable(instanceInput.isSaveAllowed());
            input = instanceInput;
         }
         if (reused) {
            super.setInputWithNotify(input);
         } else {
            super.setInput(input);
         }
         inputSet = true;
         logger.info("input: " + input);
         // The title uses the input's name, so it can only be set after super.setInput has stored
         // the new input.
         updateTitle();
         // A freshly loaded input starts clean.
         setLocalDirty(false);

         if (input instanceof EmbeddedTemplateInput) {
            EmbeddedTemplateInput subProcessInput = (EmbeddedTemplateInput) input;
            // Registering with the parent links this child editor to the node whose embedded
            // subprocess it edits; a double-click on that node uses this link to offer switching
            // to this tab.
            subProcessInput.getParentEditor().registerChildEditor(this, subProcessInput.getParentNodeID());
         }
         // A later successful load clears an earlier failure, so init does not throw because of
         // it.
         setInputException = null;
      } catch (Exception ex) {
         // Recorded so init can turn it into a PartInitException while the editor is being opened.
         setInputException = ex;
         String type;
         if (input instanceof TemplateInput) {
            type = "template";
         } else if (input instanceof InstanceInput) {
            type = "instance";
         } else {
            type = "template or instance";
         }

         // Clean up everything if the input could exist (thus be prepared to be disposed)
         if (!inputSet && input instanceof ProcessInput) {
            // Only an input that never got installed is released here; once installed, the editor
            // owns it and disposeInput releases it. Errors while releasing are logged, and the
            // original failure stays the one that is reported.
            try {
               ((ProcessInput) input).dispose();
            } catch (Exception e) {
               String msg = "A problem occured while disposing %s input. This exception follows the exception '%s' occurred when setting the editor input. Ignoring the disposing exception and forwarding the other one.";
               msg = String.format(msg, type, ex.getMessage());
               logger.log(Level.INFO, msg, e);
            }
         }

         // If there is an error while opening the editor from the beginning display an error message.
         // After the init of the editor various errors may result from inner editors.
         if (isInitialised) {
            // Before init has finished, errors are only recorded; on a later switch of input the
            // user sees them directly.
            String msg = "An error occured while trying to load the %s!";
            msg = String.format(msg, type);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
         }
      }
   }

   public void setTemplate(TemplateInput.Holder holder) throws Exception {
      // A holder is required; a null holder fails before any listener is changed.
      ArgChecks.notNull(holder, "holder");
      // unregister as a listener of model changes
      if (getInstance() != null) {
         // Deregisters from whichever model was loaded before, the instance taking precedence.
         updateManager.removeListener(getInstance(), this);
      } else {
         updateManager.removeListener(getTemplate(), this);
      }
      // change the model
      Template oldTemplate = this.template;
      // The instance is cleared first so that getTemplate returns the new template for the
      // registration, refresh and checks below.
      this.instance = null;
      this.template = holder.template;
      this.templateStatus = holder.templateStatus;
      // become a listener for model changes
      updateManager.addListener(getTemplate(), this);

      // update the view
      refreshGraphUI();

      // first run of checks
      performChecks();

      // Now all old NodeImpl references within the selections are wrong and have
      // to be replaced with references of the new model
      if (selectionManager != null) {
         // Selections still refer to the old model objects, so each group is rebound to the
         // matching elements of the new template.
         for (SelectionGroup group : selectionManager.getAllGroups()) {
            SelectionGroupDefinition definition = group.getDefinition();
            selectionManager.updateSelectionReferencesForGroup(template, definition);
         }
      }

      // replace all references to the old TemplateImpl object with the references to the new, updated one.
      updateManager.firePropertyChange(oldTemplate, UpdateManager.ProcessProperties.OBJECT_REPLACED, oldTemplate,
            template);
      // The replacement event is fired on the old template object, and sendPropertyChanges
      // dispatches it, so other listeners of that object can switch to the new one.
      updateManager.sendPropertyChanges();
      // inform change operation tracker
      changeOpTracker.setTemplate(getTemplate());
   }

   protected IOperationHistory getOperationhistory() {
      // The history is workbench-wide; this editor's operations are kept apart from other editors'
      // by its undo context.
      return getSite().getWorkbenchWindow().getWorkbench().getOperationSupport().getOperationHistory();
   }

   public void setInstance(InstanceInput.Holder holder) throws Exception {
      // A holder is required, and holder.instance must not be null, since its template is read
      // right away.
      ArgChecks.notNull(holder, "holder");
      // unregister as a listener of model changes
      if (getInstance() != null) {
         // Deregisters from the instance, or from the template when no instance was loaded.
         updateManager.removeListener(instance, this);
      } else {
         updateManager.removeListener(this.template, this);
      }
      this.instance = holder.instance;
      this.template = this.instance.getTemplate();
      // Instances carry no template status, so a later doSave for a template input would receive
      // null.
      this.templateStatus = null;
      // become a listener for model changes
      updateManager.addListener(getInstance(), this);

      // first run of checks
      performChecks();

      // update the view
      refreshGraphUI();
   }

   void refreshGraphUI() {
      // Does nothing until the viewer exists; a setInput call during init reaches this point
      // before createPartControl has run.
      if (getGraphicalViewer() != null) {
         @SuppressWarnings("rawtypes")
         final
         ScalableRootEditPart rootPart = (ScalableRootEditPart) getGraphicalViewer().getRootEditPart();
         // For a locked instance, a banner with a 20-pixel margin is inserted as the first child
         // of the printable layers.
         if (getEditorInput() instanceof InstanceChangingInput) {
            @SuppressWarnings("rawtypes")
            IFigure figure = rootPart.getLayer(LayerConstants.PRINTABLE_LAYERS);

            IFigure topFigure = new Figure();
            topFigure.setBorder(new MarginBorder(20));
            Image image = SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK");
            Label topLabel = new Label(
                  "You have locked the instance for modification. When finished close the editor tab to unlock the instance again.",
                  image);
            topFigure.setLayoutManager(new FlowLayout());
            topFigure.add(topLabel);
            figure.add(topFigure, 0);
         }

         //recreate viewer EditPartFactory in case the instance is available now
         if (getTemplate() != null) {
            // The factory is rebuilt so that new edit parts get the current template and, for
            // instances, the instance.
            getGraphicalViewer().setEditPartFactory(
                  new ProcessEditPartFactory(updateManager, uiSettings, getTemplate(), getInstance()));
         }

         // Setting the template as contents rebuilds the edit parts through the factory set above.
         getGraphicalViewer().setContents(getTemplate());

         final ZoomManager zoom = (ZoomManager) getAdapter(ZoomManager.class);
         // The start node's edit part is looked up in the registry now; the zoom manager uses it
         // later to reveal the start of the graph.
         final EditPart rootEditPart = (EditPart) getGraphicalViewer().getEditPartRegistry().get(template.getStartNode());
         // The reveal is deferred with asyncExec until pending UI work has run, and it is skipped
         // when the control has been disposed by then.
         getGraphicalControl().getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
               if (rootEditPart instanceof DefaultNodeEditPart && getGraphicalControl() != null &&
                     !getGraphicalControl().isDisposed()) {
                  DefaultNodeEditPart part = (DefaultNodeEditPart) rootEditPart;
                  part.revealTo(zoom);
               }

            }
         });
      }
   }

   public void registerChildEditor(IEditorPart childEditor, int nodeId) {
      ArgChecks.notNull(childEditor, "childEditor");
      // The value is the ID of the node whose subprocess the child edits; registering the same
      // editor again replaces that ID.
      childEditors.put(childEditor, nodeId);
      // From now on a child turning dirty makes this editor recompute its overall dirty flag.
      childEditor.addPropertyListener(childEditorListener);
   }

   public void unregisterChildEditor(IEditorPart childEditor) {
      ArgChecks.notNull(childEditor, "childEditor");
      childEditors.remove(childEditor);
      childEditor.removePropertyListener(childEditorListener);
      // A child leaving may change the overall dirty flag, so it is recomputed.
      updateOverallDirty();
   }

   void updateTitle() {
      IEditorInput input = getEditorInput();
      // Title formats: a changeable template gives "Name (input)", any other template "Name
      // (input; read only)", and an instance just the input name. For example "Order
      // (order.template; read only)".
      if (instance == null) { // editor of template (no running process)
         if (template instanceof ChangeableTemplate) {
            setPartName(template.getName() + " (" + input.getName() + ")");
         } else {
            setPartName(template.getName() + " (" + input.getName() + "; read only)");
         }
      } else {
         setPartName(input.getName());
      }
   }

   @Override
   public SelectionSynchronizer getSelectionSynchronizer() {
      // Declared again as public so collaborators outside the class hierarchy can reach the
      // synchronizer.
      return super.getSelectionSynchronizer();
   }

   @SuppressWarnings("rawtypes")
   @Override
   public GraphicalViewer getGraphicalViewer() {
      // Made public for the same reason; other editing classes need the viewer.
      return super.getGraphicalViewer();
   }

   @Override
   public void propertyChange(final de.bellero.adept2.core.updatemanager.PropertyChangeEvent event) {
      // For structural PROCESS events, every selected node or data element part whose model ID is
      // gone from the template is removed from its selection.
      if (event.getProperty() == UpdateManager.ProcessProperties.PROCESS) {
         // The Selection Groups should listen for changes on the UpdateManager but ok...
         // Clear all selections for that elements are removed from template

         boolean selectionChanged = false;
         for (SelectionGroup group : getSelectionManager().getAllGroups()) {
            for (Selection selection : group.getAllSelections()) {
               for (Object object : ((IStructuredSelection) selection.getSelection()).toArray()) {
                  boolean removed = false;
                  // The cast assumes every selected object is a process edit part; only data
                  // element and node parts are checked, all others are kept.
                  IProcessEditPart part = (IProcessEditPart) object;
                  if (part instanceof DataElementEditPart) {
                     DataElement dataElement = (DataElement) part.getModel();
                     if (getTemplate().getDataElement(dataElement.getID()) == null) {
                        removed = true;
                     }
                  } else if (part instanceof DefaultNodeEditPart) {
                     Node node = (Node) part.getModel();
                     if (getTemplate().getNode(node.getID()) == null) {
                        removed = true;
                     }
                  }
                  if (removed) {
                     selection.removePart(part);
                     selectionChanged = true;
                  }
               }
            }
         }
         if (selectionChanged) {
            // Listeners are notified once, after all groups have been pruned, and only when
            // something was removed.
            getSelectionManager().fireActiveEditPartChangedEvent();
         }
      }
      // syncExec runs the block on the display thread and blocks the calling thread until it has
      // finished. Auto-fit runs on every event, whatever its property.
      PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
         @Override
         public void run() {
            doAutoFit();
            if (UpdateManager.TransactionProperties.TRANSACTION_STARTED.equals(event.getProperty())) {
               logger.info(
                     "Process property changed event received - setting dirty - running checks.");
               // The editor becomes dirty as soon as a change transaction starts.
               setLocalDirty(true);

               // check if the instance model has been replaced
               if (instance != null) {
                  // A change can give the instance a new template object. The viewer contents and
                  // the active group's selections are then moved to the new template, and the
                  // field follows so the comparison holds next time.
                  Template newTemplate = instance.getTemplate();
                  if (template != newTemplate) {
                     // Replace template and update viewer
                     getGraphicalViewer().setContents(newTemplate);
                     SelectionManager manager = getSelectionManager();
                     SelectionGroupDefinition definition = manager.getActiveGroup().getDefinition();
                     manager.updateSelectionReferencesForGroup(newTemplate, definition);
                     template = newTemplate;
                  }
               }
            } else if (UpdateManager.TransactionProperties.TRANSACTION_ENDED.equals(event.getProperty())) {
               try {
                  // Checks run once per finished transaction, not after each single change;
                  // failures are reported, not thrown.
                  performChecks();
               } catch (Exception ex) {
                  String msg = "A problem occurred when checking the process at the end of the change transaction. The process may be in an inconsistent state now.";
                  StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
               }
            } else if (UpdateManager.ProcessProperties.PROCESS_NAME.equals(event.getProperty())) {
               // A renamed process only needs a new title.
               updateTitle();
            } else {
               // Any other property is logged and otherwise ignored.
               logger.info("Don't know how to handle event " + event);
            }
         }
      });
   }

   protected boolean isSaveable() {
      return saveable;
   }

   protected void setSaveable(boolean saveable) {
      this.saveable = saveable;
   }

   EditPart findEditPart(String modelType, int id) {
      Object modelElement = null;
      // "template" maps to the template itself, "dataelement" and "node" are looked up by ID, and
      // any other type leaves a null model. The registry returns null when no part is registered
      // for the model.
      if ("template".equals(modelType)) {
         modelElement = getTemplate();
      }
      if ("dataelement".equals(modelType)) {
         modelElement = getTemplate().getDataElement(id);
      } else if ("node".equals(modelType)) {
         modelElement = getTemplate().getNode(id);
      }
      return (EditPart) getGraphicalViewer().getEditPartRegistry().get(modelElement);
   }

   public CheckReport getCheckReport() {
      // Null until the first check run has finished.
      return currentReport;
   }

   public void performChecks() throws Exception {
      // All markers are attached to the workspace root, not to a file.
      IResource resource = ResourcesPlugin.getWorkspace().getRoot();
      Template templ = getTemplate();
      ArgChecks.notNull(resource, "resource");
      // A loaded model is required; without a template this throws before any marker is touched.
      ArgChecks.notNull(templ, "template");
      // Markers of the previous run are removed and the element statuses reset before the new run.
      deleteMarkers(resource);
      // The report's identifiers are built from this template with the host "localhost", so they
      // can be resolved against this editor's model.
      URI base = ProcessElementIdentifierTools.getTemplateIdentifier(templ, "localhost");

      ModellingClientService mcService = Activator.getDefault().getModellingClientService();
      // Report messages use the locale of the active agent.
      Locale locale = mcService.getActiveAgent().getLocale();
      CheckReport report = new CheckReport(base, locale);
      // Node relations are computed once and shared by every check in the run; their statistics
      // are logged afterwards.
      NodeRelations relations = new NodeRelations(templ);

      // Determine if checks are avail
      boolean consistency = true;
      boolean structure = true;

      /*
       * Run Consistency Checks
       */
      ProcessCheckService processChecks = mcService.getProcessChecks();
      // Check groups are added in this order: consistency, structure, then one group for the check
      // set or for the instance.
      List<ProcessTemplateCheck> checks = new ArrayList<ProcessTemplateCheck>();

      if (autoRunConsistencyChecks) {
         consistency = checks.add(processChecks.getConsistencyChecks());
      } else {
         logger.fine("Not Running Consistency Checks");
      }
      if (autoRunStructureChecks) {
         structure = checks.add(processChecks.getStructureChecks());
      } else {
         logger.fine("Not Running Structural Checks");
      }

      // When both flags hold, one more group is added: for templates the one that checkSet
      // selects, for instances always the production execution checks, whatever checkSet is.
      if (consistency && structure) {
         if (getInstance() == null) {
            // Run CheckSet specific checks when no instance is instantiated

            switch (checkSet) {
               case BASIC_MODELLING:
                  checks.add(processChecks.getBasicModellingChecks());
                  break;
               case EXECUTION_TEST_CLIENT:
                  checks.add(processChecks.getExecutionTestClientChecks());
                  break;
               case EXECUTION_PRODUCTION:
                  checks.add(processChecks.getExecutionProductionChecks());
                  break;
               default:
                  // Guards against a check set constant this switch does not list.
                  throw new RuntimeException("Unknown enum value: " + checkSet);
            }

         } else {
            // Run execution checks when an instance is instantiated because execution is happening
            checks.add(processChecks.getExecutionProductionChecks());
         }

      } else {
         logger.warning(
               "Not performing dataflow and other checks since a consistency or structural check failed before!");
      }

      // All selected groups run in a single pass over the template, filling the one report.
      ProcessTemplateCheckRunner checkRunner = new ProcessTemplateCheckRunner(false,
            checks.toArray(new ProcessTemplateCheck[checks.size()]));

      try {
         checkRunner.performCheck(templ, relations, report);
      } catch (NoClassDefFoundError ncdfe) {
         // NoClassDefFoundError is an Error, so it would bypass callers that catch Exception;
         // turning it into a ClassNotFoundException that keeps the stack trace sends it through
         // their handlers.
         ClassNotFoundException cnfe = new ClassNotFoundException(ncdfe.getMessage());
         cnfe.setStackTrace(ncdfe.getStackTrace());
         throw cnfe;
      }

      logger.info(relations.getStatsString());

      // The report is stored before the events below fire, so listeners that call getCheckReport
      // see the new results.
      currentReport = report;

      // Once the viewer is configured, the selection manager's event refreshes dependent views;
      // before that, PROP_INPUT is used.
      if (getSelectionManager() != null) {
         getSelectionManager().fireActiveEditPartChangedEvent();
      } else {
         firePropertyChange(PROP_INPUT);
      }

      // FAILURE becomes an error marker, WARNING a warning, INFO an info marker, OK entries are
      // skipped, and any other type stays at info.
      for (CheckReport.ReportEntry reportEntry : report.getReportEntries()) {
         int severity = IMarker.SEVERITY_INFO;
         if (reportEntry.getReportEntryType() == CheckReport.ResultType.FAILURE) {
            severity = IMarker.SEVERITY_ERROR;
         } else if (reportEntry.getReportEntryType() == CheckReport.ResultType.WARNING) {
            severity = IMarker.SEVERITY_WARNING;
         } else if (reportEntry.getReportEntryType() == CheckReport.ResultType.INFO) {
            severity = IMarker.SEVERITY_INFO;
         } else if (reportEntry.getReportEntryType() == CheckReport.ResultType.OK) {
            continue;
         }

         GraphicalViewer viewer = getGraphicalViewer();
         if (viewer == null) {
            // Without a viewer no markers are created at all; the report stays stored.
            return;
         }
         URI[] affectedADEPT2ProcessElements = reportEntry
               .getAffectedADEPT2ProcessElements();
         // An entry that names no element gets a single marker with location "Unknown".
         if (affectedADEPT2ProcessElements.length == 0) {
            markers.add(ProblemMarker.addMarkerToFile(resource, reportEntry.getMessage(), "Unknown",
                  severity));
            continue;
         }
         // Each non-null element gets its own marker and error status, so an entry naming three
         // elements creates three markers.
         for (URI element : affectedADEPT2ProcessElements) {
            if (element != null) {
               markers.add(ProblemMarker.addMarkerToFile(resource, element,
                     reportEntry.getMessage(), severity));
               // set status of this process element
               assignStatusToProcessElement(element, severity);
            }
         }
      }
   }

   void deleteMarkers(IResource resource) {
      try {
         // Finds every problem marker on the resource itself, subtypes included, and not only this
         // editor's; their elements get their status reset first.
         IMarker[] marker = resource.findMarkers(IMarker.PROBLEM, true,
               IResource.DEPTH_ZERO);
         GraphicalViewer viewer = getGraphicalViewer();
         if (viewer != null) {
            resetStatusOfAffectedProcessElements(marker);
         }
         // Only markers this editor created are deleted.
         for (IMarker m : markers) {
            m.delete();
         }
      } catch (CoreException e) {
         // A failed deletion is only logged, so the check run carries on.
         logger.severe("Couldn't delete old Markers!");
      }
   }

   /**
    * Mask the problem marker figures of all affected process elements with default color (error status -1).
    */
   protected void resetStatusOfAffectedProcessElements(IMarker[] marker) {
      // The status -1 stands for the default colour given in the method's doc comment.
      for (IMarker m : marker) {
         String elementId = m.getAttribute("elementId", null);
         if (elementId != null) {
            assignStatusToProcessElement(elementId, -1);
         }
      }
   }

   /**
    * Wrapper for {@link #assignStatusToProcessElement(URI, int)}
    */
   protected void assignStatusToProcessElement(String elementIdentifierStr, int status) {
      try {
         // The string must parse as a URI; otherwise the error is logged and no status changes.
         URI elementIdentifier = new URI(elementIdentifierStr);
         assignStatusToProcessElement(elementIdentifier, status);
      } catch (URISyntaxException e1) {
         String errorMessage = String
               .format("Cannot set the error status of process element '%s': The element identifier is no ADEPT2ProcessElementIdentifier!",
                     elementIdentifierStr);
         logger.log(Level.SEVERE, errorMessage, e1);
         return;
      }
   }

   /**
    * Give the element status to the affected process element. This is needed to show existing design violations in the
    * GUI
    */
   @SuppressWarnings("deprecation")
   protected void assignStatusToProcessElement(URI elementIdentifier, int status) {
      String elementType = ProcessElementIdentifierTools.getElementType(elementIdentifier);
      String[] typesOfIdentifierPath = ProcessElementIdentifierTools.getTypesOfIdentifierPath(elementIdentifier);
      String[] idsOfIdentifierPath = ProcessElementIdentifierTools.getPathIDsOfIdentifierPath(elementIdentifier);

      // For nodes and data elements, every path step after the template receives the status. Path
      // [template 1, node 4, node 9] marks node 4 and node 9, both looked up in this editor's
      // template.
      if (elementType.equalsIgnoreCase("node") ||
            elementType.equalsIgnoreCase("dataelement")) {
         int pathID = -1;
         for (int i = 1; i < idsOfIdentifierPath.length; i++) {
            try {
               pathID = new Long(idsOfIdentifierPath[i]).intValue();
            } catch (NumberFormatException e) {
               String errorMessage = String
                     .format("Cannot show the error state of process element '%s' with ID='%s': An NumberFormatException occurred!",
                           typesOfIdentifierPath[i], idsOfIdentifierPath[i]);
               logger.log(Level.SEVERE, errorMessage, e);
               // A step whose ID does not parse is skipped, and the remaining steps are still
               // marked.
               continue;
            }
            displayProcessElementStatus(typesOfIdentifierPath[i], pathID, status);
         }
      } else if (elementType.equalsIgnoreCase("parameter") ||
            elementType.equalsIgnoreCase("ebp")) {
         int pathID = -1;
         // For parameters and ebps only the first step below the template is marked; other element
         // types get no status.
         for (int i = 1; i <= 1; i++) {
            try {
               pathID = new Long(idsOfIdentifierPath[i]).intValue();
            } catch (NumberFormatException e) {
               String errorMessage = String
                     .format("Cannot show the error state of process element '%s' with ID='%s': An NumberFormatException occurred!",
                           typesOfIdentifierPath[i], idsOfIdentifierPath[i]);
               logger.log(Level.SEVERE, errorMessage, e);
               continue;
            }
            displayProcessElementStatus(typesOfIdentifierPath[i], pathID, status);
         }
      }
   }

   private void displayProcessElementStatus(String elementType, int elementID, int status) {
      // The lookup uses findEditPart, so only node and data element steps can be found.
      EditPart part = findEditPart(elementType, elementID);
      if (part != null) {
         if (part instanceof IProcessEditPart) {
            IProcessEditPart processEditPart = (IProcessEditPart) part;
            processEditPart.setErrorStatus(status);
         } else {
            String errorMessage = String
                  .format("Cannot reset the error state of process element '%s' with ID='%s': The associated EditPart does not implement IProcessEditPart!",
                        elementType, elementID);
            logger.log(Level.SEVERE, errorMessage);
         }
      } else {
         String errorMessage = String
               .format("Cannot reset the error state of process element '%s' with ID='%s': Could not find the associated IProcessEditPart!",
                     elementType, elementID);
         // An element without a visible part is only logged at INFO level.
         logger.log(Level.INFO, errorMessage);
      }
   }

   @Override
   public void mouseDoubleClick(MouseEvent e) {
      // only the left mouse button
      if (e.button != 1) {
         // Double-clicks with any button other than the left one are ignored.
         return;
      }
      boolean readOnly = false;
      // Read-only applies when neither the template nor the instance is changeable.
      if (!(getTemplate() instanceof ChangeableTemplate) &&
            !(getInstance() instanceof ChangeableInstance)) {
         readOnly = true;
      }
      // The edit part under the pointer decides which wizard opens.
      EditPart editpart = getGraphicalViewer().findObjectAt(new Point(e.x, e.y));
      openWizardForEditPart(editpart, readOnly);
   }

   /**
    * Helper method to open a wizard depending on the type of the edit part.
    *
    * @param editpart
    * 		The edit part, for which the wizard shall be called.
    * @param readOnly
    * 		Whether the wizard is to be opened in read-only mode.
    */
   public void openWizardForEditPart(EditPart editpart, boolean readOnly) {
      // The extra type test keeps data element parts out of the node branch; they open the data
      // element wizard instead.
      if (editpart instanceof DefaultNodeEditPart &&
            !(editpart instanceof DataElementEditPart)) {
         Node node = (Node) editpart.getModel();
         // check if we have an open child editor
         IEditorPart editor = null;
         // A node whose subprocess is open in a child editor cannot open the wizard; the user may
         // switch to that tab instead. The Integer node ID is compared with equals.
         for (Map.Entry<IEditorPart, Integer> entry : this.childEditors.entrySet()) {
            if (entry.getValue().equals(node.getID())) {
               editor = entry.getKey();
               break;
            }
         }
         if (editor != null) {
            String title = "";
            String message = "The PnPWizard can't be opended right now because the node is currently being edited. Do you want to jump to the open Editor tab instead?";
            if (MessageDialog.openConfirm(this.getSite().getShell(), title, message)) {
               editor.getEditorSite().getPage().bringToTop(editor);
            }
            return;
         }
         boolean roMode = readOnly;
         // In an instance, a node that is in none of the states NS_ACTIVATED, NS_ACTIVATED_SUPPR
         // and NS_NOT_ACTIVATED opens read-only.
         if (instance != null && instance.getNodeState(node.getID()) !=
               ProcessConstants.NodeState.NS_ACTIVATED &&
               instance.getNodeState(node.getID()) !=
                     ProcessConstants.NodeState.NS_ACTIVATED_SUPPR && instance
               .getNodeState(node.getID()) != ProcessConstants.NodeState.NS_NOT_ACTIVATED) {
            roMode = true;
         }
         PnPWizard wizard = new PnPWizard(PlatformUI.getWorkbench(),
               null, node, roMode);
         Shell parentShell = this.getGraphicalViewer().getControl().getShell();
         PnpWizardDialogue dialog = new PnpWizardDialogue(parentShell, wizard);
         dialog.create();
         dialog.open();
      } else if (editpart instanceof DataElementEditPart) {
         DataElement dataElement = (DataElement) editpart.getModel();
         SessionToken session = Activator.getDefault().getModellingClientService().getSessionToken();
         // A changeable instance takes precedence over a changeable template; if neither is
         // changeable, no wizard opens.
         if (instance instanceof ChangeableInstance) {
            DataElementWizard.openForChanging(this.getGraphicalViewer().getControl().getShell(), null,
                  (ChangeableInstance) instance, updateManager, dataElement, session);
         } else if (template instanceof ChangeableTemplate) {
            DataElementWizard.openForChanging(this.getGraphicalViewer().getControl().getShell(),
                  (ChangeableTemplate) template, null, updateManager, dataElement, session);
         }
      }
   }

   @Override
   public void mouseDown(MouseEvent e) {
      EditPart editPart = getGraphicalViewer().findObjectAt(new Point(e.x, e.y));
      // Clicks feed the selection manager only while no selection group is active. Ctrl counts
      // only when it is the sole modifier, so Ctrl+Shift is treated as a plain click.
      if (editPart instanceof IProcessEditPart && selectionManager != null &&
            selectionManager.getActiveGroup() == null) {
         selectionManager.editPartClicked((IProcessEditPart) editPart, e.stateMask == SWT.CTRL);
      }

      // only the left mouse button
      if (e.button == 1) {
         // For node models the part is cast to DefaultNodeEditPart, which tells which icon inside
         // the figure was hit.
         if (editPart.getModel() instanceof Node) {
            // When clicking on an icon perform a special action
            String nameOfElement = ((DefaultNodeEditPart) editPart).getNameOfClickedFigureElement(e);
            if (nameOfElement != null) {
               // The plus icon opens the subprocess and the staff assignment icon opens the rule
               // dialogue; the description and subprocess icons do nothing.
               if (nameOfElement.equals("plusIcon")) { // Subprocess
                  callSubProcessTemplate(editPart);
               } else if (nameOfElement.equals("sarIcon")) { // Staff Assignment
                  callSARDialogue(editPart);
               } else if (nameOfElement.equals("descIcon")) { // Description
                  // no action
               } else if (nameOfElement.equals("subprocessIcon")) { // Open DynamicSubprocess
                  // no action
               }
            }
         }
      }
   }

   private void callSARDialogue(EditPart editPart) {
      // The dialogue comes from the first registered provider and is given the organisation model
      // manager.
      StaffAssignmentRuleDialogue dialogue = StaffAssignmentRuleDialogueRegistry.getProviders()[0]
            .createDialogue(getSite().getShell(),
                  Activator.getDefault().getActivityManagerService().getOrgModelManager());
      Node node = (Node) editPart.getModel();
      NodeDependencyProvider provider = new NodeDependencyProvider(getTemplate(), node.getID());
      ModellingClientService mcService = Activator.getDefault().getModellingClientService();
      // The dialogue starts from the node's current rule and its dependency provider; changes are
      // applied only when open returns true.
      if (dialogue.open(node.getStaffAssignmentRule(), provider)) {

         // Get information from dialogue
         String sar = dialogue.getStaffAssignmentRule();

         // The provider's bindings come first and the dialogue's bindings are added on top,
         // replacing entries with the same key.
         Map<String, Dependency> bindings = provider.getParameterBindings();
         bindings.putAll((dialogue.getParameterBindings()));

         // Convert sys parameters for node to map
         SessionToken session = mcService.getSessionToken();
         // The node's system parameters are copied for each system-related access type, so the
         // temporary node keeps them next to the new rule.
         Map<ActivityConstants.AccessType, Set<ProcessModelParameter>> systemParams = new HashMap<ActivityConstants.AccessType,
               Set<ProcessModelParameter>>();
         for (ActivityConstants.AccessType accessType : ActivityConstants.AccessType.systemRelatedValues()) {
            systemParams.put(accessType, node.getSystemParameters(accessType));
         }

         // Create temporary Node to transfer information
         Node tempNode = mcService.getProcessModelFactory()
               .createNode(node.getID(), node.getName(), node.getDescription(), sar, null, false,
                     node.getIconID(), null, null, null, systemParams, null, null, null);

         // Modify model according to dialogue results
         if (getInstance() instanceof ChangeableInstance &&
               UpdateNodeSystemDependency.isPossible((ChangeableInstance) getInstance(), tempNode, bindings,
                     ProcessConstants.NodeProperty.STAFF_ASSIGNMENT_RULE)) {
            // A changeable instance is updated when the change is possible there; otherwise a
            // changeable template is tried under the same condition.
            ChangeableInstance inst = (ChangeableInstance) getInstance();
            String transactionLabel = "Changing SAR of node " + node.getName();

            // The update runs inside a change transaction, and finally makes sure the transaction
            // is closed even when the update throws.
            StartTransaction.performOperation(inst, mcService.getUpdateManager());
            try {
               UpdateNodeSystemDependency
                     .performOperation(session, inst, tempNode, bindings,
                           ProcessConstants.NodeProperty.STAFF_ASSIGNMENT_RULE,
                           mcService.getUpdateManager());
            } finally {
               EndTransaction.performOperation(inst, mcService.getUpdateManager(), transactionLabel);
            }
         } else if (getTemplate() instanceof ChangeableTemplate && UpdateNodeSystemDependency
               .isPossible(getTemplate(), tempNode, bindings, ProcessConstants.NodeProperty.STAFF_ASSIGNMENT_RULE)) {
            ChangeableTemplate templ = (ChangeableTemplate) getTemplate();
            String transactionLabel = "Changing SAR of node " + node.getName();

            StartTransaction.performOperation(templ, mcService.getUpdateManager());
            try {
               UpdateNodeSystemDependency
                     .performOperation(session, templ, tempNode, bindings,
                           ProcessConstants.NodeProperty.STAFF_ASSIGNMENT_RULE,
                           mcService.getUpdateManager());
            } finally {
               EndTransaction.performOperation(templ, mcService.getUpdateManager(), transactionLabel);
            }
         } else {
            // When neither the instance nor the template accepts the change, the edit is dropped
            // and logged.
            logger.severe("Updating the staff assignment rule of the Node was reported as not possible!");
            return;
         }
      }
   }

   private void callSubProcessTemplate(EditPart editPart) {
      Node node = (Node) editPart.getModel();
      ModellingClientService mcService = Activator.getDefault().getModellingClientService();
      TemplateManager templateManager = mcService.getProcessManager().getTemplateManager();
      SessionToken session = mcService.getSessionToken();

      // The node's executable business process decides what opens.
      ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();

      TemplateInput templateInput = null;
      // A variable-parallelism process is replaced by its lightweight process before the type
      // tests below.
      if (ebp instanceof VariableParallelismEBP) {
         ebp = (((VariableParallelismEBP) ebp).getLightWeightProcess());
      }
      // A referenced process is loaded from the server by its UUID and opened as a transient
      // template; IllegalArgumentException is taken to mean it was not found.
      if (ebp instanceof ReferencedProcess) {
         UUID templateID = ((ReferencedProcess) ebp).getTemplateID();
         Template templ;
         try {
            templ = templateManager.getTemplate(session, templateID);
         } catch (IllegalArgumentException e) {
            String msg = "Cannot open the subprocess with ID '%s' because it was not found on the server.";
            String message = String.format(msg, templateID);
            logger.log(Level.WARNING, message);
            MessageDialog d = new MessageDialog(null, "Template not found", null,
                  message, MessageDialog.ERROR, 0,
                  new String[] { IDialogConstants.OK_LABEL });
            d.open();
            return;
         }
         templateInput = new TransientTemplateInput(templ);
      } else if (ebp instanceof EmbeddedProcess) {
         // An embedded process is addressed by a path of node IDs from the root editor. For
         // example, parent path [3, 8] and clicked node 12 give [3, 8, 12].
         int[] nodeIDPath;
         if (getEditorInput() instanceof EmbeddedTemplateInput) {
            EmbeddedTemplateInput parentEmbedded = (EmbeddedTemplateInput) getEditorInput();
            int[] parentNodeIDPath = parentEmbedded.getNodeIDPath();
            nodeIDPath = new int[parentNodeIDPath.length + 1];
            for (int i = 0; i < parentNodeIDPath.length; i++) {
               nodeIDPath[i] = parentNodeIDPath[i];
            }
            nodeIDPath[nodeIDPath.length - 1] = node.getID();
         } else {
            nodeIDPath = new int[] { node.getID() };
         }
         // The child input names this editor as its parent, so the new editor registers itself
         // here in setInput.
         templateInput = new EmbeddedTemplateInput(this, nodeIDPath);
      } else if (ebp instanceof EmbeddedProcess) {
         Template templ = ((EmbeddedProcess) ebp).getTemplate();
         templateInput = new TransientTemplateInput(templ);
      }

      if (templateInput != null) {
         IWorkbenchWindow window = getSite().getWorkbenchWindow();
         IWorkbenchPage page = window.getActivePage();
         IEditorRegistry editorRegistry = window.getWorkbench().getEditorRegistry();
         // The editor is the one registered as default for a file named "file.template", that is,
         // the template editor type.
         IEditorDescriptor editorDescriptor = editorRegistry
               .getDefaultEditor("file.template");

         try {
            // Opening failures are logged and shown to the user.
            page.openEditor(templateInput, editorDescriptor.getId());
         } catch (PartInitException ex) {
            String msg = "The editor could not be opened!";
            logger.log(Level.SEVERE, msg, ex);
            StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
         }
      }
   }

   @Override
   public void mouseUp(MouseEvent arg0) {}

   /**
    * @param enabled if the editor should autozoom
    */
   public void setAutoZoom(boolean enabled) {
      // Turning auto-zoom on applies the stored level right away, if one has been set.
      autoZoom = enabled;
      doAutoFit();
   }

   void doAutoFit() {
      // Does nothing until both auto-zoom is on and a level has been stored.
      if (autoZoom && autoZoomLevel != null) {
         ZoomManager zoom = (ZoomManager) getAdapter(ZoomManager.class);
         zoom.setZoomAsText(autoZoomLevel);
      }
   }

   /**
    * @param zoomLevel the zoomlevel of the editor in percentage
    */
   public void setZoomLevel(String zoomLevel) {
      // The level is stored for later auto-fits and applied at once, whether auto-zoom is on or
      // not.
      autoZoomLevel = zoomLevel;
      ZoomManager zoom = (ZoomManager) getAdapter(ZoomManager.class);
      zoom.setZoomAsText(autoZoomLevel);
   }

   /**
    * @return true if the editor is set to autozoom, otherwise false
    */
   public Boolean getAutoZoom() {
      return autoZoom;
   }

   @Override
   public String getContributorId() {
      // This must match the contributor ID declared for the tabbed property sheet, or the property
      // page shows no tabs.
      return "de.bellero.adept2.ui.processvisualisation.ProcessVisualiser";
   }

   @Override
   public void resourceChanged(final IResourceChangeEvent event) {
      final IFile file;

      // Only inputs backed by workspace files react to resource changes.
      if (getEditorInput() instanceof IFileTemplateInput) {
         file = ((IFileTemplateInput) getEditorInput()).getFile();
      } else if (getEditorInput() instanceof IFileInstanceInput) {
         file = ((IFileInstanceInput) getEditorInput()).getFile();
      } else {
         return;
      }

      final IResourceDelta rootDelta = event.getDelta();
      if (rootDelta == null) {
         return;
      }
      // A null delta means this event did not touch the editor's file.
      final IResourceDelta delta = rootDelta.findMember(file.getFullPath());
      if (delta == null) {
         return;
      }

      Runnable changeRunnable = null;
      // A removal flagged MOVED_TO is a move or rename and rebinds the editor to the new file; a
      // plain removal closes the editor.
      if (delta.getKind() == IResourceDelta.REMOVED) {

         if ((delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
            changeRunnable = new Runnable() {
               @Override
               public void run() {
                  // On a move, unsaved changes are first written to the new file, then the dirty
                  // flag is cleared and setInput loads the moved file, which also updates the
                  // title. If that fails, the editor closes.
                  IPath path = delta.getMovedToPath();
                  IFile newFile = delta.getResource().getWorkspace().getRoot().getFile(path);
                  if (newFile != null) {
                     ProcessInput processInput;
                     try {
                        if (getEditorInput() instanceof IFileTemplateInput) {
                           TemplateInput templateInput = new IFileTemplateInput(newFile);
                           if (isDirty()) {
                              templateInput.doSave(getTemplate(), getTemplateStatus(), null);
                           }
                           processInput = templateInput;
                        } else {
                           InstanceInput instanceInput = new IFileInstanceInput(newFile);
                           if (isDirty()) {
                              instanceInput.doSave(getInstance(), null);
                           }
                           processInput = instanceInput;
                        }
                        // Save and become dirty because of moved file
                        // When a file is dirty within Eclipse the value cannot be queried from the editor because
                        // the name of the file is already changed.
                        setLocalDirty(false);
                        // changes title-file-name
                        setInput(processInput);
                     } catch (Exception e) {
                        // close with the last save
                        getSite().getPage().closeEditor(Editor.this, true);
                     }
                  }
               }
            };
         } else {
            changeRunnable = new Runnable() {
               @Override
               public void run() {
                  // Clearing the dirty flag first lets the editor close without a save prompt,
                  // since its file is gone.
                  setLocalDirty(false);
                  getSite().getPage().closeEditor(Editor.this, true);
               }
            };
         }
      }
      if (changeRunnable != null) {
         // Resource events may arrive outside the UI thread, so the change runs later on the
         // display thread.
         getSite().getShell().getDisplay().asyncExec(changeRunnable);
      }

   }

   @Override
   public void keyPressed(KeyEvent e) {
      // Only the Delete key acts; every other key is ignored.
      if (e.keyCode == SWT.DEL) {
         List<IProcessEditPart> primPreSelList = new ArrayList<IProcessEditPart>();
         List<IProcessEditPart> primPostSelList = new ArrayList<IProcessEditPart>();
         // The primary pre- and post-selections of the active group are collected by their
         // definition IDs; each defaults to an empty list.
         for (Selection sel : selectionManager.getActiveGroup().getAllSelections()) {
            if (sel.getDefinition().getID().equals("primaryPreSelection") &&
                  sel.getSelection() instanceof Selection.SelectionList) {
               primPreSelList = (List<IProcessEditPart>) sel.getSelection().toList();
            }
            if (sel.getDefinition().getID().equals("primaryPostSelection") &&
                  sel.getSelection() instanceof Selection.SelectionList) {
               primPostSelList = (List<IProcessEditPart>) sel.getSelection().toList();
            }
         }
         // Create dummy check report to check if all process element can be deleted
         URI base = ProcessElementIdentifierTools.getTemplateIdentifier(getTemplate(),
               "localhost");
         Locale locale = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
         // One report is shared by all delete actions that run for this key press.
         CheckReport report = new CheckReport(base, locale);

         // A changeable instance takes precedence over a changeable template. The actions run in a
         // fixed order: data elements, subprocess border nodes, branches, then nodes, and each
         // one's update call decides whether the selection applies to it.
         if (getInstance() != null && getInstance() instanceof ChangeableInstance) {
            DeleteDataElementAction action = new DeleteDataElementAction();
            action.update((ChangeableInstance) getInstance(), primPreSelList, primPostSelList,
                  updateManager, report);
            action.run();

            // Also delete subprocess border node if selected
            DeleteBorderNodesAction borderAction = new DeleteBorderNodesAction();
            borderAction.update((ChangeableInstance) getInstance(), primPreSelList, primPostSelList,
                  updateManager, report);
            borderAction.run();

            // Also delete parallel branch if selected
            DeleteBranchAction emptyBranchAction = new DeleteBranchAction();
            emptyBranchAction.update((ChangeableInstance) getInstance(), primPreSelList, primPostSelList,
                  updateManager, report);
            emptyBranchAction.run();

            // Also delete Activities if selected
            DeleteNodeAction delNodeAction = new DeleteNodeAction();
            delNodeAction.update((ChangeableInstance) getInstance(), primPreSelList, primPostSelList,
                  updateManager, report);
            delNodeAction.run();
         } else if (getTemplate() instanceof ChangeableTemplate) {
            DeleteDataElementAction action = new DeleteDataElementAction();
            action.update((ChangeableTemplate) getTemplate(), primPreSelList, primPostSelList,
                  updateManager, report);
            action.run();

            // Also delete subprocess border node if selected
            DeleteBorderNodesAction borderAction = new DeleteBorderNodesAction();
            borderAction.update((ChangeableTemplate) getTemplate(), primPreSelList, primPostSelList,
                  updateManager, report);
            borderAction.run();

            // Also delete parallel branch if selected
            DeleteBranchAction emptyBranchAction = new DeleteBranchAction();
            emptyBranchAction.update((ChangeableTemplate) getTemplate(), primPreSelList, primPostSelList,
                  updateManager, report);
            emptyBranchAction.run();

            // Also delete Activities if selected
            DeleteNodeAction delNodeAction = new DeleteNodeAction();
            delNodeAction.update((ChangeableTemplate) getTemplate(), primPreSelList, primPostSelList,
                  updateManager, report);
            delNodeAction.run();
         }

         // Data access removal is considered only when exactly one of the two selection lists is
         // non-empty, and is then done for the pre-selection.
         if (primPreSelList.size() > 0 && primPostSelList.isEmpty() ||
               primPostSelList.size() > 0 && primPreSelList.isEmpty()) {
            if (primPostSelList.isEmpty()) {
               for (IProcessEditPart part : primPreSelList) {
                  if (part instanceof DataEdgeEditPart) {
                     // When Data Edge is selected delete the data access
                     DataEdgeEditPart dePart = (DataEdgeEditPart) part;
                     ActivityConstants.AccessType accessType = ((DataEdge) dePart.getModel()).getType();

                     List<IProcessEditPart> preSelList = new ArrayList<IProcessEditPart>();
                     List<IProcessEditPart> postSelList = new ArrayList<IProcessEditPart>();
                     // A data edge's source becomes the pre-selection and its target the
                     // post-selection, which is the input shape the data access removal action
                     // expects.
                     preSelList.add((IProcessEditPart) dePart.getSource());
                     postSelList.add((IProcessEditPart) dePart.getTarget());
                     // Remove Data access
                     RemoveDataAccessAction action = null;
                     // Read and write edges use the plain removal action, system read and write
                     // edges the system variant; any other access type throws.
                     if (accessType == ActivityConstants.AccessType.READ
                           || accessType == ActivityConstants.AccessType.WRITE) {
                        action = new RemoveDataAccessAction();
                     } else if (accessType == ActivityConstants.AccessType.SYSTEM_READ ||
                           accessType == ActivityConstants.AccessType.SYSTEM_WRITE) {
                        action = new RemoveDataAccessAction.RemoveSystemDataAccessAction();
                     } else {
                        throw new RuntimeException("Unknown access type: " + accessType);
                     }

                     // As with the delete actions, a changeable instance takes precedence over a
                     // changeable template.
                     if (getInstance() != null && getInstance() instanceof ChangeableInstance) {
                        action.update((ChangeableInstance) getInstance(), preSelList, postSelList,
                              updateManager, report);
                        action.run();
                     } else if (getTemplate() instanceof ChangeableTemplate) {
                        action.update((ChangeableTemplate) getTemplate(), preSelList, postSelList,
                              updateManager, report);
                        action.run();
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public void keyReleased(KeyEvent arg0) {}
}
