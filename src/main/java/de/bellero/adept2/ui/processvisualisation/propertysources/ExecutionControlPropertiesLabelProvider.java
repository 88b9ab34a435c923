package de.bellero.adept2.ui.processvisualisation.propertysources;

import org.eclipse.jface.viewers.LabelProvider;

/**
 * Label provider for execution control properties.
 */
public class ExecutionControlPropertiesLabelProvider extends LabelProvider
{
  /**
   * Returns <i>[3]</i> for existent execution control properties and <i>EMPTY</i> for
   * non-existent ones.
   * 
   * @see ILabelProvider#getText(Object)
   */
  @Override
  public String getText(Object value)
  {
    // Only null is told apart; every non-null value gets the same fixed label.
    if (value == null)
    {
      return "EMPTY";
    }
    return "[3]";
  }
}
