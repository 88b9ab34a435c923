/*
 * Provides a template-manager action that opens a documentation dialog for the template selected
 * in the owning view. The label and tooltip are localized once at construction, while the icon is
 * chosen per running product each time it is requested.
 */
package de.bellero.adept2.ui.processlistview.actions;

import de.bellero.adept2.model.processmodel.TemplateReference;
import de.bellero.adept2.ui.dialogues.DocumentationDialog;
import de.bellero.adept2.ui.images.Actions;
import de.bellero.adept2.ui.processlistview.Activator;
import de.bellero.adept2.ui.processlistview.extensions.TemplateManagerAction;
import de.bellero.adept2.util.i18n.Messages;

import java.util.Locale;

import nl.ProcessListViewMessagesLoader;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TemplateDocumentationAction extends TemplateManagerAction {

	final Messages messages;

	public TemplateDocumentationAction() {
		// The locale is read only here, so the texts stay in the language of the agent active when
		// the action was built.
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();
		messages = ProcessListViewMessagesLoader.forLocale(locale);

		setText(messages.getString("Action.Title.Documentation"));
		setToolTipText(messages.getString("Action.Tooltip.Documentation"));
	}

	@Override
	public void run() {
		IStructuredSelection sel = view.getSelection();
		// With nothing selected the action simply returns without opening a dialog.
		if (sel.isEmpty()) {
			return;
		}
		// Only the first selected element is documented, and the cast expects the view to list
		// TemplateReference objects.
		TemplateReference template = (TemplateReference) sel.getFirstElement();
		DocumentationDialog dialog = new DocumentationDialog(view.getViewSite().getShell(),
				template);
		dialog.open();
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		ImageDescriptor imageDescriptor;
		// the client product uses the new icon set, all other products the old one
		if( "de.bellero.adept2.app.client.ClientProduct".equals(Platform.getProduct().getId()) ) {
			imageDescriptor = Actions.getDescriptor("/images/actions/documentation.png");
		} else {
			imageDescriptor = Actions.getDescriptor("/images/actions/documentation-old.png");
		}
		return imageDescriptor;
	}

}
