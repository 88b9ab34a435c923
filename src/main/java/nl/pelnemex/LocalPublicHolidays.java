/*
 * Answers working-day and public-holiday questions from two hooks, fixed holidays keyed by month
 * and day and floating holidays derived from a given calendar's year, which both return empty maps
 * here so that overriding them adds holidays. isWorkingDay first matches the weekday against
 * getWorkingWeekdays and only then rules out holidays. The month and year listings merge both
 * kinds into a TreeSet, so results come out in chronological order.
 */
package nl.pelnemex;

import de.bellero.adept2.util.time.CalendarTools;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Localised implementation of {@link PublicHolidays}.
 */
public class LocalPublicHolidays implements PublicHolidays
{
  /**
   * Gets the fixed public holidays by day of year; there are none by default.
   */
  protected Map<CalendarTools.DayOfYear, String> getFixedHolidays()
  {
    return new HashMap<CalendarTools.DayOfYear, String>(0);
  }

  /**
   * Gets the floating public holidays of the year of the designated calendar; there are none by default.
   */
  protected Map<Calendar, String> getFloatingHolidays(final Calendar year)
  {
    return new HashMap<Calendar, String>(0);
  }

  /**
   * Retrieves all fixed (non-floating) public holidays of the specified year only.
   *
   * @param year
   *          the year of interest, will <b>neither</b> be modified <b>nor</b> retained
   * @return a <b>unmodifiable</b> {@code Map} of the public holidays
   */
  protected Map<Calendar, String> getFixedHolidays(final Calendar year)
  {
    final Set<Map.Entry<CalendarTools.DayOfYear, String>> fixedHoliday = getFixedHolidays().entrySet();
    Map<Calendar, String> ret = new HashMap<Calendar, String>(fixedHoliday.size());
    Calendar cal;
    for (final Map.Entry<CalendarTools.DayOfYear, String> entry : fixedHoliday)
    {
      cal = CalendarTools.createUtcCalendar(true);
      // Only the year is read from the argument while month and day come from the key, so the
      // argument is neither changed nor kept; a key of month 11, day 25 with a 2030 argument
      // yields that day in 2030.
      cal.set(Calendar.YEAR, year.get(Calendar.YEAR));
      cal.set(Calendar.MONTH, entry.getKey().month);
      cal.set(Calendar.DAY_OF_MONTH, entry.getKey().day);
      cal.set(Calendar.MINUTE, 1);

      ret.put(cal, entry.getValue());
    }
    // The wrap makes the map unmodifiable as documented, so callers cannot alter it.
    ret = Collections.unmodifiableMap(ret);
    return ret;
  }

  @Override
  public int[] getWorkingWeekdays()
  {
    return new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY };
  }

  @Override
  public boolean isWorkingDay(final Calendar day)
  {
    final int weekday = day.get(Calendar.DAY_OF_WEEK);
    // A Saturday matches none of the five listed weekdays, so false is returned without any
    // holiday lookup.
    for (final int wd : getWorkingWeekdays())
    {
      if (weekday == wd)
      {
        return !isPublicHoliday(day);
      }
    }
    return false;
  }

  @Override
  public boolean isPublicHoliday(final Calendar day)
  {
    // Fixed holidays match on month and day alone and therefore recur in every year.
    boolean ret = getFixedHolidays().containsKey(new CalendarTools.DayOfYear(day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)));

    if (!ret)
    {
      // check for floating holidays
      for (final Map.Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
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
  public boolean isFloatingHoliday(final Calendar day)
  {
    boolean ret = false;
    // check for floating holidays
    for (final Map.Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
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
  public String getPublicHolidayName(final Calendar day)
  {
    // check for floating holidays
    for (final Map.Entry<Calendar, String> entry : getFloatingHolidays(day).entrySet())
    {
      // Floating names are checked first, so they win over a fixed name on the same date.
      if (CalendarTools.equals(entry.getKey(), day, Calendar.DAY_OF_MONTH))
      {
        return entry.getValue();
      }
    }
    return getFixedHolidays().get(new CalendarTools.DayOfYear(day));
  }

  @Override
  public Calendar[] getPublicHolidaysForMonth(final Calendar month)
  {
    final Set<Calendar> ret = new TreeSet<Calendar>();
    for (final Calendar publicHoliday : getFloatingHolidays(month).keySet())
    {
      // Only the month is compared; the year is already fixed by passing the same calendar to
      // getFloatingHolidays.
      if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH))
      {
        ret.add(publicHoliday);
      }
    }
    for (final Calendar publicHoliday : getFixedHolidays(month).keySet())
    {
      if (publicHoliday.get(Calendar.MONTH) == month.get(Calendar.MONTH))
      {
        ret.add(publicHoliday);
      }
    }
    return ret.toArray(new Calendar[ret.size()]);
  }

  @Override
  public Calendar[] getPublicHolidaysForYear(final Calendar year)
  {
    // A TreeSet orders calendars by their time value and drops an entry whose time equals one
    // already present.
    final Set<Calendar> ret = new TreeSet<Calendar>(getFloatingHolidays(year).keySet());
    ret.addAll(getFixedHolidays(year).keySet());

    return ret.toArray(new Calendar[ret.size()]);
  }
}
