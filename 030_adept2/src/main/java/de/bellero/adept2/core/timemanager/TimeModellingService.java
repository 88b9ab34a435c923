package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;

/**
 * Builds template time models and gives access to the time model factory, the schedule evaluator
 * and the calendar manager.
 */
@ProxyAllow
public interface TimeModellingService
{
	/**
	 * Create a TemplateTimeModel for the given template.
	 * 
	 * @param template
	 *            the template to create the time model for
	 * @return the time model for the template
	 */
	public TemplateTimeModel createTimeModelForTemplate(Template template);

	public TimeModelFactory getTimeModelFactory();

	public ScheduleEvaluation getScheduleEvaluation();

	public ScheduleManager getScheduleManager();

}
