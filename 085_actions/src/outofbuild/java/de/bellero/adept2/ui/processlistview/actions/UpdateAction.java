/*
 * Provides a refresh action that asks its template view to reload its input. The icon depends on
 * the running product and is set at construction. The text is assigned only when a view is
 * attached, localized for instantiable-template views and fixed otherwise.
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

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public class UpdateAction extends TemplateManagerAction {

	public UpdateAction() {
		ImageDescriptor imageDescriptor;
		// the client product uses the new icon set, all other products the old one
		if( "de.bellero.adept2.app.client.ClientProduct".equals(Platform.getProduct().getId()) ) {
			imageDescriptor = Actions.getDescriptor("/images/actions/refresh.png");
		} else {
			imageDescriptor = Actions.getDescriptor("/images/actions/refresh-old16.gif");
		}
		setImageDescriptor(imageDescriptor);
	}

	@Override
	public void run() {
		// Reloading is left entirely to the attached view's updateInput.
		getView().updateInput();
	}

	@Override
	public void setView(TemplateListView view) {
		// The view is stored first, before the label is chosen.
		super.setView(view);
		if (view instanceof InstantiableTemplatesView) {
			Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
			Messages messages = ProcessListViewMessagesLoader.forLocale(locale);
			setText(messages.getString("Action.Update"));
		} else {
			// Any other view gets a fixed English label rather than a message lookup.
			setText("Update");
		}
	}

}
