/*
 * Declares a settable time value with one field for each unit from months down to seconds, and
 * none for milliseconds. Each getter carries a named viewer attribute, and its setter names the
 * same attribute string. Every default string is the number Long.MIN_VALUE, which matches
 * UNDEFINED_TIME_POINT.
 */
package de.bellero.adept2.model.common.timedata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

public interface TimePoint {

  /**
   * Marks a unit that holds no value; AdvancedTimeDistance counts such a unit as zero in totals
   * and comparisons.
   */
  static final long UNDEFINED_TIME_POINT = Long.MIN_VALUE;

  @Attribute(name = "Months", defaultValue = "-9223372036854775808")
  public long getMonths();

  @Attribute(name = "Days", defaultValue = "-9223372036854775808")
  public long getDays();

  @Attribute(name = "Hours", defaultValue = "-9223372036854775808")
  public long getHours();

  @Attribute(name = "Minutes", defaultValue = "-9223372036854775808")
  public long getMinutes();

  @Attribute(name = "Seconds", defaultValue = "-9223372036854775808")
  public long getSeconds();

  @AttributeSetter("Months")
  public void setMonths(long months);

  @AttributeSetter("Days")
  public void setDays(long days);

  @AttributeSetter("Hours")
  public void setHours(long hours);

  @AttributeSetter("Minutes")
  public void setMinutes(long minutes);

  @AttributeSetter("Seconds")
  public void setSeconds(long seconds);
}
