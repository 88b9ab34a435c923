package de.bellero.adept2.model.timemodel.tcn.cstnuImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.common.timedata.defaultimplementation.DefaultTimeDistance;
import de.bellero.adept2.model.timemodel.tcn.ChangeableSTNU;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.TCNSolver;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.ContingentLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.Proposition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class RTEDExecutionStrategy {

    protected final Logger logger = Logger.getLogger(getClass().getName());

    protected ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> stnu;
    protected Map<LabeledTimePoint, TimeDistance> partialSchedule;
    protected TimeDistance maximumExecutionTime;

    protected HashSet<LabeledTimePoint> unexecutedTimePoints;
    protected HashSet<LabeledTimePoint> nonContUnexecutedTimePoints;
    protected HashSet<LabeledTimePoint> contUnexecutedTimePoints;
    /**
     * This set holds contingent points whose activation has happened but which have not occurred
     * yet. Waits count only for triggers in this set.
     */
    protected HashSet<LabeledTimePoint> contActivatedUnexecutedTimePoints;
    protected TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver;

    public RTEDExecutionStrategy(TCNSolver<LabeledTimePoint, LabeledValueSet, LabeledEdge> solver,
            ChangeableSTNU<LabeledTimePoint, LabeledValueSet, LabeledEdge> stnu) throws TCNInconsistencyException, InterruptedException {
        partialSchedule = new HashMap<>();
        this.solver = solver;
        this.stnu = stnu;

        // Z counts as executed at time 0 and is kept out of every unexecuted set.
        partialSchedule.put(this.stnu.getTimeBaseEvent(), DefaultTimeDistance.ZERO_TIME_DISTANCE);
        maximumExecutionTime = DefaultTimeDistance.ZERO_TIME_DISTANCE;

        // all time points except the time base event are unexecuted
        unexecutedTimePoints = new HashSet<LabeledTimePoint>(stnu.getVertices());
        unexecutedTimePoints.remove(this.stnu.getTimeBaseEvent());

        nonContUnexecutedTimePoints = new HashSet<LabeledTimePoint>(unexecutedTimePoints);
        contUnexecutedTimePoints = new HashSet<LabeledTimePoint>();
        contActivatedUnexecutedTimePoints = new HashSet<LabeledTimePoint>();
        for (LabeledEdge edge : stnu.getEdges()) {
            if (edge.isContingentDuration()) {
                for (LabeledValue v : edge.getValue().getLabeledValues()) {
                    if (v instanceof ContingentLabeledValue) {
                        // An upper-case value sits on C -> A and a lower-case value on A -> C, so
                        // the contingent point is the source in one case and the target in the
                        // other. An activation point equal to Z means the point is activated at
                        // once.
                        switch (((ContingentLabeledValue) v).getCase()) {
                        case UPPERCASE:
                            nonContUnexecutedTimePoints.remove(edge.getSourceNode());
                            contUnexecutedTimePoints.add(edge.getSourceNode());
                            if (edge.getTargetNode().equals(this.stnu.getTimeBaseEvent())) {
                                contActivatedUnexecutedTimePoints.add(edge.getSourceNode());
                            }
                            break;
                        case LOWERCASE:
                            nonContUnexecutedTimePoints.remove(edge.getTargetNode());
                            contUnexecutedTimePoints.add(edge.getTargetNode());
                            if (edge.getSourceNode().equals(this.stnu.getTimeBaseEvent())) {
                                activate(edge);
                            }
                            break;
                        default:
                            throw new RuntimeException("Missing case: " + ((ContingentLabeledValue) v).getCase());
                        }
                    }
                }
            }
        }

        // update all non-contingent nodes to reflect the current time (0)
        updateNow(DefaultTimeDistance.ZERO_TIME_DISTANCE);
        // solve if necessary
        if (!stnu.isControllable()) {
            // The solver runs only when the network is not already controllable after the bounds
            // for time 0 are added.
            solver.solve(stnu);
        }
    }

    /**
     * Ensure that all nodes are not executed before now
     */
    private void updateNow(TimeDistance now) {
        LabeledTimePoint Z = stnu.getTimeBaseEvent();

        // Edge tp -> Z with value -now encodes Z - tp <= -now, i.e. tp >= now, so no
        // non-contingent point can be scheduled in the past. With now = 5 the value is -5.
        for (LabeledTimePoint tp : nonContUnexecutedTimePoints) {
            LabeledEdge edge = stnu.getEdge(tp, Z);
            LabeledValueSet newValues;
            if (edge != null) {
                LabeledValueSet values = edge.getValue();
                newValues = values
                        .addOrReplaceIfNecessary(new DefaultLabeledValue(Proposition.EMPTY_PROPOSITION, now.neg()));
            } else {
                newValues = new DefaultLabeledValueSet(
                        new DefaultLabeledValue(Proposition.EMPTY_PROPOSITION, now.neg()));
            }
            // A newly created edge is marked implicit, non-control and BACKWARD. An existing edge
            // keeps its own flags.
            LabeledEdge newEdge = new DefaultLabeledEdge(tp, Z, newValues,
                    edge != null ? edge.isControlEdge() : false, edge != null ? edge.isImplicit() : true,
                            edge != null ? edge.getFlowDirection() : TCNEdge.FlowDirection.BACKWARD);
            stnu.updateConstraint(newEdge);
        }
    }

    public static class ExecutionDecision {
        private TimeDistance goTime;
        private List<LabeledTimePoint> list;

        public ExecutionDecision(TimeDistance goTime, List<LabeledTimePoint> goList) {
            this.goTime = goTime;
            this.list = goList;
        }

        public TimeDistance getGoTime() {
            return goTime;
        }

        public List<LabeledTimePoint> getTimepoints() {
            return list;
        }

        @Override
        public String toString() {
            return "ExecutionDecision [goTime=" + goTime + ", list=" + list + "]";
        }
    }

    /**
     * Picks the non-contingent unexecuted points with the smallest earliest start. When none
     * remain, the result is positive infinity with an empty list.
     */
    public ExecutionDecision getExecutionDecision() {
        // getGo return "{go,GO}=argmin_{A_i in AN(t)} max
        // {{valueBwd(c),delta(Z,R_i)},valueFwd(c'),psi_{A_i}+delta(L'_i,R_i)} }

        List<LabeledTimePoint> goList = new ArrayList<LabeledTimePoint>();
        TimeDistance goTime = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

        if (!nonContUnexecutedTimePoints.isEmpty()) {
            // loop over all activities
            nextTimePoint: for (LabeledTimePoint tp : nonContUnexecutedTimePoints) {
                LabeledEdge maxEdge = stnu.getEdge(stnu.getTimeBaseEvent(), tp);
                LabeledEdge minEdge = stnu.getEdge(tp, stnu.getTimeBaseEvent());

                // look for a lower bound (if any)
                TimeDistance lowerBound;
                // Edge tp -> Z holds minus the earliest start, so negating it gives the lower
                // bound. Without that edge the point is unbounded below.
                lowerBound = (minEdge != null) ? getValue(minEdge).neg() : DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;

                // look for an upper bound (if any)
                TimeDistance distance;
                distance = (maxEdge != null) ? getValue(maxEdge) : DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;

                // find maximum for wait constraints outgoing from this point (if
                // any)
                TimeDistance waits;
                waits = DefaultTimeDistance.NEGATIVE_INFINITE_TIME_DISTANCE;
                for (LabeledEdge e : stnu.getOutgoingEdges(tp)) {
                    for (LabeledValue value : e.getValue().getLabeledValues()) {
                        // get contingent stuff from label
                        if (value instanceof ContingentLabeledValue) {
                            ContingentLabeledValue contValue = (ContingentLabeledValue) value;
                            // only wait / upperCase constraints are of interest
                            if (!ContingentLabeledValue.ConstraintCase.UPPERCASE.equals(contValue.getCase())) {
                                continue;
                            }
                            // check if contingent is activated
                            if (contActivatedUnexecutedTimePoints.contains(contValue.getTrigger())) {
                                // The stored upper-case value is negative, so negating it gives
                                // the wait length. A wait of -4 whose activation point ran at 10
                                // means tp may not start before 14.
                                TimeDistance wait_i = contValue.getContingentValue().neg(); // upperCase
                                // value is
                                // negative
                                TimeDistance psiA_i = partialSchedule.get(e.getTargetNode());
                                waits = max(waits, psiA_i.add(wait_i));
                            }
                            // if not activated, we do not need to update the waits
                            // time, as the activation can only be in the future
                            else {
                                // nobody should get here
                                if (!partialSchedule.containsKey(e.getTargetNode()))
                                {
                                    logger.warning("Activation time point of wait has not yet been executed!");
                                    // An inactive wait whose activation point has not run yet
                                    // makes tp undecidable for now, so tp is left out of this
                                    // decision.
                                    continue nextTimePoint;
                                }
                            }
                        }
                        // A negative value on tp -> X means tp must follow X, so tp is not yet
                        // enabled while X is still unexecuted.
                        if (value.getValue().compareTo(DefaultTimeDistance.ZERO_TIME_DISTANCE) < 0
                                && unexecutedTimePoints.contains(e.getTargetNode())) {
                            // current tp is not yet enabled, skip it
                            continue nextTimePoint;
                        }
                    }
                }
                // The earliest admissible start is the later of the lower bound and every active
                // wait. A lower bound of 3 and a wait of 14 give 14.
                TimeDistance go = max(lowerBound, waits);

                // compare to min_i{go_i}

                if (goTime.compareTo(go) > 0) {
                    goTime = go;
                    goList.clear();
                    goList.add(tp);
                } else if (goTime.compareTo(go) == 0) {
                    goList.add(tp);
                }
            }
        } else {
            goList.clear();
            goTime = DefaultTimeDistance.POSITIVE_INFINITE_TIME_DISTANCE;
        }

        return new ExecutionDecision(goTime, goList);
    }

    public Collection<LabeledTimePoint> getActivatedContingents() {
        // This returns the internal set itself, so callers see later changes and any change they
        // make affects this strategy.
        return contActivatedUnexecutedTimePoints;
    }

    public void execute(Collection<LabeledTimePoint> timepoints, TimeDistance now) throws TCNInconsistencyException, InterruptedException {
        // TODO Check the timepoints

        LabeledValue maxValue = new DefaultLabeledValue(stnu.getTimeBaseEvent().getLabel(), now);
        // With the value above, these give Z -> tp <= now and tp -> Z <= -now, which pins each
        // executed point to exactly now.
        LabeledValue minValue = new DefaultLabeledValue(stnu.getTimeBaseEvent().getLabel(), now.neg());
        for (LabeledTimePoint tp : timepoints) {
            // setting new partial schedule
            partialSchedule.put(tp, now);

            // setting nodes to executed
            unexecutedTimePoints.remove(tp);
            contUnexecutedTimePoints.remove(tp);
            nonContUnexecutedTimePoints.remove(tp);

            // execute activated contingent time point
            if (contActivatedUnexecutedTimePoints.remove(tp)) {
                // Only a contingent point that was activated is converted here. The remove call
                // has already dropped it from the activated set.
                executeContingentTimepoint(tp);
            }
            
            // activate all contingents if any
            Collection<LabeledEdge> outgoingEdges = stnu.getOutgoingEdges(tp);
            // Executing tp activates every contingent duration leaving it towards an unexecuted
            // contingent point, which adds the edge target to the activated set.
            for (LabeledEdge edge : outgoingEdges) {
                if (edge.isContingentDuration() && contUnexecutedTimePoints.contains(edge.getTargetNode())) {
                    activate(edge);
                }
            }

            // update time base constraints for node 
            
            stnu.updateConstraint(new DefaultLabeledEdge(stnu.getTimeBaseEvent(), tp, new DefaultLabeledValueSet(maxValue)));
            stnu.updateConstraint(new DefaultLabeledEdge(tp, stnu.getTimeBaseEvent(), new DefaultLabeledValueSet(minValue)));
        }

        // This runs after the removals above, so the points just executed are not bounded again.
        // Only the remaining ones get tp >= now.
        updateNow(now);
        // NOTE We need a solved dynamic controllable STNU
        // update regarding activation
        // TODO do we have to solve each time? Does it really matter?
        solver.solve(stnu);
    }

    protected void activate(LabeledEdge edge) {
        contActivatedUnexecutedTimePoints.add(edge.getTargetNode());
    }

    private void executeContingentTimepoint(LabeledTimePoint contingentTP) {
        Collection<LabeledEdge> incomingEdges = stnu.getIncomingEdges(contingentTP);
        for (LabeledEdge edge : incomingEdges) {
            if (edge.isContingentDuration()) {
                // The cast requires the first value of every contingent-duration edge into this
                // point to be a ContingentLabeledValue.
                ContingentLabeledValue contValue = (ContingentLabeledValue) edge.getValue().getValues()[0];
                // get the lower case constraint and update the contingent value in that edge
                // according to the current time
                if (contValue.getTrigger().equals(contingentTP)) {
                    // The matching edge is the lower-case edge from the activation point. Its
                    // contingent value is replaced by a plain value with the same label and
                    // number.
                    LabeledTimePoint activationTP = edge.getSourceNode();
                    // the lower case constraint in between these two nodes
                    LabeledEdge lowerCaseEdge = stnu.getEdge(activationTP, contingentTP);

                    LabeledValue value = getConstraintValue(lowerCaseEdge);

                    // Update the contingent time value and set it as a new constraint
                    // remove all values but not this one
                    stnu.updateContingentConstraint(
                            new DefaultLabeledEdge(activationTP, contingentTP,
                                    new DefaultLabeledValueSet(
                                            new DefaultLabeledValue(value.getLabel(), value.getValue())),
                                    lowerCaseEdge.isControlEdge(), lowerCaseEdge.isImplicit(),
                                    lowerCaseEdge.getFlowDirection()));

                    // Waits on the activation point that depend on this contingent point become
                    // plain values too. All other values are kept unchanged.
                    handleWaits(contingentTP, activationTP);
                }
            }
        }
    }

    private void handleWaits(LabeledTimePoint contingentTP, LabeledTimePoint activationTP) {
        // Get all incoming edges to the activation point
        // If there are some wait constraints, then update them
        Collection<LabeledEdge> incomingEdges = stnu.getIncomingEdges(activationTP);

        for (LabeledEdge e : incomingEdges) {
            if (e.isContingent()) {
                List<LabeledValue> values = new ArrayList<LabeledValue>();
                for (LabeledValue value : e.getValue().getLabeledValues()) {
                    // get contingent stuff from label
                    if (value instanceof ContingentLabeledValue) {
                        ContingentLabeledValue cValue = (ContingentLabeledValue) value;
                        // if its the wait for the current activity
                        if (cValue.getTrigger().equals(contingentTP)) {
                            // The value is recreated as a plain value with the same label and
                            // number, so it no longer depends on the executed contingent point.
                            values.add(
                                    new DefaultLabeledValue(cValue.getLabel(), cValue.getValue()));
                        } else {
                            values.add(value);
                        }
                    } else {
                        values.add(value);
                    }
                }
                stnu.updateContingentConstraint(new DefaultLabeledEdge(e.getSourceNode(), e.getTargetNode(),
                        new DefaultLabeledValueSet(values), e.isControlEdge(), e.isImplicit(), e.getFlowDirection()));
            }
        }
    }

    protected TimeDistance max(TimeDistance v1, TimeDistance v2) {
        // On a tie v1 is returned.
        if (v1.compareTo(v2) < 0) {
            return v2;
        }
        return v1;
    }

    protected TimeDistance getValue(LabeledEdge minEdge) {
        return getConstraintValue(minEdge).getValue();
    }

    /**
     * Gets the value from the edge. <b>Warning</b> This method only works for a single value
     * edge, i.e., an edge with only one value!
     */
    protected LabeledValue getConstraintValue(LabeledEdge minEdge) {
        // Only the first labeled value in the set's iteration order is read. Any further values
        // are ignored.
        return minEdge.getValue().getLabeledValues().iterator().next();
    }
}
