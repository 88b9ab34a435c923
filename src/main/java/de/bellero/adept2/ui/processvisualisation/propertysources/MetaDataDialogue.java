/*
 * Lets the user add, remove and edit the string entries of a node's activity configuration in a
 * StringMapDialogue. getEntryMap lazily copies the current configuration into localMap, and
 * addEntry, removeEntry and updateEntry edit only that copy. onClose builds a brand-new
 * configuration from the map and a copy of the activity carrying it. It then applies that copy to
 * the instance or template inside a change transaction. refreshModel rebinds the dialogue to the
 * same node ID in a newer template.
 */
package de.bellero.adept2.ui.processvisualisation.propertysources;

import de.bellero.adept2.core.changeoperations.UpdateExecutableBusinessProcess;
import de.bellero.adept2.model.common.ChangeableActivityConfiguration;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.globals.ProcessConstants;
import de.bellero.adept2.model.processmodel.Activity;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.ui.processvisualisation.Activator;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;

/**
 * This dialogue class provides hash map management. It allows to add, remove
 * and to edit string entries for a given template or instance. The edited
 * values are stored automatically when the dialogue windows is closed.
 * 
 */
@Deprecated
public class MetaDataDialogue extends StringMapDialogue
{
	/**
	 * Contains the local map. Used to store changes made within this dialogue.
	 */
	Map<String, String> localMap = null;

	/**
	 * Creates a string map dialogue for the given template.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param template
	 *            the parents template
	 */
	public MetaDataDialogue(Shell parent, Template template)
	{
		super(parent, template);
	}

	/**
	 * Creates a string map dialogue for the given instance.
	 * 
	 * @param parent
	 *            the parent shell
	 * @param instance
	 *            the parents instance
	 */
	public MetaDataDialogue(Shell parent, Instance instance)
	{
		super(parent, instance);
	}

	@Override
	protected boolean addEntry(String[] entry)
	{
		// Relies on getEntryMap having already created localMap; entry[0] is the key and entry[1]
		// the value, and an existing key is overwritten.
		localMap.put(entry[0], entry[1]);
		return true;
	}

	@Override
	protected boolean removeEntry(String[] entry)
	{
		// Removing a key that is not present leaves the map unchanged and still reports success.
		localMap.remove(entry[0]);
		return true;
	}

	@Override
	protected boolean updateEntry(String[] entry, String property,
			String newValue)
	{
		// The property argument is not used; newValue always replaces the value stored under
		// entry[0].
		localMap.put(entry[0], newValue);
		return true;
	}

	@Override
	protected Map<String, String> getEntryMap()
	{
		// Built only on the first call, so later calls return the edited copy rather than
		// re-reading the activity.
		if (localMap == null)
		{
			localMap = new HashMap<String, String>();
			Activity activity = (Activity) getCastedModel()
					.getExecutableBusinessProcess();
			// Copies the value of every configuration key, so the map starts as an exact snapshot
			// of the configuration.
			for (String key : activity.getConfiguration().getAllEntries())
				localMap.put(key, activity.getConfiguration().getString(key));
		}
		return localMap;
	}

	@Override
	protected String getTitle()
	{
		return "Meta Data";
	}

	protected Node getCastedModel()
	{
		// getModel is the value set through setValue, and it must be a Node.
		return (Node) getModel();
	}

	@Override
	protected String warningMessageBoxString()
	{
		String message = "A meta data attribute with the given name already "
				+ "exists. Do you want to replace it.";
		return message;
	}

	@Override
	protected void onClose()
	{
		Activity oldActivity = (Activity) getCastedModel()
				.getExecutableBusinessProcess();

		// Created with null instead of the old configuration, so it contains only the entries left
		// in the map and deleted keys disappear.
		ChangeableActivityConfiguration newConfiguration = Activator
				.getDefault().getFullService().getProcessModelFactory().createConfiguration(
						null);

		for (Map.Entry<String, String> entry : getEntryMap().entrySet())
			newConfiguration.setString(entry.getKey(), entry.getValue());

		// Copies every attribute of the old activity, replacing only the configuration with the
		// new one and passing oldActivity itself as one argument.
		Activity ebp = Activator.getDefault().getFullService().getProcessModelFactory()
				.createActivity(oldActivity.getID(),
						oldActivity.getExecutableComponentName(),
						oldActivity.getOperationName(),
						oldActivity.getConfigurationName(),
						oldActivity.getActivityName(),
						oldActivity.getDescription(),
						oldActivity.getImplementationClass(),
						oldActivity.getSeparatedClassPaths(),
						oldActivity.getClassLoaderUsage(),
						oldActivity.getSystemComponent(),
						oldActivity.getGUIContextID(),
						oldActivity.getExecutionControlProperties(),
						oldActivity.supportsViewOnly(),
						oldActivity.supportsTestExecution(),
						oldActivity.getIconID(),
						oldActivity.getAttributeOrigins(), newConfiguration,
						oldActivity.getTestConfiguration(),
						oldActivity.getParameterChangePolicy(),
						oldActivity.getParameters(ActivityConstants.AccessType.READ),
						oldActivity.getParameters(ActivityConstants.AccessType.WRITE),
						oldActivity, oldActivity.getUserAttributes());

		// Bracketing the update in a change transaction groups it as one change;
		// endChangeTransaction must follow performOperation.
		startChangeTransaction();

		// A set instance must be a ChangeableInstance and an unset one requires a
		// ChangeableTemplate, or the cast throws ClassCastException.
		if (instance != null)
			UpdateExecutableBusinessProcess.performOperation(
					(ChangeableInstance) instance, getCastedModel().getID(),
					ebp, Activator.getDefault().getFullService().getUpdateManager(),
					ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);
		else
			UpdateExecutableBusinessProcess.performOperation(
					(ChangeableTemplate) template, getCastedModel().getID(),
					ebp, Activator.getDefault().getFullService().getUpdateManager(),
					ProcessConstants.ExecutableBusinessProcessProperty.CONFIGURATION);

		endChangeTransaction();
	}

	@Override
	protected void refreshModel(Template newTemplate)
	{
		// get new instance of object we want
		Node newModel = newTemplate.getNode(getCastedModel().getID());
		// The template is replaced before setValue so later operations address the new template.
		template = newTemplate;
		setValue(newModel);
	}

}
