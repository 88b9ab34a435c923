/*
 * Exposes each entry of a node's activity configuration as one property in the Properties view and
 * writes edits back to the process model. Descriptors are created from the configuration keys and
 * are editable text fields only when arePropertiesChangeable allows a configuration update. A
 * changed value is checked by hasValueChanged and then applied by changePropertyValue, which
 * copies the configuration and the activity. The copy is submitted to the instance or template
 * through UpdateExecutableBusinessProcess inside a labelled change transaction. refreshModel swaps
 * the model for the node with the same ID in a newer template.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * A property source implementation providing the activity configuration
 * entries of a node.
 * 
 */
public class MetaDataPropertySource extends AbstractPropertySource
{
	/**
	 * ID to identify this property source.
	 */
	public static final String ID = Activator.getDefault().getPluginID()
			+ ".propertysources.MetaDataPropertySource";

	/**
	 * ID to identify the name property.
	 */
	public static final String PROPERTY_NAME = ID + "/Name";

	/**
	 * ID to identify the value property.
	 */
	public static final String PROPERTY_VALUE = ID + "/Value";

	/**
	 * ID to identify the activity type configuration property.
	 */
	private static final String ACTIVITY_TYPE_CONFIGURATION = ID
			+ "/ActivityTypeConfiguration";

	/**
	 * Contains the node the property source is connected to.
	 */
	protected Node node;

	/**
	 * Creates a new meta data property source for the given template and node.
	 * 
	 * @param template
	 *            the host template
	 * @param node
	 *            the host node
	 */
	public MetaDataPropertySource(Template template, Node node)
	{
		super(template);
		this.node = node;
	}

	/**
	 * Creates a new meta data property source for the given instance and node.
	 * 
	 * @param instance
	 *            the host instance
	 * @param node
	 *            the host node
	 */
	public MetaDataPropertySource(Instance instance, Node node)
	{
		super(instance);
		this.node = node;
	}

	@Override
	public Object getEditableValue()
	{
		// Returns the base class's model, not the node field.
		return this.model;
	}

	@Override
	protected List<IPropertyDescriptor> createDescriptor()
	{
		ArrayList<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(
				8);

		// is the activity configuration changeable?
		boolean changeable = false;
		// A single check covers all entries, so either every configuration key is editable or none
		// is.
		if (arePropertiesChangeable(ACTIVITY_TYPE_CONFIGURATION))
			changeable = true;

		if (changeable)
		{
			// Each key serves both as property id and display name, which is why getPropertyValue
			// and changePropertyValue treat ids as configuration keys.
			for (String entry : getActivity().getConfiguration().getAllEntries())
				addTextDescriptor(desc, entry, entry, "Activity Configuration");
		}
		else
		{
			for (String entry : getActivity().getConfiguration().getAllEntries())
				addDescriptor(desc, entry, entry, "Activity Configuration");
		}

		return desc;
	}

	@Override
	public Object getPropertyValue(Object id)
	{
		// The id must be a String key, or the cast throws ClassCastException.
		return getActivity().getConfiguration().getString((String) id);
	}

	private Node getCastedModel()
	{
		return (Node) model;
	}

	private Activity getActivity()
	{
		// The model's executable business process must be an Activity, or the cast throws
		// ClassCastException.
		return (Activity) getCastedModel().getExecutableBusinessProcess();
	}

