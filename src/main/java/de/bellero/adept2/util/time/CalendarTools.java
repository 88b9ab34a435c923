package de.bellero.adept2.util.time;

import de.bellero.adept2.util.HashCalc;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility methods for {@link Calendar} objects.
 */
public class CalendarTools
{
    /**
     * Objects for this class represent a day of the year, without a year.
     */
    public static class DayOfYear
    {
        /**
         * Fields are public and mutable, and both feed hashCode and equals, so changing one while
         * the object is a key in a hash-based collection makes that entry unreachable.
         */
        public int month;
        public int day;

        /**
         * Month is stored as given; the Calendar constructor stores the 0-based Calendar.MONTH
         * value, so instances built here must also use 0-based months to equal Calendar-built
         * ones.
         */
        public DayOfYear(int month_, int day_)
        {
            this.month = month_;
            this.day = day_;
        }

        public DayOfYear(Calendar day)
        {
            // Month and date are read in the calendar's own time zone, so one instant can give
            // different days for calendars in different zones.
            this(day.get(Calendar.MONTH), day.get(Calendar.DATE));
        }

        @Override
        public int hashCode()
        {
            return new HashCalc(getClass()).feed(this.month).feed(this.day).hashCode();
        }

        @Override
        public boolean equals(Object otherObject)
        {
            boolean ret = false;
            if (otherObject instanceof DayOfYear)
            {
                DayOfYear otherDOY = (DayOfYear) otherObject;
                // No year is kept, so the same month and day in different years are equal.
                ret = this.month == otherDOY.month && this.day == otherDOY.day;
            }
            return ret;
        }
    }

    /**
     * Returns {@code true} if both {@link Calendar} objects have the same date information in all fields
     * up to a certain field, and {@code false} otherwise.
     * The field parameter should be one of
     * {@link Calendar#ERA},
     * {@link Calendar#YEAR},
     * {@link Calendar#MONTH},
     * {@link Calendar#WEEK_OF_YEAR},
     * {@link Calendar#DAY_OF_MONTH},
     * {@link Calendar#HOUR_OF_DAY},
     * {@link Calendar#MINUTE},
     * {@link Calendar#SECOND},
     * {@link Calendar#MILLISECOND}.
     * <br>
     * The fields above this field are evaluated to decide equality, while all fields below this field are
     * ignored when evaluating equality.
     * E.g. {@code equals(calendar1, calendar2, Calendar.DAY_OF_MONTH)}
     * returns {@code true} if {@code calendar1} and {@code calendar2} refer to the same day, but not necessarily the same time of the day.
     *
     * @param c1 The Calendar to compare.
     * @param c2 The Calendar to compare.
     * @param field The field specifying the granularity of the equality check.
     * @return {@code true} if {@code c1} and {@code c2} have the same values in all fields up to {@code field}.
     */
    public static boolean equals(Calendar c1, Calendar c2, int field)
    {
        boolean ret = true;
        // The filter below relies on these constants ascending in this order (ERA 0, YEAR 1, MONTH
        // 2, WEEK_OF_YEAR 3, DAY_OF_MONTH 5, HOUR_OF_DAY 11, MINUTE 12, SECOND 13, MILLISECOND
        // 14). A field outside the list, e.g. Calendar.HOUR (10), compares everything up to
        // DAY_OF_MONTH.
        int[] units = { Calendar.ERA, Calendar.YEAR, Calendar.MONTH, Calendar.WEEK_OF_YEAR, Calendar.DAY_OF_MONTH,
                        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND };
        for (int u : units)
        {
            // Units numerically above field are skipped; after the first mismatch && stops further
            // get calls. Values come from each calendar's own zone, so the same instant in two
            // zones may not match.
            ret = ret && (u > field || c1.get(u) == c2.get(u));
        }
        return ret;
    }

    /**
     * @param day              A Calendar object.
     * @param daysToAdd        An amount in days, may be negative.
     *
     * @return  A copy of the given {@link Calendar} object with the given number of days added to it.
     */
    public static Calendar addDays(Calendar day, int daysToAdd)
    {
        // Clone so the caller's calendar is left unchanged.
        Calendar ret = (Calendar) day.clone();
        // add carries into month and year, e.g. December 31 plus 1 gives January 1 of the next
        // year; the time of day is kept.
        ret.add(Calendar.DAY_OF_YEAR, daysToAdd);

        return ret;
    }

    /**
     * Get a {@link Calendar} object that corresponds the first occurrence of the relative weekday before or after a given day.
     * The returned {@link Calendar} object will point to a day that has the same time of day as the given day.
     * @param weekday    An integer that is {@link Calendar#MONDAY} {@link Calendar#TUESDAY} {@link Calendar#WEDNESDAY} {@link Calendar#THURSDAY} {@link Calendar#FRIDAY} {@link Calendar#SATURDAY} {@link Calendar#SUNDAY}
     * @param day        The day relative to which the function searches.
     * @param before     If {@code true}, the function looks for the first weekday before the given day, if {@code false}, it looks for the first weekday after the given day.
     *
     * @return                  A Calendar-object pointing to the first weekday before or after the given Calendar object.
     */
    public static Calendar weekdayRelativeTo(int weekday, Calendar day, boolean before)
    {
        // Range is -6..6. E.g. day Wednesday (4), weekday Monday (2): offset -2.
        int offset = weekday - day.get(Calendar.DAY_OF_WEEK);
        // A zero offset becomes a full week, so the given day itself is never returned; results
        // are -7..-1 before and 1..7 after. Wednesday to the next Monday: -2 + 7 = 5 days ahead.
        if (before && offset >= 0)
        {
            offset -= 7;
        }
        else if (!before && offset <= 0)
        {
            offset += 7;
        }

        return addDays(day, offset);
    }

