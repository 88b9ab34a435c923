package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.util.CheckReport;

import java.util.UUID;

/**
 * Template-level time models. getTimeModel and createAndGetTemplateTimeModel may both return null.
 * When createAndGetTemplateTimeModel cannot build a model, the reason is added to the given check
 * report, so callers should read the report rather than only test for null.
 */
@ProxyAllow
public interface TemplateTimeManager
{
	/**
	 * Retrieves the time model of a given template.
	 * 
	 * @param session
	 *            active session
	 * @param templateID
	 *            ID of time model's corresponding template
	 * @return The time model corresponding to the given template. May be
	 *         {@code null} in case there is no such time model.
	 */
	public TemplateTimeModel getTimeModel(SessionToken session, UUID templateID);
	
	/**
	 * Returns a list of ids of all existing time-models
	 * 
	 * @param session Active session
	 * @return List of ids of all existing time models
	 */
	public UUID[] getAllTimeModelIDs(SessionToken session);

	/**
	 * Checks and creates a time-model for template with {@code templateID}.
	 * 
	 * @param session
	 *            Active session
	 * @param templateID
	 *            The template's ID
	 * @param checkReport
	 *            Used to correctly report errors.
	 * @return The corresponding time-model; {@code null} if no time-model could
	 *         be created
	 */
	public TemplateTimeModel createAndGetTemplateTimeModel(SessionToken session, UUID templateID, CheckReport checkReport);

}
