/*
 * Provides a template list action that refreshes the view by calling its updateInput. The icon is
 * fixed in the constructor, while the label is chosen when setView attaches a view, so run works
 * only after setView.
 */
package de.bellero.adept2.ui.processlistview.actions;

import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.processlistview.Activator;
import de.bellero.adept2.ui.processlistview.InstantiableTemplatesView;
import de.bellero.adept2.ui.processlistview.TemplateListView;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerAction;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ProcessListViewMessagesLoader;

import org.eclipse.jface.resource.ImageDescriptor;

public class UpdateAction extends TemplateManagerAction
{
	public UpdateAction()
	{
		ImageDescriptor imageDescriptor;
		// Constant true, so refresh.png is always used.
		final boolean useNewImage = true;
		if (useNewImage)
		{
			imageDescriptor = Actions.getDescriptor("/images/actions/refresh.png");
		}
		else
		{
			imageDescriptor = Actions.getDescriptor("/images/actions/refresh-old16.gif");
		}
		setImageDescriptor(imageDescriptor);
	}

	@Override
	public void run()
	{
		// If setView has not run yet, getView logs a severe message and returns null, and this
		// call then throws NullPointerException.
		getView().updateInput();
	}

	@Override
	public void setView(TemplateListView viewInstance)
	{
		super.setView(viewInstance);
		// Only an InstantiableTemplatesView gets a label localized for the active agent's locale,
		// read on each call; any other view gets the fixed text "Update".
		if (viewInstance instanceof InstantiableTemplatesView)
		{
			Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
			Messages messages = ProcessListViewMessagesLoader.forLocale(locale);
			setText(messages.getString(ProcessListViewMessagesLoader.ACTION_UPDATE));
		}
		else
		{
			setText("Update");
		}
	}
}
