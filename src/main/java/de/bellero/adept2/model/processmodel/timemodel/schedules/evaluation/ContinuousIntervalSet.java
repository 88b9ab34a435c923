/*
 * Represents the span from start to end as back-to-back intervals, each one unit of the base
 * calendar's field long. Nothing is stored per interval. get, range and the iterator compute each
 * interval by adding whole units to a clone of start. Each interval ends 1 ms before the next one
 * begins, so with hourly units an interval runs from 08:00 to 08:59:59.999.
 */
package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import de.bellero.adept2.model.processmodel.timemodel.schedules.lang.expression.BasicCalendar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;

/**
 * Eine sortierte, finite Menge von regelmaessig wiederkehrenden, gleichlangen
 * Zeitintervallen, deren Laenge durch den Basiskalender bestimmt ist.
 * 
 * 
 */
public class ContinuousIntervalSet implements IntervalSet {

	/**
	 * Steps a private clone of start forward one unit per call, so iterating never moves the set's
	 * own start.
	 */
	private final class ContinuousIntervalSetIterator implements Iterator<TimeFrame> {
		private Calendar current;

		public ContinuousIntervalSetIterator(Calendar start) {
			this.current = (Calendar) start.clone();
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			// Reads the enclosing set's end field.
			return current.before(end);
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#next()
		 */
		@Override
		public TimeFrame next() {
			Calendar start = (Calendar) current.clone();
			// Advances current to the next interval's start first, then derives this interval's
			// end as that instant minus 1 ms.
			current.add(baseCalender.getCalendarConstant(), 1);
			Calendar end = (Calendar) current.clone();
			end.add(Calendar.MILLISECOND, -1);
			Interval interval = new Interval(baseCalender, start, end);
			return interval;
		}

		/* (non-Javadoc)
		 * @see java.util.Iterator#remove()
		 */
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static final SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy HH:mm:ss.S");
	private BasicCalendar baseCalender;

	private Calendar start;

	private Calendar end;
	/**
	 * -1 marks a count not yet taken; the first call to size() replaces it.
	 */
	private int size = -1;

	public ContinuousIntervalSet(BasicCalendar baseCalender, Calendar start, Calendar end) {
		this.baseCalender = baseCalender;
		this.start = start;
		this.end = end;
	}

	public ContinuousIntervalSet() {
	}

	@Override
	public Calendar getStart() {
		return start;
	}

	@Override
	public Calendar getEnd() {
		return end;
	}

	/**
	 * Gibt den Basiskalender zurueck, der die Laenge der einzelnen Intervalle
	 * dieser Menge bestimmt.
	 * 
	 * @return Der Basiskalender dieser Intervallmenge.
	 */
	@Override
	public BasicCalendar getGranule() {
		return baseCalender;
	}

	@Override
	public Interval get(int index) {
		// With hourly units and start at 08:00, index 2 yields 10:00 to 10:59:59.999. An index
		// whose interval would end after end throws.
		if (index < 0) {
			throw new IndexOutOfBoundsException();
		}
		Calendar from = (Calendar) start.clone();
		from.add(baseCalender.getCalendarConstant(), index);
		Calendar to = (Calendar) from.clone();
		to.add(baseCalender.getCalendarConstant(), 1);
		to.add(Calendar.MILLISECOND, -1);
		if (to.after(end)) {
			throw new IndexOutOfBoundsException();
		}
		return new Interval(baseCalender, from, to);
	}

	/**
	 * With hourly units and start at 08:00, indices 1 and 2 give a new set from 09:00 to
	 * 10:59:59.999.
	 */
	public ContinuousIntervalSet range(int fromIndex, int toIndex) {
		if (fromIndex < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (toIndex < 0) {
			throw new IndexOutOfBoundsException();
		}
		if (toIndex < fromIndex) {
			throw new IllegalArgumentException();
		}
		Calendar from = (Calendar) start.clone();
		from.add(baseCalender.getCalendarConstant(), fromIndex);
		Calendar to = (Calendar) start.clone();
		to.add(baseCalender.getCalendarConstant(), toIndex + 1);
		to.add(Calendar.MILLISECOND, -1);
		if (to.after(end)) {
			throw new IndexOutOfBoundsException();
		}
		return new ContinuousIntervalSet(baseCalender, from, to);
	}

	@Override
	public Iterable<TimeFrame> getTimeFrames() {
		return new Iterable<TimeFrame>() {
			@Override
			public Iterator<TimeFrame> iterator() {
				return new ContinuousIntervalSetIterator(start);
			}
		};
	}

	/**
	 * Counts the intervals once by iterating and caches the result.
	 */
	@Override
	public int size() {
		if (size < 0) {
			Iterator<TimeFrame> iter = new ContinuousIntervalSetIterator(start);
			int i = 0;
			while (iter.hasNext()) {
				i++;
				iter.next();
			}
			size = i;
		}
		return size;
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("[");
		s.append(format.format(start.getTime()));
		s.append("-");
		s.append(baseCalender);
		s.append("-");
		s.append(format.format(end.getTime()));
		s.append("]");
		return s.toString();
	}

	@Override
	public IntervalSet range(Calendar from, Calendar to) {
		// The start is aligned to the first unit boundary at or after from. The end is stepped out
		// to the first boundary at or after to, minus 1 ms, then pulled back one unit if that
		// overshoots to. With hourly units, start 08:00, from 09:30 and to 12:30, this gives 10:00
		// to 11:59:59.999.
		Calendar start = (Calendar) this.start.clone();
		while (start.compareTo(from) < 0) {
			start.add(baseCalender.getCalendarConstant(), 1);
		}
		Calendar end = (Calendar) start.clone();
		while (end.compareTo(to) < 0) {
			end.add(baseCalender.getCalendarConstant(), 1);
		}
		end.add(Calendar.MILLISECOND, -1);
		if (end.compareTo(to) > 0) {
			end.add(baseCalender.getCalendarConstant(), -1);
		}
		return new ContinuousIntervalSet(baseCalender, start, end);
	}
}
