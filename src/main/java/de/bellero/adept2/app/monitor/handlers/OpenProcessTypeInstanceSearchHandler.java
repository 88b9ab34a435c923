/*
 * Opens the instance search editor for every template that shares a process type with a selected
 * template reference. For each selected reference with a non-empty process type, an equality
 * filter on getProcessType goes to the template manager, and all matching references are added. A
 * reference with an empty process type is added alone. The collected list then limits the search
 * input, and an empty list opens an unrestricted search.
 */
package de.bellero.adept2.app.monitor.handlers;

import de.bellero.adept2.app.monitor.Activator;
import de.bellero.adept2.app.monitor.editors.InstanceSearchEditor;
import de.bellero.adept2.app.monitor.editors.InstanceSearchInput;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.client.AdministrationService;
import de.bellero.adept2.model.filter.Attribute;
import de.bellero.adept2.model.filter.ComparisonOperator;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.filter.FilterFactory;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemplateReference;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.handlers.HandlerUtil;

/** Handler to open the instance search for all templates of a process type.
 */
public class OpenProcessTypeInstanceSearchHandler extends AbstractHandler
{
	@Override
	public Object execute(ExecutionEvent evt) throws ExecutionException
	{
		ISelection selection = HandlerUtil.getCurrentSelection(evt);

		// if templates are selected
		if (selection instanceof IStructuredSelection)
		{
			IStructuredSelection structuredSelection = (IStructuredSelection) selection;

			List<TemplateReference> templateIDs = new ArrayList<TemplateReference>();
			for (@SuppressWarnings("rawtypes") Iterator it = structuredSelection.iterator(); it.hasNext();)
			{
				Object element = it.next();
				if (element instanceof TemplateReference)
				{
					TemplateReference reference = (TemplateReference) element;

					// If the process type is an empty string, the loop falls back to adding just
					// this reference.
					if (reference.getProcessType().length() > 0)
					{
						// search all templates of the process type
						AdministrationService admService = Activator.getDefault().getAdministrationService();
						SessionToken session = admService.getSessionToken();
						FilterFactory ff = admService.getFilterFactory();

						// The attribute is picked by the getter name "getProcessType" on Template,
						// so the filter compares that getter's value.
						Attribute type = ff.createAttributeFactory(Template.class).selectAttribute("getProcessType");
						Filter templateFilter = ff.createComparisonFilter( //
								type, ComparisonOperator.EQUALS, reference.getProcessType());

						// Null is passed as the status filter, so the process type filter is the
						// only one set here.
						Filter templateStatusFilter = null;
						// Two selected templates of the same type run the query twice and add its
						// results twice, because the list keeps duplicates.
						templateIDs.addAll( //
								(admService.getProcessManager().getTemplateManager().findTemplates( //
										session, templateFilter, templateStatusFilter)));
					}
					else
					{
						// only search this template
						templateIDs.add(reference);
					}
				}
			}

			IEditorInput input;
			// If no references were collected, for example when the selection held no templates,
			// the search covers all instances.
			if (templateIDs.size() == 0)
			{
				// search all applicable instances
				input = new InstanceSearchInput();
			}
			else
			{
				// search only instances of the found templates
				input = new InstanceSearchInput(templateIDs);
			}

			try
			{
				// The editor is picked by InstanceSearchEditor's ID. A PartInitException is
				// wrapped in an ExecutionException.
				HandlerUtil.getActiveSiteChecked(evt).getWorkbenchWindow().getActivePage().openEditor(input, InstanceSearchEditor.ID);
			}
			catch (PartInitException ex)
			{
				String msg = "The instance search could not be opened!";
				throw new ExecutionException(msg, ex);
			}
		}

		return null;
	}
}
