/*
 * Supplies the properties-view entries for an activity node of a process template or instance.
 * createDescriptor appends descriptors for the activity's attributes to the inherited ones. Only
 * the configuration name and the activity configuration can get editors, depending on whether an
 * instance allows the change or the template is changeable. getPropertyValue reads every value
 * from the node's Activity and lazily builds nested property sources for the activity
 * configuration and the execution control properties. changePropertyValue handles only the
 * configuration name: it rebuilds the activity with the new name and applies it through
 * UpdateExecutableBusinessProcess inside a change transaction.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.core.client.ADEPT2ClientService;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * A property source for instances of class {@link Activity}.
 */
public class ActivityPropertySource extends ExecutableBusinessProcessPropertySource {

	/**
	 * Labels the activity configuration cell with the entry count of the node's activity
	 * configuration in brackets, for example "[3]" for three entries, and shows "EMPTY" when no
	 * element is given.
	 */
	protected static class ActConfLabelProvider extends LabelProvider {

		@Override
		public String getText(Object element) {
			if (element == null) {
				return "EMPTY";
			}

			// A non-null element must be a Node whose executable business process is an Activity;
			// any other type fails here with a ClassCastException.
			Activity activity = (Activity) ((Node) element).getExecutableBusinessProcess();
			StringBuilder buffer = new StringBuilder();
			buffer.append("[");
			buffer.append(activity.getConfiguration().getAllEntries().size());
			buffer.append("]");
			return buffer.toString();
		}
	}

	/**
	 * Every descriptor this class adds is grouped under this one category.
	 */
	private static final String CATEGORY_MISC = "Misc";

	/**
	 * Each property id is the inherited ID plus a suffix; getPropertyValue, changePropertyValue
	 * and arePropertiesChangeable match incoming ids against these constants with equals.
	 */
	private static final String PROPERTY_ACTIVITY_TEMPLATE_ID = ID + "/ActivityTemplateID";

	private static final String PROPERTY_EXECUTABLE_COMPONENT_NAME = ID + "/ExecutableComponentName";

	private static final String PROPERTY_TEST_MODE = ID + "/TestMode";

	private static final String PROPERTY_OPERATION_NAME = ID + "/OperationName";

	private static final String PROPERTY_ACTIVITY_CONFIGURATION = ID + "/ActivityConfiguration";

	private static final String PROPERTY_EXECUTION_CONTROL_PROPERTIES = ID + "/ExecutionControlProperties";

	private static final String PROPERTY_CONFIGURATION_NAME = ID + "/ConfigurationName";

	private static final String PROPERTY_GUI_CONTEXT = ID + "/GUIContext";

	private static final String PROPERTY_ACTIVITY_NAME = ID + "/ActivityName";

	private static final String PROPERTY_ACTIVITY_DESCRIPTION = ID + "/ActivityDescription";

	private static final String PROPERTY_IMPLEMENTATION_CLASS = ID + "/ImplementationClass";

	private static final String PROPERTY_CLASS_LOADER_USAGE = ID + "/ClassLoaderUsage";

	private static final String PROPERTY_SYSTEM_COMPONENT = ID + "/SystemComponent";

	private static final String PROPERTY_VIEW_ONLY = ID + "/ViewOnly";

	private static final String PROPERTY_PARAMETER_CHANGE_POLICY = ID + "/ParameterChangePolicy";

	/**
	 * Created on the first request for the activity configuration and reused afterwards; its model
	 * is reset on every request.
	 */
	private MetaDataPropertySource metaDataPropertySource;

	/**
	 * Created on the first request for the execution control properties and reused in the same way
	 * as metaDataPropertySource.
	 */
	private ExecutionControlPropertiesPropertySource executionControlPropertiesPropertySource;

	/**
	 * Constructor of {@link ActivityPropertySource}.
	 * 
	 * @param template
	 *            Process template to which the corresponding node belongs to.
	 * @param node
	 *            The node to edit the properties of.
	 */
	public ActivityPropertySource(Template template, Node node) {
		super(template, node);
	}

