/*
 * Shows the check report of the active process editor's template in a sortable, quick-searchable
 * table and keeps it in step with the editor's graphical selection in both directions. When the
 * active editor changes, editorUpdated loads that editor's report into CheckReportListUIComponent.
 * That component indexes each entry by the affected node id, data element id or template.
 * Selecting table rows resolves each entry's first affected element URI to an edit part and
 * selects it in the editor. An editor selection is turned back into report entries through the
 * index, and UI settings changes only refresh the table.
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
import de.bellero.adept2.ui.images.SharedPlatformImages;
import de.bellero.adept2.ui.processediting.Editor;
import de.bellero.adept2.ui.processediting.views.AbstractTemplateEditorView;
import de.bellero.adept2.ui.processvisualisation.parts.BlockEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DataElementEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.DefaultNodeEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.IProcessEditPart;
import de.bellero.adept2.ui.processvisualisation.parts.TemplateEditPart;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.AdeptFilterWrapper;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ReportEntry;
import de.bellero.adept2.util.i18n.Messages;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nl.CheckReportViewMessages;

import org.eclipse.gef.EditPart;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class CheckReportView extends AbstractTemplateEditorView implements ISelectionChangedListener, PropertyChangeListener {
	/**
	 * Composed from the plugin id plus a fixed suffix, so it depends on the activator being
	 * started when the class loads.
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".CheckReportView";

	/**
	 * Created in createPartControl; setFocus, propertyChange and editorUpdated all dereference it,
	 * so it must exist before any of them run.
	 */
	private CheckReportListUIComponent viewer;

	private static final String TYPE_PROPERTY = "type";

	private static final String CHECK_ID_PROPERTY = "checkId";

	private static final String MESSAGE_PROPERTY = "message";

	/**
	 * Resolved once, from the active agent's locale at construction; a later locale change does
	 * not relabel the column headers.
	 */
	protected final Messages locs;

	/**
	 * Compared by reference with the editor's report, so only a replaced report object triggers a
	 * reload, not changes inside the same object.
	 */
	private CheckReport currentCheckReport;

	public CheckReportView() {
		Locale locale = Activator.getDefault().getModellingClientService().getActiveAgent().getLocale();
		locs = CheckReportViewMessages.forLocale(locale);
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new CheckReportListUIComponent(parent);
		// Registering the viewer's menu with the site lets menu contributions from other plugins
		// appear on the table.
		this.getSite().registerContextMenu(viewer.getContextMenu(), viewer.getColumnViewer());
		viewer.getColumnViewer().addSelectionChangedListener(this);

		super.createPartControl(parent);
	}

	@Override
	public void setFocus() {
		viewer.setFocus();
	}

	/**
	 * Only the first affected URI of each selected entry is used. For a path like "/<uuid>/12",
	 * split on "/" gives "", the template UUID and "12", so index 1 is the template and index 2
	 * the element id. Paths with fewer than three parts and entries of another template select
	 * nothing.
	 */
	public synchronized void selectionChanged(SelectionChangedEvent event) {
		if (!(event.getSelection() instanceof StructuredSelection)) {
			return;
		}

		StructuredSelection sel = (StructuredSelection) event.getSelection();
		Iterator<?> iterator = sel.iterator();

		if (sel.getFirstElement() instanceof ReportEntry) {
			Set<EditPart> selectedParts = new HashSet<EditPart>();
			EditPart part = null;
			boolean firstElement = true;
			ReportEntry entry = null;
			while (iterator.hasNext()) {
				entry = (ReportEntry) iterator.next();

				if (entry.getAffectedADEPT2ProcessElements().length > 0) {
					Template template = this.getActiveEditor().getTemplate();
					URI uri = entry.getAffectedADEPT2ProcessElements()[0];
					String scheme = uri.getScheme();
					String[] split = uri.getPath().split("/");
					if (split.length >= 3) {
						String templateStr = split[1];
						// UUID.fromString and Integer.parseInt throw on a malformed path segment,
						// which ends the whole selection pass.
						UUID templateID = UUID.fromString(templateStr);
						String idStr = split[2];
						int id = Integer.parseInt(idStr);
						// template ID of check report not equal to shown
						// template -> don't select elements
						if (!template.getID().equals(templateID)) {
							continue;
						}

						// Both prefixes resolve through getNode, so a parameter entry selects its
						// owning node; startsWith also matches longer scheme names.
						if (scheme.startsWith("node") || scheme.startsWith("parameter")) {
							Node node = this.getActiveEditor().getTemplate().getNode(id);
							if (node != null) {
								// The GEF registry maps model objects to their edit parts.
								part = (EditPart) this.getActiveEditor().getGraphicalViewer().getEditPartRegistry().get(node);
								IProcessEditPart nodeEditPart = (IProcessEditPart) part;

								if (!selectedParts.contains(part)) {
									// The flag is false only for the first part found and true for
									// every later one; selectedParts stops an element shared by
									// several entries from being clicked twice.
									this.getActiveEditor().getSelectionManager().editPartClicked(nodeEditPart, !firstElement);
									selectedParts.add(part);
								}

								// Cleared even when the part was already selected, so only the
								// very first match gets the false flag.
								firstElement = false;
							}
						} else if (scheme.startsWith("dataelement")) {
							DataElement dataElement = this.getActiveEditor().getTemplate().getDataElement(id);
							if (dataElement != null) {
								part = (EditPart) this.getActiveEditor().getGraphicalViewer().getEditPartRegistry().get(dataElement);
								IProcessEditPart dataElementEditPart = (IProcessEditPart) part;

								if (!selectedParts.contains(part)) {
									this.getActiveEditor().getSelectionManager().editPartClicked(dataElementEditPart, !firstElement);
									selectedParts.add(part);
								}

								firstElement = false;
							}
						}
					}
				}
			}
			// try scrolling to the last node. How to try to reveal all of them?
			if (part != null && entry != null) {
				// reveal scrolls to the last part resolved in the loop, not to every selected one.
				this.getActiveEditor().getGraphicalViewer().reveal(part);
			}
		}
	}

	@Override
	protected void editorUpdated(Editor previousEditor, Editor activeEditor, ISelection selection) {
		// Same editor means a selection or report update; anything else, including a switch to or
		// from no editor, goes to the else branch.
		if (previousEditor == activeEditor && activeEditor != null) {
			// check if the report has been updated in the meantime
			if (currentCheckReport != activeEditor.getCheckReport()) {
				currentCheckReport = activeEditor.getCheckReport();
				viewer.setInput(activeEditor.getTemplate(), activeEditor.getCheckReport());
			}

			if (selection != null) {
				List<ReportEntry> reportEntries = new ArrayList<ReportEntry>();

				// Each selected object is mapped through findReportEntries, so the resulting table
				// selection is the union for all selected edit parts.
				Iterator<?> iterator = ((IStructuredSelection) selection).iterator();
				while (iterator.hasNext()) {
					reportEntries.addAll(findReportEntries(iterator.next()));
				}

				// detach listener from viewer to avoid updates triggered by the setSelection
				viewer.getColumnViewer().removeSelectionChangedListener(this);
				viewer.getColumnViewer().setSelection(new StructuredSelection(reportEntries));
				viewer.getColumnViewer().addSelectionChangedListener(this);
				return;
			}
		} else {
			if (previousEditor != null) {
				// Detaching first stops the previous editor's UI setting changes from refreshing
				// this view's table.
				previousEditor.getUISettings().removeUIListener(this);
				currentCheckReport = null;
				// Passing a null template clears the entry indices as well as the table.
				viewer.setInput(null, null);
			}

			if (activeEditor != null) {
				currentCheckReport = activeEditor.getCheckReport();
				viewer.setInput(activeEditor.getTemplate(), activeEditor.getCheckReport());
				activeEditor.getUISettings().addUIListener(this);

				if (activeEditor.getSelectionManager() != null) {
					// Preselects the entries of whatever edit part was already active in the new
					// editor.
					IProcessEditPart activePart = activeEditor.getSelectionManager().getActiveEditPart();
					if (activePart != null) {
						List<ReportEntry> reportEntries = findReportEntries(activePart);

						viewer.getColumnViewer().setSelection(new StructuredSelection(reportEntries));
					}
				}
			}
		}
	}

	/**
	 * Data element parts look up by data element id, node parts by node id, and template or block
	 * parts return the template-level entries; any other object yields an empty list.
	 */
	private List<ReportEntry> findReportEntries(Object part) {
		List<CheckReport.ReportEntry> reportEntries = new ArrayList<CheckReport.ReportEntry>();

		if (part instanceof DataElementEditPart) {
			DataElement dataElement = (DataElement) ((DataElementEditPart) part).getModel();
			reportEntries.addAll(viewer.getDataElementReports(dataElement.getID()));
		} else if (part instanceof DefaultNodeEditPart) {
			Node node = (Node) ((DefaultNodeEditPart) part).getModel();
			reportEntries.addAll(viewer.getNodeReports(node.getID()));
		} else if (part instanceof TemplateEditPart || part instanceof BlockEditPart) {
			reportEntries.addAll(viewer.getTemplateReports());
		}
		return reportEntries;
	}

	public class CheckReportListUIComponent extends FilteredListUIComponent {
		/**
		 * Keyed by element id; an entry affecting several elements appears in several sets, and
		 * one with no id in its path is stored under Integer.MIN_VALUE.
		 */
		private Map<Integer, Set<ReportEntry>> nodeReports = new HashMap<Integer, Set<ReportEntry>>();
		private Map<Integer, Set<ReportEntry>> dataElementReports = new HashMap<Integer, Set<ReportEntry>>();
		private Set<ReportEntry> templateReports = new HashSet<ReportEntry>();

		public CheckReportListUIComponent(Composite parent) {
			// MULTI allows several rows to be selected at once, which selectionChanged iterates
			// over.
			super(Table.class, parent, SWT.FULL_SELECTION | SWT.MULTI, new CheckReportQuickSearchProvider());
			setDefaultColumnComparator(new LabelColumnComparator());
			initColumns(new String[0], null, null, false);
		}

		@Override
		protected void registerColumns() {
			super.registerColumns();
			// Label provider indices 0, 1 and 2 must match the switch cases of
			// CheckReportLabelProvider.
			this.registerColumn(TYPE_PROPERTY, locs.getString("Type"), SWT.LEFT, new ColumnData(1.0f), new CheckReportLabelProvider(0), null);
			this.registerColumn(CHECK_ID_PROPERTY, locs.getString("CheckId"), SWT.LEFT, new ColumnData(2.0f), new CheckReportLabelProvider(1),
					null);
			this.registerColumn(MESSAGE_PROPERTY, locs.getString("Message"), SWT.LEFT, new ColumnData(8.0f), new CheckReportLabelProvider(2),
					null);

			String sortColumn = MESSAGE_PROPERTY;
			// The message column is made the sort column only when it is currently shown.
			if (isColumnShown(sortColumn)) {
				this.setSortColumn(sortColumn, true);
			}
		}

		/**
		 * Returns a new set so callers can add to it without altering the index; an unknown id
		 * gives an empty set.
		 */
		Collection<ReportEntry> getNodeReports(int id) {
			Collection<ReportEntry> ret;
			if (nodeReports.get(id) != null) {
				ret = new HashSet<ReportEntry>(nodeReports.get(id));
			} else {
				ret = new HashSet<ReportEntry>();
			}
			return ret;
		}

		Collection<ReportEntry> getTemplateReports() {
			return new HashSet<ReportEntry>(templateReports);
		}

		Collection<ReportEntry> getDataElementReports(int id) {
			Collection<ReportEntry> ret;
			if (dataElementReports.get(id) != null) {
				ret = new HashSet<ReportEntry>(dataElementReports.get(id));
			} else {
				ret = new HashSet<ReportEntry>();
			}
			return ret;
		}

		public void setInput(Template template, CheckReport report) {
			if (template == null) {
				nodeReports.clear();
				dataElementReports.clear();
				templateReports.clear();
				// disposing comes from the superclass; while the widget is being disposed only the
				// indices are cleared.
				if (!disposing) {
					super.setInput(null);
				}
				return;
			}
			for (ReportEntry entry : report.getReportEntries()) {
				for (URI uri : entry.getAffectedADEPT2ProcessElements()) {
					String scheme = uri.getScheme();
					// For "/<uuid>" the split gives only two parts, so the id falls back to
					// Integer.MIN_VALUE below.
					String templateStr = uri.getPath().split("/")[1];
					UUID templateID = UUID.fromString(templateStr);
					String[] pathElements = uri.getPath().split("/");
					int id;
					if (pathElements.length > 2) {
						String idStr = pathElements[2];
						id = Integer.parseInt(idStr);
					} else {
						id = Integer.MIN_VALUE;
					}

					// A mismatching template is only logged, and the entry is still indexed under
					// its id.
					if (!template.getID().equals(templateID)) {
						System.err.println("Template ID does not match!");
					}
					if (scheme.startsWith("node") || scheme.startsWith("parameter")) {
						Set<ReportEntry> set = nodeReports.get(id);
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
						// Entries whose scheme matches none of these prefixes are not indexed but
						// still appear in the table.
						templateReports.add(entry);
					}
				}
			}
			// The table lists every entry of the report, independent of what was indexed above.
			super.setInput(report.getReportEntries());
		}
	}

	static class CheckReportLabelProvider extends ColumnLabelProvider {
		private int column;

		public CheckReportLabelProvider(int column) {
			this.column = column;
		}

		/**
		 * Column 0 has no text and shows only the type icon from getImage.
		 */
		public String getText(Object element) {
			if (!(element instanceof ReportEntry)) {
				throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
			}
			ReportEntry entry = (ReportEntry) element;
			switch (column) {
			case 0:
				return "";
			case 1:
				return entry.getCheckID();
			case 2:
				return entry.getMessage();
			default:
				return "Invalid column: " + column;
			}
		}

		public Image getImage(Object element) {
			if (!(element instanceof ReportEntry)) {
				throw new RuntimeException("getColumnText: element is not of type ReportEntry!");
			}
			ReportEntry entry = (ReportEntry) element;
			switch (column) {
			case 0:
				switch (entry.getReportEntryType()) {
				// OK and INFO share the info icon.
				case OK:
				case INFO:
					return SharedPlatformImages.getImage("IMG_OBJS_INFO_TSK");
				case WARNING:
					return SharedPlatformImages.getImage("IMG_OBJS_WARN_TSK");
				case FAILURE:
					return SharedPlatformImages.getImage("IMG_OBJS_ERROR_TSK");
				}
			// A type outside the four cases falls through to default and shows no image.
			default:
				return null;
			}
		}
	}

	protected static class CheckReportQuickSearchProvider implements FilterProvider {
		/**
		 * Field initialisers run before the constructor body, so filterFac is set when the
		 * constructor builds the attributes.
		 */
		private final FilterFactory filterFac = Activator.getDefault().getModellingClientService().getFilterFactory();
		private final Attribute checkIDAttribute;
		private final Attribute messageAttribute;

		public CheckReportQuickSearchProvider() {
			AttributeFactory afTempl = filterFac.createAttributeFactory(CheckReport.ReportEntry.class);

			checkIDAttribute = afTempl.selectAttribute("getCheckID");
			messageAttribute = afTempl.selectAttribute("getMessage");
		}

		@Override
		public ViewerFilter getFilter(String searchString, String searchKey) {
			// Wraps the term in wildcards, so "loop" becomes "*loop*" and matches anywhere;
			// searchKey is not used.
			StringBuilder filter = new StringBuilder("*");
			filter.append(searchString);
			filter.append("*");

			Filter nameFilter = filterFac.createComparisonFilter(checkIDAttribute, ComparisonOperator.LIKE, filter.toString());
			Filter descriptionFilter = filterFac.createComparisonFilter(messageAttribute, ComparisonOperator.LIKE, filter.toString());

			// A row matches when either its check id or its message matches the pattern.
			Filter searchFilter = filterFac.createOrFilter(nameFilter, descriptionFilter);
			return new AdeptFilterWrapper(searchFilter);
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any property change from the editor's UI settings relabels every row, whatever the
		// property was.
		viewer.getColumnViewer().refresh();
	}
}
