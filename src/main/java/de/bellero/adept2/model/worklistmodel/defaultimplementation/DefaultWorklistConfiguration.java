package de.bellero.adept2.model.worklistmodel.defaultimplementation;

import de.bellero.adept2.model.common.defaultimplementation.SerialisableUserAttributeContainer;
import de.bellero.adept2.model.filter.Filter;
import de.bellero.adept2.model.worklistmodel.WorklistUpdateConfiguration;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Immutable configuration that maps item priorities to update intervals and holds the push/pull
 * threshold, the incremental flag and the filter.
 */
public class DefaultWorklistConfiguration extends SerialisableUserAttributeContainer implements WorklistUpdateConfiguration {

	/** Serialisation UID */
	private static final long		serialVersionUID	= -6083683590012954143L;

	/** The priority delimiting the push and pull area */
	protected final int				updateModeThreshold;

	/** The worklist update intervals */
	protected final HashMap<Integer, Long>	updateInterval;

	/**
	 * Keys of updateInterval, sorted ascending so that getUpdateInterval can search them with a
	 * binary search.
	 */
	protected final int[]			updateIntervalKeys;

	protected final int				incrementalUpdateThreshold;

	/** The filter that is applied to updates */
	protected final Filter			worklistFilter;

	/**
	 * Constructor
	 * 
	 * @param updateModeThreshold
	 *            The priority delimiting the push and pull area
	 * @param updateInterval
	 *            The specifications for the worklist update interval
	 * @param incrementalUpdateThreshold
	 *            the number of changed items up to which the worklist is updated incrementally
	 * @param worklistFilter
	 *            the filter that is applied to updates
	 */
	protected DefaultWorklistConfiguration(int updateModeThreshold, Map<Integer, Long> updateInterval, int incrementalUpdateThreshold,
		Filter worklistFilter, Map<String, String> userAttributes) {

		super(userAttributes);

		// The map is copied, so later changes to the caller's map do not affect this
		// configuration.
		this.updateInterval = new HashMap<Integer, Long>(updateInterval);
		this.updateModeThreshold = updateModeThreshold;
		updateIntervalKeys = toIntArray(updateInterval.keySet());
		Arrays.sort(updateIntervalKeys);
		this.incrementalUpdateThreshold = incrementalUpdateThreshold;
		this.worklistFilter = worklistFilter;

	}

	@Override
	public int getUpdateModeThreshold() {
		return updateModeThreshold;
	}

	@Override
	public long getUpdateInterval(int priority) {
		// if the update intervals are not specified, use updateModeThreshold
		if (updateIntervalKeys.length == 0)
			return priority >= updateModeThreshold ? 0 : -1;
		// do a binary search on different priority levels
		// and determine the appropriate update interval
		int idx = Arrays.binarySearch(updateIntervalKeys, priority);
		if (idx >= 0)
			return updateInterval.get(updateIntervalKeys[idx]);

		// A miss returns (-insertionPoint - 1), so this yields the largest key below the priority.
		// For example, with keys {0, 5, 10} and priority 7, the search returns -3 and idx becomes
		// 1, which selects key 5.
		idx = -idx - 2;
		// A priority below the smallest key falls back to the interval of the smallest key.
		if (idx == -1)
			idx = 0;
		return updateInterval.get(updateIntervalKeys[idx]);

	}

	@Override
	public int[] getUpdateIntervalThresholds() {
		int[] result = new int[updateIntervalKeys.length];
		// A copy is returned, so callers cannot reorder the sorted keys that the binary search
		// relies on.
		System.arraycopy(updateIntervalKeys, 0, result, 0, updateIntervalKeys.length);
		return result;
	}

	@Override
	public boolean getUpdatesIncrementally() {
		return incrementalUpdateThreshold < Integer.MAX_VALUE;
	}

	@Override
	public int getIncrementalUpdateThreshold() {
		return incrementalUpdateThreshold;
	}

	@Override
	public Filter getWorklistFilter() {
		return worklistFilter;
	}

	/**
	 * The iteration order of the set is unspecified, which is why the constructor sorts the
	 * result.
	 */
	private int[] toIntArray(Set<Integer> iSet) {
		int[] ret = new int[iSet.size()];
		int i = 0;
		for (int val : iSet) {
			ret[i] = val;
			i++;
		}
		return ret;
	}
}
