/*
 * Holds one instant as milliseconds since the Unix epoch. It prints the instant as a local time of
 * day and compares instances by that number alone.
 */
package de.bellero.adept2.model.common.timedata.defaultimplementation;

import de.bellero.adept2.model.common.timedata.CalendarElement;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Default implementation of the <code>CalendarElement</code> interface.
 */
public class DefaultCalendarElement implements CalendarElement {

  private long timeInMillis;

  /**
   * Only the constructor rejects negative values, including -1, which the interface documents as
   * undefined; the setter stores any number.
   */
  public DefaultCalendarElement(final long timeInMillis) {
    if (timeInMillis < 0) {
      throw new IllegalArgumentException("timeInMillis cannot be negativ!");
    }
    this.timeInMillis = timeInMillis;
  }

  @Override
  public long getTimeInMillis() {
    return this.timeInMillis;
  }

  @Override
  public void setTimeInMillis(final long timeInMillis) {
    this.timeInMillis = timeInMillis;
  }

  /**
   * Uses the default time zone and drops the date, so instants on different days can print alike.
   */
  @Override
  public String toString() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(this.timeInMillis);
    final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
    return df.format(calendar.getTime());
  }

  /**
   * Keeps the low 32 bits of the count, which equal instances always share.
   */
  @Override
  public int hashCode() {
    return (int) this.timeInMillis;
  }

  /**
   * Equal only to another DefaultCalendarElement with the same count. Other types fall back to
   * identity, which was already ruled out, so the result is false.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof DefaultCalendarElement) {
      DefaultCalendarElement other = (DefaultCalendarElement) obj;
      if (this.timeInMillis == other.timeInMillis) {
        return true;
      } else {
        return false;
      }
    } else {
      return super.equals(obj);
    }
  }
}
