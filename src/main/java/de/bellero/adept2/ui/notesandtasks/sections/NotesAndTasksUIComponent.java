/*
 * Shows the notes or the tasks stored as "NotesAndTasksData" plugin data on process model
 * elements, in a tree with editable columns. For a Template or Instance input, the top-level rows
 * are the template's nodes and data elements that hold entries of the current mode, plus the
 * template itself. Each group row expands to its notes or tasks, depending on isTask.
 * registerColumns builds a label provider and a cell editor for each property.
 * NoteAndTaskEditingSupport writes each edit back into the NoteTask, stamps the active agent and
 * the time, and calls changeListener.commitChanges. By default, rows are sorted with the most
 * recently modified first.
 */
package de.bellero.adept2.ui.notesandtasks.sections;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.NoteTask;
import de.bellero.adept2.model.common.plugindata.NotesAndTasksData.TaskState;
import de.bellero.adept2.model.common.viewer.ModelViewer;
import de.bellero.adept2.model.globals.WorklistConstants.Priority;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.notesandtasks.Activator;
import de.bellero.adept2.ui.notesandtasks.Images;
import de.bellero.adept2.ui.processediting.wizards.pnp.StringBasedComboBoxCellEditor;
import de.bellero.adept2.ui.statushandling.StatusTools;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.columnsort.LabelColumnComparator;
import de.bellero.adept2.ui.util.list.FilterProvider;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.ui.util.list.ImageColumnLabelProvider;
import de.bellero.adept2.util.time.DateTimeFormat;

import java.text.DateFormat;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

/**
 * A user interface component for displaying and modifying elements from 
 * {@link NotesAndTasksData}. Depending on whether the component is
 * used for tasks or notes, it displays either only notes or only tasks (as 
 * specified by the constructor parameter).
 * 
 */
public class NotesAndTasksUIComponent extends FilteredListUIComponent {

	/**
	 * Property ID for notes & tasks title.
	 * 
	 */
	public static final String PROP_TITLE = "Title";
	
	/**
	 * Property ID for notes & tasks category.
	 * 
	 */
	public static final String PROP_CATEGORY = "Category";
	
	/**
	 * Property ID for notes & tasks priority.
	 * 
	 */
	public static final String PROP_PRIORITY = "Priority";
	
	/**
	 * Property ID for task state.
	 * 
	 */
	public static final String PROP_STATE = "State";
	
	/**
	 * Property ID for task complexity.
	 * 
	 */
	public static final String PROP_COMPLEXITY = "Complexity";
	
	/**
	 * Property ID to mark whether a task blocks the release.
	 * 
	 */
	public static final String PROP_BLOCKS_RELEASE = "Blocks Release";
	
	/**
	 * Property ID for the last modification time. 
	 * 
	 */
	public static final String PROP_LAST_MODIFIED = "LastModified";

	/**
	 * The tasks/notes editing modes of this UI component.
	 * 
	 */
	protected final boolean isTask;

	/**
	 * The viewer's change listener/modification delegate.
	 * 
	 */
	protected final NotesAndTaskChangeListener changeListener;


