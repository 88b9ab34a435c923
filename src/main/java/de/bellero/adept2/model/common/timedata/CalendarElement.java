package de.bellero.adept2.model.common.timedata;

import de.bellero.adept2.model.common.viewer.Attribute;
import de.bellero.adept2.model.common.viewer.AttributeSetter;

public interface CalendarElement {

  /**
   * @return the number of milliseconds since January 1, 1970, 00:00:00 GMT / or -1 if undefined (Unix time)
   */
  @Attribute(name = "TimeInMillis", defaultValue = "-1")
  public long getTimeInMillis();

  /**
   * Writes the same TimeInMillis attribute the getter reads, where -1 marks an undefined time.
   */
  @AttributeSetter("TimeInMillis")
  public void setTimeInMillis(long timeInMillis);
}
