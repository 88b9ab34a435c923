/*
 * Edits an activity template definition on the branch named by its editor input, using general,
 * runtime, parameter, configuration and user attribute pages. init checks the input type and
 * adapts it to the definition before passing both to the base editor. The editor is also handed to
 * the parameter page, so parameter and template edits are read from and written to the same entity
 * through the controller methods at the end. Saving copies the configuration page's values and the
 * parameter page's change policy into the entity and stores it through the repository's manager.
 * It then recomputes the own and inherited policy so the pages start again from the stored state.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.ActivityTemplateDefinitionInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ATDGeneralPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ATDRuntimePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ConfigurationPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ParameterPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.UserAttributePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterWidget;
import de.bellero.adept2.core.activityrepository.ActivityTemplateDefinitionManager;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.ActivityTemplateDefinition;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.common.ParameterChangePolicy;
import de.bellero.adept2.model.globals.ActivityConstants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class ActivityTemplateDefinitionEditor extends RepositoryEditor<ActivityTemplateDefinition> implements
		ParameterController, ParameterTemplateController
{

	// ========== attributes ==========

	/** the ID of the editor to be used inside the platform */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.atd";

	/**
	 * Kept as a field so doSave can read the chosen change policy and then reset the page to the
	 * stored values.
	 */
	private ParameterPage<ActivityTemplateDefinition> parameterPage;

	/**
	 * Kept so doSave can read the edited configuration values and push the stored ones back
	 * afterwards.
	 */
	private ConfigurationPage<ActivityTemplateDefinition> configPage;

	// ========== open methods ==========

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Only this input type carries the branch read below, so any other input aborts opening
		// the editor.
		if (!(input instanceof ActivityTemplateDefinitionInput))
			throw new PartInitException("The editor input is no ActivityTemplateDefinitionInput.");

		// Adapting the input yields the entity to edit; a null result leaves nothing to show, so
		// opening fails.
		ActivityTemplateDefinition atd = input.getAdapter(ActivityTemplateDefinition.class);

		if (atd == null)
			throw new PartInitException("Could not get ActivityTemplateDefinition.");

		// The entity and branch given here are what getEntity and getBranch return later.
		super.init(site, input, atd, ((ActivityTemplateDefinitionInput) input).getBranch());
	}

	// ========== FormEditor implementation ==========

	@Override
	protected void addPages()
	{
		// A PartInitException from any page is only printed, so pages added before the failure
		// stay and the later ones are left out.
		try
		{
			ActivityTemplateDefinition atd = getEntity();
			// initPcp is whatever policy the entity currently reports, its own or an inherited
			// one.
			ParameterChangePolicy initPcp = atd.getParameterChangePolicy();
			ParameterChangePolicy inheritedPcp;
			boolean pcpInherited = atd.isParameterChangePolicyInherited();
			// When the policy is inherited, the value just read is already the inherited one, so
			// both page arguments get it.
			if (pcpInherited)
			{
				// not very clean (in place of atd.getParameterChangePolicy gives the inherited pcp)
				// but the result is what is expected
				inheritedPcp = initPcp;
			}
			else
			{
				// To read the inherited value beneath an own policy, the own one is removed, the
				// inherited one read, and the own one restored, so the entity ends as it started.
				// Example: own policy A over inherited B gives initPcp A and inheritedPcp B.
				atd.removeOwnParameterChangePolicy();
				inheritedPcp = atd.getParameterChangePolicy();
				atd.setParameterChangePolicy(initPcp);
			}
			// The page receives the current and inherited policy plus the inherited flag, so it
			// can tell an own value from an inherited one.
			parameterPage = new ParameterPage<ActivityTemplateDefinition>("Parameters", initPcp, inheritedPcp,
					pcpInherited, this, this, this);
			// Built from the entity's configuration description, configuration and test
			// configuration, so edits start from the loaded values.
			configPage = new ConfigurationPage<ActivityTemplateDefinition>("Configuration",
					atd.getConfigurationDescription(), atd.getConfiguration(), atd.getTestConfiguration(), true, this);

			// Pages are added in this order, which sets their tab order.
			addPage(new ATDGeneralPage(this));
			addPage(new ATDRuntimePage(this));
			addPage(parameterPage);
			addPage(configPage);
			addPage(new UserAttributePage<ActivityTemplateDefinition>(atd, this));
		}
		catch (PartInitException exp)
		{
			exp.printStackTrace();
		}
	}

	@Override
	public void doSave(IProgressMonitor monitor)
	{
		// Storing needs a branch, so without one the save returns at once and the edits stay only
		// in memory.
		if (getBranch() == null)
			return;

		startSave(monitor);
		ActivityTemplateDefinition atd = getEntity();

		/* Set atd configuration description */
		InheritedConfigurationDescription newConfigDescription = configPage.getConfigurationDescription();
		// The casts require the page to return inherited configuration objects for this entity.
		InheritedActivityConfiguration newConfig = (InheritedActivityConfiguration) configPage.getConfiguration();
		InheritedActivityConfiguration newTestConfig = (InheritedActivityConfiguration) configPage
				.getTestConfiguration();

		// A null from the page leaves the entity's existing value in place; the same holds for the
		// two checks below.
		if (newConfigDescription != null)
			atd.setConfigurationDescription(newConfigDescription);

		if (newConfig != null)
			atd.setConfiguration(newConfig);

		if (newTestConfig != null)
			atd.setTestConfiguration(newTestConfig);

		// A cancel here returns after the configuration values were copied into the entity but
		// before anything is stored.
		if (monitor.isCanceled())
			return;

		// The policy is only taken from the page once it is initialised; otherwise the entity
		// keeps its loaded policy.
		if (parameterPage.isInitialised())
		{
			// No own value on the page makes the entity fall back to its inherited policy.
			if (!parameterPage.hasParameterChangePolicyOwnValue())
				atd.removeOwnParameterChangePolicy();

			else
				atd.setParameterChangePolicy(parameterPage.getParameterChangePolicy());
		}

		ActivityTemplateDefinitionManager atdMan = getActivityRepository().getATDManager();
		// The entity's storage form is written under a fresh session token on the editor's branch.
		atdMan.storeDevelopmentATD(createSessionToken(), atd.getStorageATD(), getBranch());

		endSave();

		// Repeats the own and inherited split from addPages on the stored entity, so the parameter
		// page compares later edits with what was saved.
		ParameterChangePolicy initPcp = atd.getParameterChangePolicy();
		ParameterChangePolicy inheritedPcp;
		boolean pcpInherited = atd.isParameterChangePolicyInherited();
		if (pcpInherited)
		{
			// not very clean (in place of atd.getParameterChangePolicy gives the inherited pcp)
			// but the result is what is expected
			inheritedPcp = initPcp;
		}
		else
		{
			atd.removeOwnParameterChangePolicy();
			inheritedPcp = atd.getParameterChangePolicy();
			atd.setParameterChangePolicy(initPcp);
		}

		parameterPage.setInitialPcp(initPcp);
		parameterPage.setInheritedPcp(inheritedPcp, pcpInherited);

		// The stored configuration values go back to the page so its state matches the entity.
		configPage.setConfigurationDescription(atd.getConfigurationDescription());
		configPage.setConfiguration(atd.getConfiguration());
		configPage.setTestConfiguration(atd.getTestConfiguration());
	}

	// ========== parameter controller implementation ==========

	@Override
	public InheritedCollection<String, ActivityModelParameter> getParameters(ParameterWidget widget,
			ActivityConstants.AccessType at)
	{
		// Reads the entity's parameter collection for the given access type; the widget argument
		// plays no part.
		return getEntity().getParameters(at);
	}

	@Override
	public void parametersChanged(InheritedCollection<String, ActivityModelParameter> parameters,
			ActivityConstants.AccessType at)
	{
		// Replaces the collection for that access type on the entity itself; it is written to the
		// repository only on the next save.
		getEntity().setParameters(at, parameters);
	}

	// ========== parameter template controller implementation ==========

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(ParameterTemplateWidget widget)
	{
		// Templates are read from the entity directly, whichever widget asks.
		return getEntity().getParameterTemplates();
	}

	@Override
	public void parameterTemplatesChanged(InheritedCollection<String, ParameterTemplate> parameterTemplates)
	{
		getEntity().setParameterTemplates(parameterTemplates);
	}

}
