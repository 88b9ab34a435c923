package nl.pelnemex;

import java.util.Calendar;

/**
 * Public holidays and working days of a country or region. Localised implementations are looked up
 * by the canonical name of this interface (see {@link LocalPublicHolidays}).
 */
public interface PublicHolidays
{
  /**
   * @return the weekdays (e.g. {@link Calendar#MONDAY}) that are working days unless they are public holidays
   */
  int[] getWorkingWeekdays();

  /**
   * @return {@code true} if the day is a working weekday and no public holiday
   */
  boolean isWorkingDay(Calendar day);

  /**
   * @return {@code true} if the day is a fixed or floating public holiday
   */
  boolean isPublicHoliday(Calendar day);

  /**
   * @return {@code true} if the day is a floating public holiday, e.g. one depending on Easter
   */
  boolean isFloatingHoliday(Calendar day);

  /**
   * @return the name of the public holiday at the day or {@code null} if it is none
   */
  String getPublicHolidayName(Calendar day);

  /**
   * @return the public holidays of the month of the given calendar in calendar order
   */
  Calendar[] getPublicHolidaysForMonth(Calendar month);

  /**
   * @return the public holidays of the year of the given calendar in calendar order
   */
  Calendar[] getPublicHolidaysForYear(Calendar year);
}
