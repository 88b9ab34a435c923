package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.CSTNU;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.ExecutableCSTNU;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.ObservationTimePoint;
import de.bellero.adept2.model.timemodel.tcn.SimpleConstraintValue;
import de.bellero.adept2.model.timemodel.tcn.TCN;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;
import de.bellero.adept2.model.timemodel.tools.GraphVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A default implementation of {@link ExecutableCSTNU}.
 * <p>
 * This implementation maintains a set of time points that is currently active.
 * A time point needs to be activated/set active before it can be executed. The
 * initial set of active time points consists of the time points that only
 * depend on the origin in the partial order of the underlying CSTNU.
 */
public class DefaultExecutableCSTNU implements ExecutableCSTNU {

	/* the current scenario, extended as observations are executed */
	private Label							scenario;

	private ChangeableCSTNU	coreCSTNU;

	/*
	 * all contingent time points that have not been executed, i.e. their
	 * contingency is still unknown
	 */
	private Map<LabeledTimePoint, LabeledTimePoint>	contingentTimePoints;

	/*
	 * the set of all time points that are already executed, including the
	 * origin
	 */
	private Set<LabeledTimePoint>			executedTimePoints;

	private LabeledTimePoint				origin;

	private Set<LabeledTimePoint>			activeTimePoints;

	private TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge>				solver;

	private Map<LabeledTimePoint, Set<LabeledTimePoint>>	predecessors;

	private HashMap<LabeledTimePoint, Set<LabeledTimePoint>>	successors;

	public DefaultExecutableCSTNU(ChangeableCSTNU coreCSTNU, TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver, long timeStamp)
			throws TCNInconsistencyException {
		// Only a controllable network can be executed.
		if (!coreCSTNU.isControllable()) {
			throw new IllegalArgumentException();
		}

		this.scenario = Proposition.EMPTY_PROPOSITION;
		// All later updates go to this clone, never to the network passed in.
		this.coreCSTNU = (ChangeableCSTNU) coreCSTNU.clone();
		this.solver = solver;
		this.executedTimePoints = new HashSet<LabeledTimePoint>();
		this.contingentTimePoints = getContingentTimePoints(this.coreCSTNU);
		this.origin = this.coreCSTNU.getTimeBaseEvent();

		// consider origin as an executed time point
		executedTimePoints.add(origin);

		initializePartialOrder(this.coreCSTNU);

		// The origin must be a root, since activation starts by removing it from the partial
		// order.
		assert !predecessors.containsKey(origin);

		TimeDistance now = toTimeDistance(timeStamp);
		// The lower bound of now is set and propagated before the first active points are
		// computed.
		updateNow(now);
		propagate();

		// activate all time points whose only predecessor is the origin
		activeTimePoints = new HashSet<LabeledTimePoint>();
		// Only successors of the origin whose last predecessor was the origin are activated. A
		// point without any predecessor entry is not added here.
		activeTimePoints.addAll(updatePartialOrder(origin));
	}



	/**
	 * Updates the partial order. Removes the given time point from the partial
	 * order and returns all new root time points of the remaining directed
	 * graph.
	 * 
	 * @param tp
	 *            a time point
	 * @return the new root time points
	 */
	protected List<LabeledTimePoint> updatePartialOrder(LabeledTimePoint tp) {
		List<LabeledTimePoint> newRoot = new ArrayList<LabeledTimePoint>();
		Set<LabeledTimePoint> succs = successors.get(tp);
		// A point without successors releases nothing.
		if (succs == null) {
			return newRoot;
		}
		for (LabeledTimePoint succ : succs) {
			// Every successor has a predecessor set because both maps are filled together in
			// initializePartialOrder.
			Set<LabeledTimePoint> set = predecessors.get(succ);
			set.remove(tp);
			// A successor becomes a root once its last predecessor is removed. Its key is dropped,
			// so getNextTimePoints reports it from then on.
			if (set.isEmpty()) {
				predecessors.remove(succ);
				newRoot.add(succ);
			}
		}

		return newRoot;
	}

