/*
 * A single time frame with fixed start and end calendars and a granule. The constructor keeps the
 * given Calendar references as they are.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Interval implements TimeFrame {

	/**
	 * Each instance has its own formatter, used only by toString to print both ends joined by
	 * "--".
	 */
	SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss.S");

	private final BasicCalendar granule;

	private final Calendar from;

	private final Calendar to;

	public Interval(BasicCalendar granule, Calendar from, Calendar to) {
		this.granule = granule;
		this.from = from;
		this.to = to;
	}

	@Override
	public Calendar getStart() {
		return from;
	}

	@Override
	public Calendar getEnd() {
		return to;
	}

	@Override
	public String toString() {
		return new StringBuilder(format.format(from.getTime())).append("--").append(format.format(to.getTime())).toString();
	}

	@Override
	public BasicCalendar getGranule() {
		return granule;
	}

}
