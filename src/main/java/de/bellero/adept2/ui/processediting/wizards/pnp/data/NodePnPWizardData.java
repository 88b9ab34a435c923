package de.bellero.adept2.ui.processediting.wizards.pnp.data;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener.PnPWizardChangeType;

import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Node-level data: name, description, bindings, staff assignment rule, autoStart flag and the
 * viewer selection. It does not extend EBPPnPWizardData but declares its own fireEvent and
 * listener methods with the same PnPWizardChangeType events, so listeners registered here are
 * separate from those added through EBPPnPWizardData.
 */
public interface NodePnPWizardData {

	/**
	 * Returns the selected {@link de.bellero.adept2.model.processmodel.Template}.
	 */
	public Template getProcessTemplate();

	/**
	 * Returns the selected {@link de.bellero.adept2.model.processmodel.Instance}.
	 */
	public Instance getProcessInstance();

	/**
	 * Returns the current handled {@link Node}s name.
	 */
	public String getName();

	/**
	 * Returns the current handled {@link Node}s bindings.
	 */
	public Map<String, Dependency> getBindings();

	/**
	 * Returns the current handled {@link Node}s description.
	 */
	public String getDescription();

	/**
	 * Returns the current handled {@link Node}s staff assignment rule.
	 */
	public String getStaffAssignmentRule();

	/**
	 * Returns the current handled {@link Node}.
	 */
	public Node getNode();

	/**
	 * Sets the name of the node to the given one.
	 */
	public void setName(String name);

	/**
	 * Sets the bindings of the node to the given one.
	 */
	public void setBindings(Map<String, Dependency> bindings);

	/**
	 * Sets the description of the node to the given one.
	 */
	public void setDescription(String desc);

	/**
	 * Sets the staff assignment rule of the node to the given one.
	 */
	public void setStaffAssignmentRule(String staffAssignmentRule);
	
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
	 * Removes the given {@link PnPWizardChangeListener} from being notified.
	 * 
	 */
	public void removeChangeListener(PnPWizardChangeListener wizardChangeListener);
	
	/**
	 * Returns the current {@link IStructuredSelection}.
	 */
	public IStructuredSelection getSelection();

	/**
	 * Sets the current {@link IStructuredSelection}.
	 */
	public void setSelection(IStructuredSelection sel);
	
	/**
	 * Returns the current staus of the autoStart flag.
	 * 
	 * @return the currents nodes autoStart flag.
	 */
	public boolean getAutoStart();

	/**
	 * Sets the node data's autoStart flag with the new value.
	 * 
	 * @param activity
	 *            the new flag status.
	 */
	public void setAutoStart(boolean activity);

}
