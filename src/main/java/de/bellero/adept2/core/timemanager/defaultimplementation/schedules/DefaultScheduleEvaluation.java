/*
 * Parses schedule rule text into calendar expressions and evaluates them over time ranges through
 * one shared Evaluator, converting CalendarElement millisecond values to java.util.Calendar on the
 * way in and back on the way out. The constructor loads every stored custom calendar and hands the
 * parseable ones to the Evaluator. addCustomCalendar and removeCustomCalendar then keep storage
 * and Evaluator in step, so later evaluations see the change. Results are flattened where needed
 * and mapped to ScheduleIntervalSet or ScheduleInterval objects. A result of an unexpected shape
 * raises IllegalStateException.
 */
package de.bellero.adept2.core.timemanager.defaultimplementation.schedules;

import de.bellero.adept2.base.service.InternalServiceException;
import de.bellero.adept2.core.timemanager.ScheduleEvaluation;
import de.bellero.adept2.core.timemanager.ScheduleManager;
import de.bellero.adept2.core.timemanager.ScheduleResolutionException;
import de.bellero.adept2.core.timemanager.storage.TimeManagerStorage;
import de.bellero.adept2.model.common.timedata.CalendarElement;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultCalendarElement;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.ComplexIntervalSet;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.ContinuousIntervalSet;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.Evaluator;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.Interval;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.IntervalSet;
import de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation.TimeFrame;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.ScheduleParser;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;
import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.Ident;
import de.bellero.adept2.model.timemodel.Schedule;
import de.bellero.adept2.model.timemodel.ScheduleInterval;
import de.bellero.adept2.model.timemodel.ScheduleIntervalSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultSchedule;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultScheduleInterval;
import de.bellero.adept2.model.timemodel.defaultimplementation.DefaultScheduleIntervalSet;
import de.bellero.adept2.util.DataSourceException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultScheduleEvaluation implements ScheduleEvaluation, ScheduleManager {

    /**
     * Shared by every evaluation method; it holds the custom calendar expressions registered under
     * their identifiers, so each add or remove changes later evaluations.
     */
    protected Evaluator          evaluator;
    /**
     * Persistent store of custom calendars; getKnownCustomCalendars reads it directly, so it can
     * list entries the evaluator never received.
     */
    private TimeManagerStorage   storage;
    private Logger logger = Logger.getLogger(DefaultScheduleEvaluation.class.getName());

    public DefaultScheduleEvaluation(TimeManagerStorage timeManagerStorage) {
        this.storage = timeManagerStorage;
        Map<String, Schedule> allCustomCalendars = null;
        try {
            allCustomCalendars = this.storage.getAllCustomCalendars();
        } catch (DataSourceException e) {
            // A load failure is logged and rethrown as the unchecked InternalServiceException, so
            // the object is never built without its custom calendars.
            this.logger.log(Level.SEVERE, "Could not load custom calendars", e);
            throw new InternalServiceException("Could not load custom calendars", e);
        }
        Map<String, CalendarExpression> customeCal = new HashMap<String, CalendarExpression>();

        for (java.util.Map.Entry<String, Schedule> cal : allCustomCalendars.entrySet()) {
            // Null schedules are left out of the map, and so are schedules whose rule fails to
            // parse (getCalendarExpression returns null), so the evaluator never knows them.
            CalendarExpression calendarExpression = cal.getValue() != null ? getCalendarExpression(cal.getValue()) : null;
            if (calendarExpression != null) {
                customeCal.put(cal.getKey(), calendarExpression);
            }
        }
        evaluator = new Evaluator(customeCal);
    }

    @Override
    public Schedule parseSchedule(String schedule) throws ScheduleResolutionException {
        // Whatever ScheduleParser.parse throws propagates unchanged; the raw text is kept next to
        // its parsed expression.
        CalendarExpression calendarExpression = ScheduleParser.parse(schedule);
        return new DefaultSchedule(schedule, null, calendarExpression);
    }

    @Override
    public ScheduleIntervalSet evaluateSchedule(Schedule schedule, CalendarElement from, CalendarElement until) throws ScheduleResolutionException {
        // Only DefaultSchedule is accepted here and in the other evaluation methods; any other
        // Schedule implementation fails with ClassCastException.
        DefaultSchedule s = (DefaultSchedule) schedule;
        CalendarExpression expression = s.getExpression();
        TimeFrame timeFrame;
        try {
            // Both bounds are converted to Calendar instants, and any exception from the
            // evaluation is wrapped into ScheduleResolutionException with the same message.
            timeFrame = evaluator.evaluate(expression, toCalendar(from), toCalendar(until), true);
        } catch (Exception e) {
            throw new ScheduleResolutionException(e.getMessage(), e);
        }
        // Flattening runs outside the try block, so its exceptions propagate unwrapped.
        timeFrame = evaluator.flatten(timeFrame);
        return toScheduleIntervalSet(schedule, timeFrame);
    }

    /**
     * Interval and ContinuousIntervalSet each map to one interval spanning their start and end. A
     * ComplexIntervalSet maps to one interval per member.
     */
    private ScheduleIntervalSet toScheduleIntervalSet(Schedule schedule, TimeFrame timeFrame) {
        List<ScheduleInterval> list = new ArrayList<ScheduleInterval>();
        if (timeFrame instanceof Interval) {
            list.add(new DefaultScheduleInterval(toCalendarElement(timeFrame.getStart()), toCalendarElement(timeFrame.getEnd())));
        } else if (timeFrame instanceof ContinuousIntervalSet) {
            list.add(new DefaultScheduleInterval(toCalendarElement(timeFrame.getStart()), toCalendarElement(timeFrame.getEnd())));
        } else if (timeFrame instanceof ComplexIntervalSet) {
            IntervalSet intervalSet = (IntervalSet) timeFrame;
            for (TimeFrame tf : intervalSet.getTimeFrames()) {
                // Members keep their iteration order, and each must itself be an Interval or
                // ContinuousIntervalSet; a nested member of any other type is rejected.
                if (tf instanceof Interval || tf instanceof ContinuousIntervalSet) {
                    list.add(new DefaultScheduleInterval(toCalendarElement(tf.getStart()), toCalendarElement(tf.getEnd())));
                } else {
                    throw new IllegalStateException();
                }
            }
        } else {
            // Any other top-level shape, null included, raises IllegalStateException.
            throw new IllegalStateException();
        }

        return new DefaultScheduleIntervalSet(schedule, list);
    }

    @Override
    public ScheduleIntervalSet evaluateSchedule(Schedule schedule, CalendarElement from, int intervalCount) {
        // not supported, always yields null
        return null;
    }

    @Override
    public ScheduleInterval getNextInterval(Schedule schedule, CalendarElement from) {
        DefaultSchedule s = (DefaultSchedule) schedule;
        CalendarExpression expression = s.getExpression();
        TimeFrame timeFrame = evaluator.nextInterval(expression, toCalendar(from), true);
        timeFrame = evaluator.flatten(timeFrame);
        // After flattening the result must be a single Interval; any other shape, including null,
        // raises IllegalStateException.
        if (timeFrame instanceof Interval) {
            return new DefaultScheduleInterval(toCalendarElement(timeFrame.getStart()), toCalendarElement(timeFrame.getEnd()));
        } else {
            throw new IllegalStateException();
        }
    }

    @Override
    public boolean hasNextInterval(Schedule schedule, CalendarElement from) {
        DefaultSchedule s = (DefaultSchedule) schedule;
        CalendarExpression expression = s.getExpression();
        TimeFrame timeFrame = evaluator.nextInterval(expression, toCalendar(from), true);
        // Only the null check decides the answer; the result is neither flattened nor inspected
        // for shape.
        if (timeFrame != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean hasNextInterval(Schedule schedule, CalendarElement from, CalendarElement until) {
        DefaultSchedule s = (DefaultSchedule) schedule;
        CalendarExpression expression = s.getExpression();
        // Evaluation exceptions are not wrapped here, and the result is checked unflattened.
        TimeFrame timeFrame = evaluator.evaluate(expression, toCalendar(from), toCalendar(until), true);
        if (timeFrame instanceof Interval) {
            return true;
        } else if (timeFrame instanceof IntervalSet) {
            IntervalSet set = (IntervalSet) timeFrame;
            if (set.size() > 0) {
                return true;
            }
            return false;
        } else {
            // Any other result, null included, raises IllegalStateException.
            throw new IllegalStateException();
        }
    }

    private CalendarElement toCalendarElement(Calendar start) {
        // Only the millisecond instant is carried over.
        return new DefaultCalendarElement(start.getTimeInMillis());
    }

    private Calendar toCalendar(CalendarElement from) {
        // Calendar.getInstance uses the default time zone and locale, and only the instant is
        // copied. For example, a CalendarElement at 0 ms becomes the epoch instant shown in that
        // zone.
        Calendar fromC = Calendar.getInstance();
        fromC.setTimeInMillis(from.getTimeInMillis());
        return fromC;
    }

    @Override
    public Map<String, Schedule> getKnownCustomCalendars() throws DataSourceException {
        // Read from storage on each call, not from the evaluator, so it also lists calendars whose
        // rule could not be parsed.
        return this.storage.getAllCustomCalendars();
    }

    @Override
    public void addCustomCalendar(String id, Schedule calendar) throws DataSourceException {
        CalendarExpression calendarExpression = getCalendarExpression(calendar);

        // If the rule does not parse, the calendar is neither stored nor registered and the method
        // returns silently. Storage is written before registration, so a DataSourceException
        // leaves the evaluator unchanged.
        if (calendarExpression != null) {
            storage.storeCustomCalendar(id, calendar);
            evaluator.registerIdent(new Ident(id), calendarExpression);
        }
    }

    /**
     * A DefaultSchedule supplies its already parsed expression; any other Schedule is reparsed
     * from its rule text. A parse failure prints the stack trace and yields null, which the
     * constructor and addCustomCalendar treat as a reason to skip.
     */
    protected CalendarExpression getCalendarExpression(Schedule calendar) {
        DefaultSchedule s;
        if (calendar instanceof DefaultSchedule) {
            s = (DefaultSchedule) calendar;
        } else {
            try {
                s = (DefaultSchedule) this.parseSchedule(calendar.getRule());
            } catch (ScheduleResolutionException e) {
                e.printStackTrace();
                return null;
            }
        }
        CalendarExpression calendarExpression = s.getExpression();
        return calendarExpression;
    }

    @Override
    public void removeCustomCalendar(String id) throws DataSourceException {
        // Storage is updated first; if it throws, the identifier stays registered with the
        // evaluator.
        storage.removeCustomCalendar(id);
        evaluator.unregisterIdent(new Ident(id));

    }

}
