/*
 * Declares a signed span of time split into months down to milliseconds. It offers negation, sign,
 * comparison, addition and subtraction, and conversion to total seconds or milliseconds.
 */
package de.bellero.adept2.model.common.timedata;

public interface TimeDistance {

  /**
   * Long.MIN_VALUE marks a unit with no value; infinities use plus or minus Long.MAX_VALUE, so
   * negating an infinity never yields this marker.
   */
  static final long UNDEFINED_TIME_DISTANCE = Long.MIN_VALUE;
  static final long POSITIVE_INFINITY       = Long.MAX_VALUE;
  static final long NEGATIVE_INFINITY       = -Long.MAX_VALUE;

  public long getMonths();

  public long getDays();

  public long getHours();

  public long getMinutes();

  public long getSeconds();

  public long getMilliseconds();

  public TimeDistance neg();

  public int compareTo(TimeDistance other);

  public boolean isInfinity();

  public int sign();

  public TimeDistance add(TimeDistance timeDistance);

  public TimeDistance sub(TimeDistance timeDistance);

  public long toSeconds();

  public long toMilliseconds();

}
