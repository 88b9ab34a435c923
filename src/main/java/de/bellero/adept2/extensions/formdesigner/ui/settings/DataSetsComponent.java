/*
 * Shows a form's database connections and their queries as a tree, with a two-column property
 * table below for editing the selected node. setDataSets fills the tree's HierarchicalContainer
 * from a data set list. Context-menu actions from getActions and handleAction add or delete
 * connections and queries in both that container and the DataSetProperties model, then push the
 * new query list to the property composite and mark the form dirty. Selecting a node rebuilds the
 * table with edit fields whose properties call back propertyChange, which repaints the tree and
 * republishes the queries. dataSetProperties is looked up in attach or injected by
 * setDataSetProperties, and handleAction and valueChange dereference it, so it must be set before
 * either runs.
 */
package de.bellero.adept2.extensions.formdesigner.ui.settings;

import com.vaadin.data.Item;
import com.vaadin.data.Property;
import com.vaadin.data.util.HierarchicalContainer;
import com.vaadin.event.Action;
import com.vaadin.event.FieldEvents;
import com.vaadin.ui.Button;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Field;
import com.vaadin.ui.Panel;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextArea;
import com.vaadin.ui.Tree;
import com.vaadin.ui.VerticalLayout;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.dataset.DataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBDataSet;
import de.bellero.adept2.extensions.formdesigner.model.dataset.dbdataset.DBQuery;
import de.bellero.adept2.extensions.formdesigner.model.properties.PropertyEditFieldControl;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DBDataSetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DBQueryProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.dataset.DataSetProperties;
import de.bellero.adept2.extensions.formdesigner.ui.menubar.view.TextEditMode;
import de.bellero.adept2.extensions.formdesigner.ui.windows.GenericEditorWindow;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Component which allows for managing data set connections of a form.
 * 
 */
