/*
 * Shows the check report of the active process editor as a filterable table, and keeps the table's
 * selection in step with the parts selected in that editor. The view listens to workbench part
 * events. When a different Editor becomes active or its input changes, updateEditor detaches from
 * the previous editor. editorSet then loads the new editor's template and report into
 * CheckReportListUIComponent, which indexes the entries by node id, data element id and template.
 * Selecting parts in the editor selects their entries through findReportEntries, and selecting
 * entries selects the parts named by each entry's first affected URI. The view also supplies a
 * tabbed property sheet page and a quick search over check ID and message.
 */
package de.bellero.adept2.ui.checkreportview;

import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.AttributeFactory;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.ui.util.list.QuickSearchFilterProvider;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.tabbed.ITabbedPropertySheetPageContributor;
import org.eclipse.ui.views.properties.tabbed.TabbedPropertySheetPage;

/**
 * This view shows a check report. The active process editor decides which check report is shown in the view. 
 *
 */
public class CheckReportView extends ViewPart implements IPartListener2, ITabbedPropertySheetPageContributor, ISelectionChangedListener, PropertyChangeListener {
    
    /**
     * Also returned by getContributorId, so the tabbed property sheet page created in getAdapter
     * is keyed to this view's id.
     */
    public static final String ID = Activator.getPluginID() + ".CheckReportView";
    
    /**
     * Created in createPartControl; every other method that touches it assumes that method has
     * already run.
     */
    private CheckReportListUIComponent viewer;
    
    /**
     * Column keys passed to registerColumn; the message key also names the initial sort column.
     */
    private static final String TYPE_PROPERTY = "type";

    private static final String CHECK_ID_PROPERTY = "check id";

    private static final String MESSAGE_PROPERTY = "message";
    
    /**
     * The Editor whose report is shown, or null when none is. It is set only in editorSet and
     * cleared in editorRemoved and dispose; it has package visibility.
     */
    Editor currentEditor;
    
