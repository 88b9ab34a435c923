package de.bellero.adept2.model.timemodel.tcn;

import java.util.Collection;

/**
 * Extension of a CSTNU so that it can be executed. In the execution all temporal constraints are guranteed to be satisfied.
 * <p>
 * A Network becomes executable after transforming to 'strict mode'. The functionality of a {@linkplain CSTNU} does not differ from its executable counterpart.
 * By changing some of the functions (f.e. rollbacks or 'firing' events) a transition to 'extended mode' is realized. The scheduled execution can not be resumed after
 * entering 'extended mode'.<br>
 * It is possible to return to 'strict mode' by executing the remaining timepoints some other way. If done, those timepoints are known to the executor and properly integrated
 * into a sensible time schedule.
 * </p>
 */
public interface ExecutableCSTNU extends CSTNU, ExecutableTCN<LabeledTimePoint, LabeledEdge> {

	/******* METHODS *******/

	/**
	 * Only valid for extended mode. Returns all currently active time points. Especially, time points of activities which are currently executed.
	 * <p>In strict mode the method simply returns !#assert false!.</p>
	 * @return  the currently active time points, if any, else an empty collection.
	 */
	Collection<LabeledTimePoint> getActiveTimePoints();

	/**
	 * Return the current executable time points of this ExecutableCSTNU.
	 * <p>Updates the status of the internal representation (if necessary or in strict mode) and returns all executable time points for <code>label</code>
	 * in a Collection.
	 * <p>
	 * In extended mode compares the distance of all pending connection points to the current time. If the distance
	 * between a connection point and the current time is 0 or less the corresponding time point is executable and inserted into a new list.
	 * </p>
	 * @param label The label restricting the search of executable points.
	 *
	 * @return A Collection of executable time points. The collection is empty if there are no executable time points for <code>label</code>.
	 */
	Collection<LabeledTimePoint> getExecutableTimePoints(long label);

	/**
	 * Executes the corresponding reference time point for the given activity.
	 * A possible status of the CSTNU is consistent and dynamic controllable (see {@link STNU}) and the passed time point
	 * must be stated to be executable at time <code>time</code>.
	 *
	 * If <code>tp</code> timepoint cannot be executed in the current state of the CSTNU,
	 * a {@link TCNInconsistencyException} will be thrown and the CSTNU will not be changed.
	 *
	 * @param tp timepoint to be executed.
	 * @param time value of the execution.
	 * @throws TCNInconsistencyException If and only if <b>dynamic</b> consistency is violated.
	 *
	 */
	void executeTimePoint(LabeledTimePoint tp, long time) throws TCNInconsistencyException;

	/**
 	 * Executes the corresponding reference time point for the given activity.
	 * A possible status of the CSTNU is consistent and dynamic controllable (see {@link STNU}) and the passed time point
	 * must be stated to be executable at time <code>time</code>.
	 *
	 * If <code>tp</code> timepoint cannot be executed in the current state of the CSTNU,
	 * a {@link TCNInconsistencyException} will be thrown and the CSTNU will not be changed.
	 *
	 * @param tp timepoint to be executed.
	 * @param time value of the execution.
	 * @param binding The observation decision made for this execution.
	 * @throws TCNInconsistencyException If and only if <b>dynamic</b> consistency is violated.
	 *
	 */
	void executeObservationTimePoint(ObservationTimePoint tp, long time, Label.ChoiceVariableBinding binding) throws TCNInconsistencyException;

}
