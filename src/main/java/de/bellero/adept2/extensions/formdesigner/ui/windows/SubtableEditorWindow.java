/*
 * Modal window for editing the subtables held by a SubtableProperties object. A tree on the left
 * lists each Subtable with its SubtableColumn children, and a two-column table on the right shows
 * edit fields for the selected tree item. The tree's item ids are the model objects themselves, so
 * selection, parent lookup and removal work directly on Subtable and SubtableColumn instances.
 * Adding and removing entries changes the model and the tree together, and removal first clears
 * worksheet node properties that point at the removed entries. Afterwards the new subtable list is
 * pushed to the application's property composite. The add selector offers Column only while a tree
 * item is selected.
 */
package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.PropertyEditFieldControl;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableColumnProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableProperty;
import de.bellero.adept2.extensions.formdesigner.model.subtable.Subtable;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableColumn;
import de.bellero.adept2.extensions.formdesigner.model.subtable.SubtableDataType;
import de.bellero.adept2.extensions.formdesigner.ui.base.HeaderLayout;

import java.util.Arrays;
import java.util.List;

public class SubtableEditorWindow extends Window {

	private VerticalLayout mainLayout;
	private HorizontalLayout actionBar;
	private NativeSelect addSelect;
	private Button removeButton;
	private Button closeButton;

	private HorizontalSplitPanel splitPanel;
	private Tree tree;
	/**
	 * Backing container of the tree; the parent links set through the tree live here, which is how
	 * the remove handler finds a column's subtable.
	 */
	private HierarchicalContainer treeDataSource;
	private Table editTable;

	/**
	 * Model being edited: its getParent() is the root of the worksheet node walk that clears
	 * references, and its subtable list is what gets published to the property composite.
	 */
	private SubtableProperties subtableProperties;

	/**
	 * The layout must be built before setSubtables, because that method fills the tree created in
	 * buildMainLayout.
	 */
	public SubtableEditorWindow(SubtableProperties subtableProperties) {
		super("Subtables");
		this.subtableProperties = subtableProperties;
		buildMainLayout();
		setContent(mainLayout);
		setWidth(500, UNITS_PIXELS);
		setHeight(600, UNITS_PIXELS);
		setModal(true);
		center();
		setSubtables(subtableProperties.getSubtables());
	}

