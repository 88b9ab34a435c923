/*
 * Defines the time granularities from seconds up to years. Each one is paired with a
 * java.util.Calendar field constant and a date pattern for display. The constants run from finest
 * to coarsest, and Dicing compares their ordinals, so reordering them changes which dicings are
 * accepted.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A basic calendar.
 */
public enum BasicCalendar {

    SECONDS(Calendar.SECOND, new SimpleDateFormat("dd.MM.yy HH:mm:ss")),
    MINUTES(Calendar.MINUTE, new SimpleDateFormat("dd.MM.yy HH:mm")),
    HOURS(Calendar.HOUR_OF_DAY, new SimpleDateFormat("dd.MM.yy HH")),
    DAYS(Calendar.DAY_OF_YEAR, new SimpleDateFormat("dd.MM.yy")),
    WEEKS(Calendar.WEEK_OF_YEAR, new SimpleDateFormat("ww-yyyy")),
    MONTHS(Calendar.MONTH, new SimpleDateFormat("MMM yyyy")),
    YEARS(Calendar.YEAR, new SimpleDateFormat("yyyy"));

    private final int calendarConst;
    public final DateFormat format;

    private BasicCalendar(int calendarConst, DateFormat format) {
        this.calendarConst = calendarConst;
        this.format = format;
    }

    public int getCalendarConstant() {
        return calendarConst;
    }

    /**
     * Formats the given calendar for this basic calendar.
     */
    public String format(Calendar calendar) {
        // Only the instant is passed on, so the text follows the format's own time zone rather
        // than the zone of the given calendar.
        return format.format(calendar.getTime());
    }

}
