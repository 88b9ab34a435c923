/*
 * Builds a wizard page listing the activity nodes of several process templates as a checkable
 * table, and reports which nodes the user checked, grouped by template UUID. The page constructor
 * turns each template's nodes into NodeEntry rows. createControl adds a select-all checkbox and a
 * filterable, sortable checkbox table, and check changes keep that button and the page's
 * completeness in step. On finish the wizard copies the checked rows into a map that
 * getSelectedNodes then returns. Sorting chains several Attribute keys through
 * NodeEntryColumnComparator so that equal rows keep a stable order.
 */
package de.bellero.adept2.app.monitor.wizards;

import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.util.Version;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Layout;

public class ResetFailedActivitiesWizard extends Wizard
{
	/**
	 * Created in the constructor and registered in addPages; performFinish reads its checked rows.
	 */
	private final SelectNodesToResetWizardPage page;

	/**
	 * Stays null until performFinish runs.
	 */
	private Map<UUID, Set<Integer>> nodesToReset;

	public ResetFailedActivitiesWizard(Map<UUID, Template> templates, Set<UUID> modified, Locale locale)
	{
		page = new SelectNodesToResetWizardPage(templates, modified, locale);
		setWindowTitle("Reset Failed Nodes");
	}

	@Override
	public void addPages()
	{
		super.addPages();
		
		addPage(page);
	}

	public Map<UUID, Set<Integer>> getSelectedNodes()
	{
		return nodesToReset;
	}

	@Override
	public boolean performFinish()
	{
		// Reads the table's checked state at finish time, so the page's control must already have
		// been created.
		nodesToReset = page.getSelectedNodes();
		
		return true;
	}

	protected class SelectNodesToResetWizardPage extends WizardPage
	{
		private Button selectAllButton;
		private FilteredListUIComponent nodeList;
		
		/**
		 * Built once in the constructor; its size is what allElementsChecked compares against.
		 */
		private final List<NodeEntry> nodeEntries;
		private final Collator collator;
		
		public SelectNodesToResetWizardPage(Map<UUID, Template> templates, Set<UUID> modified, Locale locale)
		{
			super("ResetNodes");

			setTitle("Reset Failed Nodes");
			setDescription("The list below contains all nodes of the templates of the selected instances. Choose the nodes that should be reset. Only nodes will be reset that are failed in the selected instances.");
			// Finish stays disabled until checkStateUpdated sees at least one checked row.
			setPageComplete(false);
			
			collator = Collator.getInstance(locale);
			
			nodeEntries = new ArrayList<NodeEntry>();
			// Each map key is the template's UUID; the row's modified flag is whether that UUID is
			// in the modified set.
			for (Entry<UUID, Template> entry : templates.entrySet())
			{
				for (Node node : entry.getValue().getNodes())
				{
					// Only nodes whose executable business process is an Activity become rows; all
					// other nodes are skipped.
					if (node.getExecutableBusinessProcess() instanceof Activity)
						nodeEntries.add(new NodeEntry(entry.getKey(), entry.getValue(), modified.contains(entry.getKey()), node));
				}
			}
		}

		@Override
		public void createControl(Composite parent)
		{
			Composite container = new Composite(parent, SWT.NULL);
			Layout layout = new GridLayout(1, false);
			container.setLayout(layout);
			
			selectAllButton = new Button(container, SWT.CHECK);
			selectAllButton.setText("Select all nodes");
			// Checks or unchecks every row to match the button, then updates its gray state and
			// the page's completeness.
			selectAllButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> {
				((CheckboxTableViewer) nodeList.getColumnViewer()).setAllChecked(selectAllButton.getSelection());
				// After checking all rows the button is not grayed; after unchecking them it is
				// grayed, unless the list has no rows.
				selectAllButton.setGrayed(!allElementsChecked());
				checkStateUpdated();
			}));
			
