package de.bellero.adept2.app.plugintest.perspectives;

import de.bellero.adept2.app.plugintest.Activator;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.InvalidRegistryObjectException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * This base class of all BelleRo perspectives provides some
 * utility methods in order to fill the different menus automatically.
 */
public abstract class Perspective implements IPerspectiveFactory
{
	/**
	 * Default uid part for all BelleRo views and perspectives.
	 */
	public static final String PRODUCT_ID = "de.bellero.adept2";

	/**
	 * Subclasses that call this get both shortcut menus filled and the editor area shown.
	 */
	public void createInitialLayout(IPageLayout layout)
	{
		// fills the perspective menu
		fillPerspectiveShortcutMenu(layout);
		// fills the views menu
		fillViewShortcutMenu(layout);
		// ensure that the editor area is visible
		layout.setEditorAreaVisible(true);
	}

	/**
	 * Fills the perspective shortcut menu based on the available BelleRo perspectives.
	 * 
	 * @param layout
	 *          the page layout to modify
	 */
	public static void fillPerspectiveShortcutMenu(IPageLayout layout)
	{
		// Only "perspective" elements whose id starts with PRODUCT_ID become shortcuts; it is a
		// prefix match, so "de.bellero.adept2.ui.x" passes too.
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		// A registry error stops the scan; shortcuts added before it remain, and the error is
		// logged with code 1.
		try
		{
			for (IConfigurationElement config : reg.getConfigurationElementsFor("org.eclipse.ui.perspectives"))
			{
				if (config.getName().equals("perspective"))
				{
					if (config.getAttribute("id").startsWith(PRODUCT_ID))
					{
						layout.addPerspectiveShortcut(config.getAttribute("id"));
					}
				}
			}
		}
		catch (InvalidRegistryObjectException e)
		{
			// this must not happen
			Activator.getSpecificDefault().logError(1, "This should never happen!", e);
		}
	}

	/**
	 * Fills the views shortcut menu based on the available BelleRo views.
	 * 
	 * @param layout
	 *          the page layout to modify
	 */
	public static void fillViewShortcutMenu(IPageLayout layout)
	{
		// Same filtering as for perspectives, applied to "view" elements of the views extension
		// point.
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		try
		{
			for (IConfigurationElement config : reg.getConfigurationElementsFor("org.eclipse.ui.views"))
			{
				if (config.getName().equals("view"))
				{
					if (config.getAttribute("id").startsWith(PRODUCT_ID))
					{
						layout.addShowViewShortcut(config.getAttribute("id"));
					}
				}
			}
		}
		catch (InvalidRegistryObjectException e)
		{
			// this must not happen
			Activator.getSpecificDefault().logError(1, "This should never happen!", e);
		}
	}

	/**
	 * Returns a list of all registered views.
	 * 
	 * @return a list of all registered views
	 */
	public static List<IConfigurationElement> getViews()
	{
		// Unlike the shortcut methods, this keeps views from every contributor, not only
		// PRODUCT_ID ones.
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		// iterate over platform views
		IExtensionRegistry reg = Platform.getExtensionRegistry();
		try
		{
			for (IConfigurationElement config : reg.getConfigurationElementsFor("org.eclipse.ui.views"))
			{
				if (config.getName().equals("view"))
				{
					result.add(config);
				}
			}
		}
		catch (InvalidRegistryObjectException e)
		{
			// this must not happen
			Activator.getSpecificDefault().logError(1, "This should never happen!", e);
		}
		// Never null; after a registry error it holds the views collected up to that point.
		return result;
	}
}