	/**
	 * Creates a new {@link NotesAndTasksUIComponent} instance.
	 * 
	 * @param parent parent composite object
	 * @param style style for the tree displaying the notes
	 * @param isTask whether to show only tasks (<code>true</code>) or notes 
	 *    (<code>false</code>)
	 * @param section a modification delegate for commit or discarding changes
	 * 
	 */
	public NotesAndTasksUIComponent(Composite parent, int style, 
			boolean isTask, NotesAndTaskChangeListener section) {
		// SWT.FULL_SELECTION is always added to the caller's style, so a click anywhere in a row
		// selects the whole row; the quick-search filter matches on title and description.
		super(Tree.class, parent, style | SWT.FULL_SELECTION, new NotesQuickSearchFilterProvider());

		// The content provider, label providers and editing supports created below read isTask and
		// changeListener.
		this.isTask = isTask;
		this.changeListener = section;

		initColumns(null, null, PROP_CATEGORY, true);
		getColumnViewer().setContentProvider(new ITreeContentProvider() {
			
			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public void dispose() {
			}
			
			@Override
			public Object getParent(Object element) {
				return null;
			}
			
			@Override
			public boolean hasChildren(Object element) {
				// The template row is wrapped in a one-element Template array so that a bare
				// Template input, which lists all nodes, is not confused with the row for the
				// template's own entries; the wrapper is unwrapped here.
				Object realElement = element;
				if (element instanceof Template[])
					realElement = ((Template[]) realElement)[0];
				
				if (realElement instanceof PluginDataContainer) {
					// A missing plugin entry means the element has neither notes nor tasks.
					PluginData data = ((PluginDataContainer) realElement).getPluginData(
							"NotesAndTasksData");
					if (data == null)
						return false;
					NotesAndTasksData natd = ModelViewer.createView(data.getPluginData(), NotesAndTasksData.class);

					// Only the list for the current mode counts: a node with 2 notes and 0 tasks
					// has children in the notes component but not in the tasks component.
					if ((!isTask && natd.getNotes().length > 0) || 
							(isTask && natd.getTasks().length > 0))
						return true;
					return false;
				}

				return false;
		    }
			
			@Override
			public Object[] getChildren(Object element) {
				Object realElement = element;
				if (element instanceof Template[])
					realElement = ((Template[]) realElement)[0];
				
				if (realElement instanceof PluginDataContainer) {
					PluginData data = ((PluginDataContainer) realElement).getPluginData(
							"NotesAndTasksData");
					if (data == null)
						return new Object[0];
					NotesAndTasksData natd = ModelViewer.createView(data.getPluginData(), NotesAndTasksData.class);

					// The same unwrapping and lookup as hasChildren; the notes or tasks themselves
					// become the child rows.
					return (isTask) ? natd.getTasks() : natd.getNotes();
				}

				return new Object[0];
			}
			
			@Override
			public Object[] getElements(Object inputElement) {
			    // An Instance is shown through its template, so the nodes and data elements
			    // scanned are those of the instance's template.
			    if (inputElement instanceof Template || inputElement instanceof Instance) {
			        Template template = null;
			        
			        if (inputElement instanceof Template)
			            template = (Template) inputElement;
			        else
					    template = ((Instance) inputElement).getTemplate();

	                List<Object> objects = new LinkedList<Object>();

	                // Nodes and data elements without entries for the current mode are left out,
	                // so no empty group rows appear.
	                for (Node node : template.getNodes()) {
	                    if (hasChildren(node))
	                        objects.add(node);
	                }

	                for (DataElement dataElement : template.getDataElements()) {
	                    if (hasChildren(dataElement))
	                        objects.add(dataElement);
	                }

	                // The template row is added last and unconditionally, even when the template
	                // has no entries of its own.
	                objects.add(new Template[] { template });

	                return objects.toArray(new Object[objects.size()]);
	            } else if (inputElement instanceof PluginDataContainer) {
	                return getChildren(inputElement);
	            } else if (inputElement instanceof Template[]){
	                return getChildren(((Template[]) inputElement)[0]);
	            } else if (inputElement instanceof List<?>) {
	                return ((List<?>) inputElement).toArray();
	            }
			    
			    // Input of any other type is rejected, because there is no rule for turning it
			    // into rows.
			    throw new IllegalArgumentException("Can't use input of type " + inputElement.getClass());
			}			
		});
		initDefaultToolTipSupport();
		
		// Orders NoteTasks by modification time, newest first: with nt1 at 1000 and nt2 at 3000,
		// signum(2000) is 1, so nt1 sorts after nt2. Group rows compare as equal and keep the
		// content provider's order. The code assumes that the second element is also a NoteTask
		// whenever the first is.
		setDefaultViewerComparator(new ViewerComparator() {
			
			@Override
			public int compare(Viewer viewer, Object e1, Object e2) {
				if (e1 instanceof NoteTask) {
					NoteTask nt1 = (NoteTask) e1;
					NoteTask nt2 = (NoteTask) e2;
					return Long.signum(nt2.getModificationTime()-nt1.getModificationTime());
				}
				return 0;
			}
		});
		setDefaultColumnComparator(new LabelColumnComparator());
	}

