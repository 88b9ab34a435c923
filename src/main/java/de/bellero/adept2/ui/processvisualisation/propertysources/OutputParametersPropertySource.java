/*
 * Shows a set of process model parameters in the properties view as one row per parameter, and
 * each row expands into its own nested property source. The model held by the base class is cast
 * to Set<ProcessModelParameter>. Each parameter object doubles as its descriptor ID, so
 * getPropertyValue receives the parameter itself and wraps it in a fresh ParameterPropertySource
 * bound to the same instance or template. The rows are plain PropertyDescriptors, so no edits are
 * applied back.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Used to represent Output Parameters in the Model View
 *
 */
public class OutputParametersPropertySource extends AbstractPropertySource {


  public static final String ID =
      Activator.getDefault().getPluginID() + ".propertysources.OutputParametersPropertySource";


  public OutputParametersPropertySource(Template template) {
    super(template);
  }

  public OutputParametersPropertySource(Instance instance) {
    super(instance);
  }

  @Override
  protected List<IPropertyDescriptor> createDescriptor() {
    // The descriptor ID is the parameter object and its display name is the parameter's name, so
    // the set's iteration order decides the row order.
    List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(getCastedModel().size());
    for (ProcessModelParameter parameter : getCastedModel()) {
      PropertyDescriptor descriptor = new PropertyDescriptor(parameter, parameter.getName());
      desc.add(descriptor);
    }
    return desc;
  }

  @Override
  public IPropertyDescriptor[] getPropertyDescriptors() {
    // Descriptors are rebuilt on every call, so parameters added to or removed from the set appear
    // without refreshing this source.
    this.descriptors = createDescriptor();
    return this.descriptors.toArray(new IPropertyDescriptor[this.descriptors.size()]);
  }

  @Override
  public Object getPropertyValue(Object id) {
    // Any other kind of ID yields null.
    if (id instanceof ProcessModelParameter) {
      ParameterPropertySource parameterPropertySource = null;
      if (instance != null) {
        parameterPropertySource = new ParameterPropertySource(instance);
      } else {
        parameterPropertySource = new ParameterPropertySource(getTemplate());
      }

      parameterPropertySource.setModel(id);
      return parameterPropertySource;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public Set<ProcessModelParameter> getCastedModel() {
    return (Set<ProcessModelParameter>) this.model;
  }



  @Override
  public Object getEditableValue() {
    return model;
  }


  @Override
  protected void changePropertyValue(Object id, Object value) {}


  @Override
  protected boolean hasValueChanged(Object id, Object value) {
    return true;
  }


  @Override
  protected void refreshModel(Template newTemplate) {}



}
