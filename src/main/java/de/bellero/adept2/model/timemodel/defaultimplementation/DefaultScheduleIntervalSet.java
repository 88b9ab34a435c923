/*
 * Wraps a Schedule and a list of its intervals, treating list order as time order. The set's
 * overall start and end come from the first and last list entries. Next-interval queries compare
 * end times in milliseconds.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleInterval;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;

import java.util.List;

public class DefaultScheduleIntervalSet implements ScheduleIntervalSet {

    private final Schedule                schedule;
    private final List<ScheduleInterval>  intervals;

    public DefaultScheduleIntervalSet(Schedule schedule, List<ScheduleInterval> intervals) {
        this.schedule = schedule;
        // The caller's list is kept rather than copied, so later changes to that list show up
        // here.
        this.intervals = intervals;
    }

    @Override
    public Schedule getSchedule() {
        return schedule;
    }

    @Override
    public TimeModelConstants.BaseGranularity getBaseGranularity() {
        return null;
    }

    @Override
    public CalendarElement getFrom() {
        // An empty list makes this method, and getTo, throw IndexOutOfBoundsException.
        return intervals.get(0).getFrom();
    }

    @Override
    public CalendarElement getTo() {
        return intervals.get(intervals.size() - 1).getTo();
    }

    @Override
    public int getSize() {
        return intervals.size();
    }

    @Override
    public ScheduleInterval getInterval(int index) {
        return intervals.get(index);
    }

    @Override
    public ScheduleIntervalSet getSubSet(CalendarElement from, CalendarElement to) {
        return null;
    }

    @Override
    public boolean hasNextInterval(CalendarElement from) {
        ScheduleInterval lastInterval = intervals.get(intervals.size() - 1);
        // Only the last interval is checked: the result is true when it ends strictly after from.
        // For a list ordered by end time, this matches getNextInterval returning non-null.
        if (lastInterval.getTo().getTimeInMillis() > from.getTimeInMillis()) {
            return true;
        }
        return false;
    }

    @Override
    public ScheduleInterval getNextInterval(CalendarElement from) {
        for (ScheduleInterval i : intervals) {
            // Picks the first interval in list order that ends strictly after from, even if from
            // lies before that interval's start. An interval ending exactly at from is skipped.
            if (i.getTo().getTimeInMillis() > from.getTimeInMillis()) {
                return i;
            }
        }
        return null;
    }

    @Override
    public boolean isFinest() {
        return false;
    }

}
