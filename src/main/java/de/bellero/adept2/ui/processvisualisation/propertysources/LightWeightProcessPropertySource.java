package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.LightWeightProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ReferencedProcess;
import de.bellero.adept2.model.processmodel.Template;

import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Property source for {@link LightWeightProcess}es residing in a {@link Node}.
 */
public class LightWeightProcessPropertySource extends ExecutableBusinessProcessPropertySource
{
  // #########################################################################
  // Ids of custom-defined properties
  private static final String PROPERTY_FORK                      = ID + "/Fork";

  /**
   * Built from the inherited ID, so these ids share the prefix of the executable business process
   * source.
   */
  private static final String PROPERTY_TEMPLATE_ID               = ID + "/TemplateID";

  // #########################################################################
  // Constructors

  /**
   * Constructor for the model template.
   * 
   * @param aTemplate
   *          the model
   * @param aNode 
   *          a node of the given {@link Template}
   */
  public LightWeightProcessPropertySource(Template aTemplate, Node aNode)
  {
    super(aTemplate, aNode);
  }

  /**
   * Constructor for the model instance.
   * 
   * @param anInstance
   *          the model
   * @param aNode 
   *          a node of the given {@link Instance}
   */
  public LightWeightProcessPropertySource(Instance anInstance, Node aNode)
  {
    super(anInstance, aNode);
  }

  /**
   * {@inheritDoc}
   * 
   * @see AbstractPropertySource#createDescriptor()
   */
  @Override
  protected List<IPropertyDescriptor> createDescriptor()
  {
    List<IPropertyDescriptor> desc = super.createDescriptor();

    // Both rows are always added, even when the process is not a ReferencedProcess.
    addDescriptor(desc, PROPERTY_FORK, "Forked", "Misc");
    addDescriptor(desc, PROPERTY_TEMPLATE_ID, "Template ID", "Misc");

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
    // Fork and template ID are only read from a ReferencedProcess. For any other lightweight
    // process the id falls through to the parent, which hands it on to the base lookup.
    if (aPropertyId.equals(PROPERTY_FORK) && getLwp() instanceof ReferencedProcess)
    {
      return ((ReferencedProcess) getLwp()).fork();
    }
    else if (aPropertyId.equals(PROPERTY_TEMPLATE_ID) && getLwp() instanceof ReferencedProcess)
    {
      return ((ReferencedProcess) getLwp()).getTemplateID();
    }
    return super.getPropertyValue(aPropertyId);
  }


  /**
   * Returns the {@link LightWeightProcess} that this PropertySource manages.
   * 
   * @return The Lightweight PRocess
   */
  private LightWeightProcess getLwp()
  {
    // The node's executable business process must be a LightWeightProcess, or this cast throws.
    return (LightWeightProcess) getCastedModel().getExecutableBusinessProcess();
  }
}
