package de.bellero.adept2.core.timemanager.defaultimplementation;

import de.bellero.adept2.core.timemanager.ScheduleEvaluation;
import de.bellero.adept2.core.timemanager.ScheduleManager;
import de.bellero.adept2.core.timemanager.TimeModellingService;
import de.bellero.adept2.core.timemanager.defaultimplementation.schedules.DefaultScheduleEvaluation;
import de.bellero.adept2.core.timemanager.storage.TimeManagerStorage;
import de.bellero.adept2.model.processmodel.Template;
import de.bellero.adept2.model.processmodel.TemporalTemplate;
import de.bellero.adept2.model.timemodel.TemplateTimeModel;
import de.bellero.adept2.model.timemodel.TimeModelFactory;

/**
 * Creates time models for templates and hands out one schedule evaluation object that serves as
 * both the schedule evaluation and the schedule manager.
 */
public class DefaultTimeModellingService implements TimeModellingService {

  /**
   * Reference to the time model factory.
   */
  private final TimeModelFactory timeModelFactory;

  /**
   * Reference to the schedule manager.
   */
  private DefaultScheduleEvaluation scheduleEvaluation;

  /**
   * The storage of this time manager.
   */
  private TimeManagerStorage timeManagerStorage;

  /**
   * Creates a new time modelling service.
   * 
   * @param defaultTimeManager
   *          the owning time manager
   * @param timeModelFactory
   *          the time model factory
   * @param templateTimeManager
   *          the template time manager
   * @param timeManagerStorage
   *          the storage used for the schedules
   */
  public DefaultTimeModellingService(DefaultTimeManager defaultTimeManager,
      TimeModelFactory timeModelFactory, DefaultTemplateTimeManager templateTimeManager, TimeManagerStorage timeManagerStorage) {
    super();
    this.timeModelFactory = timeModelFactory;
    this.timeManagerStorage = timeManagerStorage;
  }

  @Override
  public TemplateTimeModel createTimeModelForTemplate(Template template) {
    // The template is wrapped as a temporal template before its time model is created from it.
    TemporalTemplate temporalTemplate = this.timeModelFactory.createTemporalTemplate(template);
    return this.timeModelFactory.createTimeModelForTemplate(temporalTemplate);
  }

  @Override
  public TimeModelFactory getTimeModelFactory() {
    return this.timeModelFactory;
  }

  @Override
  public ScheduleEvaluation getScheduleEvaluation() {
    // Whichever getter runs first creates the instance; afterwards both getters return this same
    // object.
    if (scheduleEvaluation == null) {
      scheduleEvaluation = new DefaultScheduleEvaluation(timeManagerStorage);
    }
    return this.scheduleEvaluation;
  }

  @Override
  public ScheduleManager getScheduleManager() {
    // Same lazy creation as in getScheduleEvaluation, so both getters share one instance.
    if (scheduleEvaluation == null) {
      scheduleEvaluation = new DefaultScheduleEvaluation(timeManagerStorage);
    }
    return this.scheduleEvaluation;
  }

}
