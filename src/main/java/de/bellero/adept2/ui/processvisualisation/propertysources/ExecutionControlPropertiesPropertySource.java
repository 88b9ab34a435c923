/*
 * Shows three execution control flags (resettable, suspensible, closable) of a node's executable
 * business process as read-only properties. The model is a Node, and every read goes from that
 * node to its executable business process and then to its execution control properties. Nothing is
 * ever written back, and refreshModel only swaps in the node with the same ID from a new template.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.common.ExecutionControlProperties;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Property source for {@link ExecutionControlProperties}.
 */
public class ExecutionControlPropertiesPropertySource extends AbstractPropertySource
{
  // #########################################################################
  // Ids of custom-defined properties
  public static final String ID                   = Activator.getDefault().getPluginID() + ".propertysources.ExecutionControlPropertiesPropertySource";

  /**
   * The three property IDs are built from the class-specific ID prefix, so they differ from the
   * IDs of the other property sources.
   */
  private static final String PROPERTY_RESETTABLE  = ID + "/Resettable";

  private static final String PROPERTY_SUSPENSIBLE = ID + "/Suspensible";

  private static final String PROPERTY_CLOSABLE    = ID + "/Closable";

  // #########################################################################
  // Constructors

  /**
   * Constructor for a template.
   * 
   * @param aTemplate
   *          the template
   */
  public ExecutionControlPropertiesPropertySource(Template aTemplate)
  {
    super(aTemplate);
  }

  
  /**
   * Constructor for an instance.
   * 
   * @param anInstance
   *          the instance
   */
  public ExecutionControlPropertiesPropertySource(Instance anInstance)
  {
    super(anInstance);
  }

  /**
   * {@inheritDoc}
   * 
   * @see AbstractPropertySource#createDescriptor()
   */
  @Override
  protected List<IPropertyDescriptor> createDescriptor()
  {
    // Capacity 4 covers the three descriptors added below.
    List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(4);

    // All three flags share the Misc category.
    addDescriptor(desc, PROPERTY_RESETTABLE, "Resettable", "Misc");
    addDescriptor(desc, PROPERTY_SUSPENSIBLE, "Suspensible", "Misc");
    addDescriptor(desc, PROPERTY_CLOSABLE, "Closable", "Misc");

    return desc;
  }

  /**
   * {@inheritDoc}
   * 
   * @see IPropertySource#getPropertyValue(Object)
   */
  @Override
  public Object getPropertyValue(Object aPropertyId)
  {
    // Each read goes through getCastedModel again, so it reports the node's current execution
    // control properties, not a cached copy.
    if (aPropertyId.equals(PROPERTY_RESETTABLE))
    {
      return getCastedModel().isResettable();
    }
    else if (aPropertyId.equals(PROPERTY_SUSPENSIBLE))
    {
      return getCastedModel().isSuspensible();
    }
    else if (aPropertyId.equals(PROPERTY_CLOSABLE))
    {
      return getCastedModel().isClosable();
    }
    // Any other ID falls through to the base class lookup.
    return super.getPropertyValue(aPropertyId);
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
   * Left empty: there is no write path for these flags.
   */
  @Override
  protected void changePropertyValue(Object aPropertyId, Object aValue)
  {
  }

  @Override
  protected boolean hasValueChanged(Object aPropertyId, Object aValue)
  {
    // Reports no change for every ID and value.
    return false;
  }

  /**
   * Returns the execution control properties of the executable business process of the model node.
   * 
   * @return the execution control properties.
   */
  private ExecutionControlProperties getCastedModel()
  {
    // The model must be a Node whose executable business process is set. Otherwise the cast throws
    // a ClassCastException, or the call chain throws a NullPointerException.
    return ((Node) this.model).getExecutableBusinessProcess().getExecutionControlProperties();
  }
  
  @Override
  protected void refreshModel(Template newTemplate)
  {
    // The node is found again by its ID in the new template. Only the model is replaced; the
    // template field is not touched here.
    Node newModel = newTemplate.getNode(((Node) this.model).getID());
    setModel(newModel);
  }
}
