package de.bellero.adept2.ui.processrepositorybrowser.deployto.commands;

import de.bellero.adept2.ui.processrepositorybrowser.deployto.DeployToPlugin;
import de.bellero.adept2.util.ArrayTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.CompoundContributionItem;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

/**
 * This class generates a menu item for every predefined template deployment
 * target. For every such deployment target, there will be two parameters:
 * <ul>
 * <li>"targetCluster": The cluster name of the deployment target's process
 * manager.</li>
 * <li>"targetUri": The URI of the deployment target's global registry.</li>
 * </ul>
 * The targets are read from the preferences.
 * TODO: Remove direct coupling with preferences.
 */
public class DeployToMenuItems extends CompoundContributionItem
{
	@Override
	protected IContributionItem[] getContributionItems()
	{
		IWorkbenchWindow workbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		List<IContributionItem> items = new ArrayList<IContributionItem>();

		String pmsString = Platform.getPreferencesService().getString(DeployToPlugin.getDefault().getPluginID(),
				"deploymentTargets", null, null);

		List<String> pms = new ArrayList<String>();
		if(pmsString != null && pmsString.length() > 0)
		{
			for (String prefToken : pmsString.split("\\s*,\\s*"))
			{
				pms.add(prefToken);
			}
		}

		if (pms.size() > 0)
		{
			for (String pm : pms)
			{
				String[] parsed = DeployToPlugin.parseEntry(pm);
				String label;
				// Without a name the URI becomes the label.
				if(parsed[0] != null)
				{
					label = parsed[0];
				}
				else
				{
					label = parsed[2];
				}
				Map<String, String> params = new HashMap<String, String>(2);
				// The cluster is null for one- or two-part entries and is passed on as null.
				params.put(DeployToHandler.PARAM_TARGET_CLUSTER, parsed[1]);
				params.put(DeployToHandler.PARAM_TARGET_URI, parsed[2]);
				CommandContributionItemParameter ccip = new CommandContributionItemParameter(
						workbenchWindow, null,
						DeployToHandler.COMMAND_ID, CommandContributionItem.STYLE_PUSH);
				ccip.parameters = params;
				ccip.label = label;
				items.add(new CommandContributionItem(ccip));
			}
		}
		else
		{
			// A disabled placeholder keeps the menu from being empty when no targets are
			// configured.
			items.add(new ActionContributionItem(new Action("no targets available in preferences") {
				{
					setEnabled(false);
				}
			}));
		}
		return ArrayTools.toArray(items, IContributionItem.class);
	}
}
