/*
 * Provides a template list action that opens a documentation dialog for the selected template,
 * with its label and tooltip localized once at construction. The base class's setView must supply
 * the view before run is called, since run reads the selection and shell from it.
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

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;

public class TemplateDocumentationAction extends TemplateManagerAction
{
	/**
	 * Resolved once from the locale of the agent active at construction, so a later locale change
	 * does not update this action's text.
	 */
	final Messages	messages;

	public TemplateDocumentationAction()
	{
		Locale locale = Activator.getDefault().getAdministrationService().getActiveAgent().getLocale();

		messages = ProcessListViewMessagesLoader.forLocale(locale);

		setText(messages.getString(ProcessListViewMessagesLoader.ACTION_TITLE_DOCUMENTATION));
		setToolTipText(messages.getString(ProcessListViewMessagesLoader.ACTION_TOOLTIP_DOCUMENTATION));
	}

	@Override
	public void run()
	{
		IStructuredSelection sel = view.getSelection();
		// An empty selection does nothing; otherwise only the first element is used, and the cast
		// throws ClassCastException if that element is not a TemplateReference.
		if (sel.isEmpty()) { return; }
		TemplateReference template = (TemplateReference) sel.getFirstElement();

		DocumentationDialog dialog = new DocumentationDialog(view.getViewSite().getShell(), template);
		dialog.open();
	}

	@Override
	public ImageDescriptor getImageDescriptor()
	{
		ImageDescriptor imageDescriptor;
		// Constant true, so the descriptor always comes from documentation.png.
		final boolean useNewImage = true;

		if (useNewImage)
		{
			imageDescriptor = Actions.getDescriptor("/images/actions/documentation.png");
		}
		else
		{
			imageDescriptor = Actions.getDescriptor("/images/actions/documentation-old.png");
		}
		return imageDescriptor;
	}

}
