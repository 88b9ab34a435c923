/*
 * Modal dialog that lists candidate relation partners in a filterable, sortable table and hands
 * back the user's multi-selection. The constructor stores the candidate list and entity type, and
 * createDialogArea builds the table, whose columns depend on that type: id, userName, firstName
 * and lastName for agents, and id and name for every other type. Text filtering comes from
 * EntityFilterProvider. okPressed, reached from the OK button or a double-click on a row, copies
 * the table selection into selectedEntities, which callers read through getSelectedEntities after
 * the dialog closes.
 */
package de.bellero.adept2.app.orgmodeleditor.parts;

import de.bellero.adept2.model.orgmodel.Entity;
import de.bellero.adept2.model.orgmodel.EntityType;
import de.bellero.adept2.ui.util.columnlayout.ColumnData;
import de.bellero.adept2.ui.util.columnsort.ColumnComparator;
import de.bellero.adept2.ui.util.list.FilteredListUIComponent;
import de.bellero.adept2.ui.util.list.ListUIComponent;
import de.bellero.adept2.util.ArgChecks;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Displays an input dialog for choosing the entity to which a relation should
 * be added
 */
public class EntityEditorAddRelationDialog extends Dialog {

	/**
	 * Decides which columns registerColumns creates; a null value is not AGENT, so it yields the
	 * name column.
	 */
	private final EntityType entityType;
	private ListUIComponent entityList;
	/**
	 * Set as the table input in createDialogArea; the constructor rejects null.
	 */
	private List<Entity> possibleEntities;
	/**
	 * Starts empty, so callers get a zero-length array rather than null after Cancel or after OK
	 * with nothing selected.
	 */
	private Entity[] selectedEntities = new Entity[0];