	/**
	 * Builds the partial order from all edges with a negative minimal value.
	 * 
	 * @param cstnu
	 * @see #predecessors
	 * @see #successors
	 */
	private void initializePartialOrder(TCN<LabeledTimePoint, LabeledEdge> cstnu) {

		predecessors = new HashMap<LabeledTimePoint, Set<LabeledTimePoint>>();
		successors = new HashMap<LabeledTimePoint, Set<LabeledTimePoint>>();

		for (LabeledTimePoint tp : cstnu.getTimePoints()) {
			for (LabeledTimePoint pred : cstnu.getTimePoints()) {
				LabeledEdge edge = cstnu.getEdge(tp, pred);

				if (edge != null) {
					TimeDistance dist = minValue(edge);

					// An edge from tp to pred with a negative weight bounds pred minus tp below
					// zero, so pred must happen strictly before tp. For example, a minimum of -5
					// puts pred at least 5 earlier. Only such edges enter the partial order.
					if (dist.compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) < 0) {
						Set<LabeledTimePoint> set = predecessors.get(tp);

						if (set == null) {
							set = new HashSet<LabeledTimePoint>();
							predecessors.put(tp, set);
						}
						set.add(pred);

						set = successors.get(pred);
						if (set == null) {
							set = new HashSet<LabeledTimePoint>();
							successors.put(pred, set);
						}
						set.add(tp);
					}
				}
			}
		}
	}

	private TimeDistance minValue(LabeledEdge edge) {
		TimeDistance min = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

		for (SimpleConstraintValue value : edge.getValue().getValues()) {
			if (min.compareTo(value.getValue()) > 0) {
				min = value.getValue();
			}
		}

		return min;
	}

	/**
	 * Propagates within the underlying CSTNU to represent inferred knowledge.
	 * 
	 * @return false if the propagation was interrupted
	 * @throws TCNInconsistencyException
	 *             in case the CSTNU is inconsistent after propagation
	 */
	protected boolean propagate() throws TCNInconsistencyException {
		// Interruption is reported only through the false result; the exception is not rethrown.
		try {
			solver.solve(coreCSTNU);
			return true;
		} catch (InterruptedException e) {
			// TODO log
			return false;
		}
	}

	protected Map<LabeledTimePoint, LabeledTimePoint> getContingentTimePoints(CSTNU coreCSTNU) {
		Map<LabeledTimePoint, LabeledTimePoint> contingentTimePoints = new HashMap<LabeledTimePoint, LabeledTimePoint>();
		for (LabeledEdge edge : coreCSTNU.getEdges()) {
			for (LabeledValue value : edge.getValue().getLabeledValues()) {
				if (value instanceof ContingentLabeledValue) {
					ContingentLabeledValue contingentLabeledValue = (ContingentLabeledValue) value;
					LabeledTimePoint trigger = contingentLabeledValue.getTrigger();
					if (ContingentLabeledValue.ConstraintCase.LOWERCASE.equals(contingentLabeledValue.getCase())) {
						// A lowercase value is stored under its trigger with the edge source, an
						// uppercase one with the edge target. internallyExecuteTimePoint treats
						// that stored point as the activation time point. A later value for the
						// same trigger overwrites an earlier one.
						contingentTimePoints.put(trigger, edge.getSourceNode());
					} else {
						contingentTimePoints.put(trigger, edge.getTargetNode());
					}
				}
			}
		}
		return contingentTimePoints;
	}

	protected Collection<LabeledTimePoint> getNextTimePoints() {
		// return tp that do not have any predecessor
		List<LabeledTimePoint> tp = new ArrayList<LabeledTimePoint>(coreCSTNU.getTimePoints());
		// Executed points and the origin never have a predecessor entry, so they are part of the
		// result as well.
		tp.removeAll(predecessors.keySet());
		return tp;
	}

	protected TimeDistance toTimeDistance(long now) {
		// Only the first component carries the timestamp; the other components are zero.
		return new DefaultTimeDistance(now, 0L, 0L, 0L, 0L, 0L);
	}

	protected void updateNow(TimeDistance now) {
		// The negated time on every edge into the origin gives each time point a lower bound of
		// now. For example, now 10 gives -10, so no time point may occur before 10. The empty
		// label makes the bound hold in every scenario. Executed time points, including the
		// origin, keep their bounds.
		LabeledValue labeledValue = new DefaultLabeledValue(Proposition.EMPTY_PROPOSITION, now.neg());
		for (LabeledTimePoint timePoint : coreCSTNU.getTimePoints()) {
			if (executedTimePoints.contains(timePoint)) {
				continue;
			}
			LabeledEdge edge = coreCSTNU.getEdge(timePoint, origin);
			if (edge == null) {
				coreCSTNU.updateConstraint(new DefaultLabeledEdge(timePoint, origin, new DefaultLabeledValueSet(labeledValue), false, true,
						TCNEdge.FlowDirection.BACKWARD));
			} else {
				// update edge
				Map<Label, LabeledValue> labeledValues = DefaultLabeledValueSet.toMap(edge.getValue());
				DefaultLabeledValueSet.addOrReplaceIfNecessary(labeledValues, labeledValue);
				coreCSTNU.updateConstraint(replaceValues(edge, labeledValues.values()));
			}
		}
	}

	protected TimeDistance scenarioProjection(LabeledEdge edge) {
		TimeDistance min = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
		for (LabeledValue value : edge.getValue().getLabeledValues()) {
			// Only values whose label is satisfiable with the current scenario count. If none is,
			// the result is positive infinity.
			if (value.getLabel().satisfiable(scenario)) {
				if (value.getValue().compareTo(min) < 0) {
					min = value.getValue();
				}
			}
		}
		return min;
	}

	@Override
	public Collection<LabeledTimePoint> getExecutableTimePoints(long now) {

		List<LabeledTimePoint> executable = new ArrayList<LabeledTimePoint>();

		// -(t-t0) is the currentTime time value of the origin-node
		TimeDistance currentTime = toTimeDistance(now).neg();

		for (LabeledTimePoint active : activeTimePoints) {
			// get edges to origin time point
			LabeledEdge edge = coreCSTNU.getEdge(active, origin);

			if (edge != null) {
				TimeDistance minTime = scenarioProjection(edge);
				// minTime is the negated earliest start taken from the edge to the origin, so the
				// point is executable once that start has been reached. For example, an earliest
				// start of 5 gives -5: at now 7 the test -5 >= -7 holds, and at now 3 the test -5
				// >= -3 fails. Upper bounds are not checked here.
				if (minTime.compareTo(currentTime) >= 0) {
					executable.add(active);
				}
			} else {
				// TODO this case is equivalent to unbounded time into the future
				executable.add(active);
			}
		}

		return executable;
	}

	@Override
	public Collection<LabeledTimePoint> getActiveTimePoints() {
		// The live set is returned, and it changes as time points are executed.
		return activeTimePoints;
	}

	@Override
	public void executeTimePoint(LabeledTimePoint timePoint, long now) throws TCNInconsistencyException {
		// if this executed time point is an observation, raise an exception
		if (timePoint instanceof ObservationTimePoint) {
			throw new IllegalArgumentException();
		}

		internallyExecuteTimePoint(timePoint, now);

		// propagate changes
		propagate();
		// The point is removed and its successors released only after propagation, so newly active
		// points already carry the propagated bounds.
		activeTimePoints.remove(timePoint);
		activeTimePoints.addAll(updatePartialOrder(timePoint));
	}

	/**
	 * Executes the given time point. Updates the constraints to and from the
	 * origin and contingent constraints if necessary. Does not propagate
	 * changes.
	 * 
	 * @param timePoint
	 * @param now
	 * @throws TCNInconsistencyException
	 */
	protected void internallyExecuteTimePoint(LabeledTimePoint timePoint, long now) throws TCNInconsistencyException {
		// add to executed nodes
		executedTimePoints.add(timePoint);

		// update global time
		TimeDistance currentTime = toTimeDistance(now);
		// Now is raised on every unexecuted time point before this one is pinned to it.
		updateNow(currentTime);

		// constraint to formalize that the event timePoint is executed at
		// this time
		coreCSTNU.updateConstraint(new DefaultLabeledEdge(origin, timePoint, new DefaultLabeledValueSet(new DefaultLabeledValue(
				Proposition.EMPTY_PROPOSITION, currentTime))));

		// Together with the previous edge this pins the point to now. At now 10 the origin edge
		// allows at most 10 and this edge requires at least 10.
		coreCSTNU.updateConstraint(new DefaultLabeledEdge(timePoint, origin, new DefaultLabeledValueSet(new DefaultLabeledValue(
				Proposition.EMPTY_PROPOSITION, currentTime.neg()))));

		// is this timePoint a contingent time point?
		LabeledTimePoint activationTimePoint = contingentTimePoints.remove(timePoint);
		if (activationTimePoint != null) {
			// update all values of all incoming contingent edges
			for (LabeledTimePoint tp : coreCSTNU.getTimePoints()) {
				LabeledEdge edgeToActivation = coreCSTNU.getEdge(tp, activationTimePoint);
				if (edgeToActivation == null) {
					continue;
				}

				List<LabeledValue> values = new ArrayList<LabeledValue>();
				boolean changes = false;
				// Once the contingent point has occurred, its contingent values on edges into the
				// activation point become plain values holding their STN value.
				for (LabeledValue value : edgeToActivation.getValue().getLabeledValues()) {
					if (value instanceof ContingentLabeledValue) {
						assert ((ContingentLabeledValue)value).getTrigger() == timePoint;
						values.add(new DefaultLabeledValue(value.getLabel(), ((ContingentLabeledValue) value).getSTNValue()));
						changes = true;
					} else {
						values.add(value);
					}
				}

				if (changes) {
					LabeledEdge newEdge = new DefaultLabeledEdge(tp, activationTimePoint, new DefaultLabeledValueSet(values),
							edgeToActivation.isControlEdge(), edgeToActivation.isImplicit(), edgeToActivation.getFlowDirection());
					// The contingent variant of the update is used because the replaced values
					// were contingent ones.
					coreCSTNU.updateContingentConstraint(newEdge);
				}
			}
		}
	}

	@Override
	public void executeObservationTimePoint(ObservationTimePoint timePoint, long now, Label.ChoiceVariableBinding observation)
			throws TCNInconsistencyException {
		// add to scenario
		scenario = scenario.addVariableBinding(observation);

		// remove unsatisfiable labels
		purgeUnsatisfiableLabels();

		// execute the time point and update global time
		internallyExecuteTimePoint(timePoint, now);

		// propagate, remove timePoint and update partial order
		propagate();
		activeTimePoints.remove(timePoint);
		activeTimePoints.addAll(updatePartialOrder(timePoint));
	}

	private void purgeUnsatisfiableLabels() {
		Collection<LabeledTimePoint> timePoints = coreCSTNU.getTimePoints();
		for (LabeledTimePoint tp1 : timePoints) {
			// remove unsatisfiable time nodes
			if (!tp1.getLabel().satisfiable(scenario)) {
				coreCSTNU.removeTimePoint(tp1);
			} else {
				// remove unsatisfiable values
				for (LabeledTimePoint tp2 : coreCSTNU.getTimePoints()) {
					if (tp2.getLabel().satisfiable(scenario)) {
						LabeledEdge edge = coreCSTNU.getEdge(tp1, tp2);
						LabeledEdge newEdge = edge == null ? null : purgeUnsatisfiableLabels(edge);
						// The helper returns the same instance when nothing was removed, so the
						// identity check skips unchanged edges.
						if (newEdge != edge) {
							coreCSTNU.updateContingentConstraint(newEdge);
						}
					}
				}
			}
		}
	}

	private LabeledEdge purgeUnsatisfiableLabels(LabeledEdge edge) {
		List<LabeledValue> values = new ArrayList<LabeledValue>(edge.getValue().getLabeledValues());
		boolean changed = false;
		for (Iterator<LabeledValue> iterator = values.iterator(); iterator.hasNext();) {
			LabeledValue value = iterator.next();
			// remove the value if necessary
			if (!value.getLabel().satisfiable(scenario)) {
				changed = true;
				iterator.remove();
			}
		}

		if (changed) {
			return replaceValues(edge, values);
		} else {
			return edge;
		}
	}

	protected DefaultLabeledEdge replaceValues(LabeledEdge edge, Collection<LabeledValue> values) {
		// Endpoints, flags and flow direction are kept; only the values change.
		return new DefaultLabeledEdge(edge.getSourceNode(), edge.getTargetNode(), new DefaultLabeledValueSet(values), edge.isControlEdge(), edge.isImplicit(), edge.getFlowDirection());
	}

	public ChangeableCSTNU getBaseTCN() {
		// The internal network itself is returned, so changes to it affect this instance.
		return coreCSTNU;
	}

	@Override
	public List<Label.ChoiceVariable> getObservations() {
		return getBaseTCN().getObservations();
	}

	@Override
	public boolean isControllable() {
		return getBaseTCN().isControllable();
	}

	@Override
	public Collection<LabeledTimePoint> getTimePoints() {
		return Collections.unmodifiableCollection(coreCSTNU.getTimePoints());
	}

	/**
	 * Returns the given edge if both time points are contained in the
	 * underlying CSTNU.
	 * 
	 * @param from
	 * @param to
	 * @param originalEdge
	 * @return the given edge or null, if one of the time points is not
	 *         contained
	 */
	protected LabeledEdge transformEdge(LabeledTimePoint from, LabeledTimePoint to, LabeledEdge originalEdge) {
		return coreCSTNU.contains(from) && coreCSTNU.contains(to) ? originalEdge : null;
	}

	@Override
	public TCN<LabeledTimePoint, LabeledEdge> clone() {
		throw new UnsupportedOperationException();
	}

	@Override
	public LabeledEdge getEdge(LabeledTimePoint from, LabeledTimePoint to) {
		// Edges touching a removed time point are reported as absent.
		if (coreCSTNU.contains(from) && coreCSTNU.contains(to)) {
			return coreCSTNU.getEdge(from, to);
		}

		return null;
	}

	@Override
	public LabeledTimePoint getTimeBaseEvent() {
		return coreCSTNU.getTimeBaseEvent();
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash code both come from the internal network, so they stay consistent with
		// each other.
		return coreCSTNU.equals(obj);
	}

	@Override
	public int hashCode() {
		return coreCSTNU.hashCode();
	}

	@Override
	public void visit(GraphVisitor<LabeledTimePoint, LabeledEdge> visitor) {
		// All vertices are discovered and finished before any edge is visited.
		visitor.discoverGraph(this);

		// visit vertices
		for (LabeledTimePoint e : getTimePoints()) {
			visitor.discoverVertex(e);
			visitor.finishVertex(e);
		}

		// visit edges
		for (LabeledTimePoint ei : getTimePoints()) {
			for (LabeledTimePoint ej : getTimePoints()) {
				LabeledEdge e = getEdge(ei, ej);
				if (e != null) {
					visitor.discoverEdge(e.getSourceNode(), e.getTargetNode(), e);
					visitor.finishEdge(e.getSourceNode(), e.getTargetNode(), e);
				}
			}
		}

		visitor.finishGraph(this);
	}

	@Override
	public Collection<LabeledEdge> getEdges() {
		List<LabeledEdge> edges = new ArrayList<LabeledEdge>();

		for (LabeledTimePoint from : getTimePoints()) {
			for (LabeledTimePoint to : getTimePoints()) {
				LabeledEdge edge = getEdge(from, to);
				if (edge != null) {
					edges.add(edge);
				}
			}
		}

		return edges;
	}

	@Override
	public Collection<LabeledEdge> getIncomingEdges(LabeledTimePoint to) {
		Collection<LabeledTimePoint> timePoints = getTimePoints();

		List<LabeledEdge> edges = new ArrayList<LabeledEdge>(timePoints.size());

		for (LabeledTimePoint from : timePoints) {
			LabeledEdge edge = getEdge(from, to);
			if (edge != null) {
				edges.add(edge);
			}
		}

		return edges;
	}

	@Override
	public Collection<LabeledEdge> getOutgoingEdges(LabeledTimePoint from) {
		Collection<LabeledTimePoint> timePoints = getTimePoints();

		List<LabeledEdge> edges = new ArrayList<LabeledEdge>(timePoints.size());

		for (LabeledTimePoint to : timePoints) {
			LabeledEdge edge = getEdge(from, to);
			if (edge != null) {
				edges.add(edge);
			}
		}

		return edges;
	}

	@Override
	public String toString() {
		return coreCSTNU.toString();
	}

	@Override
	public boolean isConsistent() {
		return coreCSTNU.isConsistent();
	}

	@Override
	public Collection<LabeledTimePoint> getVertices() {
		return getTimePoints();
	}

	@Override
	public boolean contains(LabeledTimePoint timePoint) {
		return coreCSTNU.contains(timePoint);
	}
}
