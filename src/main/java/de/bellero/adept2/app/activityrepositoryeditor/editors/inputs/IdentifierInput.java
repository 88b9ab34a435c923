/*
 * Editor input for an identifier and its branch. Identity is the identifier's ID, and read-only is
 * fixed at construction, which also decides the " [RO]" suffix on the name.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors.inputs;

import de.bellero.adept2.model.activitymodel.Identifier;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class IdentifierInput
implements IEditorInput
{
  private Identifier identifier;

  private final Long branch;

  private final boolean readOnly;

  public IdentifierInput(Identifier identifier, Long branch, boolean isSystemIdentifier)
  {
    this.identifier = identifier;
    this.branch = branch;

    // A system identifier is read-only even on a branch, e.g. branch 5 with a system identifier is
    // read-only while getBranch still returns 5.
    this.readOnly = branch == null || isSystemIdentifier;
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
    String ret = identifier.getName();

    // Uses readOnly rather than the branch, so system identifiers are also labelled.
    if (readOnly)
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
    return identifier.getDescription();
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj != null
     && obj.getClass().equals(this.getClass()))
    {
      IdentifierInput input = (IdentifierInput)obj;

      // ID alone decides equality; name, branch and read-only state are ignored.
      if (input.identifier.getID().equals(identifier.getID()))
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
    return identifier.getID().hashCode();
  }

  @Override
  public Object getAdapter(Class adapterClass)
  {
    // Only an exact Identifier.class request gets the wrapped identifier.
    if (adapterClass.equals(Identifier.class))
    {
      return identifier;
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

  public boolean isReadOnly()
  {
    return readOnly;
  }
}
