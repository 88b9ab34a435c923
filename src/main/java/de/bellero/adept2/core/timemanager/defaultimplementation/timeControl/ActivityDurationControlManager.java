/*
 * Declares minimum, maximum and expected durations, each a TimePoint, for the activity instance
 * given by an ActivityInstanceReference. Minimum and maximum each come as a set call with an
 * evaluate flag and a try call without one, both returning a CheckReport. The expected duration is
 * set without the flag and returns nothing.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.timeControl;

import de.bellero.adept2.base.sessionmanagement.SessionToken;
import de.bellero.adept2.model.common.timedata.TimePoint;
import de.bellero.adept2.model.processmodel.timemodel.ActivityInstanceReference;
import de.bellero.adept2.util.CheckReport;

public interface ActivityDurationControlManager {

    public CheckReport setMinimumDuration(SessionToken st, ActivityInstanceReference ref, TimePoint duration,
            boolean evaluate);

    public CheckReport setMaximumDuration(SessionToken st, ActivityInstanceReference ref, TimePoint duration,
            boolean evaluate);

    public void setExpectedDuration(SessionToken st, ActivityInstanceReference ref, TimePoint duration);

    public CheckReport tryMinimumDuration(SessionToken st, ActivityInstanceReference ref, TimePoint duration);

    public CheckReport tryMaximumDuration(SessionToken st, ActivityInstanceReference ref, TimePoint duration);

}
