/*
 * Holds a time point as five separately stored components, seconds up to months, each of which can
 * be read and replaced through getters and setters. Long.MIN_VALUE marks a component as unset, and
 * the constructors assert that at least one component is set. toString prints the set components
 * from months down to seconds. equals and hashCode work component by component, so two points with
 * the same total length but a different split are unequal.
 */
package de.bellero.adept2.model.common.timedata.defaultimplementation;

import de.bellero.adept2.model.common.timedata.TimePoint;

/**
 * Default implementation which represents a time point as months, days,
 * hours, minutes and seconds.
 */
public class DefaultTimePoint implements TimePoint {

  /**
   * Components are stored exactly as given and never normalised, so 90 seconds stays 90 seconds
   * rather than becoming 1 minute and 30 seconds.
   */
  private long seconds;
  private long minutes;
  private long hours;
  private long days;
  private long months;

  /**
   * The coarser components are left unset (Long.MIN_VALUE).
   */
  public DefaultTimePoint(long seconds) {
    this(seconds, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
  }

  public DefaultTimePoint(long seconds, long minutes, long hours, long days, long months) {
    assert seconds != Long.MAX_VALUE || minutes != Long.MAX_VALUE || hours != Long.MAX_VALUE || days != Long.MAX_VALUE || months != Long.MAX_VALUE || (seconds == minutes && seconds == hours
        && seconds == days && seconds == months);
    assert seconds != -Long.MAX_VALUE || minutes != -Long.MAX_VALUE || hours != -Long.MAX_VALUE || days != -Long.MAX_VALUE || months != -Long.MAX_VALUE || (seconds == minutes && seconds == hours
        && seconds == days && seconds == months);
    // At least one component must be set. Long.MIN_VALUE marks a component as unset.
    assert seconds != Long.MIN_VALUE || minutes != Long.MIN_VALUE || hours != Long.MIN_VALUE || days != Long.MIN_VALUE || months != Long.MIN_VALUE;

    // No range checks are made, so negative or over-range values such as 75 minutes are kept
    // unchanged.
    this.seconds = seconds;
    this.minutes = minutes;
    this.hours = hours;
    this.days = days;
    this.months = months;
  }

  @Override
  public long getSeconds() {
    return seconds;
  }

  /**
   * Setters skip the constructor's assertions, so calling them can leave every component unset.
   */
  @Override
  public void setSeconds(long seconds) {
    this.seconds = seconds;
  }

  @Override
  public long getMinutes() {
    return minutes;
  }

  @Override
  public void setMinutes(long minutes) {
    this.minutes = minutes;
  }

  @Override
  public long getHours() {
    return hours;
  }

  @Override
  public void setHours(long hours) {
    this.hours = hours;
  }

  @Override
  public long getDays() {
    return days;
  }

  @Override
  public void setDays(long days) {
    this.days = days;
  }

  @Override
  public long getMonths() {
    return months;
  }

  @Override
  public void setMonths(long months) {
    this.months = months;
  }

  @Override
  public String toString() {
    // Infinity is detected from the months component alone.
    if (this.getMonths() == Long.MAX_VALUE)
      return "infty";
    else if (this.getMonths() == -Long.MAX_VALUE)
      return "-infty";
    else {
      StringBuilder s = new StringBuilder();
      // notZero records whether any unit has been printed yet, which makes smaller units print
      // even when they are zero.
      boolean notZero = false;
      // Unset components are skipped. Once a non-zero larger unit is printed, smaller zero units
      // follow: days=1, hours=0, minutes unset, seconds=5 gives "1d0h5s".
      if (getMonths() != Long.MIN_VALUE && getMonths() != 0) {
        s.append(getMonths());
        s.append("M");
        notZero = true;
      }
      if (getDays() != Long.MIN_VALUE && (getDays() != 0 || notZero)) {
        s.append(getDays());
        s.append("d");
        notZero = true;
      }
      if (getHours() != Long.MIN_VALUE && (getHours() != 0 || notZero)) {
        s.append(getHours());
        s.append("h");
        notZero = true;
      }
      if (getMinutes() != Long.MIN_VALUE && (getMinutes() != 0 || notZero)) {
        s.append(getMinutes());
        s.append("m");
        notZero = true;
      }
      // Seconds are printed whenever they are set, even when zero.
      if (getSeconds() != Long.MIN_VALUE) {
        s.append(getSeconds());
        s.append("s");
        notZero = true;
      }

      // This is reached only when seconds are unset and every other component is unset or zero;
      // for example, minutes=0 with everything else unset gives "0s".
      if (!notZero) {
        s.append("0s");
      }

      return s.toString();
    }
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // An unset component contributes 0, the same as a component holding 0.
    result = prime * result + (int) (days != Long.MIN_VALUE ? (days ^ (days >>> 32)) : 0);
    result = prime * result + (int) (hours != Long.MIN_VALUE ? (hours ^ (hours >>> 32)) : 0);
    result = prime * result + (int) (minutes != Long.MIN_VALUE ? (minutes ^ (minutes >>> 32)) : 0);
    result = prime * result + (int) (months != Long.MIN_VALUE ? (months ^ (months >>> 32)) : 0);
    result = prime * result + (int) (seconds != Long.MIN_VALUE ? (seconds ^ (seconds >>> 32)) : 0);
    return result;
  }

  @Override
  public boolean equals(Object obj) {

    if (obj == this) {
      return true;
    }

    // Raw values are compared, so an unset component (Long.MIN_VALUE) differs from 0 here even
    // though hashCode maps both to 0; points that are equal still hash alike. Any TimePoint
    // implementation is compared through its getters.
    if (obj instanceof TimePoint) {
      TimePoint point = (TimePoint) obj;
      return seconds == point.getSeconds() && minutes == point.getMinutes() && hours == point.getHours()
          && days == point.getDays() && months == point.getMonths();
    }

    return super.equals(obj);
  }

}
