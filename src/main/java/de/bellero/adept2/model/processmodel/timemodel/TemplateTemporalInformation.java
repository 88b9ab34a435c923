/*
 * Describes the process-level timing of a template: its expected duration, plus a fixed date, a
 * schedule restriction and a validity period for both the start and the completion of the process.
 * Each value has a getter marked with an attribute name and a setter marked with the same name,
 * and that shared string is what pairs them, not the method names. For example, setStartSchedule
 * and getStartScheduleRestrictedElement are linked only because both use
 * "StartScheduleRestrictedElement". Renaming one annotation string without the other splits the
 * pair.
 */
package de.bellero.adept2.model.processmodel.timemodel;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

/**
 * Contains temporal information of templates.
 */
public interface TemplateTemporalInformation {

  /**
   * This is a compile-time String constant, and interface fields are implicitly public, static and
   * final. Java copies such constants into the classes that use them when those classes are
   * compiled. If the value changes, every class that reads it must be recompiled, or it keeps the
   * old key.
   */
  public static final String ID = "TimeData.TemplateTemporalInformation";


  /**
   * Gets the {@link ProcessDuration}.
   * 
   * @return the {@link ProcessDuration}
   */
  @Attribute(name = "ProcessDuration")
  public ProcessDuration getProcessDuration();


  /**
   * Gets the {@link FixedDate} for the start of the process.
   * 
   * @return the {@link FixedDate} for the start of the process
   */
  @Attribute(name = "StartFixedDate")
  public FixedDate getStartFixedDate();


  /**
   * Gets the {@link FixedDate} for the completion of the process.
   * 
   * @return the {@link FixedDate} for the completion of the process.
   */
  @Attribute(name = "CompletionFixedDate")
  public FixedDate getCompletionFixedDate();


  /**
   * Gets the {@link ScheduleRestrictedElement} for the start of the process.
   * 
   * @return the {@link ScheduleRestrictedElement} for the start of the process
   */
  @Attribute(name = "StartScheduleRestrictedElement")
  public ScheduleRestrictedElement getStartScheduleRestrictedElement();


  /**
   * Gets the {@link ScheduleRestrictedElement} for the completion of the process.
   * 
   * @return the {@link ScheduleRestrictedElement} for the completion of the process
   */
  @Attribute(name = "CompletionScheduleRestrictedElement")
  public ScheduleRestrictedElement getCompletionScheduleRestrictedElement();


  /**
   * Gets the {@link ValidityPeriod} for the start of the process.
   * 
   * @return the {@link ValidityPeriod} for the start of the process
   */
  @Attribute(name = "StartValidityPeriod")
  public ValidityPeriod getStartValidityPeriod();


  /**
   * Gets the {@link ValidityPeriod} for the completion of the process.
   * 
   * @return the {@link ValidityPeriod} for the completion of the process
   */
  @Attribute(name = "CompletionValidityPeriod")
  public ValidityPeriod getCompletionValidityPeriod();


  /**
   * Sets the {@link ProcessDuration}.
   * 
   * @param duration The {@link ProcessDuration}
   */
  @AttributeSetter("ProcessDuration")
  public void setProcessDuration(ProcessDuration duration);


  /**
   * Sets the {@link ValidityPeriod} of the process start.
   * 
   * @param validityPeriod The {@link ValidityPeriod}
   */
  @AttributeSetter("StartValidityPeriod")
  public void setStartValidityPeriod(ValidityPeriod validityPeriod);


  /**
   * Sets the {@link ValidityPeriod} of the process completion.
   * 
   * @param validityPeriod The {@link ValidityPeriod}
   */
  @AttributeSetter("CompletionValidityPeriod")
  public void setCompletionValidityPeriod(ValidityPeriod validityPeriod);


  /**
   * Sets the {@link FixedDate} for the start of the process.
   * 
   * @param fixedDate The {@link FixedDate}
   */
  @AttributeSetter("StartFixedDate")
  public void setStartFixedDate(FixedDate fixedDate);


  /**
   * Sets the {@link FixedDate} for the completion of the process.
   * 
   * @param fixedDate The {@link FixedDate}
   */
  @AttributeSetter("CompletionFixedDate")
  public void setCompletionFixedDate(FixedDate fixedDate);


  /**
   * Sets the {@link ScheduleRestrictedElement} for the start of the process.
   * 
   * @param schedule The {@link ScheduleRestrictedElement}
   */
  @AttributeSetter("StartScheduleRestrictedElement")
  public void setStartSchedule(ScheduleRestrictedElement schedule);


  /**
   * Sets the {@link ScheduleRestrictedElement} for the completion of the process.
   * 
   * @param schedule The {@link ScheduleRestrictedElement}
   */
  @AttributeSetter("CompletionScheduleRestrictedElement")
  public void setCompletionSchedule(ScheduleRestrictedElement schedule);
}
