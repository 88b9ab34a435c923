/*
 * Declares minimum, maximum and expected time lags, each a TimePoint, between a source event and a
 * target event. Minimum and maximum each come as a set call with an evaluate flag and as a try
 * call without one. The expected lag is set without that flag, and every method returns a
 * CheckReport.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.eventmodel.EventDescription;
import de.bellero.adept2.util.CheckReport;

public interface TimeLagControlManager {

    public CheckReport setMinimumTimeLag(SessionToken st, EventDescription sourceEvent, EventDescription targetEvent,
            TimePoint minimumDuration, boolean evaluate);

    public CheckReport setMaximumTimeLag(SessionToken st, EventDescription sourceEvent, EventDescription targetEvent,
            TimePoint maximumDuration, boolean evaluate);

    public CheckReport setExpectedTimeLag(SessionToken st, EventDescription sourceEvent, EventDescription targetEvent,
            TimePoint expectedDuration);

    public CheckReport tryMinimumTimeLag(SessionToken st, EventDescription sourceEvent, EventDescription targetEvent,
            TimePoint minimumDuration);

    public CheckReport tryMaximumTimeLag(SessionToken st, EventDescription sourceEvent, EventDescription targetEvent,
            TimePoint maximumDuration);

}
