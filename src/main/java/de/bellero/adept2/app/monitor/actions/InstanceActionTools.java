package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.editors.InstanceWatchEditor;
import de.bellero.adept2.ui.instanceview.InstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.ui.IWorkbenchPart;

/**
 * Static helpers for actions that work on the instance shown in a workbench part.
 */
public class InstanceActionTools
{

  private static final Logger logger = LoggerTools.getLogger(InstanceActionTools.class);

  /**
   * Safely obtains the execution manager URIs of an active part.
   * 
   * @param part
   *          The Part which is being analysed
   * @return the execution manager URIs of the instance view or watch editor, or <code>null</code> for other parts
   */
  public static java.net.URI[] getExecutionManagerUris(IWorkbenchPart part)
  {
    URI[] emUris;
    if (part instanceof InstanceView)
    {

      InstanceView view = (InstanceView) part;

      emUris = view.getExecutionManagerURIs();

    }
    else if (part instanceof InstanceWatchEditor)
    {

      emUris = ((InstanceWatchEditor) part).getExecutionManagerUris();

    }
    else
    {
      // A part of any other type yields null after a warning, so callers have to handle a null
      // result.
      String msg = "Unable to get ExecutionManager URIs from the part '%s'.";
      String message = String.format(msg, part.toString());
      logger.log(Level.WARNING, message);
      emUris = null;
    }
    return emUris;
  }

}
