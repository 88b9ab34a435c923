/*
 * Stores an explicit list of time frames that share one granule, kept in insertion order. Start
 * and end are read from the first and last frame, so they only describe the span if frames are
 * added in ascending order.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ComplexIntervalSet implements IntervalSet {

	private final List<TimeFrame> timeFrames;

	private final BasicCalendar granule;

	/**
	 * Always 0 in the shown constructor, so absolute and relative indices coincide.
	 */
	private final int offset;

	public ComplexIntervalSet(BasicCalendar granule) {
		this.timeFrames = new ArrayList<TimeFrame>();
		this.granule = granule;
		this.offset = 0;
	}

	public void add(TimeFrame interval) {
		timeFrames.add(interval);
	}

	@Override
	public int size() {
		return timeFrames.size();
	}

	public boolean isEmpty() {
		if (size() == 0) {
			return true;
		}
		return false;
	}

	public void removeLast() {
		timeFrames.remove(timeFrames.size() - 1);
	}

	@Override
	public Iterable<TimeFrame> getTimeFrames() {
		return new Iterable<TimeFrame>() {
			@Override
			public Iterator<TimeFrame> iterator() {
				return Collections.unmodifiableList(timeFrames).iterator();
			}
		};
	}

	/**
	 * Throws IndexOutOfBoundsException on an empty set, as getEnd does; check isEmpty first.
	 */
	@Override
	public Calendar getStart() {
		return timeFrames.get(0).getStart();
	}

	@Override
	public Calendar getEnd() {
		return timeFrames.get(timeFrames.size() - 1).getEnd();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[");
		String sep = "";
		for (TimeFrame timeFrame : timeFrames) {
			s.append(sep);
			sep = ", ";
			s.append(timeFrame);
		}
		s.append(new StringBuilder("]@").append(offset).toString());
		return s.toString();
	}

	@Override
	public TimeFrame get(int index) {
		return timeFrames.get(index);
	}

	public TimeFrame getAbsolute(int index) {
		return timeFrames.get(index - offset);
	}

	@Override
	public BasicCalendar getGranule() {
		return granule;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Both indices are inclusive: fromIndex 1 and toIndex 2 copy the frames at 1 and 2 into a new
	 * set with the same granule.
	 */
	@Override
	public IntervalSet range(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (toIndex > timeFrames.size()) {
			throw new IndexOutOfBoundsException();
		}
		ComplexIntervalSet intervalSet = new ComplexIntervalSet(granule);
		for (int i = fromIndex; i <= toIndex; i++) {
			intervalSet.add(timeFrames.get(i));
		}
		return intervalSet;
	}

	/**
	 * Keeps only the frames lying wholly inside start..end, with both borders inclusive. A frame
	 * that overlaps a border is dropped.
	 */
	@Override
	public IntervalSet range(Calendar start, Calendar end) {
		ComplexIntervalSet set = new ComplexIntervalSet(granule);
		for (TimeFrame tf1 : getTimeFrames()) {
			if (tf1.getStart().compareTo(start) >= 0 && tf1.getEnd().compareTo(end) <= 0) {
				set.add(tf1);
			}
		}
		return set;
	}

}