    /**
     * Computes Easter Sunday on the basis of the year of the given {@link Calendar} object <b>year.</b>
     * The given year must be greater than 1582 to work properly.
     *
     * This method returns a new {@link Calendar} object in the UTC time zone that is set to 00:01 of Easter Sunday.
     *
     * @param year  The year for which Easter Sunday will be calculated.
     * @return      A new {@link Calendar} object that is pointing the Easter Sunday of the given year.
     */
    public static Calendar getEasterSunday(Calendar year)
    {
        // The year is read in the argument's own zone. Worked example for 2024: goldenNumber 10,
        // century 20, yearOfCentury 24, epact 4, weekdayOffset 5, n 123, giving month 3 and day
        // 31, i.e. March 31.
        int goldenNumber = year.get(Calendar.YEAR) % 19;
        int century = year.get(Calendar.YEAR) / 100;
        int yearOfCentury = year.get(Calendar.YEAR) % 100;

        int epact = (19 * goldenNumber + century - (century / 4) - ((century - ((century + 8) / 25) + 1) / 3) + 15) % 30;
        // epact is at most 29 and yearOfCentury % 4 at most 3, so the sum is never negative and %
        // 7 yields 0..6.
        int weekdayOffset = (32 + 2 * (century % 4) + 2 * (yearOfCentury / 4) - epact - (yearOfCentury % 4)) % 7;
        // n encodes the date as month * 31 + (day - 1)
        int n = epact + weekdayOffset - 7 * ((goldenNumber + 11 * epact + 22 * weekdayOffset) / 451) + 114;

        int month = n / 31;
        int day = n % 31 + 1;

        // Starts at UTC midnight of the current date; year, month and date are then overwritten
        // and only MINUTE is changed, giving 00:01.
        Calendar ret = createUtcCalendar(true);
        ret.set(Calendar.YEAR, year.get(Calendar.YEAR));
        // n yields a 1-based month, while Calendar.MONTH is 0-based.
        ret.set(Calendar.MONTH, month - 1);
        ret.set(Calendar.DATE, day);

        ret.set(Calendar.MINUTE, 1);

        return ret;
    }

    /**
    * Set a new date to the given time based on current {@link Locale}.
    *
    * @param time The time as long to modify
    * @param year The new year
    * @param month The new month (0-based)
    * @param day The new day of the month
    *
    * @see #setDateInMillis(long, int, int, int, Locale)
    *
    * @return modified time in milliseconds
    */
    public static long setDateInMillis(long time, int year, int month, int day)
    {
        return setDateInMillis(time, year, month, day, Locale.getDefault());
    }

    /**
    * Set a new date to the given time based on specified {@link Locale}.
    *
    * @param time The time as long to modify
    * @param year The new year
    * @param month The new month (0-based)
    * @param day The new day of the month
    * @param locale The locale that applies all modifications
    *
    * @return modified time in milliseconds
    */
    public static long setDateInMillis(long time, int year, int month, int day, Locale locale)
    {
        // getInstance uses the JVM default time zone; the locale picks the calendar system and
        // week rules, so for some locales year is read in a non-Gregorian calendar.
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(time);

        // Only date fields change; time of day, milliseconds included, stays as in time. Calendar
        // is lenient by default, so month 12 rolls into January of year + 1.
        cal.set(year,month,day);

        return cal.getTimeInMillis();
    }

    /**
    * Set a new time to the given date based on current {@link Locale}.
    *
    * @param date The date as long to modify
    * @param hours The hours to commit to the date
    * @param minutes The minutes to commit to the date
    * @param seconds The seconds to commit to the date
    *
    * @see #setTimeInMillis(long, int, int, int, Locale)
    *
    * @return modified date in milliseconds
    */
    public static long setTimeInMillis(long date, int hours, int minutes, int seconds)
    {
        return setTimeInMillis(date, hours, minutes, seconds, Locale.getDefault());
    }

    /**
    * Set a new time to the given date based on specified {@link Locale}.
    *
    * @param date The date as long to modify
    * @param hours The hours to commit to the date
    * @param minutes The minutes to commit to the {@link Calendar}
    * @param seconds The seconds to commit to the {@link Calendar}
    * @param locale The locale that applies all modifications
    *
    * @return modified date in milliseconds
    */
    public static long setTimeInMillis(long date, int hours, int minutes, int seconds, Locale locale)
    {
        Calendar cal = Calendar.getInstance(locale);
        cal.setTimeInMillis(date);

        // Hours are 0..23 in the default time zone; the milliseconds of date are kept, not zeroed.
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);
        cal.set(Calendar.SECOND, seconds);

        return cal.getTimeInMillis();
    }

    /**
     * Create the new UTC {@link Calendar} object.
     *
     * If requested, the hours, minutes, seconds and milliseconds of the created {@link Calendar} are set to 0.
     *
     * @param setMidnight Set the clock of the {@link Calendar} object to midnight.
     *
     * @return The new created UTC calendar.
     */
    public static Calendar createUtcCalendar(boolean setMidnight)
    {
        // Starts from the current instant; without setMidnight the current UTC time of day is
        // kept.
        Calendar ret = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        if (setMidnight)
        {
            // HOUR_OF_DAY rather than HOUR, so the result is midnight regardless of the AM/PM
            // field.
            ret.set(Calendar.HOUR_OF_DAY, 0);
            ret.set(Calendar.MINUTE, 0);
            ret.set(Calendar.SECOND, 0);
            ret.set(Calendar.MILLISECOND, 0);
        }

        return ret;
    }
}
