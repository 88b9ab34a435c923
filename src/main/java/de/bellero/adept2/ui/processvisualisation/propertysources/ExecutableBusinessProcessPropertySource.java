package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Property source for {@link ExecutableBusinessProcess} properties.
 */
public class ExecutableBusinessProcessPropertySource extends AbstractPropertySource
{
  // #########################################################################
  // Ids of custom-defined properties
  public static final String ID                         = Activator.getDefault().getPluginID() + ".propertysources.ExecutableBusinessProcessPropertySource";

  public static final String PROPERTY_EBP_TYPE          = ID + "/EBPType";

  public static final String PROPERTY_INPUTPARAMETERS   = ID + "/InputParameters";

  public static final String PROPERTY_OUTPUTPARAMETERS  = ID + "/OutputParameters";

  public static final String PROPERTY_USER_ATTRIBUTES   = ID + "/UserAttributes";

  // #########################################################################
  // Fields

  protected Node                            node;

  private InputParametersPropertySource     inputParametersPropertySource;

  private OutputParametersPropertySource    outputParametersPropertySource;

  private UserAttributesPropertySource      userAttributesPropertySource;

  // #########################################################################
  // Constructors

  /**
   * Constructor for a template.
   * 
   * @param aTemplate
   *          the template
   * @param aNode 
   *          a node from the given {@link Template}
   */
  public ExecutableBusinessProcessPropertySource(final Template aTemplate, final Node aNode)
  {
    super(aTemplate);
    // The node is kept apart from the model. refreshModel swaps the model but leaves this field as
    // passed here, and getNode returns it.
    this.node = aNode;
  }

  /**
   * Constructor for an instance.
   * 
   * @param anInstance
   *          the instance
   * @param aNode 
   *          a node from the given {@link Instance}
   */
  public ExecutableBusinessProcessPropertySource(final Instance anInstance, final Node aNode)
  {
    super(anInstance);
    this.node = aNode;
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
   * {@inheritDoc}
   * 
   * @see AbstractPropertySource#createDescriptor()
   */
  @Override
  protected List<IPropertyDescriptor> createDescriptor()
  {
    // Create array of property descriptors
    List<IPropertyDescriptor> desc = new ArrayList<IPropertyDescriptor>(8);

    // Add property descriptor for EBP type
    addDescriptor(desc, PROPERTY_EBP_TYPE, "EBP Type", "Misc");

    // Add property descriptor for input parameters
    addExtendedDescriptor(desc, PROPERTY_INPUTPARAMETERS, "Input Parameters", "Misc", null, new CollectionLabelProvider());

    // Add property descriptor for output parameters
    addExtendedDescriptor(desc, PROPERTY_OUTPUTPARAMETERS, "Output Parameters", "Misc", null, new CollectionLabelProvider());

    // Add property descriptor for user attributes
    if (this.instance != null)
    {
      // For an instance, the cell editor is attached only when arePropertiesChangeable allows it.
      // That needs a ChangeableInstance whose user attribute update is possible.
      if (arePropertiesChangeable(PROPERTY_USER_ATTRIBUTES))
      {
        addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", UserAttributesCellEditor.class,
            new UserAttributesLabelProvider());
      }
      else
      {
        addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", null, new UserAttributesLabelProvider());
      }
    }
    else if (isChangeableTemplate())
    {
      // Templates get the editor whenever isChangeableTemplate holds, with no check per property.
      addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", UserAttributesCellEditor.class,
          new UserAttributesLabelProvider());
    }
    else
    {
      addExtendedDescriptor(desc, PROPERTY_USER_ATTRIBUTES, "User Attributes", "Misc", null, new UserAttributesLabelProvider());
    }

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
    Object result;