			nodeList = new FilteredListUIComponent(container, SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER, new FilterProvider() {
				@Override
				public ViewerFilter getFilter(String searchString, String searchKey)
				{
					// The search string is lowercased once and matched against lowercased texts,
					// so matching ignores case; an empty string matches every row.
					final String lcFilterString = searchString.toLowerCase();
					return new ViewerFilter() {
						@Override
						public boolean select(Viewer viewer, Object parentElement, Object element)
						{
							final NodeEntry nodeEntry = (NodeEntry)element;
							final Template template = nodeEntry.getTemplate();
							final Node node = nodeEntry.getNode();
							final ExecutableBusinessProcess ebp = node.getExecutableBusinessProcess();
							// The null guard keeps the EC-name test from running on non-Activity
							// nodes.
							final Activity activity = (ebp instanceof Activity) ? (Activity)ebp : null;
							
							// A row is shown if the template name, node name or executable
							// component name contains the search text.
							if (template.getName().toLowerCase().contains(lcFilterString))
								return true;
							if (node.getName().toLowerCase().contains(lcFilterString))
								return true;
							if (activity != null && activity.getExecutableComponentName().toLowerCase().contains(lcFilterString))
								return true;
							
							return false;
						}
					};
				}
			}) {
				@Override
				protected void fillContextMenu(MenuManager contextMenu)
				{
					// The extra action comes from the first selected row only; with nothing
					// selected, only the inherited entries appear.
					IStructuredSelection selection = (IStructuredSelection) nodeList.getColumnViewer().getSelection();
					NodeEntry nodeEntry = (NodeEntry)selection.getFirstElement();
					
					if (nodeEntry != null)
					{
						ExecutableBusinessProcess ebp = nodeEntry.getNode().getExecutableBusinessProcess(); 
						if (ebp instanceof Activity)
						{
							// Captured here so the action's label and its run method use the same
							// component name.
							String ecName = ((Activity)ebp).getExecutableComponentName();
							contextMenu.add(new Action() {
								{
									// The instance initializer sets the menu label once, when the
									// action is created.
									String text = "Select all '%s' nodes.";
									text = String.format(text, ecName);
									setText(text);
								}
								@Override
								public void run() {
									// Walks every row, not just the visible ones, and checks each
									// node whose component name equals the captured one.
									for (NodeEntry nodeEntry : nodeEntries)
									{
										ExecutableBusinessProcess ebp = nodeEntry.getNode().getExecutableBusinessProcess();
										if (ebp instanceof Activity && ecName.equals(((Activity)ebp).getExecutableComponentName()))
										{
											((CheckboxTableViewer) nodeList.getColumnViewer()).setChecked(nodeEntry, true);
											checkStateUpdated();
										}
									}
								}
							});
						}
					}
					
					// Called last, so the component action is listed above the inherited menu
					// entries.
					super.fillContextMenu(contextMenu);
				}
			};
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
			// Width hint for the table.
			gridData.widthHint = 700;
			nodeList.getControl().setLayoutData(gridData);
			
