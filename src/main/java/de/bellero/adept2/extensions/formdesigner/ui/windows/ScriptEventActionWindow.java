/*
 * A modal window that lists the event actions under a ScriptsProperties node as rows of edit
 * fields and lets the user add or remove them. The constructor first builds the layout, which also
 * creates the three buttons, and only then attaches their click listeners, so that order must
 * stay. Add and Remove change the node's child list directly and then call updateTable, which
 * rebuilds every row from that list. The dirty flag set by those changes reaches the application's
 * form designer control only when the Close button is clicked.
 */
package de.bellero.adept2.extensions.formdesigner.ui.windows;

import com.vaadin.Application;
import com.vaadin.terminal.Resource;
import com.vaadin.terminal.ThemeResource;
import com.vaadin.ui.Button;
import com.vaadin.ui.Embedded;
import com.vaadin.ui.Field;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Table;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;

import de.bellero.adept2.extensions.formdesigner.application.FormDesignerApplication;
import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.properties.EventActionProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.PropertyEditFieldControl;
import de.bellero.adept2.extensions.formdesigner.model.properties.ScriptsProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetPropertyConstants;

/**
 * Window for edit the event actions of a script.
 */
public class ScriptEventActionWindow extends Window
{
	private static final String INFO_MESSAGE = "Please make sure to use double quotes in the script values below. " +
			"If you absolutely have to use single qutoes, make sure they are escaped.";

	private VerticalLayout mainLayout;
	private Table table;
	private HorizontalLayout actionBarLayout;
	private Button buttonAdd;
	private Button buttonRemove;
	private Button buttonClose;
	private ScriptsProperties wsScripts;
	/**
	 * Set only by adding or removing an event action, and read only by the Close button's
	 * listener; edits typed into the table's fields do not set it.
	 */
	private boolean dirty = false;

