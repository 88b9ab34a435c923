/*
 * Immutable span between two CalendarElement endpoints, from and to, stored as given. The
 * constructor checks neither their order nor nulls.
 */
package de.bellero.adept2.model.timemodel.defaultimplementation;

import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.globals.TimeModelConstants;
import de.bellero.adept2.model.timemodel.ScheduleInterval;

public class DefaultScheduleInterval implements ScheduleInterval {

    private final CalendarElement from;
    private final CalendarElement to;

    public DefaultScheduleInterval(CalendarElement from, CalendarElement to) {
        this.from = from;
        this.to = to;
    }

    public TimeModelConstants.BaseGranularity getBaseGranularity() {
        return null;
    }

    public CalendarElement getFrom() {
        return from;
    }

    public CalendarElement getTo() {
        return to;
    }

    public boolean isFinest() {
        return false;
    }

}
