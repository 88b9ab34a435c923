package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.PluginData;
import de.bellero.adept2.model.processmodel.Node;
import de.bellero.adept2.model.processmodel.Template;

import java.net.URI;

/**
 * A handler is responsible for updating the fixed date of a particular activity, and/or defining
 * further actions which need to be executed in order to calculate the fixed date.
 * <p>
 * At first, this handler is asked for initial update trigger events to be installed for a provided
 * node in a template, the BelleRo BPM system will register itself for the events. Whenever an
 * event occurs the handler is going to be asked to perform an update via
 * {@link #updateFixedDate(SessionToken, int, int, URI, FixedDateUpdateProcedureData, FixedDateUpdateMeasures)}.
 * <p>
 * Note that handlers are stateless.
 *
 */
public interface FixedDateUpdateHandler {
	/**
	 * Returns the list of the plugin data specifying event triggers that have to be bound initially
	 * in order to initiate the calculation of a new fixed date.
	 * <p>
	 * <b>Important: </b> The plugin data <b>have</b> to resemble event descriptions
	 * (<code>EventDescription</code>)!
	 *
	 * @param template
	 *            The template in the context of which the calculation will be processed.
	 * @param node
	 *            The activity, which fixed date is going to be updated
	 * @param procData
	 *            The procedure’s plugin data.
	 *
	 * @return the update trigger or <code>null</code> if there are no triggers
	 */
	public PluginData[] getUpdateTriggerList(Template template, Node node, FixedDateUpdateProcedureData procData);

	/**
	 * Initiate the calculation of the fixed date of a particular activity.
	 * <p>
	 * This method is called whenever the event which specified the
	 * initiation of the calculation occurs or the <code>processID</code> changes. If additional
	 * events for updating the fixed date are required, they can be bound by calling the
	 * <code>updateMeasures</code> handler method
	 * {@link FixedDateUpdateMeasures#addUpdateTrigger(SessionToken, EventDescription, EventDescription)}.
	 * As soon as the calculation is accomplished, the result must be provided by calling
	 * {@link FixedDateUpdateMeasures#updateEarliestDate(SessionToken, int, int, CalendarElement, boolean)}
	 * and/or
	 * {@link FixedDateUpdateMeasures#updateLatestDate(SessionToken, int, int, CalendarElement, boolean)}
	 * <p>
	 * Note that an update passes through the schema editors event processing center (EPC) of the
	 * BelleRo BPM Suite. According to the registered update strategy the calculated update may
	 * be rejected or accepted. For details on the EPC please refer to
	 * <code>de.bellero.adept2.model.eventmodel</code>. However, depending on the update’s
	 * necessity, this processing can be overruled by <code>force</code>.
	 *
	 * @param token
	 *            The session’s token in the context of which the fixed date is updated.
	 * @param processID
	 *            The process instance of the fixed date should be updated.
	 * @param activityID
	 *            The ID of the fixed date’s parent activity
	 * @param eventTrigger
	 *            The event which triggered the calculation of the new fixed date.
	 * @param procData
	 *            The parameter of the procedure which shall be used for the calculation of the fixed
	 *            date
	 * @param updateMeasures
	 *            The object providing methods to update the change time, to refresh the event
	 *            handling, and to update the progress of the calculation
	 */
	public void updateFixedDate(SessionToken token, int processID, int activityID, final URI eventTrigger, final FixedDateUpdateProcedureData procData, final FixedDateUpdateMeasures updateMeasures);

	/**
	 * The ID of this handler.
	 *
	 * @return The ID of this handler. Never <code>null</code>.
	 */
	public String getID();
}
