/*
 * Declares earliest and latest date bounds on the event given by an EventDescription. Each bound
 * is offered as a set call carrying an evaluate flag and as a try call without one, and all four
 * methods take a SessionToken first and return a CheckReport.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.util.CheckReport;

public interface FixedDateControlManager {

    public CheckReport setEarliestDate(SessionToken st, EventDescription targetEvent, CalendarElement earliestDate,
            boolean evaluate);

    public CheckReport setLatestDate(SessionToken st, EventDescription targetEvent, CalendarElement latestDate,
            boolean evaluate);

    public CheckReport tryEarliestDate(SessionToken st, EventDescription targetEvent, CalendarElement earliestDate);

    public CheckReport tryLatestDate(SessionToken st, EventDescription targetEvent, CalendarElement latestDate);

}
