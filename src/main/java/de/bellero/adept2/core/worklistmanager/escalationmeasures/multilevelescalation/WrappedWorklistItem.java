/*
 * Read-through view of a worklist item that swaps in one plug-in data entry. Every getter forwards
 * to the wrapped item, except the two plug-in data accessors, which answer for the level's plug-in
 * ID with levelPluginData. User attribute writes also go to the wrapped item, so they change it
 * directly. The wrapper holds no state beyond the two references given at construction.
 */
package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.execution.Enquiry;
import de.bellero.adept2.model.globals.WorklistConstants;
import de.bellero.adept2.model.worklistmodel.ActivityReference;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The worklist item handed to the escalation plug-in of one level of the multi level escalation:
 * it is the escalated item, but provides the plug-in data of the level for the level's plug-in
 * instead of the item's own plug-in data of that ID.
 */
class WrappedWorklistItem implements WorklistItem {

	private static final long serialVersionUID = 1L;

	/** The escalated item. */
	private final WorklistItem item;

	/** The plug-in data of the level. */
	private final PluginData levelPluginData;

	/**
	 * Both arguments are stored as given. levelPluginData must not be null, because getPluginData
	 * and getPluginDatas call getPluginID on it.
	 */
	WrappedWorklistItem(WorklistItem item, PluginData levelPluginData) {
		this.item = item;
		this.levelPluginData = levelPluginData;
	}

	@Override
	public UUID getID() {
		return item.getID();
	}

	@Override
	public String getTitle() {
		return item.getTitle();
	}

	@Override
	public String getDescription() {
		return item.getDescription();
	}

	@Override
	public ActivityReference getActivityReference() {
		return item.getActivityReference();
	}

	@Override
	public UUID getIconID() {
		return item.getIconID();
	}

	@Override
	public UUID getGroupId() {
		return item.getGroupId();
	}

	@Override
	public WorklistConstants.WorklistItemState getState() {
		return item.getState();
	}

	@Override
	public int getPriority() {
		return item.getPriority();
	}

	@Override
	public long getComplexity() {
		return item.getComplexity();
	}

	@Override
	public long getActivationDate() {
		return item.getActivationDate();
	}

	@Override
	public long getAssignmentDate() {
		return item.getAssignmentDate();
	}

	@Override
	public QualifiedAgent getAssignedAgent() {
		return item.getAssignedAgent();
	}

	@Override
	public long getEscalationDate() {
		return item.getEscalationDate();
	}

	@Override
	public long getDueDate() {
		return item.getDueDate();
	}

	@Override
	public int getCurrentEscalationLevel() {
		return item.getCurrentEscalationLevel();
	}

	@Override
	public int getCurrentDelegationLevel() {
		return item.getCurrentDelegationLevel();
	}

	@Override
	public Delegation getCurrentDelegation() {
		return item.getCurrentDelegation();
	}

	@Override
	public Enquiry getRepliedEnquiry() {
		return item.getRepliedEnquiry();
	}

	@Override
	public Enquiry getCurrentEnquiry() {
		return item.getCurrentEnquiry();
	}

	@Override
	public String getProcessType() {
		return item.getProcessType();
	}

	@Override
	public String getProcessTemplateVersion() {
		return item.getProcessTemplateVersion();
	}

	@Override
	public String getProcessTemplateName() {
		return item.getProcessTemplateName();
	}

	@Override
	public String getProcessInstanceName() {
		return item.getProcessInstanceName();
	}

	@Override
	public Map<String, Set<String>> getSupportedPlugins() {
		return item.getSupportedPlugins();
	}

	@Override
	public Map<String, String> getUserAttributes() {
		return item.getUserAttributes();
	}

	@Override
	public PluginData getPluginData(String pluginID) {
		// The level's data takes precedence over the item's own entry with the same ID. For
		// example, if both the level and the item have data under "x", the item's "x" data is
		// never returned. Other IDs, and a null pluginID (equals yields false), fall through to
		// the item.
		if (levelPluginData.getPluginID().equals(pluginID)) {
			return levelPluginData;
		}
		return item.getPluginData(pluginID);
	}

	@Override
	public Map<String, PluginData> getPluginDatas() {
		// The item's map is copied into a new HashMap, and the level entry is put over it. The
		// item's own map is left unchanged, and the result holds the level's data under its ID
		// whether or not the item had that key.
		Map<String, PluginData> ret = new HashMap<>(item.getPluginDatas());
		ret.put(levelPluginData.getPluginID(), levelPluginData);
		return ret;
	}

	@Override
	public String getUserAttributeValue(String attributeName) {
		return item.getUserAttributeValue(attributeName);
	}

	@Override
	public void setUserAttributeValue(String attributeName, String attributeValue) {
		// Not redirected: the write lands on the escalated item itself.
		item.setUserAttributeValue(attributeName, attributeValue);
	}

	@Override
	public void removeUserAttributeValue(String attributeName) {
		item.removeUserAttributeValue(attributeName);
	}

	@Override
	public String toString() {
		// Same text as the wrapped item, so log output does not show the wrapper.
		return item.toString();
	}
}
