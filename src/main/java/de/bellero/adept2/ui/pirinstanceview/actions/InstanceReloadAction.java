/*
 * A JFace action that reads the instance ID from the view and fetches a fresh Instance for it from
 * the administration service's instance manager under the current session token. It then passes
 * that instance to the view's reloadInstance. When the view has no instance ID, running it does
 * nothing.
 */
package de.bellero.adept2.ui.pirinstanceview.actions;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.core.processmanager.ProcessManager;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.ui.pirinstanceview.Activator;
import de.bellero.adept2.ui.pirinstanceview.PIRInstanceView;
import de.bellero.adept2.util.LoggerTools;

import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Reloads the instance and replaces the current instance view (without exchanging the editor
 * itself!).
 */
public class InstanceReloadAction extends Action {
  protected final Logger logger = LoggerTools.getLogger(this);

  /**
   * Set once in the constructor; it is both the source of the ID and the target of the reload.
   */
  PIRInstanceView instanceView;

  public InstanceReloadAction(final PIRInstanceView instanceView, String text, String toolTip,
      ImageDescriptor image) {
    super();

    setText(text);
    setToolTipText(toolTip);

    setImageDescriptor(image);

    this.instanceView = instanceView;

  }

  @Override
  public void run() {
    UUID instanceID = this.instanceView.getInstanceID();

    // With a null ID the method returns without contacting the process manager, so triggering the
    // action on an empty view has no effect.
    if (instanceID != null) {
      // instance ID is valid.
      SessionToken session = Activator.getDefault().getAdministrationService().getSessionToken();

      InstanceManager instanceManager = getProcessManager().getInstanceManager();

      // The session token is fetched anew on each run, and the instance is passed to the view
      // exactly as the manager returns it.
      Instance newInstance = instanceManager.getInstance(session, instanceID);
      this.instanceView.reloadInstance(newInstance);
    }
  }

  // Access to process manager.
  private ProcessManager getProcessManager() {
    // Resolved through the activator on every call, so the action keeps no process manager of its
    // own.
    return Activator.getDefault().getAdministrationService().getProcessManager();
  }

}
