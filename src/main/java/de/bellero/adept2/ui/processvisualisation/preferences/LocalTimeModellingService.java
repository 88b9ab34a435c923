/*
 * Implements TimeModellingService by delegating to the global service taken from the TimeManager,
 * except for the time model factory. That factory comes from the given TimeModelPreferences unless
 * they say to use the default, in which case the global one is used. The choice is made on each
 * getTimeModelFactory call, so a changed preference applies to the next template without building
 * a new service.
 */
package de.bellero.adept2.ui.processvisualisation.preferences;

import de.bellero.adept2.core.timemanager.ScheduleEvaluation;
import de.bellero.adept2.core.timemanager.ScheduleManager;
import de.bellero.adept2.core.timemanager.TimeManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;

public class LocalTimeModellingService implements TimeModellingService
{

    private TimeManager timeManager;

    private TimeModelPreferences preferences;

    private TimeModellingService globalTimeModellingService;

    public LocalTimeModellingService(TimeManager timeManager, TimeModelPreferences preferences)
    {
        this.timeManager = timeManager;
        this.preferences = preferences;
        // Fetched once at construction; a later change of the TimeManager's service is not picked
        // up.
        globalTimeModellingService = this.timeManager.getTimeModellingService();
    }

    @Override
    public TemplateTimeModel createTimeModelForTemplate(Template template)
    {
        // Both steps call getTimeModelFactory, which picks the local or global factory anew each
        // time.
        TemporalTemplate temporalTemplate = getTimeModelFactory().createTemporalTemplate(template);
        TemplateTimeModel timeModel = getTimeModelFactory().createTimeModelForTemplate(temporalTemplate);
        return timeModel;
    }

    @Override
    public TimeModelFactory getTimeModelFactory()
    {
        if (preferences.isUseDefault())
        {
            return globalTimeModellingService.getTimeModelFactory();
        }
        else
        {
            return preferences.getTimeModelFactory();
        }
    }

    @Override
    public ScheduleEvaluation getScheduleEvaluation()
    {
        // Schedule evaluation and the schedule manager are always taken from the global service,
        // whatever the preferences say.
        return globalTimeModellingService.getScheduleEvaluation();
    }

    @Override
    public ScheduleManager getScheduleManager()
    {
        return globalTimeModellingService.getScheduleManager();
    }

}
