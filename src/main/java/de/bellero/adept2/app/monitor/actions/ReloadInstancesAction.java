/*
 * A menu action labelled "Reload" that asks the process manager's instance manager for instance
 * references and adds each one to the shared local instance manager. The result is a map of UUID
 * keys to sets of references. The keys are ignored, and every reference in every set is added.
 */
package de.bellero.adept2.app.monitor.actions;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.core.processmanager.InstanceManager;
import de.bellero.adept2.model.processmodel.InstanceReference;
import de.bellero.adept2.ui.loadedinstancesview.managers.LocalInstanceManager;
import de.bellero.adept2.util.LoggerTools;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.eclipse.jface.action.Action;

/**
 * This action reloads the instance references in the instance manager.
 */
public class ReloadInstancesAction extends Action {

  protected final Logger logger = LoggerTools.getLogger(this);

  public ReloadInstancesAction() {
    super("Reload");
  }

  /*
   * (non-Javadoc)
   * 
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run() {
    super.run();
    // Local instance manager shared through a static accessor. The loop below only adds references
    // and removes none.
    LocalInstanceManager lim = LocalInstanceManager.getInstanceManager();
    AdministrationService service = Activator.getDefault().getAdministrationService();
    InstanceManager im = service.getProcessManager().getInstanceManager();
    SessionToken session = service.getSessionToken();
    // The query passes null for four of its arguments and true for the other.
    Map<UUID, Set<InstanceReference>> refsOf = im.findInstanceRefsOf(session, null, true, null,
      null);

    for (Map.Entry<UUID, Set<InstanceReference>> entry : refsOf.entrySet()) {
      for (InstanceReference instanceRef : entry.getValue()) {
        lim.addInstanceRef(instanceRef);
      }
    }
  }
}