    // Ids are compared by calling equals on the argument, so a null id throws.
    if (aPropertyId.equals(PROPERTY_EBP_TYPE))
    {
      // getEBP casts the model to Node, so the model must be a Node for any of these properties.
      result = getEBP().getType().name();
    }
    else if (aPropertyId.equals(PROPERTY_INPUTPARAMETERS))
    {
      // This property displays a set of process model parameters
      if (this.inputParametersPropertySource == null)
      {
        // The child source is built once. It is bound to the instance if there is one, otherwise
        // to the template.
        if (this.instance != null)
        {
          this.inputParametersPropertySource = new InputParametersPropertySource(this.instance);
        }
        else
        {
          this.inputParametersPropertySource = new InputParametersPropertySource(getTemplate());
        }
      }
      // The model is set again on every read so the child always shows the current parameters.
      // READ access yields the input parameters.
      this.inputParametersPropertySource.setModel(getEBP().getParameters(ActivityConstants.AccessType.READ));
      result = this.inputParametersPropertySource;
    }
    else if (aPropertyId.equals(PROPERTY_OUTPUTPARAMETERS))
    {
      // This property displays a set of process model parameters
      if (this.outputParametersPropertySource == null)
      {
        if (this.instance != null)
        {
          this.outputParametersPropertySource = new OutputParametersPropertySource(this.instance);
        }
        else
        {
          this.outputParametersPropertySource = new OutputParametersPropertySource(getTemplate());
        }
      }
      // WRITE access yields the output parameters.
      this.outputParametersPropertySource.setModel(getEBP().getParameters(ActivityConstants.AccessType.WRITE));
      result = this.outputParametersPropertySource;
    }
    else if (aPropertyId.equals(PROPERTY_USER_ATTRIBUTES))
    {
      // This property displays the user attributes of the executable business process
      if (this.userAttributesPropertySource == null)
      {
        if (this.instance != null)
        {
          this.userAttributesPropertySource = new UserAttributesPropertySource(this.instance);
        }
        else
        {
          this.userAttributesPropertySource = new UserAttributesPropertySource(getTemplate());
        }
      }
      this.userAttributesPropertySource.setModel(getEBP());
      result = this.userAttributesPropertySource;
    }
    else
    {
      // All other properties are fetched by their standard getters
      result = super.getPropertyValue(aPropertyId);
    }
    return result;
  }

  /**
   * Returns the model casted to a {@link Node}.
   * 
   * @return the node of this property source.
   */
  protected Node getCastedModel()
  {
    return (Node) this.model;
  }

  /**
   * Returns the {@link ExecutableBusinessProcess} that uses this property source.
   * 
   * @return an {@link ExecutableBusinessProcess}.
   */
  private ExecutableBusinessProcess getEBP()
  {
    return getCastedModel().getExecutableBusinessProcess();
  }
  
  protected Node getNode()
  {
    return this.node;
  }

  /**
   * {@inheritDoc}
   * 
   * @see AbstractPropertySource#changePropertyValue(Object, Object)
   */
  @Override
  protected void changePropertyValue(Object aPropertyId, Object aValue)
  {
    // If the owning model is no longer referenced in the owning template
    // we have to update the reference here.
    if (this.instance != null && getCastedModel() != this.instance.getTemplate().getNode(getCastedModel().getID()))
    {
      // The instance's template may now hold a different node object with this ID. The identity
      // check triggers a reload so later reads use the current node.
      refreshModel(this.instance.getTemplate());
    }

    if (aPropertyId.equals(PROPERTY_INPUTPARAMETERS))
    {
      // Dropping the cached child makes the next getPropertyValue build a fresh one against the
      // possibly refreshed model.
      this.inputParametersPropertySource = null;
    }
    else if (aPropertyId.equals(PROPERTY_OUTPUTPARAMETERS))
    {
      this.outputParametersPropertySource = null;
    }
    else if (aPropertyId.equals(PROPERTY_USER_ATTRIBUTES))
    {
      this.userAttributesPropertySource = null;
    }
  }

  @Override
  protected boolean hasValueChanged(Object aPropertyId, Object aValue)
  {
    // Every edit counts as a change, so changePropertyValue always runs.
    return true;
  }

  @Override
  public boolean arePropertiesChangeable(Object... ids)
  {
    // Templates and non-changeable instances never allow changes.
    if (!(this.instance instanceof ChangeableInstance))
    {
      return false;
    }
    boolean changeable = false;
    // User attributes turn the result true when the update is possible. EBP type or a parameter id
    // forces false and ends the loop, even if user attributes came first. Other ids leave the
    // result as it is, and no ids give false. E.g. (user attributes, input parameters) gives
    // false.
    for (Object id: ids)
    {
      if (id.equals(PROPERTY_USER_ATTRIBUTES))
      {
        if (UpdateExecutableBusinessProcess.isPossible((ChangeableInstance) this.instance, getCastedModel().getID(), getCastedModel().getExecutableBusinessProcess(), ProcessConstants.ExecutableBusinessProcessProperty.USER_ATTRIBUTE))
        {
          changeable = true;
        }
      }
      else if (id.equals(PROPERTY_EBP_TYPE) || id.equals(PROPERTY_INPUTPARAMETERS) || id.equals(PROPERTY_OUTPUTPARAMETERS))
      {
        changeable = false;
        break;
      }
    }
    return changeable;
  }

  @Override
  protected void refreshModel(Template newTemplate)
  {
    // The node is looked up by ID in the new template before the template field is switched.
    Node newModel = newTemplate.getNode(getCastedModel().getID());
    this.template = newTemplate;
    setModel(newModel);
  }
}
