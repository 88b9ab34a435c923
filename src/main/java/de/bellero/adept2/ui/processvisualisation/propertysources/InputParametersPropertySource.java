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
 * Property source for input parameters of an executable business process (e.g. a {@link Node}).
 */
public class InputParametersPropertySource extends AbstractPropertySource
{
  // #########################################################################
  // Ids of custom-defined properties
  public static final String ID = Activator.getDefault().getPluginID() + ".propertysources.InputParametersPropertySource";

  // #########################################################################
  // Constructors

  /**
   * Constructor for a set of {@link ProcessModelParameter}s.
   * 
   * @param template
   *          the template
   */
  public InputParametersPropertySource(Template template)
  {
    super(template);
  }

  /**
   * Constructor for a set of {@link ProcessModelParameter}s.
   * 
   * @param instance
   *          the instance
   */
  public InputParametersPropertySource(Instance instance)
  {
    super(instance);
  }

  /**
   * {@inheritDoc}
   * 
   * @see AbstractPropertySource#createDescriptor()
   */
  @Override
  protected List<IPropertyDescriptor> createDescriptor()
  {
    // Each parameter object itself is the descriptor id, so getPropertyValue receives the
    // parameter back. The row label comes from getName.
    List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(getCastedModel().size());

    for (ProcessModelParameter parameter : getCastedModel())
    {
      PropertyDescriptor descriptor = new PropertyDescriptor(parameter, parameter.getName());
      desc.add(descriptor);
    }

    return desc;
  }

  /**
   * {@inheritDoc}
   * 
   * @see IPropertySource#getPropertyDescriptors()
   */
  @Override
  public IPropertyDescriptor[] getPropertyDescriptors()
  {
    // Rebuilt on every call so the list follows whatever set the owner passed in with setModel.
    this.descriptors = createDescriptor();
    return this.descriptors.toArray(new IPropertyDescriptor[this.descriptors.size()]);
  }

  /**
   * {@inheritDoc}
   * 
   * @see IPropertySource#getPropertyValue(Object)
   */
  @Override
  public Object getPropertyValue(Object aPropertyId)
  {
    // Only parameters are valid ids; anything else yields null.
    if (aPropertyId instanceof ProcessModelParameter)
    {
      // A new child source is made on every read. It is bound to the instance if there is one,
      // else to the template.
      ParameterPropertySource parameterPropertySource = null;
      if (this.instance != null)
      {
        parameterPropertySource = new ParameterPropertySource(this.instance);
      }
      else
      {
        parameterPropertySource = new ParameterPropertySource(getTemplate());
      }
      parameterPropertySource.setModel(aPropertyId);
      return parameterPropertySource;
    }

    return null;
  }

  /**
   * Returns the model casted to a set of {@link ProcessModelParameter}s.
   * 
   * @return the parameters of this property source.
   */
  @SuppressWarnings("unchecked")
  public Set<ProcessModelParameter> getCastedModel()
  {
    // The model must be a set of ProcessModelParameter. The unchecked cast means a wrong element
    // type only fails once the set is iterated.
    return (Set<ProcessModelParameter>) this.model;
  }

  /**
   * {@inheritDoc}
   * 
   * @see IPropertySource#getEditableValue()
   */
  @Override
  public Object getEditableValue()
  {
    return this.model;
  }

  /**
   * Parameters are read-only here; edits are dropped.
   */
  @Override
  protected void changePropertyValue(Object aPropertyId, Object aValue)
  {
  }

  @Override
  protected boolean hasValueChanged(Object aPropertyId, Object aValue)
  {
    return true;
  }

  /**
   * Nothing is held against the template, because the owning source sets the parameter set again
   * on each read.
   */
  @Override
  protected void refreshModel(Template newTemplate)
  {
    // Nothing to refresh.
  }
}
