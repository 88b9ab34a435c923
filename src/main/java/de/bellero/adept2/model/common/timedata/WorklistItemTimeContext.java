/*
 * Describes the timing window of a worklist item: earliest and latest start and completion
 * instants as CalendarElement values, minimum and maximum duration limits as TimePoint values, and
 * a time-model state. Each getter is annotated as a named viewer attribute, and the matching
 * setter names the same string. The getter and setter of a property are paired only through that
 * shared string, so renaming either side means changing both.
 */
package de.bellero.adept2.model.common.timedata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;
import de.bellero.adept2.model.timemodel.TimeModelStatus;

public interface WorklistItemTimeContext {

  public final static String ID = "TimeContext";

  /**
   * Instants are CalendarElement values counted in milliseconds since the Unix epoch, where that
   * interface documents -1 as undefined.
   */
  @Attribute(name = "EarliestStartTime")
  public CalendarElement getEarliestStartTime();

  @Attribute(name = "LatestStartTime")
  public CalendarElement getLatestStartTime();

  @Attribute(name = "EarliestCompletionTime")
  public CalendarElement getEarliestCompletionTime();

  @Attribute(name = "LatestCompletionTime")
  public CalendarElement getLatestCompletionTime();

  @Attribute(name = "TimeModelStatus")
  public TimeModelStatus.TimeModelState getTimeModelStatus();

  /**
   * Duration limits reuse TimePoint, so a limit holds months to seconds without milliseconds, and
   * any of its units may be UNDEFINED_TIME_POINT.
   */
  @Attribute(name = "MinimumDurationRestriction")
  public TimePoint getMinimumDurationRestriction();

  @Attribute(name = "MaximumDurationRestriction")
  public TimePoint getMaximumDurationRestriction();

  @AttributeSetter("MinimumDurationRestriction")
  public void setMinimumDurationRestriction(final TimePoint minimumDurationRestriction);

  @AttributeSetter("MaximumDurationRestriction")
  public void setMaximumDurationRestriction(final TimePoint maximumDurationRestriction);

  @AttributeSetter("EarliestStartTime")
  public void setEarliestStartTime(final CalendarElement earliestStartTime);

  @AttributeSetter("LatestStartTime")
  public void setLatestStartTime(final CalendarElement latestStartTime);

  @AttributeSetter("EarliestCompletionTime")
  public void setEarliestCompletionTime(final CalendarElement earliestCompletionTime);

  @AttributeSetter("LatestCompletionTime")
  public void setLatestCompletionTime(final CalendarElement latestCompletionTime);

  @AttributeSetter("TimeModelStatus")
  public void setTimeModelStatus(final TimeModelStatus.TimeModelState timeModelState);

}
