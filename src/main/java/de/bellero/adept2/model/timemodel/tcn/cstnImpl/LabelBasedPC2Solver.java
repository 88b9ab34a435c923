package de.bellero.adept2.model.timemodel.tcn.cstnImpl;

import de.bellero.adept2.model.common.timedata.TimeDistance;
import de.bellero.adept2.model.timemodel.ChangeSet;
import de.bellero.adept2.model.timemodel.defaultimplementation.Path;
import de.bellero.adept2.model.timemodel.defaultimplementation.Triangle;
import de.bellero.adept2.model.timemodel.tcn.CSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableCSTN;
import de.bellero.adept2.model.timemodel.tcn.ChangeableTCN;
import de.bellero.adept2.model.timemodel.tcn.Label;
import de.bellero.adept2.model.timemodel.tcn.LabeledEdge;
import de.bellero.adept2.model.timemodel.tcn.LabeledTimePoint;
import de.bellero.adept2.model.timemodel.tcn.LabeledValue;
import de.bellero.adept2.model.timemodel.tcn.LabeledValueSet;
import de.bellero.adept2.model.timemodel.tcn.TCNEdge;
import de.bellero.adept2.model.timemodel.tcn.TCNInconsistencyException;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValue;
import de.bellero.adept2.model.timemodel.tcn.defaultimplementation.DefaultLabeledValueSet;
import de.bellero.adept2.model.timemodel.tools.DuplicateFreeQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.logging.Level;

/**
 * Label based implementation of the PC2 path consistency algorithm for CSTNs.
 * 
 */
public class LabelBasedPC2Solver extends AbstractCSTNSolver {

	/**
	 * Default Constructor that initializes the Logger with logging level ALL.
	 */
	public LabelBasedPC2Solver() {
		super(Level.ALL);
	}

	/**
	 * @param debugLevel A custom debug level for the logger
	 */
	public LabelBasedPC2Solver(Level debugLevel) {
		super(debugLevel);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn)
			throws TCNInconsistencyException, InterruptedException {
		// A null change set means no changes are handed to the component solver.
		return solve(tcn, null);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends ChangeableTCN<LabeledTimePoint, LabeledEdge>> T solve(T tcn, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet)
			throws TCNInconsistencyException, InterruptedException {
		// Only ChangeableCSTN models are accepted; any other type is rejected with its class name
		// as the message.
		if (tcn instanceof ChangeableCSTN) {
			return (T) solve((ChangeableCSTN) tcn, changeSet);
		}
		throw new IllegalArgumentException("" + tcn.getClass());
	}

	/**
	 * @param model The Changeable CSTN model that shall be solved
	 * @param changeSet The Set of Changes that the model experienced
	 * @return the solved CSTN
	 * @throws TCNInconsistencyException
	 * @throws InterruptedException
	 */
	public CSTN solve(ChangeableCSTN model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet)
			throws TCNInconsistencyException, InterruptedException {
		logger.fine("Starting PC2");
		logger.fine("Initializing Paths");
		solveComponent(model, changeSet);
		// The model is marked consistent only after solveComponent returns without throwing.
		model.setConsistent();
		return model;
	}

	/**
	 * The main loop of PC2 that execute PC2 on the given Triangles
	 * 
	 * @param changeSet the set in which the changes are logged
	 * 
	 */
	@Override
	protected void solveComponent(ChangeableCSTN model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet)
			throws TCNInconsistencyException, InterruptedException {
		Collection<LabeledTimePoint> nodes = model.getTimePoints();
		Collection<LabeledEdge> changed = null;
		int nodeCount = nodes.size();
		// Queue capacity is twice the number of ordered node pairs, e.g. 10 time points give 200.
		Queue<Path<LabeledTimePoint>> queue = new DuplicateFreeQueue<Path<LabeledTimePoint>>(nodeCount * nodeCount * 2);
		if (changed != null) {
			for (LabeledEdge e : changed) {
				queue.add(new Path<LabeledTimePoint>(e.getSourceNode(), e.getTargetNode()));
			}
		} else {
			getInitialPaths(nodes, queue);
		}
		while (!queue.isEmpty()) {
			// Checked once per dequeued path; isInterrupted leaves the thread's flag set for the
			// caller.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException();
			}
			Path<LabeledTimePoint> triangle = queue.remove();
			LabeledTimePoint i = triangle.getFirst();
			LabeledTimePoint j = triangle.getSecond();
			for (LabeledTimePoint k : nodes) {
				// A triangle needs three distinct points, so k may be neither endpoint of the
				// dequeued path.
				if (i.equals(k) || j.equals(k)) {
					continue;
				}
				// The edge i->j is composed with j->k to tighten i->k; a changed i->k is queued so
				// that triangles using it are re-evaluated.
				if (processPath(model, changeSet, new Path<LabeledTimePoint>(i, k), j)) {
					queue.add(new Path<LabeledTimePoint>(i, k));
				}
				// Likewise k->i is composed with i->j to tighten k->j. The loop ends once no edge
				// changes any more.
				if (processPath(model, changeSet, new Path<LabeledTimePoint>(k, j), i)) {
					queue.add(new Path<LabeledTimePoint>(k, j));
				}
			}
		}
	}

