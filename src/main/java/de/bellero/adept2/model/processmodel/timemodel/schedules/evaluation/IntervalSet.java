package de.bellero.adept2.model.processmodel.timemodel.schedules.evaluation;

import java.util.Calendar;

public interface IntervalSet extends TimeFrame {

	public TimeFrame get(int index);

	public Iterable<TimeFrame> getTimeFrames();

	public int size();

	/**
	 * Returns the frames lying wholly between start and end. Both implementations here drop frames
	 * that are only partly covered.
	 */
	public IntervalSet range(Calendar start, Calendar end);

	/**
	 * Extracts a sub set from the interval set. Both borders are inclusive.
	 * 
	 * @param fromIndex
	 *          the index of the first interval
	 * @param toIndex
	 *          the index of the last interval
	 * @return The sub set
	 */
	public IntervalSet range(int fromIndex, int toIndex);

}