	/**
	 * Create the dialog and add the potential relation partner entities
	 * 
	 * @param parentShell
	 * @param entityType
	 * @param possibleEntities
	 */
	public EntityEditorAddRelationDialog(Shell parentShell, EntityType entityType, List<Entity> possibleEntities) {
		super(parentShell);
		ArgChecks.notNull(possibleEntities, "possibleEntities");
		this.entityType = entityType;
		this.possibleEntities = possibleEntities;
		// Adds RESIZE to the default dialog shell style so the user can enlarge the table.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	/**
	 * Returns the entities collected by the last okPressed, or the initial empty array.
	 */
	public Entity[] getSelectedEntities() {
		return this.selectedEntities;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Add Relation");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The cast relies on the dialog area using a GridLayout; only its margins are widened
		// here.
		Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) composite.getLayout();
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		Label label = new Label(composite, SWT.WRAP);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		label.setLayoutData(layoutData);
		label.setText("Please select the entities to which a relation should be established.");
		// Horizontal separator with a 10-pixel height hint that spaces the instruction text from
		// the table.
		Label label_spacer = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
		layoutData.heightHint = 10;
		label_spacer.setLayoutData(layoutData);
		// The MULTI style lets several partners be picked at once, which okPressed turns into an
		// array.
		entityList = new FilteredListUIComponent(composite, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI | SWT.V_SCROLL, new EntityFilterProvider()) {

			@Override
			protected void registerColumns() {
				// Ids sort numerically through CompareTools.compare(long, long), so id 9 comes
				// before id 10, unlike a text sort.
				registerColumn("id", "id", SWT.RIGHT, false, true, new ColumnData(), new ColumnLabelProvider() {

					@Override
					public String getText(Object element) {
						return ((Entity) element).get("id").toString();
					}
				}, new ColumnComparator() {

					@Override
					protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
						Entity ent1 = (Entity) e1;
						Entity ent2 = (Entity) e2;
						return CompareTools.compare(ent1.getInteger("id"), ent2.getInteger("id"));
					}
				}, null);
				// Agents get the three name columns; every other entity type gets a single name
				// column.
				if (entityType == EntityType.AGENT) {
					registerColumn("userName", "userName", SWT.LEFT, new ColumnData(), new ColumnLabelProvider() {

						@Override
						public String getText(Object element) {
							return ((Entity) element).getString("userName");
						}
					}, new ColumnComparator() {

						@Override
						protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
							Entity ent1 = (Entity) e1;
							Entity ent2 = (Entity) e2;
							// Null user names sort after all non-null ones in ascending order, as
							// CompareTools.compare(String, String) returns 1 for a null first
							// argument.
							return CompareTools.compare(ent1.getString("userName"), ent2.getString("userName"));
						}
					});
					registerColumn("firstName", "firstName", SWT.LEFT, new ColumnData(), new ColumnLabelProvider() {

						@Override
						public String getText(Object element) {
							return ((Entity) element).getString("firstName");
						}
					}, new ColumnComparator() {

						@Override
						protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
							Entity ent1 = (Entity) e1;
							Entity ent2 = (Entity) e2;
							return CompareTools.compare(ent1.getString("firstName"), ent2.getString("firstName"));
						}
					});
					registerColumn("lastName", "lastName", SWT.LEFT, new ColumnData(), new ColumnLabelProvider() {

						@Override
						public String getText(Object element) {
							return ((Entity) element).getString("lastName");
						}
					}, new ColumnComparator() {

						@Override
						protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
							Entity ent1 = (Entity) e1;
							Entity ent2 = (Entity) e2;
							return CompareTools.compare(ent1.getString("lastName"), ent2.getString("lastName"));
						}
					});
				} else {
					registerColumn("name", "Name", SWT.LEFT, new ColumnData(), new ColumnLabelProvider() {

						@Override
						public String getText(Object element) {
							return ((Entity) element).getString("name");
						}
					}, new ColumnComparator() {

						@Override
						protected int compareAscending(ColumnViewer viewer, Object e1, Object e2) {
							Entity ent1 = (Entity) e1;
							Entity ent2 = (Entity) e2;
							return CompareTools.compare(ent1.getString("name"), ent2.getString("name"));
						}
					});
				}
			}
		};
		layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Sizes the table for about 20 rows: with an item height of 18 pixels the height hint is
		// 360, and the width hint reuses that number, giving a square area.
		layoutData.heightHint = 20 * ((Table) (Object) this.entityList.getColumnControl()).getItemHeight();
		layoutData.widthHint = layoutData.heightHint;
		this.entityList.getControl().setLayoutData(layoutData);
		this.entityList.setInput(this.possibleEntities);

		// A double-click acts like OK: the clicked row is selected, so okPressed collects it and
		// closes the dialog.
		this.entityList.getColumnViewer().addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				okPressed();
			}
		});

		return composite;
	}

	/**
	 * Retrieves selected entities and calls the super class's okPressed method
	 */
	@Override
	protected void okPressed() {
		// The cast assumes the column viewer reports a StructuredSelection.
		StructuredSelection selection = (StructuredSelection) this.entityList.getColumnViewer().getSelection();
		// With an empty selection the previous selectedEntities stays, which is the initial empty
		// array unless okPressed ran before.
		if (!selection.isEmpty()) {
			this.selectedEntities = new Entity[selection.size()];
			int i = 0;
			// Fills the array in the selection's iteration order; i advances with the iterator, so
			// each slot is written once.
			for (Iterator<?> it = selection.iterator(); it.hasNext(); i++) {
				Entity entity = (Entity) it.next();
				this.selectedEntities[i] = entity;
			}
		}
		// Called last so the array is filled before the dialog closes with the OK return code.
		super.okPressed();
	}

	/**
	 * Renders an entity as text through FormatTools.formatShort.
	 */
	class EntityListLabelProvider extends LabelProvider {

		public String getText(Object element) {
			Entity entity = (Entity) element;
			return FormatTools.formatShort(entity);
		}
	}
}
