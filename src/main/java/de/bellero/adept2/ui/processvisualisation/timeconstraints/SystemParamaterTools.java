/*
 * Wires the parameters that a node's time constraints refer to: it adds a system read parameter to
 * the node and a data edge from a data element into it, or removes both, and lists the parameter
 * references found in a plugin configuration. Each change is first tested with the operation's
 * isPossible against the check report and performed only if allowed, through the caller's update
 * manager and session. Steps are tested one at a time, so a refused later step leaves the earlier
 * one in place. All methods are static and keep no state.
 */
package de.bellero.adept2.ui.processvisualisation.timeconstraints;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.changeoperations.AddNodeSystemParameter;
import de.bellero.adept2.core.changeoperations.InsertDataEdge;
import de.bellero.adept2.core.changeoperations.RemoveNodeSystemParameter;
import de.bellero.adept2.core.changeoperations.RemoveSystemDataFlow;
import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.paramref.ParameterRef;
import de.bellero.adept2.model.common.systemdata.SystemDataTools;
import de.bellero.adept2.model.globals.ActivityConstants.AccessType;
import de.bellero.adept2.model.globals.ProcessConstants.AdeptDataType;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelFactory;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.util.CheckReport;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Connects the parameters that time constraints (fixed dates, schedules) of a node reference to
 * data elements: each referenced parameter is a system read parameter of the node, supplied by a
 * system read data edge from the data element. The template must be changeable; the changes belong
 * to a transaction of the caller. Refused changes are written to the check report.
 */
public final class SystemParamaterTools
{
	/**
	 * Name under which the process model factory for new parameters is requested from the model
	 * factory registry.
	 */
	private static final String MY_INSTANCE_NAME = "Time Constraints System Parameters";

	/**
	 * Private so the class is only used through its static methods.
	 */
	private SystemParamaterTools()
	{
	}

	/**
	 * Adds the system read parameter to the node, if it has none of that name, and connects it to the
	 * data element.
	 */
	public static void addParameterConnection(SessionToken session, Template template, Node node, DataElement dataElement,
			UpdateManager updateManager, CheckReport checkReport, String parameterName, UUID identifierID, AdeptDataType dataType)
	{
		// The template must be a ChangeableTemplate, or this cast fails before anything changes.
		ChangeableTemplate cTempl = (ChangeableTemplate) template;
		int nodeID = node.getID();

		// The node is looked up in the template by its ID, and only the system read parameter with
		// this exact name counts as existing.
		ProcessModelParameter parameter = template.getNode(nodeID).getSystemParameter(parameterName, AccessType.SYSTEM_READ);
		// An existing parameter is reused as it is, and only the data edge is added for it.
		if (parameter == null)
		{
			ProcessModelFactory pmf;
			try
			{
				pmf = ModelFactoryRegistry.getModelFactoryRegistry().getProcessModelFactory(MY_INSTANCE_NAME);
			}
			catch (ServiceNotKnownException snke)
			{
				// The checked registry exception is rethrown unchecked, so callers do not declare
				// it.
				throw new RTServiceNotKnownException(snke);
			}
			// The new parameter takes its description, UDT name and virtual flag from the data
			// element and its type and identifier from the caller; every other argument is fixed
			// to false or null.
			parameter = pmf.createProcessModelParameter(parameterName, dataElement.getDescription(), dataType, dataElement.getUDTName(),
					identifierID, false, dataElement.isVirtual(), false, null, null, null, null);
			// If adding is refused, the reasons stay in the check report and no edge is tried,
			// because the edge would have no parameter to supply.
			if (!AddNodeSystemParameter.isPossible(template, nodeID, AccessType.SYSTEM_READ, parameter, checkReport))
				return;
			AddNodeSystemParameter.performOperation(session, cTempl, nodeID, AccessType.SYSTEM_READ, parameter, updateManager);
		}

		// The node is read again from the template after the parameter may have been added. A
		// refused edge leaves a newly added parameter without a supply.
		if (InsertDataEdge.isPossible(template, template.getNode(nodeID), dataElement, parameterName, AccessType.SYSTEM_READ, checkReport))
			InsertDataEdge.performOperation(session, cTempl, template.getNode(nodeID), dataElement, parameter, AccessType.SYSTEM_READ,
					updateManager);
	}

	/**
	 * Removes the data edge that supplies the system read parameter, then the parameter itself.
	 */
	public static void removeParameterConnection(SessionToken session, Template template, Node node, UpdateManager updateManager,
			CheckReport checkReport, String parameterName)
	{
		ChangeableTemplate cTempl = (ChangeableTemplate) template;
		int nodeID = node.getID();

		// The data flow goes first and the parameter after it; each step has its own test, so the
		// parameter removal is still tried when the flow removal was refused.
		if (RemoveSystemDataFlow.isPossible(template, nodeID, parameterName, checkReport))
			RemoveSystemDataFlow.performOperation(session, cTempl, nodeID, parameterName, updateManager);

		if (RemoveNodeSystemParameter.isPossible(template, nodeID, AccessType.SYSTEM_READ, parameterName, checkReport))
			RemoveNodeSystemParameter.performOperation(session, cTempl, nodeID, AccessType.SYSTEM_READ, parameterName, updateManager);
	}

	/**
	 * @return the distinct parameter references in the values of the configuration, a new modifiable
	 *         set
	 */
	public static Set<ParameterRef> getParamaterRefs(PluginData configuration)
	{
		// A LinkedHashSet drops repeated references by equals and keeps the order of first
		// discovery; for example two values that both reference the same parameter yield one
		// entry. A null configuration or null data gives an empty set.
		Set<ParameterRef> result = new LinkedHashSet<ParameterRef>();
		if (configuration == null || configuration.getPluginData() == null)
			return result;
		for (String value : configuration.getPluginData().values())
			Collections.addAll(result, SystemDataTools.findParameterReferences(value));
		return result;
	}
}