	/**
	 * Creates a new {@link ScriptEventActionWindow}.
	 * 
	 * @param wsScripts
	 *            The scripts to edit.
	 */
	public ScriptEventActionWindow(final ScriptsProperties wsScripts)
	{
		this.wsScripts = wsScripts;
		// build
		buildMainLayout();
		// buildMainLayout assigns mainLayout as a side effect, so it must run before this call.
		setContent(mainLayout);
		setCaption("Script Event Actions");
		setModal(true);
		setWidth(500, UNITS_PIXELS);
		setHeight(500, UNITS_PIXELS);
		center();
		// add ClickListener to buttonAdd
		buttonAdd.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// create new EventActionProperties
				final EventActionProperties eap = new EventActionProperties(wsScripts);
				// The event type is set before the node is added, so the new row shows the default
				// as soon as the table is rebuilt.
				WorksheetProperty property = eap.getProperty("type");
				// set default event type depending on parent
				if (wsScripts.getParent() instanceof WsForm)
				{
					// Forms default to the load event; any other parent defaults to the click
					// event.
					property.setValue(WorksheetPropertyConstants.ScriptEventType.ONLOAD.displayName());
				}
				else
				{
					property.setValue(WorksheetPropertyConstants.ScriptEventType.ONCLICK.displayName());
				}
				wsScripts.addChildNode(eap);
				// update table
				updateTable();
				dirty = true;
			}
		});
		// add ClickListener to buttonRemove
		buttonRemove.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				// remove event action at given table index
				if (table.getValue() != null)
				{
					// The item id is the row's position among the EventActionProperties rows, as
					// assigned in updateTable. Holding it in an int selects List.remove(int index)
					// rather than remove(Object).
					final int indexToRemove = (Integer) table.getValue();
					wsScripts.getChildNodes().remove(indexToRemove);
					dirty = true;
				}
				updateTable();
			}
		});
		// update table
		updateTable();
		// close button
		buttonClose.addListener(new Button.ClickListener() {
			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				if (dirty)
				{
					Application application = ScriptEventActionWindow.this.getApplication();
					// getApplication returns null while the window is not attached, so the dirty
					// state is then not passed on.
					if (application != null)
					{
						((FormDesignerApplication) application).getFormDesignerControl().setDirty((FormDesignerApplication) application, true);
					}
				}
				close();
			}
		});
	}

	/**
	 * Updates the table.
	 */
	void updateTable()
	{
		// Every row is dropped and recreated, so each call builds fresh edit fields.
		table.removeAllItems();
		for (AbstractWorksheetNode node : wsScripts.getChildNodes())
		{
			// Children of any other type get no row and use up no item id.
			if (node instanceof EventActionProperties)
			{
				EventActionProperties eventActionNode = (EventActionProperties) node;
				PropertyEditFieldControl editFieldForType = new PropertyEditFieldControl(eventActionNode.getProperty("type"));
				PropertyEditFieldControl editFieldForActionType = new PropertyEditFieldControl(eventActionNode.getProperty("actiontype"));
				PropertyEditFieldControl editFieldForValue = new PropertyEditFieldControl(eventActionNode.getProperty("action"));
				// The item id is the row count before insertion, so ids run 0, 1, 2 in list order;
				// the third event action gets id 2. The array order matches the Type, ActionType
				// and Value columns.
				table.addItem(new Object[] { editFieldForType.getEditField(), editFieldForActionType.getEditField(),editFieldForValue.getEditField() }, table.getItemIds().size());
			}
		}
	}

	/**
	 * Besides returning mainLayout, this assigns the table, actionBarLayout and button fields that
	 * the constructor and updateTable rely on.
	 */
	private VerticalLayout buildMainLayout()
	{
		// common part: create layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setWidth("100%");
		mainLayout.setHeight("100%");
		mainLayout.setMargin(false);
		mainLayout.setSpacing(true);
		// info part: create layout
		Resource resource = new ThemeResource("img/info.png");
		Embedded infoImage = new Embedded(null, resource);
		Label infoText = new Label(INFO_MESSAGE);
		HorizontalLayout infoLayout = new HorizontalLayout();
		infoLayout.setHeight("-1");
		infoLayout.setWidth(100, UNITS_PERCENTAGE);
		infoLayout.setSpacing(true);
		infoLayout.setMargin(true);
		infoLayout.addComponent(infoImage);
		infoLayout.addComponent(infoText);
		// The text takes all the remaining width, so the icon keeps its natural size.
		infoLayout.setExpandRatio(infoText, 1f);
		mainLayout.addComponent(infoLayout);
		// actionBarLayout: create layout
		actionBarLayout = buildActionBarLayout();
		mainLayout.addComponent(actionBarLayout);
		// table: create table
		table = new Table();
		table.setImmediate(false);
		table.addStyleName("components-inside");
		// table: columns and column properties
		table.addContainerProperty("Type", Field.class, null);
		table.addContainerProperty("ActionType", Field.class, null);
		table.addContainerProperty("Value", Field.class, null);
		// column size
		table.setColumnWidth("Type", 100);
		// Type stays at 100 pixels and Value absorbs whatever width is left.
		table.setColumnExpandRatio("Value", 1f);
		// optional
		table.setSizeFull();
		table.setSelectable(true);
		// Once a row is selected it cannot be deselected, so Remove keeps acting on some row.
		table.setNullSelectionAllowed(false);
		mainLayout.addComponent(table);
		// The table fills the height left over by the info row and the action bar.
		mainLayout.setExpandRatio(table, 1f);
		return mainLayout;
	}

	private HorizontalLayout buildActionBarLayout()
	{
		// common part: create layout
		actionBarLayout = new HorizontalLayout();
		actionBarLayout.setImmediate(false);
		actionBarLayout.setSpacing(true);
		// MarginInfo takes top, right, bottom and left in that order, so only the left and right
		// sides get a margin.
		actionBarLayout.setMargin(new Layout.MarginInfo(false, true, false, true));
		actionBarLayout.setSizeUndefined();
		// buttonAdd
		buttonAdd = new Button();
		buttonAdd.setCaption("Add event action");
		buttonAdd.setImmediate(true);
		// A size of -1 means undefined, so each button sizes itself to its caption.
		buttonAdd.setWidth("-1px");
		buttonAdd.setHeight("-1px");
		actionBarLayout.addComponent(buttonAdd);
		// buttonRemove
		buttonRemove = new Button();
		buttonRemove.setCaption("Remove event action");
		buttonRemove.setImmediate(true);
		buttonRemove.setWidth("-1px");
		buttonRemove.setHeight("-1px");
		actionBarLayout.addComponent(buttonRemove);
		// buttonClose
		buttonClose = new Button();
		buttonClose.setCaption("Close");
		buttonClose.setImmediate(true);
		buttonClose.setWidth("-1px");
		buttonClose.setHeight("-1px");
		actionBarLayout.addComponent(buttonClose);
		return actionBarLayout;
	}
}
