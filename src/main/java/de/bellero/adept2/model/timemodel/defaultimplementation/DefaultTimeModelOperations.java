/*
 * Stateless arithmetic and conversion helpers for the time model's value types. TimePoints are
 * reduced to seconds through convertToSeconds, with a month counted as 30 days and Long.MIN_VALUE
 * fields treated as absent, and that value backs comparison and addition. CalendarElements and
 * timestamps are compared in milliseconds. TimeDistances are converted through toMilliseconds or
 * their component getters. Process-duration queries are passed on to TCNAlgorithms according to
 * the time model's runtime type.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimePoint;
import de.bellero.adept2.model.timemodel.GuardedInterval;
import de.bellero.adept2.model.timemodel.TimeModel;
import de.bellero.adept2.model.timemodel.TimeModelOperations;
import de.bellero.adept2.model.timemodel.tcn.TCNInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUInstanceTimeModel;
import de.bellero.adept2.model.timemodel.tcn.cstnuImpl.CSTNUTemplateTimeModel;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.TCNAlgorithms;
import de.bellero.adept2.util.ArgChecks;

import java.util.Calendar;

public class DefaultTimeModelOperations implements TimeModelOperations {

    @Override
    public int compare(CalendarElement date, long timestamp) {
        // Three-way result of -1, 0 or 1 on milliseconds, so a date of 1000 against a timestamp of
        // 500 gives 1.
        return date.getTimeInMillis() < timestamp
                ? -1 : (date.getTimeInMillis() == timestamp ? 0 : 1);
    }

    @Override
    public int compare(TimePoint timePoint1, TimePoint timePoint2) {
        long t1 = convertToSeconds(timePoint1);
        long t2 = convertToSeconds(timePoint2);

        return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
    }

    @Override
    public CalendarElement add(long timeStamp, TimePoint duration) {
        long seconds = convertToSeconds(duration);
        // The TimePoint's seconds are scaled to milliseconds before adding, so a one-minute
        // duration added to 0 yields 60000.
        long timeInMillis = timeStamp + seconds * 1000;
        return new DefaultCalendarElement(timeInMillis);
    }

    @Override
    public int compare(CalendarElement date1, CalendarElement date2) {
        return date1.getTimeInMillis() < date2.getTimeInMillis()
                ? -1 : (date1.getTimeInMillis() == date2.getTimeInMillis() ? 0 : 1);
    }

    @Override
    public long convertToSeconds(TimePoint timePoint) {

        long seconds = 0;
        // Built Horner-style: each unit is added, then the running total is scaled to the next
        // smaller unit. With months 1, days 2 and the rest Long.MIN_VALUE: 1 times 30 is 30, plus
        // 2 is 32, times 24 is 768, and times 60 twice gives 2764800, which is 32 days.
        if (timePoint.getMonths() != Long.MIN_VALUE) {
            seconds = seconds + timePoint.getMonths();
        }
        seconds = seconds * 30;

        if (timePoint.getDays() != Long.MIN_VALUE) {
            seconds = seconds + timePoint.getDays();
        }
        seconds = seconds * 24;

        if (timePoint.getHours() != Long.MIN_VALUE) {
            seconds = seconds + timePoint.getHours();
        }
        seconds = seconds * 60;

        if (timePoint.getMinutes() != Long.MIN_VALUE) {
            seconds = seconds + timePoint.getMinutes();
        }
        seconds = seconds * 60;

        if (timePoint.getSeconds() != Long.MIN_VALUE) {
            seconds = seconds + timePoint.getSeconds();
        }
        return seconds;
    }

    @Override
    public TimePoint convertToTimePoint(TimeDistance value) {
        ArgChecks.checkForNull(value, "value");

        // An infinite distance has no TimePoint form and yields null.
        if (value.isInfinity()) {
            return null;
        }

        long months = Long.MIN_VALUE;
        long days = Long.MIN_VALUE;
        long hours = Long.MIN_VALUE;
        long minutes = Long.MIN_VALUE;
        // Seconds start at 0 rather than absent, so a zero distance becomes a TimePoint of 0
        // seconds with every other field absent.
        long seconds = 0;

        // Fields above the first non-zero one stay Long.MIN_VALUE, the absent marker. From that
        // field down to minutes, every field is set even when zero. For example, hours 2, minutes
        // 0 and seconds 5 with zero days and months gives absent months and days, hours 2, minutes
        // 0 and seconds 5.
        boolean hasNotZero = false;
        if (value.getMonths() != 0) {
            months = value.getMonths();
            hasNotZero = true;
        }

        if (value.getDays() != 0 || hasNotZero) {
            days = value.getDays();
            hasNotZero = true;
        }

        if (value.getHours() != 0 || hasNotZero) {
            hours = value.getHours();
            hasNotZero = true;
        }

        if (value.getMinutes() != 0 || hasNotZero) {
            minutes = value.getMinutes();
            hasNotZero = true;
        }

        if (value.getSeconds() != 0) {
            seconds = value.getSeconds();
        }

        TimePoint timePoint = new DefaultTimePoint(seconds, minutes, hours, days, months);

        return timePoint;
    }

    @Override
    public CalendarElement convertToCalendarElement(TimeDistance value) {
        if (value.isInfinity()) {
            return null;
        }
        // The distance's milliseconds are used directly as the absolute time of the
        // CalendarElement.
        return new DefaultCalendarElement(value.toMilliseconds());
    }

    public Calendar convertToCalendar(TimeDistance value) {
        if (value.isInfinity()) {
            return null;
        }
        long milliseconds = value.toMilliseconds();
        return convertToCalendar(milliseconds);
    }

    private Calendar convertToCalendar(long milliseconds) {
        // Uses the JVM's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds);
        return calendar;
    }

    public Calendar convertToCalendar(CalendarElement date) {
        if (date == null) {
            return null;
        }
        return convertToCalendar(date.getTimeInMillis());
    }

    @Override
    public TimeDistance secondsToTimeDistance(long seconds) {
        // Splits the seconds into seconds, minutes, hours and days, passing 0 as the last
        // argument. For example, 90061 gives 1, 1, 1, 1, 0, which is one day, one hour, one minute
        // and one second. Days are never carried into a larger unit.
        return new DefaultTimeDistance(seconds % 60, (seconds / 60) % 60, (seconds / 3600) % 24,
                seconds / 86400, 0);
    }

    @Override
    public TimeDistance convertToTimeDistance(TimePoint timePoint) {
        return new DefaultTimeDistance(timePoint);
    }

    @Override
    public CalendarElement add(long timeStamp, TimeDistance duration) {
        long timeInMillis = timeStamp + duration.toMilliseconds();
        return new DefaultCalendarElement(timeInMillis);
    }

    @Override
    public TimeDistance millisecondsToTimeDistance(long milliseconds) {
        // The whole value goes into the first argument, and every other component is 0.
        return new DefaultTimeDistance(milliseconds, 0, 0, 0, 0, 0);
    }

    @Override
    public GuardedInterval<TimeDistance> getRestrictableProcessDuration(TimeModel timeModel) {
        // The algorithm is chosen by runtime type, and any other model throws
        // IllegalArgumentException.
        if (timeModel instanceof CSTNUTemplateTimeModel) {
            return TCNAlgorithms.getRestrictableDuration((CSTNUTemplateTimeModel) timeModel);
        } else if (timeModel instanceof TCNInstanceTimeModel) {
            return TCNAlgorithms.getRestrictableDuration((CSTNUInstanceTimeModel) timeModel);
        } else {
            throw new IllegalArgumentException("Time Model not supported");
        }

    }

    @Override
    public CalendarElement add(CalendarElement timeStamp, TimePoint duration) {
        long seconds = convertToSeconds(duration);
        // Same seconds-to-milliseconds step as the long-timestamp add, but it starts from the
        // element's milliseconds.
        long timeInMillis = timeStamp.getTimeInMillis() + seconds * 1000;
        return new DefaultCalendarElement(timeInMillis);
    }

}