	/**
	 * Constructor of {@link ActivityPropertySource}.
	 * 
	 * @param instance
	 *            Process instance to which the corresponding node belongs to.
	 * @param node
	 *            The node to edit the properties of.
	 */
	public ActivityPropertySource(Instance instance, Node node) {
		super(instance, node);
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor() {
		// The inherited descriptors come first and the activity descriptors are appended after
		// them, so the list keeps that order.
		List<IPropertyDescriptor> desc = super.createDescriptor();
		addDescriptor(desc, PROPERTY_ACTIVITY_TEMPLATE_ID, "Activity Template ID", CATEGORY_MISC);
		addExtendedDescriptor(desc, PROPERTY_EXECUTION_CONTROL_PROPERTIES, "Execution Control Properties",
				CATEGORY_MISC, null, new ExecutionControlPropertiesLabelProvider());
		addDescriptor(desc, PROPERTY_EXECUTABLE_COMPONENT_NAME, "Executable Component Name", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_TEST_MODE, "Test Mode", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_OPERATION_NAME, "Operation Name", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_GUI_CONTEXT, "GUI Context", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_ACTIVITY_NAME, "Activity Name", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_ACTIVITY_DESCRIPTION, "Description", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_IMPLEMENTATION_CLASS, "Implementation Class", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_CLASS_LOADER_USAGE, "Classloader Usage", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_SYSTEM_COMPONENT, "System Component", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_VIEW_ONLY, "Supports View Only", CATEGORY_MISC);
		addDescriptor(desc, PROPERTY_PARAMETER_CHANGE_POLICY, "Parameter Change Policy", CATEGORY_MISC);
		// For an instance, editability depends on arePropertiesChangeable; a changeable template
		// always gets editors; any other template gets both properties without an editor.
		if (instance != null) {
			// The changeable case passes MetaDataCellEditor as the editor class, while the other
			// case passes null; both use ActConfLabelProvider for the label.
			if (arePropertiesChangeable(PROPERTY_ACTIVITY_CONFIGURATION)) {
				addExtendedDescriptor(desc, PROPERTY_ACTIVITY_CONFIGURATION, "Activity Configuration", CATEGORY_MISC,
						MetaDataCellEditor.class, new ActConfLabelProvider());
			} else {
				addExtendedDescriptor(desc, PROPERTY_ACTIVITY_CONFIGURATION, "Activity Configuration", CATEGORY_MISC,
						null, new ActConfLabelProvider());
			}
			if (arePropertiesChangeable(PROPERTY_CONFIGURATION_NAME)) {
				addTextDescriptor(desc, PROPERTY_CONFIGURATION_NAME, "Configuration Name", CATEGORY_MISC);
			} else {
				addDescriptor(desc, PROPERTY_CONFIGURATION_NAME, "Configuration Name", CATEGORY_MISC);
			}
		} else if (isChangeableTemplate()) {
			addTextDescriptor(desc, PROPERTY_CONFIGURATION_NAME, "Configuration Name", CATEGORY_MISC);
			addExtendedDescriptor(desc, PROPERTY_ACTIVITY_CONFIGURATION, "Activity Configuration", CATEGORY_MISC,
					MetaDataCellEditor.class, new ActConfLabelProvider());
		} else {
			addDescriptor(desc, PROPERTY_CONFIGURATION_NAME, "Configuration Name", CATEGORY_MISC);
			addExtendedDescriptor(desc, PROPERTY_ACTIVITY_CONFIGURATION, "Activity Configuration", CATEGORY_MISC, null,
					new ActConfLabelProvider());
		}

		return desc;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// Each known id maps to one Activity getter, and any id not matched here is passed on to
		// the superclass at the end.
		if (id.equals(PROPERTY_ACTIVITY_TEMPLATE_ID)) {
			return getActivity().getID().toString();
		} else if (id.equals(PROPERTY_EXECUTION_CONTROL_PROPERTIES)) {
			// The nested source is bound to the instance when one is shown and to the template
			// otherwise, matching how this source was constructed.
			if (executionControlPropertiesPropertySource == null) {
				if (instance != null) {
					executionControlPropertiesPropertySource = new ExecutionControlPropertiesPropertySource(instance);
				} else {
					executionControlPropertiesPropertySource = new ExecutionControlPropertiesPropertySource(
							getTemplate());
				}
			}
			// The model is set again on every call, so the cached nested source always reflects
			// the current model.
			executionControlPropertiesPropertySource.setModel(model);
			return executionControlPropertiesPropertySource;
		} else if (id.equals(PROPERTY_EXECUTABLE_COMPONENT_NAME)) {
			return getActivity().getExecutableComponentName();
		} else if (id.equals(PROPERTY_TEST_MODE)) {
			return getActivity().supportsTestExecution();
		} else if (id.equals(PROPERTY_OPERATION_NAME)) {
			return getActivity().getOperationName();
		} else if (id.equals(PROPERTY_ACTIVITY_CONFIGURATION)) {
			if (metaDataPropertySource == null) {
				if (instance != null) {
					metaDataPropertySource = new MetaDataPropertySource(instance, getNode());
				} else {
					metaDataPropertySource = new MetaDataPropertySource(getTemplate(), getNode());
				}
			}
			metaDataPropertySource.setModel(model);
			return metaDataPropertySource;
		} else if (id.equals(PROPERTY_CONFIGURATION_NAME)) {
			// A missing configuration name is shown as an empty string; changePropertyValue turns
			// blank input back into null, so the two sides agree.
			String configurationName = getActivity().getConfigurationName();
			if (configurationName == null)
				configurationName = "";
			return configurationName;
		} else if (id.equals(PROPERTY_GUI_CONTEXT)) {
			String guiContextID = getActivity().getGUIContextID();
			if (guiContextID == null)
				guiContextID = "";
			return guiContextID;
		} else if (id.equals(PROPERTY_ACTIVITY_NAME)) {
			return getActivity().getActivityName();
		} else if (id.equals(PROPERTY_ACTIVITY_DESCRIPTION)) {
			String description = getActivity().getDescription();
			return description != null ? description : "";
		} else if (id.equals(PROPERTY_IMPLEMENTATION_CLASS)) {
			String implementationClass = getActivity().getImplementationClass();
			return implementationClass != null ? implementationClass : "";
		} else if (id.equals(PROPERTY_CLASS_LOADER_USAGE)) {
			// The classloader usage is shown by its enum constant name.
			return getActivity().getClassLoaderUsage().name();
		} else if (id.equals(PROPERTY_SYSTEM_COMPONENT)) {
			byte[] systemComponent = getActivity().getSystemComponent();
			// Only the presence of the system component is shown, as "true" or "false"; its bytes
			// are never displayed.
			return Boolean.toString(systemComponent != null);
		} else if (id.equals(PROPERTY_VIEW_ONLY)) {
			return Boolean.toString(getActivity().supportsViewOnly());
		} else if (id.equals(PROPERTY_PARAMETER_CHANGE_POLICY)) {
			return getActivity().getParameterChangePolicy().toString();
		}
		// Ids that belong to neither this class nor its known constants are resolved by the
		// superclass.
		return super.getPropertyValue(id);
	}

	@Override
	protected void changePropertyValue(Object id, Object value) {
		// Only the configuration name is changed here; every other id is delegated to the
		// superclass.
		if (PROPERTY_CONFIGURATION_NAME.equals(id)) {
			String configurationName = (String) value;
			// The value must be a non-null String. Blank or whitespace-only input such as "  "
			// becomes null, which stores the name as absent rather than empty.
			if (configurationName.trim().length() == 0) {
				configurationName = null;
			}

			Activity oldActivity = (Activity) getCastedModel().getExecutableBusinessProcess();
			ADEPT2ClientService service = Activator.getDefault().getFullService();
			// The factory creates a new Activity. Every attribute is copied from the current
			// activity except the configuration name, and the old activity itself is passed along
			// as well.
			Activity ebp = service.getProcessModelFactory().createActivity(
					oldActivity.getID(),
					oldActivity.getExecutableComponentName(),
					oldActivity.getOperationName(),
					configurationName,
					oldActivity.getActivityName(),
					oldActivity.getDescription(),
					oldActivity.getImplementationClass(),
					oldActivity.getSeparatedClassPaths(),
					oldActivity.getClassLoaderUsage(),
					oldActivity.getSystemComponent(),
					oldActivity.getGUIContextID(),
					oldActivity.getExecutionControlProperties(),
					oldActivity.supportsViewOnly(),
					oldActivity.supportsTestExecution(),
					oldActivity.getIconID(),
					oldActivity.getAttributeOrigins(),
					oldActivity.getConfiguration(),
					oldActivity.getTestConfiguration(),
					oldActivity.getParameterChangePolicy(),
					oldActivity.getParameters(ActivityConstants.AccessType.READ),
					oldActivity.getParameters(ActivityConstants.AccessType.WRITE),
					oldActivity,
					oldActivity.getUserAttributes());

			// The update runs between startChangeTransaction and endChangeTransaction, so it is
			// recorded as one labelled change.
			startChangeTransaction();
			// For an instance the update targets the instance cast to ChangeableInstance;
			// otherwise it targets the template cast to ChangeableTemplate. In both cases only
			// CONFIGURATION_NAME is declared as changed.
			if (instance != null) {
				UpdateExecutableBusinessProcess
						.performOperation(((ChangeableInstance) instance),
								getCastedModel().getID(),
								ebp, service.getUpdateManager(),
								new ProcessConstants.ExecutableBusinessProcessProperty[] {
										ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION_NAME });
			} else {
				UpdateExecutableBusinessProcess
						.performOperation((ChangeableTemplate) template,
								getCastedModel().getID(),
								ebp, service.getUpdateManager(),
								new ProcessConstants.ExecutableBusinessProcessProperty[] {
										ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION_NAME });
			}
			// For a node with ID n1 the label reads "Changing Configuration Name on Node 'n1')".
			String transactionLabel = "Changing Configuration Name on Node '"
					+ getCastedModel().getID() + "')";
			endChangeTransaction(transactionLabel);
		} else {
			super.changePropertyValue(id, value);
		}
	}
	/**
	 * Assumes the node's executable business process is an Activity and casts it without a check.
	 */
	private Activity getActivity() {
		return (Activity) getCastedModel().getExecutableBusinessProcess();
	}

	/**
	 * Returns false at once unless the shown instance is a ChangeableInstance, so for a template
	 * (instance null) nothing is reported as changeable here.
	 */
	@Override
	public boolean arePropertiesChangeable(Object... ids) {
		if (!(instance instanceof ChangeableInstance)) {
			return false;
		}

		// The result starts at false. A configuration or configuration-name id can only set it to
		// true, and only when the update is possible. A fixed attribute id sets it to false and
		// ends the loop. For example, {CONFIGURATION_NAME} with a possible update gives true,
		// while {CONFIGURATION_NAME, TEST_MODE} gives false.
		boolean changeable = false;
		for (Object id : ids) {
			if (id.equals(PROPERTY_ACTIVITY_CONFIGURATION)) {
				// Asks UpdateExecutableBusinessProcess whether updating only the CONFIGURATION
				// property of this node's current executable business process is possible on the
				// instance.
				if (UpdateExecutableBusinessProcess.isPossible(
						((ChangeableInstance) instance), getCastedModel().getID(),
						getCastedModel().getExecutableBusinessProcess(),
						new ProcessConstants.ExecutableBusinessProcessProperty[] {
								ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION })) {
					changeable = true;
				}
			} else if (PROPERTY_CONFIGURATION_NAME.equals(id)) {
				// The same check as above, but for the CONFIGURATION_NAME property alone.
				if (UpdateExecutableBusinessProcess.isPossible(
						((ChangeableInstance) instance), getCastedModel().getID(),
						getCastedModel().getExecutableBusinessProcess(),
						new ProcessConstants.ExecutableBusinessProcessProperty[] {
								ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION_NAME })) {
					changeable = true;
				}
			} else if (id.equals(PROPERTY_ACTIVITY_TEMPLATE_ID)
					|| id.equals(PROPERTY_EXECUTION_CONTROL_PROPERTIES)
					|| id.equals(PROPERTY_EXECUTABLE_COMPONENT_NAME)
					|| id.equals(PROPERTY_TEST_MODE)
					|| id.equals(PROPERTY_OPERATION_NAME)
					|| id.equals(PROPERTY_ACTIVITY_CONFIGURATION)
					|| id.equals(PROPERTY_GUI_CONTEXT)
					|| id.equals(PROPERTY_ACTIVITY_NAME)
					|| id.equals(PROPERTY_ACTIVITY_DESCRIPTION)
					|| id.equals(PROPERTY_IMPLEMENTATION_CLASS)
					|| id.equals(PROPERTY_CLASS_LOADER_USAGE)
					|| id.equals(PROPERTY_SYSTEM_COMPONENT)
					|| id.equals(PROPERTY_VIEW_ONLY)
					|| id.equals(PROPERTY_PARAMETER_CHANGE_POLICY)) {
				// Attributes listed here are never editable for an activity, so one such id makes
				// the whole request non-changeable.
				changeable = false;
				break;
			} else {
				// Unknown ids are decided by the superclass, which receives the full ids array
				// rather than just this id; a false answer ends the loop.
				changeable = super.arePropertiesChangeable(ids);
				if (!changeable) {
					break;
				}
			}
		}
		return changeable;
	}
}
