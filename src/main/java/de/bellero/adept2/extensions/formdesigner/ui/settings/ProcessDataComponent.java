package de.bellero.adept2.extensions.formdesigner.ui.settings;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.ui.CustomComponent;
import com.vaadin.ui.Table;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;

import de.bellero.adept2.extensions.formdesigner.model.AbstractWorksheetNode;
import de.bellero.adept2.extensions.formdesigner.model.formmodel.WsForm;
import de.bellero.adept2.extensions.formdesigner.model.properties.DataProperties;
import de.bellero.adept2.extensions.formdesigner.model.properties.WorksheetProperty;
import de.bellero.adept2.extensions.formdesigner.widgetset.DragAndDropContainer;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Set;

/**
 * Shows the input and output parameters of one activity in two tables, each row naming the form
 * control bound to that parameter.
 */
public class ProcessDataComponent extends CustomComponent {

	/** The TITLE of this view -> displayed within the settings */
	public static final String TITLE = "Process Data";

	/** Names of the properties used for binding in the tables */
	private static final String[] PARAM_TABLE_COLUMNS = new String[] {
			"nameContainer", "type", "container", "controlName" };

	/** Headers of the columns of the tables */
	private static final String[] PARAM_TABLE_HEADERS = new String[] { "Name",
			"Type", "Container", "Control Name" };

	/** Vertical container for the components of the UI */
	private VerticalLayout mainLayout;

	/** Table containing all input parameters */
	private Table inputParamTable;
	/** Table containing all output parameters */
	private Table outputParamTable;

	/** All entries (input parameters) contained in inputParamTable */
	private BeanItemContainer<ProcessDataEntry> inputParamContainer;
	/** All entries (output parameters) contained in outputParamTable */
	private BeanItemContainer<ProcessDataEntry> outputParamContainer;

	/**
	 * The current activity context
	 */
	private Activity activity;

	/**
	 * Constructor
	 */
	public ProcessDataComponent() {
		// The tables are created here, and the container setup below needs them.
		buildMainLayout();
		setCompositionRoot(mainLayout);

		inputParamContainer = new BeanItemContainer<ProcessDataEntry>(
				ProcessDataEntry.class);
		inputParamTable.setContainerDataSource(inputParamContainer);
		// The column ids are bean property names of ProcessDataEntry, and PARAM_TABLE_HEADERS must
		// match them one to one in order. The name and accessType properties stay hidden.
		inputParamTable.setVisibleColumns(PARAM_TABLE_COLUMNS);
		inputParamTable.setColumnHeaders(PARAM_TABLE_HEADERS);

		outputParamContainer = new BeanItemContainer<ProcessDataEntry>(
				ProcessDataEntry.class);
		outputParamTable.setContainerDataSource(outputParamContainer);
		outputParamTable.setVisibleColumns(PARAM_TABLE_COLUMNS);
		outputParamTable.setColumnHeaders(PARAM_TABLE_HEADERS);

	}

	/**
	 * Builds the main UI
	 * 
	 * @return the main layout
	 */
	private VerticalLayout buildMainLayout() {
		// main Layout
		mainLayout = new VerticalLayout();
		mainLayout.setImmediate(false);
		mainLayout.setSizeFull();
		mainLayout.setSpacing(true);
		mainLayout.setMargin(false);
		setWidth("100.0%");
		setHeight("100.0%");

		// input parameters
		inputParamTable = new Table("Input Parameters");
		inputParamTable.setImmediate(true);
		inputParamTable.setDragMode(Table.TableDragMode.NONE);
		inputParamTable.setSizeFull();
		inputParamTable.setSelectable(true);
		inputParamTable.setColumnCollapsingAllowed(true);

		// output parameters
		outputParamTable = new Table("Output Parameters");
		outputParamTable.setDragMode(Table.TableDragMode.NONE);
		outputParamTable.setSizeFull();
		outputParamTable.setSelectable(true);
		outputParamTable.setColumnCollapsingAllowed(true);

		// add all created components
		mainLayout.addComponent(inputParamTable);
		mainLayout.addComponent(outputParamTable);
		mainLayout.setExpandRatio(inputParamTable, 0.5f);
		mainLayout.setExpandRatio(outputParamTable, 0.5f);

		return mainLayout;
	}

