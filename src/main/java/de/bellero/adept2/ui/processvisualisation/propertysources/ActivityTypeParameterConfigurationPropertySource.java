package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * A read only property source which shows all entries of a configuration.
 * 
 */
public class ActivityTypeParameterConfigurationPropertySource extends AbstractPropertySource {

	/**
	 * Property ID attribute
	 */
	public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.ActivityTypeParameterConfigurationPropertySource";

	/**
	 * Property name attribute
	 */
	public static final String PROPERTY_NAME = ID + "/Name";

	/**
	 * Property value attribute
	 */
	public static final String PROPERTY_VALUE = ID + "/Value";

	/**
	 * Constructor of {@link ActivityTypeParameterConfigurationPropertySource}.
	 * 
	 * @param template
	 *            The template that shall be edited.
	 */
	public ActivityTypeParameterConfigurationPropertySource(Template template) {
		super(template);
	}

	/**
	 * Constructor of {@link ActivityTypeParameterConfigurationPropertySource}.
	 * 
	 * @param instance
	 *            The instance that shall be edited.
	 */
	public ActivityTypeParameterConfigurationPropertySource(Instance instance) {
		super(instance);
	}

	/**
	 * Nothing is taken from the template here, so there is nothing to refresh.
	 */
	@Override
	protected void refreshModel(Template newTemplate) {
		// nothing to do
	}

	/**
	 * One descriptor per configuration entry, with the entry key used as both ID and display name.
	 * This lets getPropertyValue use the ID directly as the key. The capacity of 8 is only an
	 * initial size.
	 */
	@Override
	protected List<IPropertyDescriptor> createDescriptor() {
		List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(8);

		for (String entry : getCastedModel().getConfiguration().getAllEntries()) {
			addDescriptor(desc, entry, entry, "Activity Type Parameter Configuration");
		}

		return desc;
	}

	@Override
	public Object getPropertyValue(Object id) {
		// The ID is expected to be one of the entry keys produced by createDescriptor.
		return getCastedModel().getConfiguration().getString((String) id);
	}

	@Override
	public Object getEditableValue() {
		return model;
	}

	/**
	 * Edits are discarded. Together with hasValueChanged returning false, this keeps the source
	 * read-only.
	 */
	@Override
	protected void changePropertyValue(Object id, Object value) {
		return;
	}

	@Override
	protected boolean hasValueChanged(Object id, Object value) {
		return false;
	}

	private ProcessModelParameter getCastedModel() {
		return (ProcessModelParameter) model;
	}
}
