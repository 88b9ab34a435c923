package de.bellero.adept2.core.timemanager;

import de.bellero.adept2.base.service.RTServiceNotKnownException;
import de.bellero.adept2.base.service.ServiceNotKnownException;
import de.bellero.adept2.model.ModelFactoryRegistry;
import de.bellero.adept2.model.communication.MethodDescription;
import de.bellero.adept2.model.communication.ProxyAllow;
import de.bellero.adept2.model.communication.Replaces;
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

	/**
	 * Called on the client instead of {@link #getTimeModelFactory()} of a proxy of the server's
	 * service: the factory is no remote object, so the client's model factory registry hands out the
	 * time model factory its configuration declares for the time manager, as the server's does.
	 * 
	 * @param service
	 *            the proxy of the server's time modelling service
	 * @return the time model factory of the model factory registry of this JVM
	 */
	@Replaces(method = @MethodDescription(cls = TimeModellingService.class, method = "getTimeModelFactory"), localReplacement = true)
	public static TimeModelFactory getLocalTimeModelFactory(TimeModellingService service)
	{
		try
		{
			return ModelFactoryRegistry.getModelFactoryRegistry().getModelFactory("TimeManager", "TimeModelFactory", TimeModelFactory.class);
		}
		catch (ServiceNotKnownException snke)
		{
			throw new RTServiceNotKnownException(snke);
		}
	}

}
