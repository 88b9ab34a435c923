package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.data.Property;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.NativeSelect;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.AttachmentColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.ButtonColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.CheckColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.DropDownColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.FileColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.ImageColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.LinkColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewColumnProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.SubtableViewProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.subtable.TextColumnProperties;
import de.bellero.adept2.extensions.formdesigner.ui.base.HeaderLayout;
import de.bellero.adept2.extensions.formdesigner.ui.settings.PropertiesComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.List;

/**
 * Modal editor for the columns of a subtable view. The table lists the column nodes on the left
 * and shows the selected node's properties on the right.
 */
public class SubtableColumnEditorWindow extends Window
{
	private static final String IMAGE_COLUMN = "Image Column";
	private static final String ATTACHMENT_COLUMN = "Attachment Column";
	private static final String BUTTON_COLUMN = "Button Column";
	private static final String LINK_COLUMN = "Link Column";
	private static final String FILE_COLUMN = "File Column";
	private static final String CHECK_COLUMN = "Check Column";
	private static final String DROP_DOWN_COLUMN = "Drop Down Column";
	private static final String TEXT_COLUMN = "Text Column";

	private VerticalLayout mainLayout;
	private HorizontalLayout actionBar;
	private NativeSelect addSelect;
	private Button moveUpButton;
	private Button moveDownButton;
	private Button removeButton;
	private Button closeButton;
	private HorizontalSplitPanel splitPanel;
	private Table columnTable;
	private PropertiesComponent propertiesComposite;

