package de.bellero.adept2.core.worklistmanager.escalationmeasures.multilevelescalation;

import de.bellero.adept2.base.service.LogService;
import de.bellero.adept2.base.sessionmanagement.QualifiedAgent;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.core.worklistmanager.EscalationHandling;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.common.collection.RemoteIterator;
import de.bellero.adept2.model.worklistmodel.ClientWorklistItem;
import de.bellero.adept2.model.worklistmodel.InvalidWorklistItemStateException;
import de.bellero.adept2.model.worklistmodel.WorklistItem;

import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Limit the power of the proxied object,
 * {@link #updateIndividualSettings(SessionToken, ClientWorklistItem)} and
 * {@link #updateUserAttributes(SessionToken, WorklistItem)} are allowed,
 * delegation is only allowed on the original work item. The plug-in cannot set
 * escalation times.
 * 
 */
class WrappedMultiLevelMeasures implements EscalationHandling.EscalationMeasures {

	/** The logger */
	protected final Logger logger;

	/** The measures introduced into this plug-in context */
	private final EscalationHandling.EscalationMeasures measures;

	/** The plug-in whose data in slots the decorator keeps */
	private final String pluginID;

	/** The plug-in data, as only the measures can change it */
	private PluginData pluginData;

	/**
	 * The primary work item of the escalation, used instead of the passed item
	 * in the delegating EscalationMeasures methods
	 */
	private final WorklistItem realItem;

	/**
	 * The constructor of the wrapped escalation handling measurement, that
	 * prevents all actions the plug-in is not allowed to do.
	 * 
	 * @param measures
	 *            the measures the multi level escalation is given (which it
	 *            gives to the plug in)
	 * @param pluginID
	 *            the ID of the plug-in, used for logging
	 * @param realItem
	 *            the main work item
	 * @param logService
	 *            the entry point to logging
	 */
	public WrappedMultiLevelMeasures(EscalationHandling.EscalationMeasures measures, String pluginID, WorklistItem realItem, LogService logService) {
		logger = logService.getClassSpecificJulLogger(getClass());
		this.measures = measures;
		this.pluginID = pluginID;
		this.realItem = realItem;
	}

	@Override
	public void setDueDate(SessionToken sessionToken, WorklistItem items, long proposal) {
		// The passed item is ignored in favour of realItem, so the plug-in can only change the
		// primary item of the escalation.
		measures.setDueDate(sessionToken, realItem, proposal);
	}

	@Override
	public void setEscalation(SessionToken sessionToken, WorklistItem items, long proposal, String procedureID) {
		// Never forwarded: the plug-in must not change escalation time or procedure, so the call
		// only logs a warning.
		String msg = "Escalation handling plug-in with ID '%s' tried to set a new escalation time / procedure, ignoring";
		logger.warning(String.format(msg, pluginID));
	}

	@Override
	public void setPriority(SessionToken sessionToken, WorklistItem workItems, int proposal) {
		measures.setPriority(sessionToken, realItem, proposal);
	}

	@Override
	public void updateIndividualSettings(SessionToken sessionToken, ClientWorklistItem settings) {
		// Forwarded unchanged; unlike the item-based calls, these settings are not redirected to
		// realItem.
		measures.updateIndividualSettings(sessionToken, settings);
	}

	/**
	 * Nothing is forwarded; each call overwrites the previous data, including with null, and the
	 * caller fetches the last value through getPluginData.
	 */
	@Override
	public void updatePluginData(SessionToken sessionToken, WorklistItem workItems, PluginData data) {
		// data is not stored in the work item in this step.
		pluginData = data;
	}

	@Override
	public void updateUserAttributes(SessionToken sessionToken, WorklistItem workItems) {
		// The item is forwarded as given, not replaced by realItem.
		measures.updateUserAttributes(sessionToken, workItems);
	}

	@Override
	public void delegateBack(SessionToken token, WorklistItem workItems, String reply)
			throws InvalidWorklistItemStateException {
		measures.delegateBack(token, realItem, reply);
	}

	@Override
	public void delegateWorkItem(SessionToken token, WorklistItem workItems, Set<QualifiedAgent> recipients, String message)
			throws InvalidWorklistItemStateException {
		// Recipients and message pass through, but only realItem is delegated; an
		// InvalidWorklistItemStateException from the wrapped measures reaches the plug-in.
		measures.delegateWorkItem(token, realItem, recipients, message);
	}

	@Override
	public Set<QualifiedAgent> getDelegationRecipients(SessionToken sessionBean, WorklistItem delegees) {
		// Recipients are always computed for realItem, matching what delegateWorkItem will act on.
		return measures.getDelegationRecipients(sessionBean, realItem);
	}

	@Override
	public RemoteIterator<List<QualifiedAgent>> getDelegationRecipientsIterator(SessionToken session, WorklistItem workItem) {
		return measures.getDelegationRecipientsIterator(session, realItem);
	}

	/**
	 * Gets the plug-in data last set via
	 * {@link #updatePluginData(SessionToken, WorklistItem, PluginData)}.
	 * 
	 * @return the plugin data to store
	 */
	public PluginData getPluginData() {
		// Null until updatePluginData has been called at least once.
		return pluginData;
	}

}
