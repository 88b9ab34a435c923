/*
 * Common contract for process edit parts. The factory configures settings, template and instance
 * through it, other code restyles parts through the colour, selection, focus and error methods,
 * and IS_EDITABLE names an action-filter attribute.
 */
package de.bellero.adept2.ui.processvisualisation.parts;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.UISettings;

import org.eclipse.swt.graphics.Color;

public interface IProcessEditPart {

  public static final String IS_EDITABLE = "isEditable";

  public Color getBackgroundColor();

  public Color getTextColor();

  public Color getBorderColor();

  public void setTextColor(Color color);

  public void setBorderColor(Color color);

  public void setBackgroundColor(Color color);

  public void setSelected(boolean select);

  public void setFocused(boolean focus);

  public Object getModel();

  /**
   * Visually sets the error status for an edit part
   *
   * @param status the error status
   */
  public void setErrorStatus(int status);

  public void setUISettings(UISettings settings);

  public void setTemplate(Template template);

  public void setInstance(Instance instance);

}