	@Override
	protected void registerColumns() {
	    super.registerColumns();
	    
		// The active agent's locale is used for the priority labels, the last-modified dates and
		// the editing supports.
		Locale locale = Activator.getDefault().getFullService().getActiveAgent().getLocale();
		
        // Each column gets a single cell editor, which is shared by every row of that column.
        final TextCellEditor titleEditing = new TextCellEditor(getColumnControl());
        final StringBasedComboBoxCellEditor categoryEditing = 
				new StringBasedComboBoxCellEditor(getColumnControl(), NotesAndTasksData.DEFAULT_CATEGORIES);
        // setValue maps the selected combo index back through TaskState.values(), so
        // getStateLabels() must list the labels in enum order.
        final ComboBoxCellEditor stateEditing = 
				new ComboBoxCellEditor(getColumnControl(), NotesAndTasksData.TaskState.getStateLabels());
        // Combo indices are mapped back through Priority.values(), so valueLabels(null) must list
        // the labels in that order.
        final ComboBoxCellEditor priorityEditing =
                new ComboBoxCellEditor(getColumnControl(), Priority.valueLabels(null));
        final TextCellEditor complexityEditing = new TextCellEditor(getColumnControl());
        final CheckboxCellEditor blocksReleaseEditing = new CheckboxCellEditor(getColumnControl());

		// The category column also labels the group rows, for example "Node 'Review' (#4)", "Data
		// Element 'x' (#7)" or "Template 'T'"; any other object falls back to toString().
		registerColumn(PROP_CATEGORY, "Category", SWT.LEFT, new ColumnData(150, 180, 150), 
		        new NATLabelProvider() {

			@Override
		    public String getText(Object element) {
				if (element instanceof NoteTask) {
					NoteTask nt = (NoteTask) element;
					return nt.getCategory();
				}
				else if (element instanceof Node) {
				    Node node = (Node) element;
				    return String.format("Node '%s' (#%d)", node.getName(), node.getID());
                } else if (element instanceof DataElement) {
                    DataElement dataElement = (DataElement) element;
                    return String.format("Data Element '%s' (#%d)", dataElement.getName(), dataElement.getID());
                } else if (element instanceof Template[]) {
				    return String.format("Template '%s'", ((Template[]) element)[0].getName());
				}
				
				return element.toString();
			}
		}, null, new NoteAndTaskEditingSupport(PROP_CATEGORY, categoryEditing, locale));
		// Group rows have an empty title.
		registerColumn(PROP_TITLE, "Title", SWT.LEFT, new ColumnData(225, 0.4f),
		        new NATLabelProvider() {

			@Override
		    public String getText(Object element) {
				if (!(element instanceof NoteTask))
					return "";
				NoteTask nt = (NoteTask) element;
				return nt.getTitle();
			}
		}, null, new NoteAndTaskEditingSupport(PROP_TITLE, titleEditing, locale));
        registerColumn(PROP_PRIORITY, "Priority", SWT.LEFT, 
                new ColumnData(75, 75, 100), new NATLabelProvider() {

            @Override
            public String getText(Object element) {
                if (!(element instanceof NoteTask))
                    return "";
                NoteTask nt = (NoteTask) element;
                // The priority is shown in the agent's locale; getValue later matches this label
                // against valueLabels(null).
                return Priority.toString(nt.getPriority(), locale);
            }
        }, null, new NoteAndTaskEditingSupport(PROP_PRIORITY, priorityEditing, locale));
        registerColumn(PROP_STATE, "State", SWT.LEFT, new ColumnData(75, 75, 100), new NATLabelProvider() {

			@Override
			public String getText(Object element) {
				if (!(element instanceof NoteTask))
					return "";
				NoteTask nt = (NoteTask) element;
				return nt.getState().label;
			}
		}, null, new NoteAndTaskEditingSupport(PROP_STATE, stateEditing, locale));
		// The "Effort" column shows the complexity value, which the editing support stores in
		// milliseconds (minutes × 60000).
		registerColumn(PROP_COMPLEXITY, "Effort", SWT.LEFT, 
                new ColumnData(75, 75, 100), new NATLabelProvider() {

			@Override
			public String getText(Object element) {
				if (!(element instanceof NoteTask))
					return "";
				NoteTask nt = (NoteTask) element;
				return DateTimeFormat.formatTime(nt.getComplexity());
			}
		}, null, new NoteAndTaskEditingSupport(PROP_COMPLEXITY, complexityEditing, locale));
        registerColumn(PROP_BLOCKS_RELEASE, "Blocking", SWT.CENTER, 
                new ColumnData(50, 0.1f), new NATLabelProvider() {

            @Override
            public String getText(Object element) {
                if (!(element instanceof NoteTask))
                    return "";
                NoteTask nt = (NoteTask) element;
                // The value is shown as the literal text "yes" or "no".
                return nt.blocksRelease() ? "yes" : "no";
            }
        }, null, new NoteAndTaskEditingSupport(PROP_BLOCKS_RELEASE, blocksReleaseEditing, locale));
        registerColumn(PROP_LAST_MODIFIED, "Last Modified", SWT.CENTER, 
                new ColumnData(), 
                new NATLabelProvider() {

			@Override
			public String getText(Object element) {
				if (!(element instanceof NoteTask))
					return "";
				NoteTask nt = (NoteTask) element;
				long timestamp = nt.getModificationTime();
				// A modification time of 0 is treated as never modified and shown as an empty
				// cell.
				if (timestamp == 0)
					return "";
				// The date uses the medium style and the time uses the short style, both in the
				// agent's locale.
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale);
				return df.format(new Date(timestamp));
			}
		}, new ColumnComparator() {
			
			@Override
			public int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
				if (e1 instanceof NoteTask) {
					NoteTask nt1 = (NoteTask) e1;
					NoteTask nt2 = (NoteTask) e2;
					return Long.signum(nt2.getModificationTime()-nt1.getModificationTime());
				}
				return 0;
			}
		});
	}
	
	/**
	 * Filter provider for quickly filtering the notes on title and description.
	 * 
	 */
	public static class NotesQuickSearchFilterProvider implements FilterProvider {

		@Override
		public ViewerFilter getFilter(String filterString, String searchKey) {
			// Each call returns a new filter that captures filterString.
			return new ViewerFilter() {

				@Override
				public boolean select(Viewer viewer, Object parentElement, Object element) {
					// Only notes and tasks are filtered; group rows always pass. Title,
					// description and filterString are lower-cased before matching; searchKey
					// is not used.
					if (element instanceof NoteTask) {
						NoteTask noteTask = (NoteTask) element;
						String search = filterString.toLowerCase();
						if (!noteTask.getTitle().toLowerCase().contains(search) && 
								!noteTask.getDescription().toLowerCase().contains(search))
							return false;
					}
					return true;
				}
			};
		}
	}
	
	/**
	 * Editing support for editing notes and tasks (fields).
	 * 
	 */
	protected class NoteAndTaskEditingSupport extends EditingSupport {

		private final String property;
		private final CellEditor cellEditor;
		protected final Locale locale;

		/**
		 * Creates a new editing support instance.
		 * 
		 * @param property edited property/column identifier
		 * @param cellEditor cell editor for editing the value of the property
		 * @param locale the active agents locale for formatting
		 * 
		 */
		public NoteAndTaskEditingSupport(String property, CellEditor cellEditor, Locale locale) {
			super(getColumnViewer());
			this.property = property;
			this.cellEditor = cellEditor;
			this.locale = locale;

		}
		
		@Override
		protected boolean canEdit(Object element) {
			// Group rows are never editable, so getValue and setValue may cast to NoteTask without
			// a check; a read-only listener blocks every edit.
			if (changeListener.isReadOnly() || !(element instanceof NoteTask))
				return false;
			return true;
		}

		@Override
		protected CellEditor getCellEditor(Object element) {
			// The same editor instance serves every row of this column.
			return cellEditor;
		}

		@Override
		protected Object getValue(Object element) {
			NoteTask noteTask = (NoteTask) element;
			if (PROP_TITLE.equals(property)) {
				return noteTask.getTitle();
			} else if (PROP_CATEGORY.equals(property)) {
				return noteTask.getCategory();
			} else if (PROP_PRIORITY.equals(property)) {
			    // The priority is converted to a combo index by finding its localized label among
			    // valueLabels(null); if no label matches, index 0 is selected.
			    String[] labels = Priority.valueLabels(null);
			    String label = Priority.toString(noteTask.getPriority(), locale);
			    for (int i = 0; i < labels.length; ++i) {
			        if (label.equals(labels[i]))
			            return Integer.valueOf(i);
			    }
			    return Integer.valueOf(0);
			} else if (PROP_COMPLEXITY.equals(property)) {
				// The editor shows whole minutes by integer division: 5,400,000 ms becomes "90",
				// and any leftover seconds are dropped.
				return (noteTask.getComplexity()/60000)+"";
			} else if (PROP_STATE.equals(property)) {
				// The state is converted to its position in getStateLabels(); if no label matches,
				// index 0 is used.
				String label = noteTask.getState().label;
				String[] labels = NotesAndTasksData.TaskState.getStateLabels();
				for (int i = 0; i < labels.length; ++i) {
					if (label.equals(labels[i]))
						return Integer.valueOf(i);
				}
				return Integer.valueOf(0);
			} else if (PROP_BLOCKS_RELEASE.equals(property)) {
			    return Boolean.valueOf(noteTask.blocksRelease());
			}
			return null;
		}

		@Override
		protected void setValue(Object element, Object value) {
			NoteTask noteTask = (NoteTask) element;
			// Only a real change triggers the modification stamp and the commit, so confirming an
			// unchanged value commits nothing.
			boolean changed = false;
			if (PROP_TITLE.equals(property)) {
				if (!value.equals(noteTask.getTitle())) {
					noteTask.setTitle((String) value);
					changed = true;
				}
			} else if (PROP_CATEGORY.equals(property)) {
				if (!value.equals(noteTask.getCategory())) {
					noteTask.setCategory((String) value);
					changed = true;
				}
			} else if (PROP_PRIORITY.equals(property)) {
                if (!value.equals(noteTask.getPriority())) {
                    // The combo index selects a Priority constant, and that constant's
                    // getPriority() value is stored.
                    noteTask.setPriority(Priority.values()[((Integer) value).intValue()].getPriority());
                    changed = true;
                }
            } else if (PROP_COMPLEXITY.equals(property)) {
				// The entered text is compared with the current value in minutes, so re-entering
				// "90" for 90 minutes changes nothing.
				if (!value.equals((noteTask.getComplexity()/60000)+"")) {
					try {
						// A plain number is read as minutes: "45" becomes 2,700,000 ms.
						long duration = Long.valueOf((String) value) * 60000; // input assumed to be minutes
						noteTask.setComplexity(duration);
						changed = true;
					} catch (NumberFormatException ex) {
						try {
							// If the text is not a plain number, it is parsed as a duration with
							// units (d, h, min, s), as the error message describes.
							long duration = DateTimeFormat.toMillis((String) value);
							noteTask.setComplexity(duration);
							changed = true;
						} catch (DateTimeParseException e) {
							// When both parses fail, an error is reported and changed stays false,
							// so nothing is stamped or committed.
							String msg = "'%1$s' is not a valid duration. Either enter minutes or a duration with the corresponding time units (d, h, min, s).";
							msg = String.format(msg, (String) value);
							StatusTools.handleErrorStatus(Activator.getDefault().getPluginID(), msg, ex);
						}
					}
				}
			} else if (PROP_STATE.equals(property)) {
				// The combo index is mapped to a TaskState by enum position.
				if (!TaskState.values()[((Integer) value).intValue()].equals(noteTask.getState())) {
					TaskState state = TaskState.values()[((Integer) value).intValue()];
					noteTask.setState(state);
					changed = true;
				}
			} else if (PROP_BLOCKS_RELEASE.equals(property)) {
			    // The Boolean from the checkbox is compared with the autoboxed current flag.
			    if (!value.equals(noteTask.blocksRelease())) {
			        noteTask.setBlocksRelease(((Boolean) value).booleanValue());
			        changed = true;
			    }
			}
			if (changed) {
				// The agent and time are stamped before commitChanges, so the committed data
				// carries the new modification details.
				noteTask.setModificationAgent(Activator.getDefault().getFullService().getActiveAgent().getQualifiedAgent());
				noteTask.setModificationTime(System.currentTimeMillis());
				changeListener.commitChanges();
			}
            // The edited row is refreshed even when nothing changed, so the cell shows the stored
            // value again.
            getViewer().refresh(element, true);
		}
	}
	
	/**
	 * Label provider for both notes and tasks.
	 * 
	 */
	protected class NATLabelProvider extends ImageColumnLabelProvider {
		/**
		 * Creates a new simple label provider.
		 * 
		 */
		public NATLabelProvider() {
			super(null, (Tree) getColumnControl());
		}
		
		@Override
	    public Image getColumnImage(Object element) {
			if (!(element instanceof NoteTask))
				return null;
			NoteTask noteTask = (NoteTask) element;
			noteTask.getIconID();
			noteTask.getPriority();
			// The icon depends only on the component's mode, not on the entry itself.
			return (isTask) ? 
			        Activator.getDefault().getImage(Images.class, "/images/task.gif") : 
			        Activator.getDefault().getImage(Images.class, "/images/note.gif");
		}
		
		@Override
		public String getToolTipText(Object element) {
			if (!(element instanceof NoteTask))
				return null;
			NoteTask noteTask = (NoteTask) element;
			
			QualifiedAgent creationAgent = noteTask.getCreationAgent();
			long creationTime = noteTask.getCreationTime();
			QualifiedAgent modificationAgent = noteTask.getModificationAgent();
			long modificationTime = noteTask.getModificationTime();
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, 
					Activator.getDefault().getFullService().getActiveAgent().getLocale());
			
			StringBuilder sb = new StringBuilder();
			// A missing agent is shown as "(unknown)"; both times are formatted in the active
			// agent's locale.
			sb.append(String.format("Last Modified by %s at %s\nCreated by %s at %s",
					(modificationAgent != null) ? modificationAgent.getAgentUserName(): "(unknown)", df.format(modificationTime),
					(creationAgent != null) ? creationAgent.getAgentUserName() : "(unknown)", df.format(creationTime)));
			
			// The assignment line appears only in task mode and only when an assignment rule is
			// set.
			if (isTask && noteTask.getAssignmentRule().length() > 0)
				sb.append("\nAssigned to: ").append(noteTask.getAssignmentRule());
			
			// Any non-empty description is appended as the last line.
			if (noteTask.getDescription().length() > 0)
				sb.append("\n").append(noteTask.getDescription());
			
			return sb.toString();
		}
	}
}
