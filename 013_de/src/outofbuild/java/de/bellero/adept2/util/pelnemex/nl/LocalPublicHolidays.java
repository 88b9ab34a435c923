/*
 * Answers working-day and holiday questions from two sources: a month/day table of holidays that
 * recur every year, and a map of floating holidays built from a given calendar. Both are empty
 * here and are reached only through the protected getters, so real dates come from overrides.
 * Lookups for a single day check the fixed table by month and day of month, then scan the floating
 * map for a matching date. Listings for a month or a year turn the fixed table into calendars for
 * the requested year and merge both sources into one sorted array.
 */
package de.bellero.adept2.util.pelnemex.nl;

import de.bellero.adept2.util.time.CalendarTools;
import de.bellero.adept2.util.time.CalendarTools.DayOfYear;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class representing the fixed date and floating public holidays of a country.
 */
public class LocalPublicHolidays implements PublicHolidays
{
  @SuppressWarnings("unused")
  protected Map<DayOfYear, String> getFixedHolidays()
  {
    return new HashMap<>(0);
  }

  /**
   * Get the local floating public holidays for a region for the given year
   *
   * @param year
   * @return Map with floating holidays (key: date t / value:name).
   */
  @SuppressWarnings("unused")
  protected Map<Calendar, String> getFloatingHolidays(Calendar year)
  {
    return new HashMap<>(0);
  }

  /**
   * Get the fixed public holidays for a region for the given year
   * @param year the given year
   * @return Map with fixed holidays (key: date t / value:name).
   */
  protected Map<Calendar, String> getFixedHolidays(Calendar year)
  {
    // The table's month must use Calendar's zero-based MONTH values, because it is set directly
    // into the calendar here and is compared with day.get(Calendar.MONTH) in isPublicHoliday.
    Set<Entry<DayOfYear, String>> fixedHoliday = getFixedHolidays().entrySet();
    Map<Calendar, String> ret = new HashMap<>(fixedHoliday.size());
    for (Entry<DayOfYear, String> entry : fixedHoliday)
    {
      Calendar cal = CalendarTools.createUtcCalendar(true);
      // Only the year comes from the argument. For example, a table entry for month 11, day 25
      // becomes the 25th of December of the argument's year.
      cal.set(Calendar.YEAR, year.get(Calendar.YEAR));
      cal.set(Calendar.MONTH, entry.getKey().month);
      cal.set(Calendar.DAY_OF_MONTH, entry.getKey().day);
      cal.set(Calendar.MINUTE, 1);
      ret.put(cal, entry.getValue());
    }

    return Collections.unmodifiableMap(ret);
  }

  @Override
  public int[] getWorkingWeekdays()
  {
    return new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY };
  }

  @Override
  public boolean isWorkingDay(Calendar day)
  {
    // A weekday missing from getWorkingWeekdays, such as Saturday, returns false without any
    // holiday check. A listed weekday is a working day only if it is not a public holiday.
    int weekday = day.get(Calendar.DAY_OF_WEEK);
    for (int wd : getWorkingWeekdays())
    {
      if (weekday == wd)
        return !isPublicHoliday(day);
    }
    return false;
  }

  @Override
  public boolean isPublicHoliday(Calendar day)
  {
    // The fixed table is checked by month and day only, so its entries match in every year. The
    // floating map, built from the same calendar, is scanned only when that check misses.
    boolean ret = getFixedHolidays().containsKey(new DayOfYear(day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));
    if (ret == false)
    {
      for (Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
      {
        if (CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH))
        {
          ret = true;
          break;
        }
      }
    }
    return ret;
  }

  @Override
  public boolean isFloatingHoliday(Calendar day)
  {
    boolean ret = false;
    for (Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
    {
      if (CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH))
      {
        ret = true;
        break;
      }
    }

    return ret;
  }

  @Override
  public String getPublicHolidayName(Calendar day)
  {
    // When a date appears in both sources, the floating name wins. When neither matches, the
    // result is what the fixed map returns for a missing key.
    for (Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
    {
      if (CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH))
        return entry.getValue();
    }
    return getFixedHolidays().get(new DayOfYear(day));
  }

  @Override
  public Calendar[] getPublicHolidaysForMonth(Calendar month)
  {
    // TreeSet orders the calendars by their time, so the array comes out in date order and
    // calendars with equal times appear only once.
    Set<Calendar> ret = new TreeSet<>();

    for (Calendar publicHoliday : getFloatingHolidays(month).keySet())
    {
      // Only the month field is compared here. Both maps are built from the same argument.
      if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH))
        ret.add(publicHoliday);
    }

    for (Calendar publicHoliday : getFixedHolidays(month).keySet())
    {
      if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH))
        ret.add(publicHoliday);
    }

    return ret.toArray(new Calendar[ret.size()]);
  }

  @Override
  public Calendar[] getPublicHolidaysForYear(Calendar year)
  {
    Set<Calendar> ret = new TreeSet<>(getFloatingHolidays(year).keySet());
    ret.addAll(getFixedHolidays(year).keySet());
    return ret.toArray(new Calendar[ret.size()]);
  }
}