			// Each column's comparator takes the column's own attribute first and later attributes
			// as tie-breakers.
			nodeList.registerColumn("nodeName", "Node", SWT.LEFT,
									new ColumnData(1.0f),
									new ColumnLabelProvider() {
										@Override
										public String getText(Object element)
										{
											NodeEntry nodeEntry = (NodeEntry) element;
											return nodeEntry.getNode().getName();
										}
									},
									new NodeEntryColumnComparator(collator, Attribute.NODE_NAME, Attribute.TEMPLATE_NAME, Attribute.TEMPLATE_VERSION, Attribute.TEMPLATE_ID));
			nodeList.registerColumn("nodeID", "ID", SWT.LEFT,
									new ColumnData(1.0f),
									new ColumnLabelProvider() {
										@Override
										public String getText(Object element)
										{
											NodeEntry nodeEntry = (NodeEntry) element;
											return Integer.toString(nodeEntry.getNode().getID());
										}
									},
									new NodeEntryColumnComparator(collator, Attribute.NODE_ID, Attribute.TEMPLATE_NAME, Attribute.TEMPLATE_VERSION, Attribute.TEMPLATE_ID));
			nodeList.registerColumn("ecName", "EC Name", SWT.LEFT,
									new ColumnData(),
									new ColumnLabelProvider() {
										@Override
										public String getText(Object element)
										{
											NodeEntry nodeEntry = (NodeEntry) element;
											Node node = nodeEntry.getNode();
											if (node.getExecutableBusinessProcess() instanceof Activity)
											{
												Activity activity = (Activity)node.getExecutableBusinessProcess();
												return activity.getExecutableComponentName();
											}
											return null;
										}
									},
									new NodeEntryColumnComparator(collator, Attribute.EC_NAME, Attribute.TEMPLATE_NAME, Attribute.TEMPLATE_VERSION, Attribute.TEMPLATE_ID, Attribute.NODE_TOP_ID));
			nodeList.registerColumn("templateName", "Template", SWT.LEFT,
									new ColumnData(),
									new ColumnLabelProvider() {
										@Override
										public String getText(Object element)
										{
											NodeEntry nodeEntry = (NodeEntry) element;
											return nodeEntry.getTemplate().getName();
										}
									},
									new NodeEntryColumnComparator(collator, Attribute.TEMPLATE_NAME, Attribute.TEMPLATE_VERSION, Attribute.TEMPLATE_ID, Attribute.NODE_TOP_ID));
			nodeList.registerColumn("templateVersion", "Version", SWT.LEFT,
									new ColumnData(),
									new ColumnLabelProvider() {
										@Override
										public String getText(Object element)
										{
											NodeEntry nodeEntry = (NodeEntry) element;
											String version = nodeEntry.getTemplate().getVersion();
											// Marks rows whose template UUID was passed in the
											// modified set, e.g. "1.2 (modified)".
											if (nodeEntry.isModified())
												version += " (modified)";
											return version;
										}
									},
									new NodeEntryColumnComparator(collator, Attribute.TEMPLATE_NAME, Attribute.TEMPLATE_VERSION, Attribute.TEMPLATE_ID, Attribute.NODE_TOP_ID));
			nodeList.initColumns(null, null, "templateName", true);
			// The content provider must be set before setInput; ArrayContentProvider accepts the
			// List directly.
			nodeList.getColumnViewer().setContentProvider(new ArrayContentProvider());
			
			nodeList.setInput(nodeEntries);
			
			((CheckboxTableViewer) nodeList.getColumnViewer()).addCheckStateListener(new ICheckStateListener() {
				public void checkStateChanged(CheckStateChangedEvent event) {
					// The button is selected when any row is checked and grayed unless all are; 3
					// of 5 checked gives selected and grayed, 5 of 5 gives selected and not
					// grayed.
					selectAllButton.setSelection(hasCheckedElements());
					selectAllButton.setGrayed(!allElementsChecked());
					checkStateUpdated();
				};
			});
			