	/**
	 * Tightens the edge of the given path via the given time point.
	 * 
	 * @param model
	 * @param changeSet
	 * @param p
	 * @param via
	 * @return whether the edge changed and related paths must be evaluated
	 * @throws TCNInconsistencyException
	 */
	@Override
	protected boolean processPath(ChangeableCSTN model, ChangeSet<LabeledEdge, LabeledValueSet, Triangle<LabeledTimePoint>> changeSet,
			Path<LabeledTimePoint> p, LabeledTimePoint via) throws TCNInconsistencyException {
		LabeledTimePoint from = p.getFrom();
		LabeledTimePoint to = p.getTo();
		LabeledEdge e_ij = model.getEdge(from, via);
		LabeledEdge e_jk = model.getEdge(via, to);
		LabeledEdge e_ik = model.getEdge(from, to);
		// Wrapped in assert so the formatting only runs with assertions enabled; this relies on
		// debug returning true.
		assert debug(Level.FINE, "Evaluating (%s, %s) = (%s) \\cap (%s) + (%s)", from, to, e_ik, e_ij, e_jk);
		// Null means nothing can be derived via this point, so the edge stays as it is and false
		// is returned.
		Map<Label, LabeledValue> newValues = applyEdgeGenerationRules(model, from, via, to);
		if (newValues != null) {
			applySimplificationRules(newValues);
			LabeledValueSet ls_ik = null;
			if (e_ik != null) {
				ls_ik = e_ik.getValue();
			}
			// ls_ik is null when no edge from->to exists yet; the derived values are combined with
			// the existing ones.
			newValues = intersect(ls_ik, newValues);
			applyPropositionModificationRules(model, from, via, to, newValues);
			assert debug(Level.FINE, "   Label Removal Rules resulted in %s", newValues.values());
			// Simplified again, since the proposition modification rules can leave redundant
			// values.
			applySimplificationRules(newValues);
			LabeledValueSet newValueSet = new DefaultLabeledValueSet(newValues.values());
			// An unchanged set is the fixpoint for this edge, so nothing is updated and no paths
			// are queued.
			if (!newValueSet.equals(ls_ik)) {
				LabeledEdge labeledEdge = createEdge(
						from,
						to,
						newValueSet,
						e_ik != null && e_ik.isControlEdge(),
						e_ik == null || e_ik.isImplicit(),
						e_ik != null ? e_ik.getFlowDirection() : TCNEdge.FlowDirection.UNKOWN);
				assert debug(Level.FINE, "Updating (%s) to (%s)", e_ik, labeledEdge);
				// The old value is logged before the model is overwritten.
				logChange(changeSet, p, via, labeledEdge, e_ik != null ? e_ik.getValue() : null);
				// Consistency is checked before the new edge reaches the model.
				checkConsistency(model, labeledEdge, new Triangle<LabeledTimePoint>(p, via));
				try {
					model.updateConstraint(labeledEdge);
				} catch (IllegalArgumentException e) {
					// Not wrapped in assert, so this is logged even with assertions disabled.
					debug(Level.SEVERE, "Trying to update contingent constraint %s -> %s: %s -> %s", from, to, e_ik, newValueSet);
					throw new TCNInconsistencyException("Trying to update contingent constraint!", p, via, model, e);
				}
				debug(Level.FINER, "Adding related Paths for %s -> %s", from, to);
				return true;
			} else {
				debug(Level.FINE, " Ignoring\t %s to %s (because no changes)", e_ik, newValueSet);
			}
		}
		return false;
	}

