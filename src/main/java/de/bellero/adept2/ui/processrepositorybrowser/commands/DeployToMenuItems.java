/*
 * Builds the Deploy To submenu from the deploymentTargets preference. Each parsed entry becomes a
 * push item for the DeployTo command, whose targetCluster and targetUri parameters are the ones
 * DeployToHandler reads. An empty list yields a single disabled placeholder entry.
 */
package de.bellero.adept2.ui.processrepositorybrowser.commands;

import de.bellero.adept2.ui.processrepositorybrowser.Activator;
import de.bellero.adept2.ui.processrepositorybrowser.DeployTools;
import de.bellero.adept2.util.ArrayTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * This class provides a dynamic menu entry for the {@link DeployToHandler}
 * 
 * 
 */
public class DeployToMenuItems extends CompoundContributionItem {

    /**
     * @see org.eclipse.ui.actions.CompoundContributionItem#getContributionItems()
     */
    @Override
    protected IContributionItem[] getContributionItems()
    {
        // TODO: if deployment targets are empty, show option to set them
        // TODO: how to clean up deployment target selection and avoid NPEs?
        String pmsString = Activator.getDefault().getPreferenceStore().getString("deploymentTargets");
        // The preference string is parsed on every menu build, so edited preferences show up the
        // next time the menu is filled.
        List<String> pms = Arrays.asList(DeployTools.parsePrefDeploymentTargets(pmsString));

        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

        List<IContributionItem> items = new ArrayList<>();
        if(pms.size() > 0)
            for(String pm : pms)
            {
                String[] parsed = DeployTools.parseEntry(pm);

                // The first parsed field becomes the label when present; otherwise the target URI
                // in field 2 is used. The same value also suffixes the contribution ID, so the
                // label "prod" gives an ID ending in "DeployTo_prod".
                String id = parsed[0] != null ? parsed[0] : parsed[2];


                CommandContributionItemParameter ccip = new CommandContributionItemParameter(activeWorkbenchWindow,
                        String.format("%1$s_%2$s", "de.bellero.adept2.ui.processrepositorybrowser.DeployTo", id),
                        "de.bellero.adept2.ui.processrepositorybrowser.DeployTo", CommandContributionItem.STYLE_PUSH);

                // Map.of rejects null values, so an entry whose cluster or URI parses to null
                // throws NullPointerException while the menu is built.
                ccip.parameters = Map.of("targetCluster", parsed[1], "targetUri", parsed[2]);
                ccip.label = id;

                items.add(new CommandContributionItem(ccip));
            }

        else
        {
            // The placeholder is disabled so it cannot be chosen; it only tells the user that no
            // targets are set.
            Action disabledAction = new Action("No Targets Available in Preferences")
            {};
            disabledAction.setEnabled(false);
            disabledAction.setId("DisabledDeployTo");
            items.add(new ActionContributionItem(disabledAction));
        }

        return ArrayTools.toArray(items, IContributionItem.class);
    }

}