@SuppressWarnings("serial")
public class DataSetsComponent extends CustomComponent implements
		Action.Handler, Property.ValueChangeListener, PropertyChangeListener {

	private static final long serialVersionUID = 4746285463195933963L;

	public static final String TITLE = "Data Sets";

	/**
	 * Id of the single container property that setDataSets fills for every tree node: the data set
	 * object itself for connections, the query's toString() for queries.
	 */
	public static final String DATA_SET_TITLE = "name";

	/**
	 * Main Vertical Layout.
	 */
	private VerticalLayout mainLayout;

	/**
	 * Connections panel.
	 */
	private Panel connectionsPanel;

	/**
	 * Layout for Connections panel.
	 */
	private VerticalLayout connectionsPanelLayout;

	/**
	 * Container for the connections tree.
	 */
	private HierarchicalContainer treeContainerDataSource;

	/**
	 * Connection properties panel.
	 */
	private Table connectionPropertiesTable;

	private static final Action ACTION_ADD_CONNECTION = new Action(
			"Add Connection");

	private static final Action ACTION_DELETE_CONNECTION = new Action(
			"Delete Connection");

	private static final Action ACTION_ADD_QUERY = new Action("Add Query");

	private static final Action ACTION_DELETE_QUERY = new Action("Delete Query");

	/**
	 * getActions returns this set when the context menu targets no node, so the empty tree area
	 * only offers adding a connection.
	 */
	private static final Action[] TREE_ROOT_ACTIONS = new Action[] { ACTION_ADD_CONNECTION };

	/**
	 * Offered on connection nodes; this is the only set containing ACTION_ADD_QUERY, which is why
	 * handleAction can cast the target of that action to DBDataSet.
	 */
	private static final Action[] CONNECTION_ACTIONS = new Action[] {
			ACTION_ADD_CONNECTION, ACTION_DELETE_CONNECTION, ACTION_ADD_QUERY };

	/**
	 * Returned for every non-null target that is not a DataSet, which in this tree means a DBQuery
	 * node.
	 */
	private static final Action[] QUERY_ACTIONS = new Action[] { ACTION_DELETE_QUERY };

	private static final String PROPERTIES_TABLE_FIRST_COLUMN = "Property";

	private static final String PROPERTIES_TABLE_SECOND_COLUMN = "Value";

	/**
	 * Tree with all data sets configured within the form.
	 */
	private Tree dataSetsTree;

	/**
	 * Model node holding the form's data sets; new and deleted connections are registered here,
	 * and it is the parent passed to every DBDataSetProperty and DBQueryProperty.
	 */
	private DataSetProperties dataSetProperties;

	/**
	 * Button to open SQLQueryEditor
	 */
	private Button editorButton;
	/**
	 * The Command text area that last gained focus; editorButton hands it to the editor window. It
	 * stays null until such a focus, and the button is hidden until then.
	 */
	private Field fieldToEdit;

	/**
	 * buildMainLayout must run first because it creates connectionsPanel, which the tree is added
	 * to further down; the tree has no container until setDataSets or the first handled action.
	 */
	public DataSetsComponent() {
		buildMainLayout();
		setCompositionRoot(mainLayout);
		dataSetsTree = new Tree();
		dataSetsTree.setImmediate(true);
		dataSetsTree.setWidth("100%");
		dataSetsTree.setHeight("100%");
		// Registers this component as the tree's Action.Handler, so right-clicks reach getActions
		// and handleAction.
		dataSetsTree.addActionHandler(this);
		connectionsPanel.addComponent(dataSetsTree);
		// Selection changes arrive in valueChange; setImmediate(true) above sends each selection
		// to the server at once, so the property table follows every click.
		dataSetsTree.addListener(this);
		dataSetsTree.setDragMode(Tree.TreeDragMode.NODE);
	}

	/**
	 * Called when the component has been attached to the application.
	 */
	@Override
	public void attach() {
		// The superclass attach runs first so that getApplication below reaches the running
		// FormDesignerApplication.
		super.attach();

		FormDesignerApplication application = (FormDesignerApplication) getApplication();
		// Fetches the DataSetProperties child of the current form model, overwriting any value set
		// earlier through setDataSetProperties.
		dataSetProperties = (DataSetProperties) application
				.getLayoutComposite().getEditorView().getFormModel()
				.getChildOfClass(DataSetProperties.class);
	}

	/**
	 * Builds main layout.
	 * 
	 * @return main layout
	 */
	private VerticalLayout buildMainLayout() {
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(true);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setMargin(false);

		// top-level component properties
		setWidth("100.0%");
		setHeight("100.0%");

		// Both builders also assign these fields themselves; the assignments here only repeat
		// that.
		connectionsPanel = buildConnectionsPanel();
		connectionPropertiesTable = buildConnectionPropertiesPanel();

		mainLayout.addComponent(connectionsPanel);
		mainLayout.addComponent(connectionPropertiesTable);
		
		// Equal ratios split the height left over by the editor button evenly between the tree
		// panel and the property table.
		mainLayout.setExpandRatio(connectionsPanel, 0.5f);
		mainLayout.setExpandRatio(connectionPropertiesTable, 0.5f);

		editorButton = new Button("Open editor");
		editorButton.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// Opens the SQL editor on fieldToEdit, the Command text area that most recently
				// gained focus.
				GenericEditorWindow window = new GenericEditorWindow(
						TextEditMode.SQL_QUERY_EDITING, "SQL Query Editor",
						fieldToEdit, (FormDesignerApplication) getApplication());

				window.setModal(true);
				getWindow().addWindow(window);
			}
		});
		// Shown only by the focus listener attached to the Command field in valueChange.
		editorButton.setVisible(false);
		mainLayout.addComponent(editorButton);
		return mainLayout;
	}

	/**
	 * Builds Connection Properties Panel.
	 * 
	 * @return Table Component
	 */
	private Table buildConnectionPropertiesPanel() {
		connectionPropertiesTable = new Table();
		connectionPropertiesTable.setImmediate(true);

		// general properties
		connectionPropertiesTable.setWidth("100.0%");
		connectionPropertiesTable.setHeight("100.0%");

		connectionPropertiesTable.addStyleName("components-inside");

		// add columns
		connectionPropertiesTable.addContainerProperty(
				PROPERTIES_TABLE_FIRST_COLUMN, String.class, null);
		// The second column holds Field components, so each row carries a live edit control rather
		// than plain text.
		connectionPropertiesTable.addContainerProperty(
				PROPERTIES_TABLE_SECOND_COLUMN, Field.class, null);
		// The Property column is fixed at 150 pixels; the expand ratio gives all remaining width
		// to the Value column.
		connectionPropertiesTable.setColumnWidth(
				PROPERTIES_TABLE_FIRST_COLUMN, 150);
		connectionPropertiesTable.setColumnExpandRatio(
				PROPERTIES_TABLE_SECOND_COLUMN, 1.0f);
		return connectionPropertiesTable;
	}

	/**
	 * Builds Connections Panel.
	 * 
	 * @return panel
	 */
	private Panel buildConnectionsPanel() {
		// connections panel
		connectionsPanel = new Panel();
		connectionsPanel.setImmediate(true);
		connectionsPanel.setWidth("100.0%");
		connectionsPanel.setHeight("100.0%");
		connectionsPanel.setCaption("Connections");

		// connections panel: inner layout
		connectionsPanelLayout = new VerticalLayout();
		connectionsPanelLayout.setImmediate(true);
		connectionsPanelLayout.setWidth("100.0%");
		connectionsPanelLayout.setHeight("100.0%");
		connectionsPanelLayout.setMargin(false);
		// Panel.addComponent delegates to the content layout, so the tree added in the constructor
		// lands in this full-size, margin-free layout.
		connectionsPanel.setContent(connectionsPanelLayout);
		return connectionsPanel;
	}

	/**
	 * Shows data sets configured within the form.
	 * 
	 * @param dataSets
	 *            the data sets to show
	 */
	public void setDataSets(List<DataSet> dataSets) {
		// A fresh container replaces the old one on each call. Item ids are the DataSet and
		// DBQuery objects themselves, which is what getActions, handleAction and valueChange later
		// test and cast.
		treeContainerDataSource = new HierarchicalContainer();
		treeContainerDataSource.addContainerProperty(DATA_SET_TITLE,
				Object.class, null);

		for (DataSet ds : dataSets) {
			// add connection to tree
			// set the caption property of for this node
			Item item = treeContainerDataSource.addItem(ds);
			item.getItemProperty(DATA_SET_TITLE).setValue(ds);

			// a node is always expandable
			treeContainerDataSource.setChildrenAllowed(ds, true);

			// Only DBDataSet nodes get query children; other DataSet kinds still show as
			// expandable nodes with no children.
			if (ds instanceof DBDataSet) {
				DBDataSet dbDataSet = (DBDataSet) ds;

				// add all queries of the connection to tree
				List<DBQuery> queries = dbDataSet.getQueries();
				for (DBQuery abstractDBQuery : queries) {
					item = treeContainerDataSource.addItem(abstractDBQuery);
					// set the caption property for this sub-item and set the
					// parent
					item.getItemProperty(DATA_SET_TITLE).setValue(
							abstractDBQuery.toString());
					// The parent link lets removeItemRecursively in handleAction drop a
					// connection's queries together with it.
					treeContainerDataSource.setParent(abstractDBQuery,
							dbDataSet);
					treeContainerDataSource.setChildrenAllowed(
							abstractDBQuery, false);
				}

			}
		}
		dataSetsTree.setContainerDataSource(treeContainerDataSource);
	}

	@Override
	public Action[] getActions(Object target, Object sender) {
		// Any non-null target that is not a DataSet is treated as a query node.
		if (target != null) {
			if (target instanceof DataSet) {
				// target is connection
				return CONNECTION_ACTIONS;
			} else {
				return QUERY_ACTIONS;
			}
		}
		return TREE_ROOT_ACTIONS;
	}

	@Override
	public void handleAction(Action action, Object sender, Object target) {
		// no data sets in the tree yet, build it
		if (dataSetsTree.getContainerDataSource() == null) {
			// Builds an empty HierarchicalContainer on first use, so the add branches have a
			// container and the delete branch's cast succeeds.
			setDataSets(Collections.EMPTY_LIST);
		}

		// A new connection is always added at the root, whatever the target, and is registered in
		// the model before it appears in the tree.
		if (action == ACTION_ADD_CONNECTION) {
			DBDataSet dbDataSet = new DBDataSet();
			dataSetProperties.addDataSet(dbDataSet);
			dataSetsTree.addItem(dbDataSet);
			dataSetsTree.setChildrenAllowed(dbDataSet, true);
		}

		if (action == ACTION_ADD_QUERY && target != null) {
			DBDataSet dbDataSet = (DBDataSet) target;
			// The query stores its connection's ID; the delete-query branch later uses that ID
			// with getDataSetByID to find the connection again.
			DBQuery dbQuery = new DBQuery(dbDataSet.getID());
			dbDataSet.addQuery(dbQuery);
			// Children are allowed and the node is expanded so the new query is visible under its
			// connection at once.
			dataSetsTree.setChildrenAllowed(target, true);
			dataSetsTree.expandItem(target);

			dataSetsTree.addItem(dbQuery);
			dataSetsTree.setParent(dbQuery, target);
			dataSetsTree.setChildrenAllowed(dbQuery, false);
		}

		if ((action == ACTION_DELETE_CONNECTION || action == ACTION_DELETE_QUERY)
				&& target != null) {
			HierarchicalContainer containerDataSource = (HierarchicalContainer) dataSetsTree
					.getContainerDataSource();
			// Removes the node and, for a connection, all its query children; the property table
			// is cleared because it may be showing fields of the removed node.
			containerDataSource.removeItemRecursively(target);
			connectionPropertiesTable.removeAllItems();

			if (action == ACTION_DELETE_CONNECTION) {
				// Every "databasequery" property in the form that points at one of this
				// connection's queries is set to null before the data set leaves the model. For
				// example, with queries q1 and q2, a control whose value is q2 ends up with null.
				DBDataSet dbDataSet = (DBDataSet) target;
				// references from property to db dataset are not allowed anymore
				removeAllReferencesForQueries(
						dataSetProperties.getParent(),
						dbDataSet.getQueries());
				dataSetProperties.removeDataSet(dbDataSet);
			} else if (action == ACTION_DELETE_QUERY) {
				DBQuery dbQuery = (DBQuery) target;
				// references from property to db query are not allowed anymore
				removeAllReferencesForQueries(dataSetProperties.getParent(),
						Arrays.asList(dbQuery));
				// The parent connection is found through the data set ID stored in the query when
				// it was created.
				DBDataSet dbDataSet = dataSetProperties.getDataSetByID(dbQuery
						.getDataSetID());
				dbDataSet.removeQuery(dbQuery);
			}
		}
		// Runs after every handled action, so the query list is republished and the form marked
		// dirty on each action.
		fireQueryListChange();
	}

	/**
	 * Sends all queries of all data sets to the property composite, so its query list matches the
	 * model, and flags the form as changed.
	 */
	private void fireQueryListChange() {
		FormDesignerApplication application = (FormDesignerApplication) getApplication();
		application.getLayoutComposite().getSettingsComposite()
				.getPropertyComposite()
				.updateQueryList(dataSetProperties.getAllQueries());
		application.getFormDesignerControl().setDirty(application, true);
	}

	@Override
	public void valueChange(Property.ValueChangeEvent event) {
		// Only selection changes of the tree are handled; events from other properties are
		// ignored.
		if (event.getProperty() == dataSetsTree) {
			// The table is always cleared first, so an empty selection or a node of another type
			// leaves it empty.
			dataSetsTree.requestRepaint();
			connectionPropertiesTable.removeAllItems();
			if (dataSetsTree.getValue() instanceof DBDataSet) {
				DBDataSet dbDataSet = (DBDataSet) (dataSetsTree.getValue());
				// Each connection row pairs a DBDataSetProperty bound to dbDataSet with an edit
				// field from PropertyEditFieldControl. This component listens to each property,
				// and a null item id lets the table generate one. Six rows result: Name, Username,
				// Password, Type, Database Name and Server URL.
				DBDataSetProperty nameProperty = new DBDataSetProperty(
						dataSetProperties, "Name",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING, dbDataSet.getName(),
						dbDataSet);
				nameProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						nameProperty.getName(),
						(new PropertyEditFieldControl(nameProperty))
								.getEditField() }, null);
				DBDataSetProperty userNameProperty = new DBDataSetProperty(
						dataSetProperties, "Username",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING,
						dbDataSet.getUsername(), dbDataSet);
				userNameProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						userNameProperty.getName(),
						(new PropertyEditFieldControl(userNameProperty))
								.getEditField() }, null);
				DBDataSetProperty passwordProperty = new DBDataSetProperty(
						dataSetProperties, "Password",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING,
						dbDataSet.getPassword(), dbDataSet);
				passwordProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						passwordProperty.getName(),
						(new PropertyEditFieldControl(passwordProperty))
								.getEditField() }, null);
				// Type uses the DATA_SET_TYPE property kind and passes the current type as its
				// string form.
				DBDataSetProperty typeProperty = new DBDataSetProperty(
						dataSetProperties, "Type",
						WorksheetPropertyConstants.WorksheetPropertyType.DATA_SET_TYPE, dbDataSet
								.getType().toString(), dbDataSet);
				typeProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						typeProperty.getName(),
						(new PropertyEditFieldControl(typeProperty))
								.getEditField() }, null);
				// add database name property
				DBDataSetProperty databaseNameProperty = new DBDataSetProperty(
						dataSetProperties, "Database Name",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING, dbDataSet.getDatabaseName(), dbDataSet);
				databaseNameProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						databaseNameProperty.getName(),
						(new PropertyEditFieldControl(databaseNameProperty))
								.getEditField() }, null);
				// add server url property
				DBDataSetProperty serverURLProperty = new DBDataSetProperty(
						dataSetProperties, "Server URL",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING, dbDataSet.getServerURL(),
						dbDataSet);
				serverURLProperty.addChangeListener(this);
				connectionPropertiesTable.addItem(new Object[] {
						serverURLProperty.getName(),
						(new PropertyEditFieldControl(serverURLProperty))
								.getEditField() }, null);

			} else if (dataSetsTree.getValue() instanceof DBQuery) {
				DBQuery dbQuery = (DBQuery) dataSetsTree.getValue();
				DBQueryProperty nameProperty = new DBQueryProperty(
						dataSetProperties, "Name",
						WorksheetPropertyConstants.WorksheetPropertyType.STRING, dbQuery.getName(),
						dbQuery);
				nameProperty.addChangeListener(this);
				// Fixed item ids 0 and 1 cannot clash, because the table was emptied above.
				connectionPropertiesTable.addItem(new Object[] {
						nameProperty.getName(),
						(new PropertyEditFieldControl(nameProperty))
								.getEditField() }, 0);
				DBQueryProperty commandProperty = new DBQueryProperty(
						dataSetProperties, "Command",
						WorksheetPropertyConstants.WorksheetPropertyType.SQL_STRING, dbQuery.getCommand(),
						dbQuery);
				commandProperty.addChangeListener(this);

				final PropertyEditFieldControl pefc = new PropertyEditFieldControl(
						commandProperty);
				// The cast assumes the edit field made for an SQL_STRING property is a TextArea;
				// any other field type would throw ClassCastException here.
				final TextArea sqlEditTextField = (TextArea) pefc
						.getEditField();
				// Focusing the Command field reveals the editor button and records this field as
				// the one the editor window will edit.
				sqlEditTextField.addListener(new FieldEvents.FocusListener() {

					@Override
					public void focus(FieldEvents.FocusEvent event) {
						// Activate the SQL Query Editor button
						editorButton.setVisible(true);
						fieldToEdit = sqlEditTextField;

					}
				});
				connectionPropertiesTable.addItem(new Object[] {
						commandProperty.getName(), pefc.getEditField() }, 1);

			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Any edit made through the table lands here; the repaint refreshes node captions such as
		// renamed connections, and the query list is republished with the form marked dirty.
		dataSetsTree.requestRepaint();
		fireQueryListChange();
	}

	/**
	 * Sets the data set properties of the form.
	 * 
	 * @param dataSetProperties
	 *            the data set properties
	 */
	public void setDataSetProperties(DataSetProperties dataSetProperties) {
		// attach replaces this value with the one found in the form model.
		this.dataSetProperties = dataSetProperties;
	}

	/**
	 * Remove key/value from property if value is in the given query list.
	 * 
	 * @param node
	 *            the node to start searching at
	 * @param queries
	 *            the queries whose references are removed
	 */
	private void removeAllReferencesForQueries(AbstractWorksheetNode node,
			List<DBQuery> queries) {
		// Checks the node's "databasequery" property and clears it when its value is contained in
		// queries, which compares by equals. The search then recurses depth-first through all
		// child nodes, so the whole subtree below the starting node is covered.
		WorksheetProperty property = node.getProperty("databasequery");
		if (property != null && property.getValue() != null
				&& queries.contains(property.getValue())) {
			property.setValue(null);
		}
		for (AbstractWorksheetNode child : node.getChildNodes()) {
			removeAllReferencesForQueries(child, queries);
		}

	}
}
