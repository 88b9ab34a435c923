/*
 * Checks and applies the setting or removal of a named user attribute on a template, instance,
 * node or data element. The template check needs only a container and a non-empty name. The
 * instance check also refuses nodes outside the activated and not-activated states, then delegates
 * to the template check on the instance's template. Both public performOperation overloads lead
 * into one protected method. That method calls the change primitive and, when an update manager is
 * given, fires an element-level event followed by a PROCESS event.
 */
package de.bellero.adept2.core.changeoperations;

import de.bellero.adept2.core.updatemanager.UpdateManager;
import de.bellero.adept2.core.updatemanager.UpdateManager.DataElementProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.NodeProperties;
import de.bellero.adept2.core.updatemanager.UpdateManager.ProcessProperties;
import de.bellero.adept2.model.common.LocalisedCheckReport;
import de.bellero.adept2.model.common.UserAttributeContainer;
import de.bellero.adept2.model.common.i18n.NonLocalisedString;
import de.bellero.adept2.model.globals.ProcessConstants.NodeState;
import de.bellero.adept2.model.processmodel.ChangePrimitives;
import de.bellero.adept2.model.processmodel.ChangeableInstance;
import de.bellero.adept2.model.processmodel.ChangeableTemplate;
import de.bellero.adept2.model.processmodel.DataElement;
import de.bellero.adept2.model.processmodel.Instance;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.tools.ProcessElementIdentifierTools;
import de.bellero.adept2.util.CheckReport;
import de.bellero.adept2.util.CheckReport.ResultType;
import de.bellero.adept2.util.LoggerTools;

import java.net.URI;
import java.util.logging.Logger;

import nl.GlobalMessagesLoader;

/**
 * Sets (or, with a <code>null</code> value, removes) a user attribute of an element of a template or
 * instance: the template or instance itself, a node or a data element.
 */
public class UpdateUserAttribute
{
	protected static final Logger logger = LoggerTools.getLogger(UpdateUserAttribute.class);

	/**
	 * Identifier under which failures of this operation appear in a check report.
	 */
	private static final String CHECK_ID = "Update User Attribute";

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(Template process, UserAttributeContainer processGraphElement, String attributeName, String attributeValue)
	{
		// With a null report the result is still computed, but the reason for a failure is not
		// recorded.
		return UpdateUserAttribute.isPossible(process, processGraphElement, attributeName, attributeValue, null);
	}

	/**
	 * The process and the value are not inspected, so any value, including null for removal, is
	 * accepted once a container and a non-empty name are present.
	 */
	public static boolean isPossible(Template process, UserAttributeContainer processGraphElement, String attributeName, String attributeValue,
		CheckReport checkReport)
	{
		// the container and the name of the attribute are needed
		if ((processGraphElement == null) || (attributeName == null) || attributeName.equals(""))
		{
			if (checkReport != null)
				LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, new URI[0],
					"ChangeOp.NotEnoughElementsUACAndAttrAreNeeded", GlobalMessagesLoader.getProvider());
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process instance
	// ---------------------------------------------------------------------------------------------------------

	public static boolean isPossible(ChangeableInstance instance, UserAttributeContainer processGraphElement, String attributeName,
		String attributeValue)
	{
		return UpdateUserAttribute.isPossible(instance, processGraphElement, attributeName, attributeValue, null);
	}

	public static boolean isPossible(ChangeableInstance instance, UserAttributeContainer processGraphElement, String attributeName,
		String attributeValue, CheckReport checkReport)
	{
		// the attributes of a node may only be changed before the node is started
		if (processGraphElement instanceof Node)
		{
			// The node state is kept by the instance and is looked up by the node's ID.
			int nodeID = ((Node) processGraphElement).getID();
			NodeState nodeState = instance.getNodeState(nodeID);
			// Only these three states allow the change. A node in NS_ACTIVATED passes, while a
			// node in any other state fails here, and the template check below is never reached.
			if ((nodeState != NodeState.NS_ACTIVATED) && (nodeState != NodeState.NS_ACTIVATED_SUPPR) && (nodeState != NodeState.NS_NOT_ACTIVATED))
			{
				if (checkReport != null)
				{
					// The node is fetched from the instance's template to identify it in the
					// report, with "NodeState" as the affected aspect and the state itself as a
					// non-localised message argument.
					Node node = instance.getTemplate().getNode(nodeID);
					URI[] affectedElements = new URI[] { ProcessElementIdentifierTools.getNodeIdentifier(checkReport.getBase(), node, "NodeState") };
					LocalisedCheckReport.addLocalisedReportEntry(checkReport, CHECK_ID, ResultType.FAILURE, affectedElements,
						"ChangeOp.FalseStateOfNodeWithUserAttributeContainer", GlobalMessagesLoader.getProvider(), node,
						NonLocalisedString.nonLoc(nodeState));
				}
				return false;
			}
		}
		// Containers that are not nodes, and nodes in an allowed state, must still pass the
		// template-level check.
		return isPossible(instance.getTemplate(), processGraphElement, attributeName, attributeValue, checkReport);
	}

	// ---------------------------------------------------------------------------------------------------------
	// Operations on the process template/instance
	// ---------------------------------------------------------------------------------------------------------

	public static void performOperation(ChangeableTemplate process, UserAttributeContainer processGraphElement, String attributeName,
		String attributeValue, UpdateManager um)
	{
		// The cast selects the protected ChangePrimitives overload; without it the call would
		// resolve to this same method and recurse endlessly.
		UpdateUserAttribute.performOperation((ChangePrimitives) process, processGraphElement, attributeName, attributeValue, um);
	}

	public static void performOperation(ChangeableInstance instance, UserAttributeContainer processGraphElement, String attributeName,
		String attributeValue, UpdateManager um)
	{
		// Same cast as for templates, so instances share the one implementation below.
		UpdateUserAttribute.performOperation((ChangePrimitives) instance, processGraphElement, attributeName, attributeValue, um);
	}

	protected static void performOperation(ChangePrimitives process, UserAttributeContainer processGraphElement, String attributeName,
		String attributeValue, UpdateManager um)
	{
		// a missing value removes the attribute
		if (attributeValue == null)
		{
			logger.info("calling change primitive removeUserAttribute");
			process.removeUserAttribute(processGraphElement, attributeName);
		}
		else
		{
			logger.info("calling change primitive updateUserAttribute");
			process.updateUserAttribute(processGraphElement, attributeName, attributeValue);
		}
		// The attribute has already been changed at this point whether or not an update manager is
		// given; only the notifications depend on it.
		if (um != null)
		{
			Object changedProperty;
			// Node is tested first. A template or instance yields PROCESS_USER_ATTRIB and a data
			// element yields DE_USER_ATTRIB. Any other container throws, but only after the
			// attribute was already changed, and only when an update manager is given.
			if (processGraphElement instanceof Node)
				changedProperty = NodeProperties.NODE_USER_ATTRIB;
			else if ((processGraphElement instanceof Template) || (processGraphElement instanceof Instance))
				changedProperty = ProcessProperties.PROCESS_USER_ATTRIB;
			else if (processGraphElement instanceof DataElement)
				changedProperty = DataElementProperties.DE_USER_ATTRIB;
			else
				throw new IllegalArgumentException("not implemented yet for " + processGraphElement.getClass());
			// The new value, which is null on removal, travels with the element event; the PROCESS
			// event then informs listeners of the whole template or instance.
			um.firePropertyChange(processGraphElement, changedProperty, attributeValue);
			um.firePropertyChange(process, ProcessProperties.PROCESS);
		}
	}
}
