package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendar;

import java.util.Calendar;

public interface TimeFrame {

	public Calendar getStart();

	/**
	 * Frames from ContinuousIntervalSet end on their last millisecond, so both ends count as
	 * inside.
	 */
	public Calendar getEnd();

	/**
	 * Gibt den Basiskalender (die Granularitaet) dieses Zeitrahmens zurueck.
	 * 
	 * @return Der Basiskalender dieses Zeitrahmens.
	 */
	public BasicCalendar getGranule();

}
