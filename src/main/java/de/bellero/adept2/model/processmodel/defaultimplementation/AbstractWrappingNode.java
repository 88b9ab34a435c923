/*
 * Forwards every Node operation unchanged to one wrapped Node, so subclasses can add an interface
 * on top of an existing node while keeping all of its data. The wrapper keeps no state of its own
 * beyond that reference. Reads return whatever the wrapped node returns, and writes land on the
 * wrapped node. Subclasses reach the node through getNode().
 */
package de.bellero.adept2.model.processmodel.defaultimplementation;

import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.globals.ActivityConstants;
import de.bellero.adept2.model.processmodel.ExecutableBusinessProcess;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.ProcessModelParameter;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

public abstract class AbstractWrappingNode implements Node {
	/**
	 * Set once in the constructor and used by every delegating method. It is final, so a wrapper
	 * never switches to another node.
	 */
	private final Node node;

	/**
	 * There is no null check, so a null base is stored and every later forwarded call then throws
	 * NullPointerException.
	 */
	protected AbstractWrappingNode(Node base) {
		node = base;
	}

	/**
	 * Gives subclasses the underlying node itself, for helpers that must inspect it directly
	 * rather than through the wrapper.
	 */
	protected Node getNode() {
		return node;
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return node.getSupportedPlugins();
	}

	@Override
	public String getUserAttributeValue(String id) {
		return node.getUserAttributeValue(id);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		return node.getPluginDatas();
	}

	@Override
	public void setUserAttributeValue(String id, String value) {
		// Writes go straight to the wrapped node, so anyone else holding that node, or another
		// wrapper around it, sees the change.
		node.setUserAttributeValue(id, value);
	}

	@Override
	public int getID() {
		return node.getID();
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		return node.getPluginData(pluginID);
	}

	@Override
	public String getName() {
		return node.getName();
	}

	@Override
	public void removeUserAttributeValue(String id) {
		node.removeUserAttributeValue(id);
	}

	@Override
	public UUID getIconID() {
		return node.getIconID();
	}

	@Override
	public ExecutableBusinessProcess getExecutableBusinessProcess() {
		return node.getExecutableBusinessProcess();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return node.getUserAttributes();
	}

	@Override
	public int getConnector(String parameterName, ActivityConstants.AccessType accessType) {
		return node.getConnector(parameterName, accessType);
	}

	@Override
	public String getParameterName(int connectorID) {
		return node.getParameterName(connectorID);
	}

	@Override
	public Map<String, Integer> getConnectorMapping(ActivityConstants.AccessType accesTtype) {
		return node.getConnectorMapping(accesTtype);
	}

	@Override
	public String getDescription() {
		return node.getDescription();
	}

	@Override
	public String getStaffAssignmentRule() {
		return node.getStaffAssignmentRule();
	}

	@Override
	public ProcessModelParameter getSystemParameter(String name, ActivityConstants.AccessType type) {
		return node.getSystemParameter(name, type);
	}

	@Override
	public Set<ProcessModelParameter> getSystemParameters(ActivityConstants.AccessType type) {
		return node.getSystemParameters(type);
	}

	@Override
	public String getGroupName() {
		return node.getGroupName();
	}

	@Override
	public String getGroupExecutionContext() {
		return node.getGroupExecutionContext();
	}

	@Override
	public boolean isAutoStartEnabled() {
		return node.isAutoStartEnabled();
	}
}
