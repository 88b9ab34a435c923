/*
 * Editor input for an executable component description and its branch. The name gains " [RO]" when
 * the branch is null, the tooltip is the developer description, and identity rests on the
 * description's name alone.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.inputs;

import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ExecutableComponentDescriptionInput
implements IEditorInput
{
  /**
   * Package-private so equals can read the other input's description.
   */
  ExecutableComponentDescription ecd;

  private final Long branch;

  public ExecutableComponentDescriptionInput(ExecutableComponentDescription ecd, Long branch)
  {
    this.ecd = ecd;
    this.branch = branch;
  }

  @Override
  public boolean exists()
  {
    return false;
  }

  @Override
  public ImageDescriptor getImageDescriptor()
  {
    return null;
  }

  @Override
  public String getName()
  {
    String ret = ecd.getName();

    if (branch == null)
    {
      ret += " [RO]";
    }
    else
    {
      // Nothing
    }

    return ret;
  }

  @Override
  public IPersistableElement getPersistable()
  {
    return null;
  }

  @Override
  public String getToolTipText()
  {
    return ecd.getDeveloperDescription();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj != null
     && obj.getClass() == this.getClass())
    {
      ExecutableComponentDescriptionInput input = (ExecutableComponentDescriptionInput)obj;

      // Only names are compared; the branch is ignored, so two branches of one component match.
      if (ecd.getName().equals(input.ecd.getName()))
      {
        return true;
      }
      else
      {
        return false;
      }
    }
    else
    {
      return false;
    }
  }

  @Override
  public int hashCode()
  {
    // The name's hash is XORed with the class's hash; equal names still give equal hashes, as
    // equals needs.
    return ecd.getName().hashCode()
        ^ ExecutableComponentDescription.class.hashCode();
  }

  @Override
  public Object getAdapter(Class adapterClass)
  {
    // Returns the description only for exactly ExecutableComponentDescription.class.
    if (adapterClass.equals(ExecutableComponentDescription.class))
    {
      return ecd;
    }
    else
    {
      return null;
    }
  }

  public Long getBranch()
  {
    return branch;
  }
}
