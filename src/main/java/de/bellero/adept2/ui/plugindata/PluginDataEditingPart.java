/*
 * Abstract base for plugin data editors: an SWT composite created under the given parent with no
 * style bits.
 */
package de.bellero.adept2.ui.plugindata;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public abstract class PluginDataEditingPart extends Composite {

  public PluginDataEditingPart(Composite parent, FormToolkit toolkit) {
    super(parent, SWT.NONE);
  }

}