	/**
	 * @param model
	 * @param i
	 * @param j
	 * @param k
	 * @return the generated labeled values or null if none were generated
	 */
	protected Map<Label, LabeledValue> applyEdgeGenerationRules(ChangeableCSTN model, LabeledTimePoint i, LabeledTimePoint j, LabeledTimePoint k) {
		// get all constraints needed to be checked within the triangle
		LabeledEdge e_ij = model.getEdge(i, j);
		// Without an edge i->j nothing can be derived via j.
		if (e_ij == null) {
			return null;
		}
		LabeledEdge e_jk = model.getEdge(j, k);
		LabeledEdge e_ji = model.getEdge(j, i);
		Map<Label, LabeledValue> labels = new HashMap<Label, LabeledValue>();

		// apply ADDITION RULE and PROPOSITION RULE
		if (e_jk != null) {
			// use edges with known constraints to update the triangle
			for (LabeledValue cl_ij : e_ij.getValue().getLabeledValues()) {
				for (LabeledValue cl_jk : e_jk.getValue().getLabeledValues()) {
					// apply only if both labels are Satisfiable
					if (satisfiable(cl_ij.getLabel(), cl_jk.getLabel())) {
						LabeledValue labeledValue = add(cl_ij, cl_jk);
						addOrReplaceIfNecessary(i, k, labels, labeledValue);
					}
				}
			}
		}
		// apply OBSERVATION CASE REDUCTION RULE
		if (e_ji != null) {
			for (LabeledValue l_ij : e_ij.getValue().getLabeledValues()) {
				for (LabeledValue l_ji : e_ji.getValue().getLabeledValues()) {
					// Combines a value of j->i with one of i->j for the target k.
					LabeledValue observationCase = observationCaseReduction(l_ji, l_ij, k);
					if (observationCase != null) {
						addOrReplaceIfNecessary(i, k, labels, observationCase);
					}
				}
			}
		}

		Map<Label, LabeledValue> sum = null;
		// An empty result is returned as null, so callers only test for null.
		if (labels.size() > 0) {
			sum = labels;
		}
		return sum;
	}

	/**
	 * Adds the two given {@link LabeledValue LabeledValues}. The label of the resulting LabeledValue is the union of the labels propositions and conditions of the given LabeledValues.
	 * 
	 * @param sum1
	 * @param sum2
	 * @return the sum of both labeled values
	 */
	protected LabeledValue add(LabeledValue sum1, LabeledValue sum2) {
		// E.g. 5 under label p plus 3 under label q gives 8 under the merged label of p and q.
		TimeDistance sum = sum1.getValue().add(sum2.getValue());
		Label label = mergeLabels(sum1.getLabel(), sum2.getLabel());
		LabeledValue labeledValue = new DefaultLabeledValue(label, sum);
		assert debug(Level.FINEST, "\tAdding LabeledValue\t (%s) + (%s) = (%s)", sum1, sum2, labeledValue);
		return labeledValue;
	}

}
