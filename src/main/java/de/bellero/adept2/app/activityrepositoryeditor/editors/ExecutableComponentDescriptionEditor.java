/*
 * Edits an executable component description on the branch named by its editor input, using
 * general, runtime, parameter, configuration and user attribute pages. init checks and adapts the
 * input before passing entity and branch to the base editor. The editor serves as the parameter
 * template controller, so template edits go straight into the entity. Saving copies the
 * configuration description from its page into the entity and stores the entity's storage form
 * through the repository's manager.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.ExecutableComponentDescriptionInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ConfigurationPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ECDGeneralPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ECDRuntimePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ParameterPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.UserAttributePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateWidget;
import de.bellero.adept2.core.activityrepository.ExecutableComponentDescriptionManager;
import de.bellero.adept2.model.activitymodel.ExecutableComponentDescription;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class ExecutableComponentDescriptionEditor extends RepositoryEditor<ExecutableComponentDescription> implements
		ParameterTemplateController
{

	// ========== attributes ==========

	/** the ID of the editor to be used inside the platform */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.ecd";

	/**
	 * Kept so doSave can read the edited configuration description.
	 */
	private ConfigurationPage<ExecutableComponentDescription> configPage;

	// ========== open methods ==========

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Only this input type carries the branch read below, so any other input aborts opening.
		if (!(input instanceof ExecutableComponentDescriptionInput))
			throw new PartInitException("The editor input is no ExecutableComponentDescriptionInput.");

		ExecutableComponentDescription ecd = input
				.getAdapter(ExecutableComponentDescription.class);
		// A null adaptation means there is no entity to edit, so opening fails.
		if (ecd == null)
			throw new PartInitException("Could not get ExecutableComponentDescription.");

		super.init(site, input, ecd, ((ExecutableComponentDescriptionInput) input).getBranch());
	}

	// ========== FormEditor implementation ==========

	@Override
	protected void addPages()
	{
		try
		{
			// This page is given only the configuration description, with no configuration or test
			// configuration values.
			configPage = new ConfigurationPage<ExecutableComponentDescription>("Configuration",
					getEntity().getConfigurationDescription(), this);

			addPage(new ECDGeneralPage(this, "General"));
			addPage(new ECDRuntimePage(this, "Runtime"));
			// The parameter page gets no change policy here, only the editor as its controller.
			addPage(new ParameterPage<ExecutableComponentDescription>("Parameters", this, this));
			addPage(configPage);
			addPage(new UserAttributePage<ExecutableComponentDescription>(getEntity(), this));
		}
		catch (PartInitException exp)
		{
			// A failure is only printed, so pages added before it stay and later ones are left
			// out.
			exp.printStackTrace();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Without a branch the save returns at once and nothing is stored.
		if (getBranch() == null)
			return;

		ExecutableComponentDescription ecd = getEntity();

		/* Set ecd configuration description */
		InheritedConfigurationDescription newConfigDescription = configPage.getConfigurationDescription();

		// The description is copied before startSave, so a cancel below leaves the entity changed
		// in memory but not stored.
		if (newConfigDescription != null)
			ecd.setConfigurationDescription(newConfigDescription);

		startSave(monitor);
		if (monitor.isCanceled())
			return;

		ExecutableComponentDescriptionManager ecdMan = getActivityRepository().getECDManager();
		// Writes the storage form of the entity under a fresh session token on the editor's
		// branch.
		ecdMan.storeDevelopmentECD(createSessionToken(), ecd.getStorageECD(), getBranch());

		endSave();
	}

	// ========== parameter template controller implementation ==========

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(ParameterTemplateWidget widget)
	{
		// Template reads and writes go to the entity directly; the widget argument plays no part.
		return getEntity().getParameterTemplates();
	}

	@Override
	public void parameterTemplatesChanged(InheritedCollection<String, ParameterTemplate> parameterTemplates)
	{
		getEntity().setParameterTemplates(parameterTemplates);
	}

}