    /**
     * Created lazily on the first getAdapter request and reused for every later request.
     */
    private IPropertySheetPage propertyPage;
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void createPartControl(Composite parent) {
        viewer = new CheckReportListUIComponent(parent);
        // Registers the table's context menu with the site so that menu contributions can be added
        // to it.
        getSite().registerContextMenu(viewer.getContextMenu(), viewer.getColumnViewer());
        if(getSite().getPage() != null) {
            getSite().getPage().addPartListener(this);
        }
        // Loads the editor that is already active when the view opens, because the part listener
        // only reports later activations; currentEditor is still null here, so any Editor is
        // loaded.
        updateEditor(getSite().getPage().getActiveEditor(), false);
        // Added only after the initial load, so the selection set by editorSet during that load
        // does not call back into selectionChanged.
        viewer.getColumnViewer().addSelectionChangedListener(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setFocus() {
        viewer.setFocus();
    }    

    /**
     * {@inheritDoc}
     */
    @Override
    public void partActivated(IWorkbenchPartReference partRef) {
        // Only editor activations matter; activating views, including this one, leaves the shown
        // report unchanged.
        if (partRef.getPart(false) instanceof IEditorPart) {
            updateEditor((IEditorPart)partRef.getPart(false), false);
        }        
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partBroughtToTop(IWorkbenchPartReference partRef) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partClosed(IWorkbenchPartReference partRef) {
        // Only closing the editor whose report is shown clears the view; closing any other part is
        // ignored.
        if (partRef.getPart(false) == currentEditor) {
            editorRemoved();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partDeactivated(IWorkbenchPartReference partRef) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partOpened(IWorkbenchPartReference partRef) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partHidden(IWorkbenchPartReference partRef) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partVisible(IWorkbenchPartReference partRef) {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void partInputChanged(IWorkbenchPartReference partRef) {
        if (partRef.getPart(false) instanceof IEditorPart) {
            // Passing true forces a reload even though the editor is the same, so a new template
            // and report in that editor are picked up.
            updateEditor((IEditorPart)partRef.getPart(false), true);
        }
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object getAdapter(@SuppressWarnings("rawtypes")Class type) {
        // Property views ask for this adapter. One TabbedPropertySheetPage with this view as
        // contributor is built on the first request and returned for every later one.
        if(type == IPropertySheetPage.class) {
            if(propertyPage == null) {
                propertyPage = new TabbedPropertySheetPage(this);
            }
            return propertyPage;
        }
        return super.getAdapter(type);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContributorId() {
        return ID;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void selectionChanged(SelectionChangedEvent event) {
        // was it an editor selection change event
        if(event.getSelection() instanceof StructuredSelection) {
            // Serves two sources. The editor's selection manager delivers EditParts, and the table
            // viewer delivers ReportEntry objects; the first element decides which way the
            // selection is copied.
            StructuredSelection sel = (StructuredSelection)event.getSelection();
            Iterator<?> iterator = sel.iterator();
            if(sel.getFirstElement() instanceof EditPart) {

                // Entries from every selected part go into one list, so selecting a node and a
                // data element selects the entries of both. The view is detached from the table
                // around the programmatic setSelection because it listens to the table too, and
                // that call would otherwise re-enter selectionChanged with ReportEntry objects and
                // push a selection back to the editor.
                List<ReportEntry> reportEntries = new ArrayList<ReportEntry>();
                while (iterator.hasNext()) {
                    // find reportentries for element
                    final Object element = iterator.next();    
                    reportEntries.addAll(findReportEntries(element));
                }
                // unregister as selection listener from viewer
                viewer.getColumnViewer().removeSelectionChangedListener(this);
                // update selection
                viewer.getColumnViewer().setSelection(new StructuredSelection(reportEntries));
                // re-register as selection listener from viewer
                viewer.getColumnViewer().addSelectionChangedListener(this);
                
            } else if (sel.getFirstElement() instanceof ReportEntry) {
                // was it a list viewer selection change event
                // unregister as selection listener from editor selection manager
                currentEditor.getSelectionManager().removeSelectionChangedListener(this);
                // Remembers the parts already passed to the selection manager, so an element named
                // by several entries is passed to editPartClicked only once. The editor listener
                // is detached beforehand so these selections are not fed back into
                // selectionChanged.
                Set<EditPart> selectedParts = new HashSet<EditPart>();
                EditPart part = null;
                // editPartClicked gets false as its second argument only for the first part
                // resolved; every later part gets true.
                boolean firstElement = true;
                // entry and part keep the last values seen in the loop; after the loop they decide
                // whether to scroll.
                ReportEntry entry = null;
                while (iterator.hasNext()) {
                    entry = (ReportEntry)iterator.next();
                    // Only the first affected URI of each entry is resolved here, whereas setInput
                    // indexes all of them; entries with no affected URI are skipped.
                    if(entry.getAffectedADEPT2ProcessElements().length > 0) {
                        Template template = currentEditor.getTemplate();
                        URI uri = entry.getAffectedADEPT2ProcessElements()[0];
                        String scheme = uri.getScheme();
                        // The path has the form /<template UUID>/<element id>. Splitting on a
                        // slash yields an empty first piece, so /T/7 splits into "", "T" and "7",
                        // putting the UUID at index 1 and the id at index 2. Shorter paths, such
                        // as a bare template path, are skipped.
                        String[] split = uri.getPath().split("/");
                        if(split.length >= 3) {
                            String templateStr = split[1];
                            // UUID.fromString and Integer.parseInt throw on text that is not a
                            // UUID or an integer.
                            UUID templateID = UUID.fromString(templateStr);
                            String idStr = split[2];
                            int id = Integer.parseInt(idStr);
                            // Entries that point into another template are ignored, so only parts
                            // of the open template can be selected.
                            if (template.getID().equals(templateID)) {
                                // Parameter URIs resolve to a node, matching how setInput files
                                // them under nodeReports.
                                if (scheme.startsWith("node") || scheme.startsWith("parameter")) {
                                    Node node = currentEditor.getTemplate().getNode(id);
                                    if(node != null) {
                                        // The graphical viewer's edit part registry maps a model
                                        // object to its edit part; the result serves as an
                                        // EditPart for the set and as an IProcessEditPart for the
                                        // selection manager.
                                        part = (EditPart) currentEditor.getGraphicalViewer().getEditPartRegistry().get(node);
                                        IProcessEditPart nodeEditPart = (IProcessEditPart)part;
                                        if(!selectedParts.contains(part)) {
        
                                            // add model element to editor's selection manager
                                            currentEditor.getSelectionManager().editPartClicked(nodeEditPart, !firstElement);
                                            selectedParts.add(part);
                                        }
                                        // Cleared even when the part was already selected, so a
                                        // duplicate still counts as having passed the first
                                        // element.
                                        firstElement = false;
                                    }
                                    
                                } else if (scheme.startsWith("dataelement")) {
                                    // Same lookup as for nodes, but through the template's data
                                    // element ids.
                                    DataElement dataElement = currentEditor.getTemplate().getDataElement(id);
                                    if(dataElement != null) {
                                        part = (EditPart) currentEditor.getGraphicalViewer().getEditPartRegistry().get(dataElement);
                                        IProcessEditPart dataElementEditPart = (IProcessEditPart)part;
                                        if(!selectedParts.contains(part)) {
                
                                            // add model element to editor's selection manager
                                            currentEditor.getSelectionManager().editPartClicked(dataElementEditPart, !firstElement);
                                            selectedParts.add(part);
                                        }
                                        firstElement = false;
                                    }
                                }
                            }
                        }
                    }
                }
                // re-register as selection listener from editor selection manager
                currentEditor.getSelectionManager().addSelectionChangedListener(this);
                // part holds the last edit part resolved; when no entry resolved to a part,
                // nothing is scrolled.
                if(part != null && entry != null) {
                    // scroll to selected part
                    currentEditor.getGraphicalViewer().reveal(part);
                }
            }
        }
    }
    
    /**
     * Sets the selection provider for this view.
     * @param provider The selection provider.
     */
    protected void setSelectionProvider(ISelectionProvider provider) {
        // editorRemoved passes null, leaving the view without a selection provider. editorSet
        // passes the editor's selection manager, so the workbench sees the editor's selection as
        // this view's selection.
        getSite().setSelectionProvider(provider);
    }
    
    /**
     * Updates the currently active editor.
     * @param editorPart The active editor part, may be <code>null</code>.
     * @param inputChanged Indicator whether the update is triggered by a changed input.
     */
    private void updateEditor(IEditorPart editorPart, boolean inputChanged) {
        // Re-activating the editor already shown does nothing unless its input changed.
        if(currentEditor == editorPart && !inputChanged) {
            return;
        }
        
        // remove old editor stuff
        if(currentEditor != null) {
            // The old editor is always detached first, so switching to an editor part that is not
            // an Editor leaves the view empty.
            editorRemoved();
        }
        
        // set new editor
        if(editorPart != null && editorPart instanceof Editor) {
            editorSet((Editor)editorPart);
        }        
    }
    
    /**
     * Handles the event that no editor is set anymore (e.g. removed).
     */
    private void editorRemoved() {
        // Requires currentEditor to be non-null. The selection manager may be null, as editorSet
        // also allows, while the UI settings are used unchecked.
        if(currentEditor.getSelectionManager() != null) {
            currentEditor.getSelectionManager().removeSelectionChangedListener(this);
        }
        currentEditor.getUISettings().removeUIListener(this);
        // Clearing the provider and the input undoes the matching steps of editorSet.
        setSelectionProvider(null);
        viewer.setInput(null, null);
        currentEditor = null;
    }
    
    /**
     * Handles the event that an editor is set.
     * @param editor The set editor.
     */
    private void editorSet(Editor editor) {
        currentEditor = editor;
        // The template and report are read once here; only another editorSet reloads them, while
        // UI setting changes just trigger refreshes through propertyChange.
        viewer.setInput(currentEditor.getTemplate(), currentEditor.getCheckReport());
        currentEditor.getUISettings().addUIListener(this);
        
        // Without a selection manager the table still shows the report, but no selection sync or
        // selection provider is set up.
        if (currentEditor.getSelectionManager() != null) {
            // register parts selection listener
            currentEditor.getSelectionManager().addSelectionChangedListener(this);
            // set selection provider to editor's selection manager
            setSelectionProvider(currentEditor.getSelectionManager());
            // get current selection from selection provider
            IProcessEditPart activePart = currentEditor.getSelectionManager().getActiveEditPart();
            // Pre-selects the entries of the part already active in the editor, so the table
            // reflects the editor's state as soon as the report loads.
            if (activePart != null) {
                List<ReportEntry> reportEntries = findReportEntries(activePart);
                // update view's selection
                viewer.getColumnViewer().setSelection(new StructuredSelection(reportEntries));
            }
        }
    }

    /**
     * Finds report entries for the given part to calculate the view selection.
     * @param part The edit part of the editor
     * @return The report entries belonging to the given part, possibly empty.
     */
    private List<ReportEntry> findReportEntries(Object part) {
        // The viewer returns copies, so this list can be extended without touching its index.
        List<ReportEntry> reportEntries = new ArrayList<ReportEntry>();
        // Parts are matched by edit part class. Data element parts look up their data element id,
        // node parts their node id, and template or block parts get every template-level entry;
        // any other object yields an empty list.
        if (part instanceof DataElementEditPart) {
            DataElement dataElement = (DataElement)((EditPart)part).getModel();
            reportEntries.addAll(viewer.getDataElementReports(dataElement.getID()));
        } else if (part instanceof DefaultNodeEditPart) {
            Node node = (Node)((EditPart)part).getModel();
            reportEntries.addAll(viewer.getNodeReports(node.getID()));
        } else if (part instanceof TemplateEditPart || part instanceof BlockEditPart) {
            reportEntries.addAll(viewer.getTemplateReports());
        }
        return reportEntries;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void dispose() {
        // Detaches every listener attached in createPartControl and editorSet, so the closed view
        // gets no further callbacks.
        getSite().getPage().removePartListener(this);
        if(currentEditor != null) {
            currentEditor.getUISettings().removeUIListener(this);
        }
        if(currentEditor != null && currentEditor.getSelectionManager() != null) {
            currentEditor.getSelectionManager().removeSelectionChangedListener(this);
        }
        currentEditor = null;
        super.dispose();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Any change reported by the editor's UI settings redraws all rows with current labels;
        // the input is not reloaded.
        viewer.getColumnViewer().refresh();
    }
    
    /**
     * UI component which shows the entries of a check report.
     *
     */
    public class CheckReportListUIComponent extends FilteredListUIComponent {
        
        /**
         * Entries indexed by the id segment of node and parameter URIs; an entry naming several
         * elements appears under each of their ids.
         */
        private Map<Integer, Set<ReportEntry>> nodeReports = new HashMap<Integer, Set<ReportEntry>>();

        /**
         * Same index for URIs whose scheme starts with dataelement.
         */
        private Map<Integer, Set<ReportEntry>> dataElementReports = new HashMap<Integer, Set<ReportEntry>>();

        /**
         * Entries with at least one URI whose scheme starts with template.
         */
        private Set<ReportEntry> templateReports = new HashSet<ReportEntry>();

        
        /**
         * Constructor
         * @param parent the parent element
         */
        public CheckReportListUIComponent(Composite parent) {
            // SWT.MULTI lets several entries be selected together, matching an editor selection of
            // several parts.
            super(Table.class, parent, SWT.MULTI | SWT.FULL_SELECTION, new CheckReportQuickSearchProvider());
            // initialise the columns without any preset column properties
            initColumns(new String[0], null, null, false);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        protected void registerColumns() {
            // Each CheckReportLabelProvider index must match a case in its switch: 0 draws the
            // type icon, 1 the check ID and 2 the message.
            super.registerColumns();
            registerColumn(TYPE_PROPERTY, "Type", SWT.LEFT, 
                    new ColumnData(1f), new CheckReportLabelProvider(0), null);
            registerColumn(CHECK_ID_PROPERTY, "Check ID", SWT.LEFT,
                    new ColumnData(2f), new CheckReportLabelProvider(1), null);
            registerColumn(MESSAGE_PROPERTY, "Message", SWT.LEFT,
                    new ColumnData(8f), new CheckReportLabelProvider(2), null);

            // A sort by message is requested only when isColumnShown reports that column as
            // visible.
            String sortColumn = MESSAGE_PROPERTY;
            if(isColumnShown(sortColumn)) {
                setSortColumn(sortColumn, true);
            }
        }
        
        /**
         * Retrieves all report entries for a given node
         * @param id ID of the node for which the reports should be retrieved
         * @return A collection of report entries or an empty collection if there are no reports for the given node
         */
        Collection<ReportEntry> getNodeReports(int id) {
            // return report entries for ID copy
            Collection<ReportEntry> ret;
            // Returns a copy so callers cannot change the index; an id without entries yields a
            // new empty set, never null.
            if (nodeReports.get(id) != null) {
                ret = new HashSet<ReportEntry>(nodeReports.get(id));
            } else {
                ret = new HashSet<ReportEntry>();
            }
            return ret;
        }

        /**
         * Retrieves all report entries for a template
         * @return Collection of report entries
         */
        Collection<ReportEntry> getTemplateReports() {
            // return a copy of the template report entries
            return new HashSet<ReportEntry>(templateReports);
        }
        
        /**
         * Retrieves all report entries for a given data element
         * @param id ID of the data element for which the reports should be retrieved
         * @return A collection of report entries or an empty collection if there are no reports for the given data element
         */
        Collection<ReportEntry> getDataElementReports(int id) {
            // return report entries for ID copy
            Collection<ReportEntry> ret;
            // Same copy-or-empty rule as getNodeReports.
            if (dataElementReports.get(id) != null) {
                ret = new HashSet<ReportEntry>(dataElementReports.get(id));
            } else {
                ret = new HashSet<ReportEntry>();
            }
            return ret;
        }
        
        /**
         * Sets the check report to show and groups its entries by the affected process elements.
         * @param template The template the report belongs to, <code>null</code> clears the input.
         * @param report The check report to show.
         */
        public void setInput(Template template, CheckReport report) {
            // A null template clears all three indexes and the table; report is not read in that
            // case.
            if (template == null) {
                nodeReports.clear();
                dataElementReports.clear();
                templateReports.clear();
                super.setInput(null);
                return;
            }
            
            // Each entry is filed under every affected URI it names, so one entry can appear in
            // several indexes.
            for (ReportEntry entry : report.getReportEntries()) {
                URI[] affectedADEPT2ProcessElements = entry.getAffectedADEPT2ProcessElements();
                for (URI uri : affectedADEPT2ProcessElements) {
                    String scheme = uri.getScheme();
                    // Every affected URI needs a path with at least a template segment, or this
                    // index throws; a path of /T/7 splits into "", "T" and "7".
                    String templateStr = uri.getPath().split("/")[1];
                    UUID templateID = UUID.fromString(templateStr);
                    int id;
                    String[] pathElements = uri.getPath().split("/");
                    if (pathElements.length > 2) {
                        String idStr = uri.getPath().split("/")[2];
                        id = Integer.parseInt(idStr);
                    } else {
                        // A path with only a template segment, such as /T, gets Integer.MIN_VALUE
                        // as its key.
                        id = Integer.MIN_VALUE;
                    }
                    // A mismatch is only printed; the entry is still filed by its scheme and id.
                    if (!template.getID().equals(templateID)) {
                        System.err.println("Template ID does not match!");
                    }
                    // Schemes are matched by prefix, so parameter elements share the node index. A
                    // URI matching none of the three prefixes is not indexed, but its entry still
                    // appears in the table.
                    if (scheme.startsWith("node") || scheme.startsWith("parameter")) {
                        Set<ReportEntry> set = nodeReports.get(id);
                        // The set for an id is created on first use and then stored with put.
                        if (set == null) {
                            set = new HashSet<ReportEntry>();
                        }
                        set.add(entry);
                        nodeReports.put(id, set);
                    } else if (scheme.startsWith("dataelement")) {
                        Set<ReportEntry> set = dataElementReports.get(id);
                        if (set == null) {
                            set = new HashSet<ReportEntry>();
                        }
                        set.add(entry);
                        dataElementReports.put(id, set);
                    } else if (scheme.startsWith("template")) {
                        templateReports.add(entry);
                    }
                }
            }
            
            // The table lists every entry of the report, whatever its schemes.
            super.setInput(report.getReportEntries());
        }
    }
    
    /**
     * Renders one column of a ReportEntry row. The column index is fixed at construction and
     * chooses the branch in both methods.
     */
    class CheckReportLabelProvider extends ColumnLabelProvider {
        
        private int column;

        public CheckReportLabelProvider(int column) {
            this.column = column;
        }

        @Override
        public String getText(Object element) {
            if(!(element instanceof ReportEntry)) {
                // Any element other than a ReportEntry in the table raises a RuntimeException
                // instead of rendering.
                throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
            }
            ReportEntry entry = (ReportEntry) element;
            switch (column) {
            case 0:
                // The type column shows no text; its content is the icon from getImage.
                return "";
            case 1:
                return entry.getCheckID();
            case 2:
                return entry.getMessage();
            default:
                // An index beyond the three known columns shows a diagnostic text instead of
                // failing.
                return "Invalid column: " + column;
            }
        }
        
        @Override
        public Image getImage(Object element) {
            if (!(element instanceof ReportEntry)) {
                throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
            }
            ReportEntry entry = (ReportEntry) element;
            switch (column) {
            case 0:
                // OK and INFO share the information icon; the strings are keys for the workbench's
                // shared images.
                switch (entry.getReportEntryType()) {
                case OK:
                case INFO:
                    return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_INFO_TSK");
                case WARNING:
                    return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_WARN_TSK");
                case FAILURE:
                    return PlatformUI.getWorkbench().getSharedImages().getImage("IMG_OBJS_ERROR_TSK");
                }
            // A type matching no case falls through to default, so its row gets no icon; columns 1
            // and 2 never have one.
            default:
                return null;
            }
        }
        
    }
    
    /**
     * Filter provider for quick search in the check report view.
     *
     */
    protected static class CheckReportQuickSearchProvider implements QuickSearchFilterProvider {
        
        /**
         * Created once per provider together with the two attributes, which select ReportEntry
         * getters by name for the filter framework.
         */
        private final FilterFactory filterFac;
        
        private final Attribute checkIDAttribute;
        
        private final Attribute messageAttribute;
        
        /**
         * Default constructor.
         */
        public CheckReportQuickSearchProvider() {
            filterFac = Activator.getService().getFilterFactory();
            
            AttributeFactory afTempl = filterFac.createAttributeFactory(ReportEntry.class);
            
            checkIDAttribute = afTempl.selectAttribute("getCheckID");
            messageAttribute = afTempl.selectAttribute("getMessage");
        }
        
        /**
         * {@inheritDoc}
         */
        public ViewerFilter getQuickSearchFilter(String filterString) {

            //search filter, find all report entries whose check ID or message
            //contains "filterString"

            StringBuilder filter = new StringBuilder("*");
            // The search text is wrapped in asterisks so LIKE matches it anywhere in the value;
            // typing abc gives the pattern *abc*.
            filter.append(filterString);
            filter.append("*");
            
            Filter nameFilter= filterFac.createComparisonFilter(checkIDAttribute, ComparisonOperator.LIKE, filter.toString());
            Filter descriptionFilter= filterFac.createComparisonFilter(messageAttribute, ComparisonOperator.LIKE, filter.toString());
            
            // The OR keeps an entry when either its check ID or its message matches the pattern.
            Filter searchFilter= filterFac.createOrFilter(new Filter[] {nameFilter, descriptionFilter});
            
            // Wraps the model filter in the ViewerFilter type that the list expects.
            return new AdeptFilterWrapper(searchFilter);
        }
        
    }
    
    
}
