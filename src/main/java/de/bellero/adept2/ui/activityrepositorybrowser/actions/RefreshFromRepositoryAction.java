/*
 * Toolbar action that reloads the repository browser. When a working revision is set and the
 * latest revision is selected, it sets the working revision to Long.MAX_VALUE; otherwise it calls
 * refreshFromRepository directly.
 */
package de.bellero.adept2.ui.activityrepositorybrowser.actions;

import de.bellero.adept2.ui.activityrepositorybrowser.Images;
import de.bellero.adept2.ui.activityrepositorybrowser.views.RepositoryBrowser;

import org.eclipse.jface.action.Action;

public class RefreshFromRepositoryAction extends Action {
   
   private RepositoryBrowser controller;

   public RefreshFromRepositoryAction(RepositoryBrowser controller) {
      super("Refresh from repository", Images.getDescriptor("/images/refresh_remote.gif"));
      this.controller = controller;
   }
   
   @Override
   public void run() {
      // Both conditions must hold; with no working revision set, or an older revision selected, a
      // plain refresh is done.
      if (this.controller.getWorkingRevision() != null && this.controller.latestRevisionSelected()) {
         this.controller.setWorkingRevision(Long.MAX_VALUE);
      } else {
         this.controller.refreshFromRepository();
      }
   }


}
