/*
 * Holds one calendar expression and evaluates it through a caller-supplied Evaluator for a
 * requested time span.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.CalendarExpression;

import java.util.Calendar;

public class CalendarCache {

	final private CalendarExpression calendarExpression;

	private IntervalSet cache;

	public CalendarCache(CalendarExpression calendarExpression) {
		this.calendarExpression = calendarExpression;
	}

	public IntervalSet evaluate(Evaluator evaluator, Calendar from, Calendar until, boolean inclusive) {
		// Every call evaluates afresh with the given bounds and inclusiveness, and the result
		// overwrites the cache field.
		cache = evaluator.evaluteNoCache(calendarExpression, from, until, inclusive);
		return cache;
	}

	private void addAll(ComplexIntervalSet cache, IntervalSet newItems) {
		for (TimeFrame tf : newItems.getTimeFrames()) {
			if (tf.getStart().compareTo(cache.getEnd()) >= 0) {
				cache.add(tf);
			}
		}
	}

	private Calendar max(Calendar c1, Calendar c2) {
		return c1.compareTo(c2) > 0 ? c1 : c2;
	}

	private Calendar min(Calendar c1, Calendar c2) {
		return c1.compareTo(c2) > 0 ? c2 : c1;
	}
}