	/**
	 * Sets the activity of which the input / output parameters should be shown
	 * 
	 * @param activity
	 *            the activity
	 * @param formModel
	 *            the form model searched for controls linked to the parameters
	 */
	@SuppressWarnings("deprecation")
	public void setActivity(Activity activity, WsForm formModel) {
		this.activity = activity;
		// A null activity is stored, but the tables keep the previous activity's rows.
		if (activity == null) {
			return;
		}

		// first: refill the table containing all input parameters
		inputParamContainer.removeAllItems();
		Set<ProcessModelParameter> readParams = activity
				.getParameters(ActivityConstants.AccessType.READ);
		for (ProcessModelParameter pmp : readParams) {
			String controlName = getControlNameForParameter(pmp.getName(),
					formModel, ActivityConstants.AccessType.READ);
			// Read-only so the parameter name cannot be edited in the table.
			TextField containerField = new TextField();
			containerField.setValue(pmp.getName());
			containerField.setReadOnly(true);
			// The entry needs the container and the container needs the entry, so the container
			// starts with null containment and is linked once the entry exists.
			DragAndDropContainer<ProcessDataEntry> container = new DragAndDropContainer<ProcessDataEntry>(
					containerField, null);
			ProcessDataEntry entry = new ProcessDataEntry(container,
					pmp.getName(), pmp.getDataType(), ActivityConstants.AccessType.READ, null,
					controlName);
			container.setContainment(entry);
			inputParamContainer.addBean(entry);
		}

		// second: refill the table containing all output parameters
		outputParamContainer.removeAllItems();
		Set<ProcessModelParameter> writeParams = activity
				.getParameters(ActivityConstants.AccessType.WRITE);
		for (ProcessModelParameter pmp : writeParams) {
			String controlName = getControlNameForParameter(pmp.getName(),
					formModel, ActivityConstants.AccessType.WRITE);
			TextField containerField = new TextField();
			containerField.setValue(pmp.getName());
			containerField.setReadOnly(true);
			DragAndDropContainer<ProcessDataEntry> container = new DragAndDropContainer<ProcessDataEntry>(
					containerField, null);
			ProcessDataEntry entry = new ProcessDataEntry(container,
					pmp.getName(), pmp.getDataType(), ActivityConstants.AccessType.WRITE, null,
					controlName);
			container.setContainment(entry);
			outputParamContainer.addBean(entry);
		}
	}

	/**
	 * Search the control that uses as value parameterName
	 * 
	 * @param parameterName
	 *            the parameter name
	 * @param model
	 *            the model in which the given parameter is searched
	 * @param accessType
	 *            the access type (READ or WRITE) of the parameter
	 * @return the name of the control
	 */
	private String getControlNameForParameter(String parameterName,
			AbstractWorksheetNode model, ActivityConstants.AccessType accessType) {
		// Depth-first search. The first matching control wins, and null means no control is bound
		// to the parameter.
		String nodeName = null;
		for (AbstractWorksheetNode node : model.getChildNodes()) {
			WorksheetProperty property = null;
			AbstractWorksheetNode dp = node
					.getChildOfClass(DataProperties.class);
			// Only READ and WRITE pick a property. For any other access type no node matches and
			// the search only recurses.
			if (dp != null && accessType == ActivityConstants.AccessType.READ) {
				property = dp.getProperty("input parameter");
			} else if (dp != null && accessType == ActivityConstants.AccessType.WRITE) {
				property = dp.getProperty("output parameter");
			}
			if (property != null
					&& property.getStringValue().equals(parameterName)) {
				nodeName = node.getProperty("name").getStringValue();
				break;
			} else {
				// A node that does not match is searched through its own children before its
				// siblings are checked.
				nodeName = getControlNameForParameter(parameterName, node,
						accessType);
				if (nodeName != null) {
					break;
				}
			}
		}
		return nodeName;
	}

	/**
	 * Requests the input / output parameters tables to update
	 */
	public void requestTableRefresh() {
		// Re-sorts ascending on each table's current sort column so the rows pick up changed
		// values.
		Object propertyId = inputParamTable.getSortContainerPropertyId();
		inputParamContainer.sort(new Object[] { propertyId },
				new boolean[] { true });
		propertyId = outputParamTable.getSortContainerPropertyId();
		outputParamContainer.sort(new Object[] { propertyId },
				new boolean[] { true });
	}

}
