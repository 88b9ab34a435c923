/*
 * Exposes the fields of a single ProcessModelParameter as rows in the properties view. Each row's
 * ID is the plugin-prefixed class ID plus a suffix, and createDescriptor lists the rows with their
 * labels and group strings. getPropertyValue matches an ID against those constants and reads the
 * matching field from the model cast by getCastedModel. The activity type parameter configuration
 * row returns a nested property source rather than a plain value.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ParameterPropertySource extends AbstractPropertySource {


  /**
   * Built from the plugin ID when the class is loaded, so Activator.getDefault() must already
   * return the plugin when this class is first used.
   */
  private static final String ID =
      Activator.getDefault().getPluginID() + ".propertysources.ParameterPropertySource";

  private static final String PROPERTY_NAME = ID + "/Name";

  private static final String PROPERTY_IDENTIFIER_ID = ID + "/IdentifierID";

  private static final String PROPERTY_TYPE = ID + "/Type";

  private static final String PROPERTY_USER_DEFINED_TYPE = ID + "/UserDefinedType";

  private static final String PROPERTY_OPTIONAL = ID + "/Optional";

  private static final String PROPERTY_DESCRIPTION = ID + "/Description";

  private static final String PROPERTY_VIRTUAL = ID + "/Virtual";

  private static final String PROPERTY_ACTIVITY_TYPE_PARAMETER_CONFIGURATION =
      ID + "/ActivityTypeParameterConfiguration";


  private ActivityTypeParameterConfigurationPropertySource activityTypeParameterConfigurationPropertySource;


  public ParameterPropertySource(Template template) {
    super(template);
  }

  public ParameterPropertySource(Instance instance) {
    super(instance);
  }

  @Override
  protected List<IPropertyDescriptor> createDescriptor() {
    List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>();
    addDescriptor(desc, PROPERTY_NAME, "Name", "Info");
    addDescriptor(desc, PROPERTY_IDENTIFIER_ID, "Identifier ID", "Info");
    addDescriptor(desc, PROPERTY_TYPE, "Type", "Info");
    addDescriptor(desc, PROPERTY_USER_DEFINED_TYPE, "User Defined Type", "Misc");

    addDescriptor(desc, PROPERTY_DESCRIPTION, "Description", "Info");

    addDescriptor(desc, PROPERTY_OPTIONAL, "Optional", "Misc");
    addDescriptor(desc, PROPERTY_VIRTUAL, "Virtual", "Misc");

    // Registered through addExtendedDescriptor with its own label provider, because its value is a
    // nested property source rather than text.
    addExtendedDescriptor(desc, PROPERTY_ACTIVITY_TYPE_PARAMETER_CONFIGURATION,
        "Activity Type Parameter Configuration", "Misc", null,
        new ActivityTypeParameterConfigurationLabelProvider());
    return desc;
  }


  @Override
  public Object getPropertyValue(Object id) {

    if (id.equals(PROPERTY_NAME)) {
      return getCastedModel().getName();
    }
    if (id.equals(PROPERTY_IDENTIFIER_ID)) {
      // The identifier ID is shown as the text IdentifierLabelProvider makes of it, not as the raw
      // ID.
      return new IdentifierLabelProvider().getText(getCastedModel().getIdentifierID());
    }
    if (id.equals(PROPERTY_TYPE)) {
      return getCastedModel().getDataType();
    }
    if (id.equals(PROPERTY_USER_DEFINED_TYPE)) {
      return getCastedModel().getUDTName();
    }
    if (id.equals(PROPERTY_DESCRIPTION)) {
      return getCastedModel().getDescription();
    }
    if (id.equals(PROPERTY_OPTIONAL)) {
      return getCastedModel().isOptional();
    }
    if (id.equals(PROPERTY_VIRTUAL)) {
      return getCastedModel().isVirtual();
    }
    if (id.equals(PROPERTY_ACTIVITY_TYPE_PARAMETER_CONFIGURATION)) {
      // The nested source is created once and then reused. It is bound to the instance when there
      // is one and otherwise to the template. setModel is called on every request, so it follows
      // the parameter currently held here.
      if (activityTypeParameterConfigurationPropertySource == null) {
        if (instance != null) {
          this.activityTypeParameterConfigurationPropertySource =
              new ActivityTypeParameterConfigurationPropertySource(instance);
        } else {
          this.activityTypeParameterConfigurationPropertySource =
              new ActivityTypeParameterConfigurationPropertySource(getTemplate());
        }

      }
      activityTypeParameterConfigurationPropertySource.setModel(getCastedModel());
      return activityTypeParameterConfigurationPropertySource;
    }

    // IDs not defined here are passed to the base class.
    return super.getPropertyValue(id);
  }



  public ProcessModelParameter getCastedModel() {
    return (ProcessModelParameter) this.model;
  }


  @Override
  protected void changePropertyValue(Object id, Object value) {
    System.out.println();
  }


  @Override
  protected boolean hasValueChanged(Object id, Object value) {
    return true;
  }


  @Override
  protected void refreshModel(Template newTemplate) {
    System.out.println("");
  }



}
