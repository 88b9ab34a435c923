/*
 * Stores the node-level values the plug-in wizard edits: the target template and instance, name,
 * description, staff assignment rule, bindings, selection and auto-start flag. It also keeps a
 * list of change listeners that fireEvent notifies.
 */
package de.bellero.adept2.ui.processediting.wizards.pnp.data.defaultimplementation;

import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.systemdata.Dependency;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.NodePnPWizardData;
import de.bellero.adept2.ui.processediting.wizards.pnp.data.PnPWizardChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredSelection;

public class DefaultNodePnPWizardData implements NodePnPWizardData
{

	private Template					processTemplate;
	private Instance					processInstance;
	private String						name;
	private Map<String, Dependency>		bindings;
	private String						description;
	private String						staffAssignmentRule;
	private Node						node;
	private IStructuredSelection		selection;

	/**
	 * As an ArrayList, the list keeps registration order and allows duplicates, and remove drops
	 * only the first match.
	 */
	private List<PnPWizardChangeListener>	listeners;

	private boolean						autoStart;

	/**
	 * node must be non-null, because the staff assignment rule is read from it once here; later
	 * calls to setStaffAssignmentRule change only this field, not the node.
	 */
	public DefaultNodePnPWizardData(Template processTemplate, Instance processInstance, String name, String description, Node node, boolean autoStart,
			Map<String, Dependency> bindings, IStructuredSelection selection)
	{

		this.processTemplate = processTemplate;
		this.processInstance = processInstance;
		this.name = name;
		this.description = description;
		this.staffAssignmentRule = node.getStaffAssignmentRule();
		this.node = node;
		this.bindings = bindings;
		this.selection = selection;

		this.listeners = new ArrayList<>();
		
		this.autoStart = autoStart;
	}

	@Override
	public String getDescription()
	{
		return this.description;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setDescription(String description)
	{
		this.description = description;

	}

	@Override
	public void setName(String name)
	{
		this.name = name;

	}

	@Override
	public Node getNode()
	{
		return this.node;
	}

	@Override
	public Instance getProcessInstance()
	{
		return this.processInstance;
	}

	@Override
	public Template getProcessTemplate()
	{
		return this.processTemplate;
	}

	@Override
	public void addChangeListener(PnPWizardChangeListener listener)
	{
		this.listeners.add(listener);
	}

	@Override
	public void removeChangeListener(PnPWizardChangeListener listener)
	{
		this.listeners.remove(listener);
	}

	/**
	 * Notifies listeners in registration order. A listener that adds or removes listeners during
	 * the loop makes the ArrayList iterator throw ConcurrentModificationException.
	 */
	@Override
	public void fireEvent(PnPWizardChangeListener.PnPWizardChangeType type, Object data)
	{
		for (PnPWizardChangeListener listener : this.listeners)
		{
			listener.changeNotify(type, data);
		}
	}

	@Override
	public String getStaffAssignmentRule()
	{
		return this.staffAssignmentRule;
	}

	@Override
	public void setStaffAssignmentRule(String staffAssignmentRule)
	{
		this.staffAssignmentRule = staffAssignmentRule;

	}

	@Override
	public Map<String, Dependency> getBindings()
	{
		// Returns the stored map itself, so callers who change it change this object's bindings.
		return this.bindings;
	}

	@Override
	public void setBindings(Map<String, Dependency> nameBinding)
	{
		this.bindings = nameBinding;
	}

	@Override
	public IStructuredSelection getSelection()
	{
		return this.selection;
	}

	@Override
	public void setSelection(IStructuredSelection selection)
	{
		this.selection = selection;
	}

	@Override
	public boolean getAutoStart()
	{
		return this.autoStart;
	}

	@Override
	public void setAutoStart(boolean autoStart)
	{
		this.autoStart = autoStart;
	}

}
