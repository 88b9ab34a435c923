/*
 * Opens TranslationDialogue on plugin data supplied by a callback and, on OK, writes each edited
 * entry back into the template's plugin data container between a start and an end transaction
 * labelled "Translation". For each entry it finds the extension point ID by searching the
 * container's supported-plugins map for the entry's plugin ID. Entries of the
 * "ProcessLocalisation" plugin use that name as their extension point instead. Nothing happens if
 * the callback returns null or the dialog is cancelled.
 */
package de.bellero.adept2.ui.i18n;

import de.bellero.adept2.core.changeoperations.EndTransaction;
import de.bellero.adept2.core.changeoperations.StartTransaction;
import de.bellero.adept2.core.changeoperations.UpdatePluginDataContainer;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.common.ModelViewerProvider;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.PluginDataContainer;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.ui.images.Localisation;
import de.bellero.adept2.util.ArgChecks;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

public class TranslateAction extends Action
{
	private Shell parentShell;
	private ModelViewerProvider modelViewerProvider;
	private TranslateActionCallback provider;
	private UpdateManager updateManager;
	
	
	public TranslateAction(Shell parentShell,
							ModelViewerProvider modelViewerProvider,
							TranslateActionCallback provider,
							UpdateManager updateManager)
	{
		super("Translate", Localisation.getDescriptor("/images/i18n/translation_edit.gif"));

		ArgChecks.notNull(parentShell, "parentShell");
		ArgChecks.notNull(modelViewerProvider, "modelViewerProvider");
		ArgChecks.notNull(provider, "provider");
		ArgChecks.notNull(updateManager, "updateManager");

		this.parentShell = parentShell;
		this.modelViewerProvider = modelViewerProvider;
		this.provider = provider;
		this.updateManager = updateManager;
	}

	
	@Override
	public void run()
	{
		// Null means there is nothing to translate, so no dialog opens; an empty collection still
		// opens it.
		Collection<PluginData> pluginDatas = this.provider.getPluginData();
		
		if (pluginDatas == null)
		{
			return;
		}
		
		
		TranslationDialogue dialogue = new TranslationDialogue(this.parentShell, this.modelViewerProvider, this.provider.getLocalisedProcessModelClass());
		dialogue.setDefaultLocales(this.provider.getDefaultLocales());
		dialogue.setPluginDatas(pluginDatas);
		
		
		if (dialogue.open() == Window.OK)
		{
			ChangeableTemplate template = this.provider.getTemplate();
			PluginDataContainer pluginDataContainer = this.provider.getPluginDataContainer();
			String transactionLabel = "Translation";
			
			// Every update below runs between this call and EndTransaction, so the whole
			// translation is recorded under the single label "Translation".
			StartTransaction.performOperation(template, updateManager);
			
			for (PluginData pluginData : dialogue.getPluginDatas().values())
			{
				String extensionPointID;
				
				if (!pluginData.getPluginID().equals("ProcessLocalisation"))
				{
					extensionPointID = null;
					
					// The map goes from extension point ID to the plugin IDs it supports; if a
					// plugin ID appears under several keys, the first entry the iteration reaches
					// wins.
					for (Map.Entry<String, Set<String>> entry : pluginDataContainer.getSupportedPlugins().entrySet())
					{
						if (entry.getValue().contains(pluginData.getPluginID()))
						{
							extensionPointID = entry.getKey();
							
							break;
						}
					}
					
					// Every plugin ID other than "ProcessLocalisation" must be listed under some
					// extension point, or the update cannot be addressed.
					if (extensionPointID == null)
					{
						throw new RuntimeException("The plugin data container appears to have an illegal state. "
													+ "It has no extension point ID for one of its plugin IDs.");
					}
				}
				else
				{
					extensionPointID = "ProcessLocalisation";
				}

				UpdatePluginDataContainer.performOperation(template,
															this.provider.getPluginDataContainer(),
															extensionPointID,
															pluginData.getPluginID(),
															pluginData,
															updateManager);
			}
			
			EndTransaction.performOperation(template, updateManager, transactionLabel);
		}
	}
}
