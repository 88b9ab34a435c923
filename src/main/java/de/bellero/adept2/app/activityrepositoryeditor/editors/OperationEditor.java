/*
 * Edits an operation on the branch named by its editor input, using general, runtime, parameter,
 * configuration and user attribute pages. The editor is handed to the parameter page and serves as
 * controller for parameters and parameter templates, so page edits change the entity directly.
 * init checks and adapts the input before passing entity and branch to the base editor. Saving
 * copies configuration values and the page's change policy into the entity, stores its storage
 * form through the repository's operation manager, and pushes the stored configuration values back
 * to the configuration page.
 */
package de.bellero.adept2.app.activityrepositoryeditor.editors;

import de.bellero.adept2.app.activityrepositoryeditor.Activator;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.controllers.ParameterTemplateController;
import de.bellero.adept2.app.activityrepositoryeditor.editors.inputs.OperationInput;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ConfigurationPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.OperationGeneralPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.OperationRuntimePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.ParameterPage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.pages.UserAttributePage;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterTemplateWidget;
import de.bellero.adept2.app.activityrepositoryeditor.editors.widgets.ParameterWidget;
import de.bellero.adept2.core.activityrepository.OperationManager;
import de.bellero.adept2.model.activitymodel.ActivityModelParameter;
import de.bellero.adept2.model.activitymodel.InheritedActivityConfiguration;
import de.bellero.adept2.model.activitymodel.InheritedCollection;
import de.bellero.adept2.model.activitymodel.InheritedConfigurationDescription;
import de.bellero.adept2.model.activitymodel.Operation;
import de.bellero.adept2.model.activitymodel.ParameterTemplate;
import de.bellero.adept2.model.globals.ActivityConstants;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

public class OperationEditor extends RepositoryEditor<Operation> implements ParameterController,
		ParameterTemplateController
{

	// ========== attributes ==========

	/** the ID of the editor to be used inside the platform */
	public static final String ID = Activator.getDefault().getPluginID() + ".editors.operation";

	private OperationRuntimePage runtimePage;

	/**
	 * Kept so doSave can read the change policy chosen on the page.
	 */
	private ParameterPage<Operation> parameterPage;

	/**
	 * Kept so doSave can read edited configuration values and refresh the page after storing.
	 */
	private ConfigurationPage<Operation> configPage;

	// ========== open methods ==========

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		// Only this input type carries the branch read below, so any other input aborts opening.
		if (!(input instanceof OperationInput))
			throw new PartInitException("The editor input is no OperationInput.");

		Operation op = input.getAdapter(Operation.class);

		// A null adaptation means there is no entity to edit, so opening fails.
		if (op == null)
			throw new PartInitException("Could not get Operation.");

		super.init(site, input, op, ((OperationInput) input).getBranch());
	}

	// ========== FormEditor implementation ==========

	@Override
	protected void addPages()
	{
		try
		{
			Operation op = getEntity();
			// An operation's policy is passed as its own value: null for the inherited policy and
			// false for the inherited flag.
			parameterPage = new ParameterPage<Operation>("Parameters", op.getParameterChangePolicy(), null, false, this,
					this, this);
			runtimePage = new OperationRuntimePage(this);
			// The page starts from the operation's configuration description, configuration and
			// test configuration.
			configPage = new ConfigurationPage<Operation>("Configuration", op.getConfigurationDescription(),
					op.getConfiguration(), op.getTestConfiguration(), false, this);
			addPage(new OperationGeneralPage(this));
			addPage(runtimePage);
			addPage(parameterPage);
			addPage(configPage);
			addPage(new UserAttributePage<Operation>(op, this));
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
		// Without a branch the save returns at once and edits stay only in memory.
		if (getBranch() == null)
			return;

		Operation op = getEntity();

		/* Set operation configuration description */
		InheritedConfigurationDescription newConfigDescription = configPage.getConfigurationDescription();
		// The casts require the page to return inherited configuration objects for operations.
		InheritedActivityConfiguration newConfig = (InheritedActivityConfiguration) configPage.getConfiguration();
		InheritedActivityConfiguration newTestConfig = (InheritedActivityConfiguration) configPage
				.getTestConfiguration();

		// A null from the page leaves the existing value in place; the same holds for the two
		// checks below.
		if (newConfigDescription != null)
			op.setConfigurationDescription(newConfigDescription);

		if (newConfig != null)
			op.setConfiguration(newConfig);

		if (newTestConfig != null)
			op.setTestConfiguration(newTestConfig);

		// The monitor's cancel state is not checked, so after startSave the save goes on to the
		// store call.
		startSave(monitor);

		// The page's policy is always written as the operation's own value; there is no inherited
		// case to remove.
		if (parameterPage.isInitialised())
			op.setParameterChangePolicy(parameterPage.getParameterChangePolicy());

		OperationManager opMan = getActivityRepository().getOperationManager();
		// Writes the storage form under a fresh session token on the editor's branch.
		opMan.storeDevelopmentOperation(createSessionToken(), op.getStorageOperation(), getBranch());

		endSave();

		// Hands the stored values back so the configuration page matches what was saved.
		configPage.setConfigurationDescription(op.getConfigurationDescription());
		configPage.setConfiguration(op.getConfiguration());
		configPage.setTestConfiguration(op.getTestConfiguration());
	}

	// ========== parameter controller implementation ==========

	@Override
	public InheritedCollection<String, ActivityModelParameter> getParameters(ParameterWidget widget,
			ActivityConstants.AccessType at)
	{
		// Reads the entity's parameters for the given access type; the widget argument plays no
		// part.
		return getEntity().getParameters(at);
	}

	@Override
	public void parametersChanged(InheritedCollection<String, ActivityModelParameter> parameters,
			ActivityConstants.AccessType at)
	{
		// Replaces the collection on the entity; the repository sees it only on the next save.
		getEntity().setParameters(at, parameters);
	}

	// ========== parameter template controller implementation ==========

	@Override
	public InheritedCollection<String, ParameterTemplate> getParameterTemplates(ParameterTemplateWidget widget)
	{
		// Template reads and writes go to the entity directly, whichever widget asks.
		return getEntity().getParameterTemplates();
	}

	@Override
	public void parameterTemplatesChanged(InheritedCollection<String, ParameterTemplate> parameters)
	{
		getEntity().setParameterTemplates(parameters);
	}

}