	private BeanItemContainer<String> columnTypes;
	private SubtableViewProperties subtableViewProperties;
	/** One listener for all column names; it is removed from them when the window closes. */
	private final PropertyChangeListener nameListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			refreshColumnTable();
		}
	};

	/**
	 * Creates a new {@link SubtableColumnEditorWindow}.
	 * 
	 * @param subtableViewProperties
	 *            The subtable view properties.
	 */
	public SubtableColumnEditorWindow(SubtableViewProperties subtableViewProperties)
	{
		super("Subtable Columns");
		this.subtableViewProperties = subtableViewProperties;

		// build
		buildMainLayout();
		setContent(mainLayout);

		// set properties
		setWidth(600, UNITS_PIXELS);
		setHeight(700, UNITS_PIXELS);
		setModal(true);
		center();

		// Columns are collected recursively from the whole subtable view, not only from direct
		// children.
		setSubtableColumns(subtableViewProperties.getChildsOfClassRecursivly(SubtableViewColumnProperties.class));
	}

	/**
	 * Builds the main layout.
	 */
	private void buildMainLayout()
	{
		// create main layout, sized full, no margin and spacing set true
		mainLayout = new VerticalLayout();
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(false);

		// create action bar, size undefined
		actionBar = new HorizontalLayout();
		actionBar.setSizeUndefined();
		actionBar.setMargin(new Layout.MarginInfo(true, false, false, true));
		actionBar.setSpacing(true);

		// create Select with width 100 pixels
		addSelect = new NativeSelect();
		addSelect.setImmediate(true);
		addSelect.setWidth(100, UNITS_PIXELS);
		// set container items
		columnTypes = new BeanItemContainer<String>(String.class);
		columnTypes.addAll(Arrays
				.asList(TEXT_COLUMN, DROP_DOWN_COLUMN, CHECK_COLUMN, FILE_COLUMN, LINK_COLUMN, BUTTON_COLUMN, ATTACHMENT_COLUMN, IMAGE_COLUMN));
		addSelect.setContainerDataSource(columnTypes);
		// add value change listener
		addSelect.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event)
			{
				Object value = addSelect.getValue();
				// Null arrives when addNewColumn resets the select after adding a column.
				if (value != null)
				{
					addNewColumn((String) value);
				}
			}
		});

		// create buttons, disable if necessary and add listeners
		moveUpButton = new Button("Up");
		moveUpButton.setEnabled(false);
		moveUpButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// The button is enabled only while a row is selected, so the value passed here is
				// non-null.
				moveColumnUp((SubtableViewColumnProperties) columnTable.getValue());
			}
		});
		moveDownButton = new Button("Down");
		moveDownButton.setEnabled(false);
		moveDownButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				moveColumnDown((SubtableViewColumnProperties) columnTable.getValue());
			}
		});
		removeButton = new Button("Remove");
		removeButton.setEnabled(false);
		removeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// remove selected column node and selected item
				Object value = columnTable.getValue();
				if (value != null)
				{
					// The node is removed from the model and its row from the table, keeping the
					// two in step.
					subtableViewProperties.removeChildNode((AbstractWorksheetNode) value);
					columnTable.removeItem(value);
				}
			}
		});
		closeButton = new Button("Close");
		closeButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				close();
			}
		});

		// add components to action bar
		actionBar.addComponent(new Label("Add:"));
		actionBar.addComponent(addSelect);
		actionBar.addComponent(removeButton);
		actionBar.addComponent(moveUpButton);
		actionBar.addComponent(moveDownButton);
		actionBar.addComponent(closeButton);

		// create split panel, size full
		splitPanel = new HorizontalSplitPanel();
		splitPanel.setSizeFull();

		// create table, immediate true, size full, selectable true and no headers
		columnTable = new Table();
		columnTable.setImmediate(true);
		columnTable.setSizeFull();
		columnTable.setSelectable(true);
		// column header mode hidden
		columnTable.setColumnHeaderMode(Table.COLUMN_HEADER_MODE_HIDDEN);
		// container properties
		columnTable.addContainerProperty("Column", SubtableViewColumnProperties.class, null);
		// add value change listener
		columnTable.addListener(new Property.ValueChangeListener() {
			public void valueChange(Property.ValueChangeEvent event)
			{
				// Remove, Up and Down are usable only while a column is selected. Clearing the
				// selection also empties the properties panel.
				boolean selected = columnTable.getValue() != null;
				removeButton.setEnabled(selected);
				moveUpButton.setEnabled(selected);
				moveDownButton.setEnabled(selected);
				if (selected)
				{
					editColumn();
				}
				else
				{
					propertiesComposite.setCurrentNode(null);
				}
			}
		});

		// create properties component
		propertiesComposite = new PropertiesComponent();
		propertiesComposite.setSizeFull();

		// columnTableLayout to display column header and table
		VerticalLayout columnTableLayout = new VerticalLayout();
		columnTableLayout.setSizeFull();
		columnTableLayout.addComponent(new HeaderLayout("Columns"));
		columnTableLayout.addComponent(columnTable);
		columnTableLayout.setExpandRatio(columnTable, 1f);
		// add table and properties composite to split panel
		splitPanel.setFirstComponent(columnTableLayout);
		splitPanel.setSecondComponent(propertiesComposite);
		// The column list takes 30% of the width and the properties panel takes the rest.
		splitPanel.setSplitPosition(30, UNITS_PERCENTAGE);
		// add components to main layout
		mainLayout.addComponent(actionBar);
		mainLayout.addComponent(splitPanel);
		mainLayout.setExpandRatio(splitPanel, 1f);
	}

	/**
	 * Edits a selected column.
	 */
	private void editColumn()
	{
		Object value = columnTable.getValue();
		if (value != null)
		{
			AbstractWorksheetNode node = (AbstractWorksheetNode) value;
			propertiesComposite.setCurrentNode(node);
			// Renaming the column rebuilds the table so its row shows the new name. The listener
			// set keeps one entry, so selecting the column again adds no further listener.
			node.getProperty("name").addChangeListener(nameListener);
		}
	}

	/**
	 * Sets the subtable columns.
	 * 
	 * @param subtableColumnNodes
	 *            The subtable columns.
	 */
	private void setSubtableColumns(List<AbstractWorksheetNode> subtableColumnNodes)
	{
		columnTable.removeAllItems();
		for (AbstractWorksheetNode node : subtableColumnNodes)
		{
			if (node instanceof SubtableViewColumnProperties)
			{
				// The item id is the node itself, so refreshColumnTable can reselect the same node
				// after rebuilding the rows.
				columnTable.addItem(new Object[] { node }, node);
			}
		}
	}

	/**
	 * Adds a new column of the given type.
	 * 
	 * @param columnType
	 *            The column type.
	 */
	protected void addNewColumn(String columnType)
	{
		SubtableViewColumnProperties newColumn = null;
		if (ATTACHMENT_COLUMN.equals(columnType))
		{
			newColumn = new AttachmentColumnProperties(subtableViewProperties);
		}
		else if (BUTTON_COLUMN.equals(columnType))
		{
			newColumn = new ButtonColumnProperties(subtableViewProperties);
		}
		else if (CHECK_COLUMN.equals(columnType))
		{
			newColumn = new CheckColumnProperties(subtableViewProperties);
		}
		else if (DROP_DOWN_COLUMN.equals(columnType))
		{
			newColumn = new DropDownColumnProperties(subtableViewProperties);
		}
		else if (FILE_COLUMN.equals(columnType))
		{
			newColumn = new FileColumnProperties(subtableViewProperties);
		}
		else if (IMAGE_COLUMN.equals(columnType))
		{
			newColumn = new ImageColumnProperties(subtableViewProperties);
		}
		else if (LINK_COLUMN.equals(columnType))
		{
			newColumn = new LinkColumnProperties(subtableViewProperties);
		}
		else if (TEXT_COLUMN.equals(columnType))
		{
			newColumn = new TextColumnProperties(subtableViewProperties);
		}
		// set name of new column
		newColumn.setPropertyValue("name", columnType);
		// add to table and as child node
		columnTable.addItem(new Object[] { newColumn }, newColumn);
		subtableViewProperties.addChildNode(newColumn);
		// reset select
		addSelect.setValue(null);
	}

	/**
	 * Moves the given column up.
	 * 
	 * @param column
	 *            The column to move up.
	 */
	private void moveColumnUp(SubtableViewColumnProperties column)
	{
		// The order is changed in the model first, and the table is then rebuilt from it.
		subtableViewProperties.moveColumnUp(column);
		refreshColumnTable();
	}

	/**
	 * Moves the given column down.
	 * 
	 * @param column
	 *            The column to move down.
	 */
	private void moveColumnDown(SubtableViewColumnProperties column)
	{
		subtableViewProperties.moveColumnDown(column);
		refreshColumnTable();
	}

	/**
	 * Refresh the column table.
	 */
	public void refreshColumnTable()
	{
		// The selection is kept across the rebuild. This works because item ids are the nodes,
		// which stay the same objects after reordering.
		Object value = columnTable.getValue();
		setSubtableColumns(subtableViewProperties.getChildsOfClassRecursivly(SubtableViewColumnProperties.class));
		columnTable.setValue(value);
	}

	@Override
	protected void close()
	{
		// The event is passed straight to propertyChange, so it is delivered even though its old
		// and new values are both null.
		PropertyChangeEvent evt = new PropertyChangeEvent(subtableViewProperties, "subtableProperties", null, null);
		subtableViewProperties.propertyChange(evt);
		for (AbstractWorksheetNode node : subtableViewProperties.getChildsOfClassRecursivly(SubtableViewColumnProperties.class))
		{
			node.getProperty("name").removeChangeListener(nameListener);
		}
		super.close();
	}
}
