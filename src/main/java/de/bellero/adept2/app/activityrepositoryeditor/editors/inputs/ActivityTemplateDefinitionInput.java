/*
 * Editor input for an activity template definition and its branch. The name and tooltip come from
 * the definition, and equality and hash use the names of the definition, its operation and that
 * operation's executable component description, which lets the workbench match a request to an
 * editor already open.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.inputs;

import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class ActivityTemplateDefinitionInput
implements IEditorInput
{
  private ActivityTemplateDefinition atd;

  private final Long branch;

  public ActivityTemplateDefinitionInput(ActivityTemplateDefinition atd, Long branch)
  {
    this.atd = atd;
    this.branch = branch;
  }

  @Override
  public boolean exists()
  {
    // Returning false keeps the input out of the workbench's recently-opened list; getPersistable
    // returning null keeps it from being restored across sessions.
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
    String ret = atd.getName();

    // A null branch marks the input read-only, e.g. "Send" becomes "Send [RO]".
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
    return atd.getDescription();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj != null
     && obj.getClass().equals(this.getClass()))
    {
      ActivityTemplateDefinitionInput input = (ActivityTemplateDefinitionInput)obj;

      // The branch is not compared, so the same definition opened on two branches counts as equal.
      if (input.atd.getName().equals(atd.getName())
       && input.atd.getOperation().getName().equals(atd.getOperation().getName())
       && input.atd.getOperation().getExecutableComponentDescription().getName().equals(atd.getOperation().getExecutableComponentDescription().getName()))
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
    // XOR of the three names that equals compares, so equal inputs hash alike.
    return atd.getName().hashCode() ^ atd.getOperation().getName().hashCode() ^ atd.getOperation().getExecutableComponentDescription().getName().hashCode();
  }

  @Override
  public Object getAdapter(Class adapterClass)
  {
    // Only a request for exactly ActivityTemplateDefinition.class gets the wrapped definition; any
    // other class gets null.
    if (adapterClass.equals(ActivityTemplateDefinition.class))
    {
      return atd;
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
