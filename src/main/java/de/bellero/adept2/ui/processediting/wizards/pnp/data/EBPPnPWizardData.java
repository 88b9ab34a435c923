package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.activitymodel.ActivityTemplate;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.DataMappingType;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;

import java.util.Map;
import java.util.Set;

/**
 * Shared wizard data contract, extended by ActivityPnPWizardData and LWPPnPWizardData. Parameter
 * methods take an AccessType, so read and write parameters are kept and queried separately.
 * Node-level values such as name and description are reached through getNodeData rather than
 * declared here.
 */
public interface EBPPnPWizardData {

	/**
	 * Returns the {@link ActivityTemplate}.
	 */
	public ActivityTemplate getActivityTemplate();

	/**
	 * Returns <i>true</i> if the activity is still in the process template.
	 * 
	 * @return <i>true</i> if the activity is still in the process template.
	 * 
	 */
	public boolean isExistingEBP();

	/**
	 * Returns the original ebp.
	 * 
	 */
	public ExecutableBusinessProcess getOriginalEBP();

	/**
	 * Returns if the ebp has changed anyhow.
	 * 
	 */
	public boolean isChangedEBP();

	/**
	 * Returns a map of all parameters with the requested access type and their
	 * mappings.
	 * 
	 */
	public Map<ProcessModelParameter, ParameterMappingEntry> getParameterMapping(AccessType accessType);

	/**
	 * Changes the parameter mapping of the parameter, with the given mapping
	 * type and {@link DataElement}.
	 * 
	 */
	public void changeMapping(ProcessModelParameter parameter, DataElement dataElement, DataMappingType mapping, AccessType accessType);

	/**
	 * Returns the {@link NodePnPWizardData} of the activity.
	 */
	public NodePnPWizardData getNodeData();

	/**
	 * Returns all parameters of the activity with the given access type.
	 */
	public Set<ProcessModelParameter> getParameters(AccessType accessType);

	/**
	 * Returns the parameter with the given name and access type.
	 */
	public ProcessModelParameter getParameter(String name, AccessType accessType);

	/**
	 * Adds the given parameter to the parameters of the activity with the given access type.
	 */
	public void addParameter(ProcessModelParameter parameter, AccessType accessType);

	/**
	 * Exchanges the old parameter with the new one.
	 */
	public void changeParameter(ProcessModelParameter oldParameter, ProcessModelParameter newParameter, AccessType accessType);

	/**
	 * Removes the parameter with the given name and access type.
	 */
	public ProcessModelParameter removeParameter(String parameter, AccessType accessType);

	/**
	 * Fires the given event to all {@link PnPWizardChangeListener}s.
	 * 
	 */
	public void fireEvent(PnPWizardChangeType type, Object data);

	/**
	 * Adds the given {@link PnPWizardChangeListener} to be notified.
	 * 
	 */
	public void addChangeListener(PnPWizardChangeListener pnPWizardChangeListener);

	/**
	 * Removes the given {@link PnPWizardChangeListener} from notification.
	 */
	public void removeChangeListener(PnPWizardChangeListener wizardChangeListener);

	/**
	 * Counterpart to getOriginalEBP: creates an ExecutableBusinessProcess from the current wizard
	 * data. isChangedEBP reports whether that data differs from the original.
	 */
	public ExecutableBusinessProcess createChangedEBP();

}