	private void buildMainLayout() {
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(false);

		// action bar
		actionBar = new HorizontalLayout();
		actionBar.setSizeUndefined();
		// Margins only on top and left, in MarginInfo order top, right, bottom, left.
		actionBar.setMargin(new Layout.MarginInfo(true, false, false, true));
		actionBar.setSpacing(true);

		addSelect = new NativeSelect();
		addSelect.setWidth(100, UNITS_PIXELS);
		addSelect.setImmediate(true);
		// Subtable is always offered; the tree selection listener adds and removes the Column
		// entry.
		addSelect.addItem("Subtable");

		// The select is immediate, so choosing an entry acts at once; each add method resets the
		// value to null, which fires this listener again and matches neither branch.
		addSelect.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if (addSelect.getValue() == "Subtable") {
					addNewSubtable();
				} else {
					if (addSelect.getValue() == "Column") {
						// A selected column is not a valid parent, so a new column goes into that
						// column's parent subtable.
						Object selectedItemId = tree.getValue();
						if (selectedItemId != null) {
							if (selectedItemId instanceof Subtable) {
								addNewColumn((Subtable) selectedItemId);
							} else {
								addNewColumn((Subtable) tree.getParent(selectedItemId));
							}
						}
					}
				}
			}
		});

		removeButton = new Button("Remove");
		removeButton.setEnabled(false);
		removeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Remove is only enabled while an item is selected, but the null check still
				// guards the click.
				Object selectedItemId = tree.getValue();
				if (selectedItemId != null) {
					if (selectedItemId instanceof Subtable) {
						Subtable subtable = ((Subtable) selectedItemId);
						// References are cleared across the whole worksheet node tree before the
						// model removal, first for every column of the subtable, then for the
						// subtable itself.
						removeAllReferencesForColumns(subtableProperties.getParent(),
								subtable.getColumns());
						removeAllReferencesForSubtable(subtableProperties.getParent(), subtable);
						subtableProperties.removeSubtable(((Subtable) selectedItemId));
					} else {
						SubtableColumn subtableColumn = (SubtableColumn) selectedItemId;
						// The parent must be looked up before removeItemRecursively drops the item
						// and its parent link.
						Subtable subtable = (Subtable) treeDataSource.getParent(selectedItemId);
						removeAllReferencesForColumns(subtableProperties.getParent(),
								Arrays.asList(subtableColumn));
						subtable.getColumns().remove(selectedItemId);
					}
					// For a subtable this also removes its column children from the tree. Clearing
					// the selection then runs the tree listener, which empties the edit table,
					// drops Column and disables Remove.
					treeDataSource.removeItemRecursively(selectedItemId);
					tree.setValue(null);
					fireSubtableListChange();
				}
			}
		});

		closeButton = new Button("Close");
		closeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				close();
			}
		});

		actionBar.addComponent(new Label("Add:"));
		actionBar.addComponent(addSelect);
		actionBar.addComponent(removeButton);
		actionBar.addComponent(closeButton);

		// tree
		treeDataSource = new HierarchicalContainer();
		tree = new Tree();
		tree.setImmediate(true);
		tree.setSelectable(true);
		tree.setContainerDataSource(treeDataSource);
		tree.addListener(new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				if (tree.getValue() != null) {
					editEntry();
					removeButton.setEnabled(true);
					// Column is offered only while something is selected, because a new column
					// needs a subtable to go into.
					addSelect.addItem("Column");
				} else {
					addSelect.removeItem("Column");
					editTable.removeAllItems();
					removeButton.setEnabled(false);
				}
			}
		});

		VerticalLayout treeLayout = new VerticalLayout();
		treeLayout.setSizeFull();
		treeLayout.addComponent(new HeaderLayout("Subtables"));
		treeLayout.addComponent(tree);
		treeLayout.setExpandRatio(tree, 1f);

		// edit table
		editTable = new Table();
		editTable.setSelectable(true);
		editTable.addStyleName("components-inside");
		// The Value column holds live Field components, one editor per property row.
		editTable.addContainerProperty("Property", String.class, null);
		editTable.addContainerProperty("Value", Field.class, null);
		editTable.setColumnExpandRatio("Property", 0.5f);
		editTable.setColumnExpandRatio("Value", 0.5f);
		editTable.setSizeFull();
		editTable.setColumnHeaderMode(Table.COLUMN_HEADER_MODE_HIDDEN);

		VerticalLayout editTableLayout = new VerticalLayout();
		editTableLayout.setSizeFull();
		editTableLayout.addComponent(new HeaderLayout("Common"));
		editTableLayout.addComponent(editTable);
		editTableLayout.setExpandRatio(editTable, 1f);

		// split panel
		splitPanel = new HorizontalSplitPanel();
		splitPanel.setSizeFull();
		splitPanel.setFirstComponent(treeLayout);
		splitPanel.setSecondComponent(editTableLayout);
		// Tree gets 30 percent of the width, the edit table the remaining 70.
		splitPanel.setSplitPosition(30, UNITS_PERCENTAGE);

		// add components to layout
		mainLayout.addComponent(actionBar);
		mainLayout.addComponent(splitPanel);
		mainLayout.setExpandRatio(splitPanel, 1f);
	}

	/**
	 * Appends a STRING column named NewColumn to the subtable's list and to the tree under it. It
	 * then expands the subtable and selects the column, which makes the tree listener show its
	 * edit fields.
	 */
	protected void addNewColumn(Subtable subtable) {
		SubtableColumn newColumn = new SubtableColumn("NewColumn", SubtableDataType.STRING);
		subtable.getColumns().add(newColumn);
		tree.addItem(newColumn);
		tree.setParent(newColumn, subtable);
		tree.expandItem(subtable);
		tree.setValue(newColumn);
		addSelect.setValue(null);
	}

	protected void addNewSubtable() {
		// The new subtable becomes a root item and is selected, so its edit fields appear before
		// it is added to the model list and published.
		Subtable subtable = new Subtable("NewSubtable", "Created new", null);
		tree.addItem(subtable);
		tree.setValue(subtable);
		subtableProperties.addSubtable(subtable);
		addSelect.setValue(null);
		fireSubtableListChange();
	}

	/**
	 * Rebuilds the edit table for the current tree selection. A Subtable gets name and description
	 * rows. Any other selection is cast to SubtableColumn and gets name and type rows.
	 */
	private void editEntry() {
		editTable.removeAllItems();
		Object itemId = tree.getValue();

		// common value listener
		Property.ValueChangeListener nameChangeListener = new Property.ValueChangeListener() {
			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				tree.requestRepaint();
				fireSubtableListChange();
			};
		};

		if (itemId instanceof Subtable) {
			Subtable subtable = (Subtable) itemId;

			// name
			SubtableProperty nameProperty = new SubtableProperty(subtableProperties, "name",
					WorksheetPropertyConstants.WorksheetPropertyType.STRING, subtable.getName(), subtable);
			SubtableProperty descriptionProperty = new SubtableProperty(
					subtableProperties, "description", WorksheetPropertyConstants.WorksheetPropertyType.STRING,
					subtable.getDescription(), subtable);
			Field nameEditField = new PropertyEditFieldControl(nameProperty).getEditField();
			nameEditField.addListener(nameChangeListener);

			// A null item id lets the table generate one; rows are never looked up by id, only
			// cleared together by removeAllItems.
			editTable.addItem(new Object[] { "name", nameEditField }, null);

			// description
			Field descriptionEditField = new PropertyEditFieldControl(descriptionProperty)
					.getEditField();
			descriptionEditField.addListener(nameChangeListener);
			editTable.addItem(new Object[] { "description", descriptionEditField }, null);
		} else {
			// The tree only ever holds Subtable and SubtableColumn items, so the else branch
			// treats the selection as a column.
			SubtableColumn column = (SubtableColumn) itemId;

			// name
			SubtableColumnProperty nameProperty = new SubtableColumnProperty(subtableProperties,
					"name", WorksheetPropertyConstants.WorksheetPropertyType.STRING, column.getName(), column);
			// The type row uses SUBTABLE_DATA_TYPE rather than STRING, so PropertyEditFieldControl
			// can build a different kind of field for it.
			SubtableColumnProperty typeProperty = new SubtableColumnProperty(subtableProperties,
					"type", WorksheetPropertyConstants.WorksheetPropertyType.SUBTABLE_DATA_TYPE, column.getType(),
					column);
			Field nameEditField = new PropertyEditFieldControl(nameProperty).getEditField();
			nameEditField.addListener(nameChangeListener);
			editTable.addItem(new Object[] { "name", nameEditField }, null);

			// type
			Field typeEditField = new PropertyEditFieldControl(typeProperty).getEditField();
			typeEditField.addListener(nameChangeListener);
			editTable.addItem(new Object[] { "type", typeEditField }, null);
		}
	}

	/**
	 * Clears the tree, then adds each subtable as a root with its columns as children in list
	 * order. Calling it again replaces the tree contents rather than adding duplicates.
	 */
	private void setSubtables(List<Subtable> subtables) {
		tree.removeAllItems();
		for (Subtable subtable : subtables) {
			tree.addItem(subtable);
			for (SubtableColumn column : subtable.getColumns()) {
				tree.addItem(column);
				tree.setParent(column, subtable);
			}
		}
	}

	/**
	 * Passes the current list of subtables to the property composite so that
	 * all fields depending on it get updated.
	 */
	private void fireSubtableListChange() {
		// getApplication is non-null only once the window is attached, and the cast requires that
		// application to be a FormDesignerApplication.
		FormDesignerApplication application = (FormDesignerApplication) getApplication();
		application.getLayoutComposite().getSettingsComposite().getPropertyComposite()
		.updateSubtableList(subtableProperties.getSubtables());
	}

	/**
	 * Depth-first walk from the given node through all descendants. It clears every subtable
	 * property whose value equals the removed subtable. Nodes without that property, or with no
	 * value set, are skipped.
	 */
	private void removeAllReferencesForSubtable(AbstractWorksheetNode node, Subtable subtable) {
		// check this node
		WorksheetProperty prop = node.getProperty("subtable");
		if (prop != null && prop.getValue() != null && prop.getValue().equals(subtable)) {
			prop.setValue(null);
		}

		// check children
		for (AbstractWorksheetNode child : node.getChildNodes()) {
			removeAllReferencesForSubtable(child, subtable);
		}
	}

	/**
	 * Same walk for subtablecolumn properties, clearing a value if it is any of the given columns.
	 * For example, removing a subtable with columns A and B clears every node whose column
	 * property is A or B.
	 */
	private void removeAllReferencesForColumns(AbstractWorksheetNode node, List<SubtableColumn> columns) {
		// check this node
		WorksheetProperty prop = node.getProperty("subtablecolumn");
		if (prop != null && prop.getValue() != null && columns.contains(prop.getValue())) {
			prop.setValue(null);
		}

		// check children
		for (AbstractWorksheetNode child : node.getChildNodes()) {
			removeAllReferencesForColumns(child, columns);
		}
	}
}
