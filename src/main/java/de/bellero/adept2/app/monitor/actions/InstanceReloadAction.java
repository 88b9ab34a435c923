/*
 * A toolbar action bound to one instance watch editor. Running it asks that editor to reload the
 * whole instance. Its text, tooltip and image are fixed in the constructor.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.util.LoggerTools;

import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class InstanceReloadAction extends Action
{

  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Package-private and set once in the constructor; run calls it without a null check.
   */
  InstanceWatchEditor watchEditor;

  /**
   * Constructor
   * 
   * @param instanceWatchEditor
   *          the watch editor that has opened the instance in question
   * 
   */
  public InstanceReloadAction(InstanceWatchEditor instanceWatchEditor, String text, String toolTip, ImageDescriptor image)
  {
    setText(text);
    setToolTipText(toolTip);
    setImageDescriptor(image);
    this.watchEditor = instanceWatchEditor;
  }

  /**
   * @see Action#run()
   */
  @Override
  public void run()
  {
    // The editor itself decides how to reload; the action adds nothing before or after that call.
    this.watchEditor.reloadCompleteInstance();
  }

}