			setControl(container);
		}
		
		private void checkStateUpdated()
		{
			// Calls the wizard's page field, which is this same page instance.
			page.setPageComplete(hasCheckedElements());
		}

		private boolean hasCheckedElements()
		{
			if (((CheckboxTableViewer) nodeList.getColumnViewer()).getCheckedElements().length > 0)
				return true;
			return false;
		}
		
		private boolean allElementsChecked()
		{
			// Counts against all rows, including those hidden by the filter.
			if (((CheckboxTableViewer) nodeList.getColumnViewer()).getCheckedElements().length == nodeEntries.size())
				return true;
			return false;
		}
		
		public Map<UUID, Set<Integer>> getSelectedNodes()
		{
			// Groups checked rows by template UUID; e.g. rows (T1,4), (T1,7), (T2,4) give {T1: {4,
			// 7}, T2: {4}}. The result is an empty map when nothing is checked.
			Map<UUID, Set<Integer>> res = new HashMap<UUID, Set<Integer>>();
			for (Object object : ((CheckboxTableViewer) nodeList.getColumnViewer()).getCheckedElements())
			{
				NodeEntry nodeEntry = (NodeEntry)object;
				UUID templateID = nodeEntry.getTemplateId();
				Set<Integer> nodes = res.get(templateID);
				if (nodes == null)
				{
					nodes = new HashSet<Integer>();
					res.put(templateID, nodes);
				}
				
				nodes.add(nodeEntry.getNode().getID());
			}
			
			return res;
		}
	}

	/**
	 * Orders NodeEntry rows by a list of attributes, falling through to the next attribute while
	 * results are equal.
	 */
	private static class NodeEntryColumnComparator extends ColumnComparator
	{
		private final Collator collator;
		private final Attribute[] compCols;
		
		private NodeEntryColumnComparator(Collator collator, Attribute... compCols)
		{
			this.collator = collator;
			this.compCols = compCols;
		}

		@Override
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			NodeEntry ne1 = (NodeEntry)e1;
			NodeEntry ne2 = (NodeEntry)e2;
			
			// only the primary attribute follows the sort direction
			boolean first = true;
			for (Attribute col : compCols)
			{
				int res = compareBy(col, ne1, ne2);
				if (first)
				{
					// For example, with descending order on node name, names compare reversed,
					// while ties on template name, version and ID stay ascending.
					res = adaptResultToSortDirection(res);
					first = false;
				}
				// Returns at the first non-zero result; all keys equal gives 0.
				if (res != 0)
					return res;
			}
			return 0;
		}

		private int compareBy(Attribute column, NodeEntry ne1, NodeEntry ne2)
		{
			// Both nodes are reduced to an Activity or null up front so the EC_NAME case can test
			// for null.
			ExecutableBusinessProcess ebp1 = ne1.getNode().getExecutableBusinessProcess();
			final Activity a1 = (ebp1 instanceof Activity) ? (Activity)ebp1 : null;
			ExecutableBusinessProcess ebp2 = ne2.getNode().getExecutableBusinessProcess();
			final Activity a2 = (ebp2 instanceof Activity) ? (Activity)ebp2 : null;

			switch(column)
			{
				case TEMPLATE_ID:
					// Uses the template's own ID, not the map key stored in the entry.
					return ne1.getTemplate().getID().compareTo(ne2.getTemplate().getID());
					
				case TEMPLATE_NAME:
					return collator.compare(ne1.getTemplate().getName(), ne2.getTemplate().getName());
					
				case TEMPLATE_VERSION:
				{
					// Uses the version-string comparator from Version.
					Comparator<String> comp = Version.getVersionStringComparatorInstance();
					return comp.compare(ne1.getTemplate().getVersion(), ne2.getTemplate().getVersion());
				}

				case NODE_ID:
					// The sign of the difference gives the order; node IDs 3 and 10 give -7, so 3
					// sorts first.
					return ne1.getNode().getID() - ne2.getNode().getID();
					
				case NODE_NAME:
					return collator.compare(ne1.getNode().getName(), ne2.getNode().getName());

				case NODE_TOP_ID:
					// Each node's topological ID is looked up in its own row's template.
					return ne1.getTemplate().getNodeTopologicalID(ne1.getNode().getID()) - ne2.getTemplate().getNodeTopologicalID(ne2.getNode().getID());
					
				case EC_NAME:
					// Rows without an Activity sort before rows with one, and two such rows
					// compare equal.
					if (a1 == null && a2 == null)
						return 0;
					if (a1 == null)
						return -1;
					if (a2 == null)
						return 1;
					return collator.compare(a1.getExecutableComponentName(), a2.getExecutableComponentName());
					
				default:
					// Reached only by an attribute with no case above; all seven current
					// attributes have one.
					throw new RuntimeException(column + " not yet implemented");
			}
		}
	}
	
	private class NodeEntry
	{
		/**
		 * The key from the templates map; getSelectedNodes groups checked rows by this value.
		 */
		private final UUID templateId;
		private final Template template;
		/**
		 * True when templateId was in the set given to the wizard; shown in the Version column.
		 */
		private final boolean modified;
		private final Node node;
		
		private NodeEntry(UUID templateId, Template template, boolean modified, Node node)
		{
			this.templateId = templateId;
			this.template = template;
			this.modified = modified;
			this.node = node;
		}

		public UUID getTemplateId()
		{
			return templateId;
		}

		public Template getTemplate()
		{
			return template;
		}

		public boolean isModified()
		{
			return modified;
		}

		public Node getNode()
		{
			return node;
		}
	}
	
	/**
	 * Sort keys that NodeEntryColumnComparator.compareBy knows how to compare.
	 */
	private static enum Attribute
	{
		TEMPLATE_ID, TEMPLATE_NAME, TEMPLATE_VERSION, NODE_ID, NODE_NAME, NODE_TOP_ID, EC_NAME;
	}
}