	@Override
	protected void changePropertyValue(Object id, Object value)
	{
		// Ids that are not existing configuration keys are ignored, so this never adds new
		// entries.
		if (getActivity().getConfiguration().getAllEntries().contains(id))
		{

			// update the property
			ChangeableActivityConfiguration newConfiguration = Activator
					.getDefault().getFullService().getProcessModelFactory().createConfiguration(
							getActivity().getConfiguration());

			newConfiguration.setString((String) id, (String) value);

			// Rebuilds the activity with every attribute taken from the current one, swapping in
			// only newConfiguration.
			Activity ebp = Activator.getDefault().getFullService().getProcessModelFactory()
					.createActivity(getActivity().getID(),
							getActivity().getExecutableComponentName(),
							getActivity().getOperationName(),
							getActivity().getConfigurationName(),
							getActivity().getActivityName(),
							getActivity().getDescription(),
							getActivity().getImplementationClass(),
							getActivity().getSeparatedClassPaths(),
							getActivity().getClassLoaderUsage(),
							getActivity().getSystemComponent(),
							getActivity().getGUIContextID(),
							getActivity().getExecutionControlProperties(),
							getActivity().supportsViewOnly(),
							getActivity().supportsTestExecution(),
							getActivity().getIconID(),
							getActivity().getAttributeOrigins(),
							newConfiguration,
							getActivity().getTestConfiguration(),
							getActivity().getParameterChangePolicy(),
							getActivity().getParameters(ActivityConstants.AccessType.READ),
							getActivity().getParameters(ActivityConstants.AccessType.WRITE),
							getActivity(), getActivity().getUserAttributes());

			startChangeTransaction();

			// An instance update needs this.instance to be a ChangeableInstance, and a template
			// update needs a ChangeableTemplate, or the cast fails.
			if (instance != null)
				UpdateExecutableBusinessProcess.performOperation(
						(ChangeableInstance) instance, this.node.getID(), ebp,
						ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);
			else
				UpdateExecutableBusinessProcess.performOperation(
						(ChangeableTemplate) this.getTemplate(),
						this.node.getID(), ebp,
						ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);

			// The label names the node, for example "Activity Change at node Review" for a node
			// named Review.
			String transactionLabel = "Activity Change at node "
					+ node.getName();
			endChangeTransaction(transactionLabel);
		}
	}

	@Override
	protected boolean hasValueChanged(Object id, Object value)
	{
		// Reports no change only when the key exists and its stored string equals the new value;
		// for stored "30", value "30" gives false, while "45" or an unknown key gives true.
		if (getActivity().getConfiguration().getAllEntries().contains(id)
				&& getActivity().getConfiguration().getString((String) id)
						.equals(value))
			return false;
		return true;
	}

	@Override
	public boolean arePropertiesChangeable(Object... ids)
	{
		boolean changeable = false;
		// Every accepted id maps to CONFIGURATION, so this set holds at most one element.
		Set<ProcessConstants.ExecutableBusinessProcessProperty> properties = new HashSet<ProcessConstants.ExecutableBusinessProcessProperty>();

		for (Object id : ids)
		{
			if (id.equals(ACTIVITY_TYPE_CONFIGURATION))
				properties
						.add(ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);
			else if (id.equals(PROPERTY_NAME) || id.equals(PROPERTY_VALUE))
				properties
						.add(ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);
			else
				return false;
		}

		if (this.instance != null)
		{
			// Non-changeable instances are refused without asking UpdateExecutableBusinessProcess.
			if (!(this.instance instanceof ChangeableInstance))
				return false;

			// With no ids the property array is empty but isPossible is still called, so the
			// answer then comes from isPossible alone.
			if (UpdateExecutableBusinessProcess.isPossible(
					(ChangeableInstance) this.instance,
					this.getCastedModel().getID(), this.getActivity(),
					properties
							.toArray(new ProcessConstants.ExecutableBusinessProcessProperty[0])))
				changeable = true;
		}
		else
		{
			// The template must pass the base class's changeability check before the operation's
			// own isPossible check.
			if (!this.isChangeableTemplate())
				return false;
			if (UpdateExecutableBusinessProcess.isPossible(
					this.template,
					this.getCastedModel().getID(), this.getActivity(),
					properties
							.toArray(new ProcessConstants.ExecutableBusinessProcessProperty[0])))
				changeable = true;
		}
		return changeable;
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{
		// get new instance of object we want
		Node newModel = newTemplate.getNode(this.getCastedModel().getID());
		// The node field is not updated here, so it keeps the node given to the constructor.
		this.setModel(newModel);
	}

}
