/*
 * Editor input for an operation and its branch. Identity is the operation name together with its
 * executable component description's name, so operations sharing a name in different components
 * stay apart. A null branch adds " [RO]" to the name.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.inputs;

import de.bellero.adept2.model.activitymodel.Operation;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class OperationInput
implements IEditorInput
{
  private Operation operation;

  private final Long branch;

  public OperationInput(Operation operation, Long branch)
  {
    this.operation = operation;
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
    String ret = operation.getName();

    // For example, operation "run" on a null branch is shown as "run [RO]".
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
    return operation.getDescription();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj != null
     && obj.getClass().equals(this.getClass()))
    {
      OperationInput input = (OperationInput)obj;

      // Both names must match; the branch is not compared.
      if (input.operation.getName().equals(operation.getName())
       && input.operation.getExecutableComponentDescription().getName().equals(operation.getExecutableComponentDescription().getName()))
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
    // XOR of the two names compared in equals keeps equal inputs hashing alike.
    return operation.getName().hashCode() ^ operation.getExecutableComponentDescription().getName().hashCode();
  }

  @Override
  public Object getAdapter(Class adapterClass)
  {
    // Returns the operation only for exactly Operation.class, otherwise null.
    if (adapterClass.equals(Operation.class))
    {
      return operation;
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
